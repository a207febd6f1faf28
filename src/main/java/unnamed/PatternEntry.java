package unnamed;

// a recipe pattern as listed by PatternRegistry.loadAll
class PatternEntry {

    private Integer id;

    PatternEntry(Integer id) {
        this.id = id;
    }

    Integer getId() {
        return id;
    }
}
