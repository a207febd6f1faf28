package unnamed;

/**
 * An entity known by its id, which QueryHelper binds through an IdMapper.
 */
public class Contractor {

  private final Object id;

  public Contractor(Object id) {
    this.id = id;
  }

  public Object getId() {
    return id;
  }
}
