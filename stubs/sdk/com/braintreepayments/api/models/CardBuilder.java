// Stand-in for the Braintree SDK's CardBuilder: the card to tokenize. The stand-in gateway reads
// none of it (it declines every card while unpaid).
package com.braintreepayments.api.models;

public class CardBuilder {

    public CardBuilder cardNumber(String cardNumber) {
        return this;
    }

    public CardBuilder expirationDate(String expirationDate) {
        return this;
    }

    public CardBuilder cvv(String cvv) {
        return this;
    }

    public CardBuilder cardholderName(String cardholderName) {
        return this;
    }
}
