/*
 * Stand-in for the in-app billing helper's Inventory (see IabHelper): the purchases an account
 * holds, by product id. The stand-in store fills in none.
 */
package inappbilling.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    final Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
