// Stand-in for the Braintree SDK's PayPal: asks for the user's consent to PayPal payments through the
// BraintreeFragment (the consent screen is PayPal's and does not exist here).
package com.braintreepayments.api;

import java.util.List;

public class PayPal {

    public static final String SCOPE_FUTURE_PAYMENTS = "future_payments";

    private PayPal() {
    }

    public static void authorizeAccount(BraintreeFragment fragment, List<String> additionalScopes) {
        fragment.answer("PayPal");
    }
}
