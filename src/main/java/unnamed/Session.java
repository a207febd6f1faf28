package unnamed;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A database session: one JDBC connection with auto-commit off. SQL errors come back as
 * DataException, since callers such as the finally blocks that close a session declare nothing.
 */
public class Session {

  private final Connection connection;

  public Session(Connection connection) {
    this.connection = connection;
    try {
      connection.setAutoCommit(false);
    }
    catch (SQLException e) {
      throw new DataException(e.getMessage(), e);
    }
  }

  public Connection getConnection() {
    return connection;
  }

  /** Commits. */
  public void endTransaction() {
    try {
      connection.commit();
    }
    catch (SQLException e) {
      throw new DataException(e.getMessage(), e);
    }
  }

  /** Commits and closes; a session already closed (e.g. with its cursor) is left as it is. */
  public void close() {
    try {
      if (connection.isClosed()) {
        return;
      }
      connection.commit();
      connection.close();
    }
    catch (SQLException e) {
      throw new DataException(e.getMessage(), e);
    }
  }
}
