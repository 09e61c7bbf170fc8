// Stand-in for the Braintree SDK's Card: tokenizes a card through the BraintreeFragment. The app
// tells a card's nonce from a PayPal one by its type label only, so every card is labelled "Card".
package com.braintreepayments.api;

import com.braintreepayments.api.models.CardBuilder;

public class Card {

    private Card() {
    }

    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        fragment.answer("Card");
    }
}
