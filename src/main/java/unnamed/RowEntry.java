/*
 * One laid-out page row: a section, its data line index, and the sub-section cells placed beside
 * it.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedList;

final class RowEntry {
    final int index;
    final Section section;
    final LinkedList cells = new LinkedList();
    
    RowEntry(Section section, int index) {
        this.index = index;
        this.section = section;
    }
    
    /**
     * Sums unscaled widths, counting a negative section width as zero; the caller scales the sum.
     */
    int getWidth() {
        int result = section.getWidth() < 0 ? 0 : section.getWidth();
        Iterator iterator = cells.iterator();
        while (iterator.hasNext()) {
            CellEntry cell = (CellEntry)iterator.next();
            result += cell.section.getWidth();
        }
        
        return result;
    }
    
}
