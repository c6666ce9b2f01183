package com.razorpay;

/**
 * Stand-in for the payment SDK (Razorpay): not the real library. The payment service cannot be had
 * here, so Checkout in this package always answers unpaid. This is the listener an activity
 * implements to receive the result of Checkout.open.
 */
public interface PaymentResultWithDataListener {

    void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData);

    void onPaymentError(int code, String response, PaymentData paymentData);
}
