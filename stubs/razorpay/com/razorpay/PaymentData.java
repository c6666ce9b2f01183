package com.razorpay;

/**
 * Stand-in for the payment SDK (Razorpay): not the real library. The payment service cannot be had
 * here, so Checkout in this package always answers unpaid. PaymentData carries the ids of a
 * payment back to the activity; only code among the tests creates one with values (see
 * Checkout.paidForTests).
 */
public class PaymentData {
    private final String paymentId;
    private final String orderId;
    private final String signature;

    PaymentData(String paymentId, String orderId, String signature) {
        this.paymentId = paymentId;
        this.orderId = orderId;
        this.signature = signature;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSignature() {
        return signature;
    }
}
