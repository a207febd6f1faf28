package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Runs SQL with named parameters (":dDokId"). A parameter list is an ArrayList of param(...)
 * entries; a name may appear several times in the SQL and is bound at each place. Text in
 * single quotes is left alone. SQL errors come back as DataException. The trailing boolean
 * closes the session when done (for query: when the cursor is closed).
 */
public class QueryHelper {

  public static ArrayList newParams() {
    return new ArrayList();
  }

  public static ArrayList newParams(String name, int value) {
    ArrayList params = newParams();
    params.add(param(name, Integer.valueOf(value)));
    return params;
  }

  /** The entity's id, as the mapper turns it into an int. */
  public static ArrayList newParams(String name, Contractor value, IdMapper mapper) {
    return newParams(name, mapper.toInt(value.getId()));
  }

  public static Map.Entry<String, Object> param(String name, Object value) {
    return new AbstractMap.SimpleImmutableEntry<String, Object>(name, value);
  }

  /**
   * Runs an update and gives the number of rows it changed. The code passes an empty text as
   * the fourth argument, which is not used.
   */
  public static int execute(Session session, String sql, ArrayList params, String unused, boolean closeSession) {
    try (PreparedStatement statement = prepare(session, sql, params)) {
      return statement.executeUpdate();
    }
    catch (SQLException e) {
      throw new DataException(e.getMessage(), e);
    }
    finally {
      if (closeSession) {
        session.close();
      }
    }
  }

  /** The first row, or null when there is none. The code passes only a null handler. */
  public static DataRecord readRow(Session session, String sql, ArrayList params, RowHandler handler, boolean closeSession) {
    try (PreparedStatement statement = prepare(session, sql, params);
         ResultSet rows = statement.executeQuery()) {
      return rows.next() ? toRecord(rows) : null;
    }
    catch (SQLException e) {
      throw new DataException(e.getMessage(), e);
    }
    finally {
      if (closeSession) {
        session.close();
      }
    }
  }

  /** The code passes only a null handler. */
  public static ResultCursor query(Session session, String sql, ArrayList params, RowHandler handler, boolean closeSession) {
    PreparedStatement statement = null;
    try {
      statement = prepare(session, sql, params);
      return new ResultCursor(session, statement, statement.executeQuery(), closeSession);
    }
    catch (SQLException e) {
      try {
        if (statement != null) {
          statement.close();
        }
      }
      catch (SQLException ignored) {
        // the first error is the one to report
      }
      if (closeSession) {
        session.close();
      }
      throw new DataException(e.getMessage(), e);
    }
  }

  static DataRecord toRecord(ResultSet rows) {
    try {
      RecordBuilder record = new RecordBuilder();
      ResultSetMetaData meta = rows.getMetaData();
      for (int i = 1; i <= meta.getColumnCount(); i++) {
        record.put(meta.getColumnLabel(i), rows.getObject(i));
      }
      return record;
    }
    catch (SQLException e) {
      throw new DataException(e.getMessage(), e);
    }
  }

  private static PreparedStatement prepare(Session session, String sql, List params) throws SQLException {
    StringBuilder jdbcSql = new StringBuilder();
    List<String> names = new ArrayList<String>();
    boolean quoted = false;
    int i = 0;
    while (i < sql.length()) {
      char c = sql.charAt(i);
      if (c == '\'') {
        quoted = !quoted;
      }
      else if (c == ':' && !quoted && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
        int end = i + 1;
        while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
          end++;
        }
        names.add(sql.substring(i + 1, end));
        jdbcSql.append('?');
        i = end;
        continue;
      }
      jdbcSql.append(c);
      i++;
    }
    PreparedStatement statement = session.getConnection().prepareStatement(jdbcSql.toString());
    try {
      for (int n = 0; n < names.size(); n++) {
        statement.setObject(n + 1, toJdbc(valueOf(params, names.get(n))));
      }
    }
    catch (SQLException | RuntimeException e) {
      statement.close();
      throw e;
    }
    return statement;
  }

  private static Object valueOf(List params, String name) {
    for (Object item : params) {
      Map.Entry entry = (Map.Entry) item;
      if (name.equalsIgnoreCase((String) entry.getKey())) {
        return entry.getValue();
      }
    }
    throw new DataException("Brak parametru :" + name);
  }

  private static Object toJdbc(Object value) {
    if (value instanceof Amount) {
      return ((Amount) value).toBigDecimal();
    }
    if (value instanceof DateTimeValue) {
      return ((DateTimeValue) value).toDate();
    }
    if (value instanceof Date && !(value instanceof Timestamp)) {
      return new Timestamp(((Date) value).getTime());
    }
    return value;
  }
}
