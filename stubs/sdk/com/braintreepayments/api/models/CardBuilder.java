// Stand-in for the Braintree SDK's CardBuilder: the card to tokenize. The stand-in gateway checks
// none of it (it declines every card while unpaid) and reads only the number, for the card's type.
package com.braintreepayments.api.models;

public class CardBuilder {

    private String cardNumber;

    public CardBuilder cardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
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

    public String getCardNumber() {
        return cardNumber;
    }
}
