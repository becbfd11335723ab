package com.android.vending.billing;

/**
 * Lets the tests fill the billing stand-in's product and purchase lists.
 */
public class BillingForTests {

    public static void clear() {
        BillingStandIn.products.clear();
        BillingStandIn.purchases.clear();
    }

    public static void offer(String sku, String detailsJson) {
        BillingStandIn.products.put(sku, detailsJson);
    }

    public static void purchased(String sku, String purchaseJson) {
        BillingStandIn.purchases.put(sku, purchaseJson);
    }
}
