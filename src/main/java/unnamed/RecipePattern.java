package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

class RecipePattern {

    private int towId;
    private int automatic;
    private ArrayList ingredients;
    private String name = "";
    private Amount quantity;
    private String ingredientName = "";

    RecipePattern(DataRecord recipe) {
        DataRecord product = recipe.getRecord("TowarPrzych");
        automatic = recipe.getInt("Automatyczny");
        RecordList items = recipe.getList("Pozycje");

        quantity = Amounts.of(product.getDecimal("quantity"));
        towId = product.getInt("Towid");
        name = product.getString("nazwa");
        ingredientName = recipe.getString("nazwa");
        ingredients = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            DataRecord rec = (DataRecord)items.get(i);
            ingredients.add(new RecipeIngredient(rec));
        }

        // A quantity of exactly 1 needs no scaling, while any other value, zero included, goes
        // through generate.
        if (quantity.compareTo(Amounts.ONE) != 0) {
            generate();
        }
    }

    // przelicza ilości składników na jednostkę produktu
    private void generate() {
        // The coefficient is 1/quantity to 4 places. For example, a quantity of 4 gives 0.25, so
        // an ingredient stored as -2 becomes -0.5, which multiplyQuantity rounds to 4 places.
        Amount coefficient = Amounts.ONE.divide(quantity, 4);

        Iterator it = ingredients.iterator();
        while (it.hasNext()) {
            RecipeIngredient ing = (RecipeIngredient)it.next();
            ing.multiplyQuantity(coefficient);
        }
    }

    DataRecord toDocument() {

        RecordBuilder recipe = new RecordBuilder();
        recipe.put("PacketExtId", Integer.valueOf(towId));
        recipe.put("name", name);
        recipe.put("IngredientName", ingredientName);
        recipe.put("IsAuto", Integer.valueOf(automatic));

        StructListBuilder ingredientsList = new StructListBuilder(StructType.STRUCT);

        Iterator it = ingredients.iterator();
        while (it.hasNext()) {
            RecipeIngredient ing = (RecipeIngredient)it.next();
            ingredientsList.add(ing.toDocument());
        }

        recipe.put("IngredientItems", ingredientsList);
        return recipe;
    }

    void recalcPrices(int whId, Session sess)
        throws DatabaseException {
        Iterator it = ingredients.iterator();
        while (it.hasNext()) {
            RecipeIngredient ing = (RecipeIngredient)it.next();
            Amount price = ing.getPrice();
            // Looks up the price for whId and this ingredient's product, passing the stored price
            // along; the result replaces the ingredient's price.
            price = StockChecker.currentPrice(whId, ing.getTowId(), price, sess, false);
            ing.setPrice(price);
        }
    }
}
