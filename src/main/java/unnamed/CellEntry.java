/*
 * One sub-section cell placed in a page row, with its data row index.
 */
package unnamed;

import java.util.LinkedList;

final class CellEntry {
    final int index;
    final Section section;
    final LinkedList items = new LinkedList();
   
    CellEntry(Section section, int index) {
        this.index = index;
        this.section = section;
    }

}
