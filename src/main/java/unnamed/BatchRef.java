package unnamed;

//odniesienie do partii
public class BatchRef
{
  //Id partii
  public Integer pmId;
  //Ilość towaru
  public Amount quantity;
  //Cena
  public Amount price;

  /**
   * Values are stored as given; the quantity keeps its sign.
   */
  public BatchRef(Integer pmId, Amount quantity, Amount price)
  {
    this.pmId = pmId;
    this.quantity = quantity;
    this.price = price;
  }
}
