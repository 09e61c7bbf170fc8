// Stand-in for the Braintree SDK's ErrorWithResponse: the gateway refused the request, with an error
// per field.
package com.braintreepayments.api.exceptions;

import java.util.ArrayList;
import java.util.List;

public class ErrorWithResponse extends Exception {

    private final List<BraintreeError> fieldErrors;

    public ErrorWithResponse(String message, List<BraintreeError> fieldErrors) {
        super(message);
        this.fieldErrors = new ArrayList<>(fieldErrors);
    }

    /** The error of the field named field, or null when it has none. */
    public BraintreeError errorFor(String field) {
        return find(fieldErrors, field);
    }

    static BraintreeError find(List<BraintreeError> errors, String field) {
        for (BraintreeError error : errors) {
            if (error.getField().equals(field)) {
                return error;
            }
        }
        return null;
    }
}
