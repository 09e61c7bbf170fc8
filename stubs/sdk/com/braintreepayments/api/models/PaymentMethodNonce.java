// Stand-in for the Braintree SDK's PaymentMethodNonce: the one-time reference to a payment method
// that the app's server charges, and the method's type ("PayPal", "Visa", ...).
package com.braintreepayments.api.models;

public class PaymentMethodNonce {

    private final String nonce;
    private final String typeLabel;

    public PaymentMethodNonce(String nonce, String typeLabel) {
        this.nonce = nonce;
        this.typeLabel = typeLabel;
    }

    public String getNonce() {
        return nonce;
    }

    public String getTypeLabel() {
        return typeLabel;
    }
}
