package unnamed;

/**
 * The context a document is built in.
 */
public class DocumentContext {
}
