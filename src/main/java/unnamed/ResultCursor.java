/*
 * Wraps a statement left open by QueryHelper.query together with its result set. Callers loop on
 * next until it returns false, read each row with getRow, and then must call close.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The rows of a query, one at a time. With closeSession the session closes with the cursor.
 */
public class ResultCursor {

  private final Session session;
  private final PreparedStatement statement;
  private final ResultSet rows;
  private final boolean closeSession;

  ResultCursor(Session session, PreparedStatement statement, ResultSet rows, boolean closeSession) {
    this.session = session;
    this.statement = statement;
    this.rows = rows;
    this.closeSession = closeSession;
  }

  public boolean next() {
    try {
      return rows.next();
    }
    catch (SQLException e) {
      throw new DataException(e.getMessage(), e);
    }
  }

  public DataRecord getRow() {
    // Copies the current row into a new record on each call, so it is valid only after next has
    // returned true.
    return QueryHelper.toRecord(rows);
  }

  public void close() {
    try {
      // Under JDBC, closing the statement also closes its result set.
      statement.close();
    }
    catch (SQLException e) {
      throw new DataException(e.getMessage(), e);
    }
    finally {
      // The session is closed even when closing the statement throws.
      if (closeSession) {
        session.close();
      }
    }
  }
}
