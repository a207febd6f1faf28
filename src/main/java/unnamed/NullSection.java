/*
 * An empty placeholder section with no items and no sub-sections. Page uses it to keep
 * continuation pages' rows the same height as the main-page row they stand beside.
 */
package unnamed;

class NullSection implements Section {
    private final Item[] items;
    private final Section[] subSections;
    private final int index;
    private final String name;
    final Page page;
    
    NullSection (Page page, int index) {
        this.page = page;
        items = new Item[0];
        subSections = new Section[0];
        name = "autoNullSection";
        this.index = index;
    }
 
    @Override
    public Item[] getItems() {
        return items;
    }

    /**
     * Returns the constructor's index argument. Page passes the height of the row being mirrored,
     * so that number becomes the placeholder's height.
     */
    @Override
    public int getHeight() {
        return index;
    }

    @Override
    public String getName() {
        return "autoNullSection";
    }

    @Override
    public SectionType getType() {
        return SectionType.Basic;
    }
    
    @Override
    public Section[] getSubSections() {
        return subSections;    
    }   

    @Override
    public int getWidth() {
        return 0;
    }
        
    @Override
    public boolean isSpacer() {
        return false;
    }

    @Override
    public boolean isPrintAlways() {
        return false;
    }

    @Override
    public boolean isShaded() {
        return false;
    }

}
