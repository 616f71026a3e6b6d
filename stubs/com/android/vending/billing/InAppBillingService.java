/*
 * Stand-in for the store's in-app billing service, which these machines lack. It answers as the
 * store does for a user who has paid for nothing: billing is supported, no purchase is owned and a
 * purchase request is refused. Consuming an owned purchase takes it out of the owned set. Only a
 * test's own call to addOwnedPurchase gives it a purchase.
 */
package com.android.vending.billing;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InAppBillingService {

    private static final Set<String> owned = new HashSet<String>();

    public static boolean isBillingSupported() {
        return true;
    }

    public static synchronized List<String> getOwnedSkus() {
        return new ArrayList<String>(owned);
    }

    /**
     * The store's purchase screen for the sku, or null where the store refuses the purchase: this
     * stand-in takes no payment and refuses every one.
     */
    public static Intent getBuyIntent(String sku) {
        return null;
    }

    public static synchronized boolean consume(String sku) {
        return owned.remove(sku);
    }

    /** For tests only. */
    public static synchronized void addOwnedPurchase(String sku) {
        owned.add(sku);
    }

}
