package unnamed;

import java.util.ArrayList;

//pozycja receptury wraz z partiami, które ją pokrywają (BatchRef)
public class BatchSlot
{
  public DocPosition position;

  public ArrayList batches = new ArrayList();
}
