/*
 * One promo code with a percent discount, a use limit and a use count that only ever rises.
 */
package com.belvelin.fastbuying.models;

public class PromoCode {

    private final String code;
    private final int discountPercent;
    private final int limit;
    private int usedCount;

    public PromoCode(String code, int discountPercent, int limit, int usedCount) {
        this.code = code;
        this.discountPercent = discountPercent;
        this.limit = limit;
        this.usedCount = usedCount;
    }

    public String getCode() { return code; }
    public int getDiscountPercent() { return discountPercent; }
    public int getLimit() { return limit; }
    public int getUsedCount() { return usedCount; }

    // A limit of zero or less means unlimited uses
    public boolean isValid() {
        return limit <= 0 || usedCount < limit;
    }

    public void incrementUsed() {
        // With limit 3, the third call makes usedCount 3, and isValid turns false.
        usedCount++;
    }

    public double applyDiscount(double price) {
        // Dividing by 100.0 avoids integer division, so a discount of 20 on 150.0 gives 150.0 ×
        // 0.8 = 120.0.
        return price * (1.0 - discountPercent / 100.0);
    }
}
