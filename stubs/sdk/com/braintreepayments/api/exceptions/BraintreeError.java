// Stand-in for the Braintree SDK's BraintreeError: the gateway's error for one field, with the errors
// of its sub-fields.
package com.braintreepayments.api.exceptions;

import java.util.ArrayList;
import java.util.List;

public class BraintreeError {

    private final String field;
    private final String message;
    private final List<BraintreeError> fieldErrors;

    public BraintreeError(String field, String message, List<BraintreeError> fieldErrors) {
        this.field = field;
        this.message = message;
        this.fieldErrors = new ArrayList<>(fieldErrors);
    }

    public String getField() {
        return field;
    }

    public String getMessage() {
        return message;
    }

    /** The error of the sub-field named field, or null when it has none. */
    public BraintreeError errorFor(String field) {
        return ErrorWithResponse.find(fieldErrors, field);
    }
}
