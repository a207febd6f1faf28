package unnamed;

/**
 * A per-row callback of QueryHelper.query; the code only ever passes null, so it has no members.
 */
public interface RowHandler {
}
