package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Function;

import org.json.JSONObject;

/**
 * Stand-in for the payment SDK (Razorpay Checkout): not the real library. The payment service
 * cannot be had here, so open never takes a payment: it always answers unpaid, by calling the
 * activity's onPaymentError on the main thread, posted as the SDK does once its own screen closes.
 * Only code among the tests can make it answer paid, through paidForTests.
 */
public class Checkout {

    /** Code reported with the unpaid answer: the payment was not made (cancelled). */
    private static final int PAYMENT_NOT_MADE = 0;

    /**
     * For tests only: nothing in src/main may set this. Null (the default) means every open answers
     * unpaid. A test in package com.razorpay may set it to a function that is given the options
     * passed to open (order_id, amount, ...) and returns the PaymentData to answer with as a
     * success, or null to answer unpaid. Tests that set it reset it to null when done.
     */
    static Function<JSONObject, PaymentData> paidForTests;

    public Checkout() {
    }

    /** The SDK loads its screen ahead of time here; the stand-in has nothing to load. */
    public static void preload(Context context) {
    }

    /** The SDK forgets the stored customer details here; the stand-in stores none. */
    public static void clearUserData(Context context) {
    }

    /** The merchant key the SDK would take the payment with; unused by the stand-in. */
    public void setKeyID(String keyId) {
    }

    /** The logo the SDK would show on its screen; unused by the stand-in. */
    public void setImage(int drawableResId) {
    }

    /**
     * Answers the payment to the activity, which must implement PaymentResultWithDataListener:
     * unpaid (onPaymentError) unless a test has set paidForTests.
     */
    public void open(Activity activity, final JSONObject options) {
        if (!(activity instanceof PaymentResultWithDataListener)) {
            throw new IllegalArgumentException("The activity must implement PaymentResultWithDataListener");
        }
        final PaymentResultWithDataListener listener = (PaymentResultWithDataListener) activity;
        final Function<JSONObject, PaymentData> paid = paidForTests;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PaymentData paymentData = paid == null ? null : paid.apply(options);
                if (paymentData != null) {
                    listener.onPaymentSuccess(paymentData.getPaymentId(), paymentData);
                } else {
                    listener.onPaymentError(PAYMENT_NOT_MADE,
                            "Payment not made: there is no payment service in this build",
                            new PaymentData(null, null, null));
                }
            }
        });
    }
}
