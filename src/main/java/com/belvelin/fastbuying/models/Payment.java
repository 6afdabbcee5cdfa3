/*
 * An immutable record of one payment: transaction id, item id, price, payment URL and an optional
 * base64 QR image. It is stamped with its creation time when constructed.
 */
package com.belvelin.fastbuying.models;

public class Payment {
    private final String transactionId;
    private final String itemId;
    private final double price;
    private final String paymentUrl;
    private final String qrBase64;
    private final long createdAt;

    public Payment(String transactionId, String itemId, double price, String paymentUrl) {
        // Without a QR string the field stays null, so hasQR returns false.
        this(transactionId, itemId, price, paymentUrl, null);
    }

    public Payment(String transactionId, String itemId, double price, String paymentUrl, String qrBase64) {
        this.transactionId = transactionId;
        this.itemId = itemId;
        this.price = price;
        this.paymentUrl = paymentUrl;
        this.qrBase64 = qrBase64;
        // Wall-clock milliseconds, compared by isExpired against 3600000 ms.
        this.createdAt = System.currentTimeMillis();
    }

    public String getTransactionId() { return transactionId; }
    public String getItemId() { return itemId; }
    public double getPrice() { return price; }
    public String getPaymentUrl() { return paymentUrl; }
    public String getQrBase64() { return qrBase64; }
    public long getCreatedAt() { return createdAt; }
    /**
     * An empty string counts the same as no QR.
     */
    public boolean hasQR() { return qrBase64 != null && !qrBase64.isEmpty(); }
    // Payments expire one hour after creation
    public boolean isExpired() { return System.currentTimeMillis() - createdAt > 3600000L; }
}
