package unnamed;

import java.util.ArrayList;

/**
 * The lines of a document, with the context they were built in.
 */
public class DocumentBuilder {
  private ArrayList lines = new ArrayList(); // ArrayList<DocumentLine>
  private DocumentContext context;

  void setLines(ArrayList lines, DocumentContext context)
  {
    this.lines = lines;
    this.context = context;
  }

  ArrayList getLines()
  {
    return lines;
  }
}
