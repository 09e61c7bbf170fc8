// Stand-in for the Braintree SDK's Card: tokenizes a card through the BraintreeFragment.
package com.braintreepayments.api;

import com.braintreepayments.api.models.CardBuilder;

public class Card {

    private Card() {
    }

    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        fragment.answer(typeLabel(cardBuilder.getCardNumber()));
    }

    /** The card's type by its first digit. */
    private static String typeLabel(String number) {
        char first = number == null || number.isEmpty() ? ' ' : number.charAt(0);
        switch (first) {
            case '3':
                return "American Express";
            case '4':
                return "Visa";
            case '5':
                return "MasterCard";
            case '6':
                return "Discover";
            default:
                return "Unknown";
        }
    }
}
