/*
 * Holds the sku of one bought or owned item, the only detail the billing code tracks.
 */
package com.ixdavex.mifarehandler.billing;

public class BillingPurchase {

    private String sku;

    public BillingPurchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

}
