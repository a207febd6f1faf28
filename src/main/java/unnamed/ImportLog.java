package unnamed;

import java.util.logging.Logger;

/**
 * The log an import writes to.
 */
public class ImportLog extends Logger {

  public ImportLog(String name) {
    super(name, null);
    // A Logger made by its constructor has no parent, and so no handler to write to.
    setParent(Logger.getLogger(""));
  }
}
