package unnamed;

/**
 * An assortment (a group of products) from table Asortyment.
 */
public class Assortment {

  private static final String SELECT = "select Nazwa from Asortyment where AsortId = :dAsortId";

  private final String name;

  private Assortment(String name) {
    this.name = name;
  }

  /**
   * @return the assortment, or null when there is none with this id
   */
  public static Assortment load(Session session, int asortId, boolean closeSession) {
    DataRecord row = QueryHelper.readRow(session, SELECT, QueryHelper.newParams("dAsortId", asortId), null, closeSession);
    if (row == null) {
      return null;
    }
    return new Assortment(row.getString("Nazwa"));
  }

  public String getName() {
    return name;
  }
}
