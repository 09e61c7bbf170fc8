// Stand-in for the Braintree SDK's BraintreeFragment (Braintree is a billing service). It is added to
// the activity under TAG and answers the activity's PaymentMethodNonceCreatedListener and
// BraintreeErrorListener on the main thread. Billing answers unpaid: every card or PayPal account
// is declined with an ErrorWithResponse whose "creditCard" error says DECLINED_MESSAGE. Only test
// code may set paidForTests, after which a nonce of the right type is handed over instead.
package com.braintreepayments.api;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.exceptions.BraintreeError;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class BraintreeFragment extends Fragment {

    public static final String TAG = "com.braintreepayments.api.BraintreeFragment";
    public static final String DECLINED_MESSAGE = "The payment was declined.";

    /** Set by test code only; the app never sets it. */
    public static boolean paidForTests = false;

    public static BraintreeFragment newInstance(Activity activity, String clientToken) throws InvalidArgumentException {
        if (clientToken == null || clientToken.isEmpty()) {
            throw new InvalidArgumentException("A client token is required.");
        }
        BraintreeFragment fragment = new BraintreeFragment();
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commit();
        activity.getFragmentManager().executePendingTransactions();
        return fragment;
    }

    /** Answers a tokenize or authorize request for a payment method of type typeLabel. */
    void answer(final String typeLabel) {
        final Activity activity = getActivity();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paidForTests) {
                    if (activity instanceof PaymentMethodNonceCreatedListener) {
                        ((PaymentMethodNonceCreatedListener) activity).onPaymentMethodNonceCreated(
                                new PaymentMethodNonce(UUID.randomUUID().toString(), typeLabel));
                    }
                } else if (activity instanceof BraintreeErrorListener) {
                    BraintreeError cardError = new BraintreeError("creditCard", DECLINED_MESSAGE,
                            Collections.<BraintreeError>emptyList());
                    ArrayList<BraintreeError> errors = new ArrayList<>();
                    errors.add(cardError);
                    ((BraintreeErrorListener) activity).onError(new ErrorWithResponse(DECLINED_MESSAGE, errors));
                }
            }
        });
    }
}
