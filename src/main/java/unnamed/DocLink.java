/*
 * Reads the documents linked to a given document from DokLink, making one DocLink per row that
 * holds its PowiazDokId, in LinkId order. The cursor is closed in finally even when reading a row
 * fails, and closeSession is handed to QueryHelper.query.
 */
package unnamed;

import java.util.ArrayList;

//powiązanie dokumentu z innym dokumentem (DokLink)
class DocLink
{
  private final int linkedDocId;

  private DocLink(int linkedDocId)
  {
    this.linkedDocId = linkedDocId;
  }

  int getLinkedDocId()
  {
    return linkedDocId;
  }

  /** The documents linked to docId, in link order. */
  static ArrayList listForDocument(int docId, Session session, boolean closeSession)
  {
    ArrayList links = new ArrayList();
    ResultCursor cursor = QueryHelper.query(session, "select PowiazDokId from DokLink where DokId = :dDokId order by LinkId",
      QueryHelper.newParams("dDokId", docId), (RowHandler)null, closeSession);
    try
    {
      while (cursor.next())
        links.add(new DocLink(cursor.getRow().getInt("PowiazDokId").intValue()));
    }
    finally
    {
      cursor.close();
    }
    return links;
  }
}
