/*
 * Lists purchase outcomes, each carrying a name string, and maps an integer index to a state by
 * declaration order.
 */
package com.velrotor.hybrid.purchase;

/**
 * State of a In-app purchase, or purchase history transaction.
 */
public enum PurchaseState {
    PURCHASED("PURCHASED"),
    CANCELED("CANCELED"),
    REFUNDED("REFUNDED");

    private String name;

    PurchaseState(String name) {
        this.name = name;
    }

    public static PurchaseState valueOf(int index) {
        final PurchaseState[] values = values();
        // Any index outside 0 to 2, such as -1 or 3, yields CANCELED instead of throwing.
        if (index < 0 || index >= values.length) {
            return CANCELED;
        }
        return values[index];
    }

    public String getName() {
        return this.name;
    }
}
