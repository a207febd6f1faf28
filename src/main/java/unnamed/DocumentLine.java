package unnamed;

import java.util.ArrayList;

/**
 * A position of a document with the entries attached to it.
 */
class DocumentLine {
    DocPosition position = null;
    ArrayList entries = null;

    public DocumentLine(DocPosition position, ArrayList entries)
    {
        this.position = position;
        this.entries = entries;
    }
}
