package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public class DocumentFactory {
  
  /**
   * Wraps each position in a line with an empty list, keeping input order. Every item must be a
   * DocPosition.
   */
  public static DocumentBuilder buildDocument(DocumentContext context, ArrayList items)
  {
      DocumentBuilder doc = new DocumentBuilder();  
      ArrayList lines = new ArrayList();
      for (Iterator iter = items.iterator(); iter.hasNext();)
      {
          DocPosition item = (DocPosition)iter.next();
          lines.add(new DocumentLine(item, new ArrayList()));
      }
      doc.setLines(lines,context);
      return doc;
  }
 
}
