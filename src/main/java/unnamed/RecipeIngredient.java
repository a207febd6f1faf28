package unnamed;

class RecipeIngredient {

    private Amount quantity;
    private Amount price;
    private int towId;

    RecipeIngredient(DataRecord ingredient) {
        quantity = Amounts.of(ingredient.getDecimal("quantity"));
        // Sign flipped at construction, e.g. a record quantity of 2 is kept as -2.
        quantity = quantity.negate();

        price = Amounts.of(ingredient.getDecimal("CenaDet"));

        towId = ingredient.getInt("towid");
    }

    void multiplyQuantity(Amount multiplicator) {
        quantity = multiplicator.multiply(quantity);
        quantity = quantity.round(4);
    }

    Amount getPrice() {
        return price;
    }

    int getTowId() {
        return towId;
    }

    void setPrice(Amount value) {
        price = Amounts.copyOf(value);
    }

    DataRecord toDocument() {
        Amount value = price.multiply(quantity);
        value = value.round(2);
        // Because the quantity is negated, the product is normally negative. For example, price
        // 1.5 times -2 gives -3.00, which is emitted as 3.00.
        if (value.compareTo(Amounts.ZERO) < 0) {
            value = value.negate();
        }

        RecordBuilder ingredient = new RecordBuilder();
        ingredient.put("quantity", quantity.getValue());
        ingredient.put("value", value.getValue());
        ingredient.put("IngredientExtId", Integer.valueOf(towId));
        return ingredient;
    }
}
