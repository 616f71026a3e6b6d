/*
 * Builds a sku-to-purchase map from the list the service reports as owned and answers ownership
 * lookups against it.
 */
package com.ixdavex.mifarehandler.billing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the store says the user owns, by sku.
 */
public class BillingInventory {

    private Map<String, BillingPurchase> purchases = new HashMap<String, BillingPurchase>();

    public BillingInventory(List<String> ownedSkus) {
        // A sku listed twice keeps a single entry.
        for (String sku : ownedSkus) {
            purchases.put(sku, new BillingPurchase(sku));
        }
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public BillingPurchase getPurchase(String sku) {
        // Null when the sku is not owned.
        return purchases.get(sku);
    }

}
