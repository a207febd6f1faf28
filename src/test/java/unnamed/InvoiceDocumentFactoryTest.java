/*
 * Checks that DocumentFactory.buildDocument gives one DocumentLine per position, in order, holding
 * that position, with no entries yet.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class InvoiceDocumentFactoryTest {

  @Test
  void buildDocumentWrapsPositionsInLines()
  {
    DocPosition first = new DocPosition();
    DocPosition second = new DocPosition();
    DocumentBuilder doc = DocumentFactory.buildDocument(new DocumentContext(), new ArrayList(List.of(first, second)));

    ArrayList lines = doc.getLines();
    assertEquals(2, lines.size());
    // assertSame checks identity, so each line holds the position object itself, not a copy.
    assertSame(first, ((DocumentLine)lines.get(0)).position);
    assertSame(second, ((DocumentLine)lines.get(1)).position);
    assertTrue(((DocumentLine)lines.get(0)).entries.isEmpty());
  }
}
