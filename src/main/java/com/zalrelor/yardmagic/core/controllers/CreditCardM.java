/*
 * Handles Braintree card tokenizing and PayPal authorization for PaymentActivity, releasing a
 * job's payment, and checking card expiry dates. One lazily created instance is shared.
 * getClientTokenFromServer fills activity.client_token1 and client_token2 on a background thread.
 * setupBraintreeAndStartExpressCheckout reads client_token2 to build the BraintreeFragment, so it
 * depends on that fetch having finished. createCard tokenizes through the activity's existing
 * fragment, and releasePayment asks for confirmation before sending jobs/release.
 */
package com.zalrelor.yardmagic.core.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.models.CardBuilder;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.PaymentActivity;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.request.ReleasePaymentRequest;
import com.zalrelor.yardmagic.core.request.RequestHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardM {

    private static CreditCardM singleton;

    /**
     * Created on the first call and reused on every later call.
     */
    public static CreditCardM getInstance() {
        if (singleton == null) singleton = new CreditCardM();
        return singleton;
    }

    /**
     * The card number comes from cardNum and the expiry from activity.cardExpirationDate. CVV and
     * holder name are set only when non-empty, so blank fields are left out of the builder.
     * Card.tokenize returns before the result is ready.
     */
    public void createCard(final PaymentActivity activity, BraintreeFragment braintreeFragment, EditText cardNum) {
        final CardBuilder cardBuilder = new CardBuilder()
                .cardNumber(cardNum.getText().toString())
                .expirationDate(activity.cardExpirationDate);
        if (!activity.CCV.isEmpty())
            cardBuilder.cvv(activity.CCV);
        if (!activity.cardHolder.isEmpty())
            cardBuilder.cardholderName(activity.cardHolder);
        Card.tokenize(braintreeFragment, cardBuilder);

    }

    public void getClientTokenFromServer(final PaymentActivity activity) {
        final HashMap<String, String> params = new HashMap<>();
        params.put(Constants.accessToken, ActivityController.user.getAccessToken());
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // Posts the user's access token to the payment-token endpoint and blocks this
                // worker thread until the reply arrives.
                JSONObject post = RequestHandler.performPostCall2("payment-token", params);
                try {
                    // Tokens are stored only when status is "ok". A missing key raises
                    // JSONException, which is printed; a token assigned before the failing read
                    // keeps its new value.
                    if (post.getString("status").equals("ok")) {
                        activity.client_token1 = post.getString("braintree_token");
                        activity.client_token2 = post.getString("braintree_token2");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    public void releasePayment(final Job job, final Activity context) {
        final AlertDialog ad = ActivityController.createAlertDialog("Are you sure you want to release payment?", context, true);
        // The confirm button of the dialog returned by createAlertDialog gets the release action.
        // The request is built only when the user confirms.
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", "" + ActivityController.user.getUser_id());
                params.put(Constants.accessToken, ActivityController.user.getAccessToken());
                params.put("job_id", "" + job.getJobID());

                // ReleasePaymentRequest receives the job and the context, and posts user_id, the
                // access token and job_id to jobs/release.
                ReleasePaymentRequest release = new ReleasePaymentRequest(context, "jobs/release", params, job);
                release.execute();
                ad.dismiss();
            }
        });
    }

    /**
     * Accepts "MM/YY" or "MM/YYYY" with a month from 1 to 12. The year must be between the current
     * year and 20 years after it, and in the current year the month must not have passed. With
     * current year 30 and month 6: "05/30" fails, "06/30" passes, and "01/51" fails because
     * 51 > 50. Any failure also shows an alert.
     */
    public boolean isDateValid(String date, Context context) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = (now.get(Calendar.MONTH) + 1);

        boolean isValid = true;
        // The pattern rejects spaces, letters and input without a slash. For example, "6/2030"
        // passes the pattern and is then checked as a four-digit year.
        if (date.matches("\\d+/\\d+")) {
            String[] temp = date.split("/");
            int monthEntered = Integer.parseInt(temp[0]);
            int yearEntered = Integer.parseInt(temp[1]);
            // The length of the year text decides the comparison: 2 digits are compared with the
            // year modulo 100, 4 digits with the full year, and any other length fails.
            int digits = temp[1].length();
            if ((digits == 2 || digits == 4) && monthEntered >= 1 && monthEntered <= 12) {
                if (digits == 2)
                    year = year % 100;
                if (yearEntered > year + 20 || yearEntered < year)
                    isValid = false;
                else if (yearEntered == year) {
                    // Inside the current year, an earlier month fails and the current month
                    // passes.
                    if (month > monthEntered)
                        isValid = false;
                }
            }
            else {
                isValid = false;
            }
        } else
            isValid = false;

        if (!isValid) {
            ActivityController.createAlertDialog("Expiration date is not valid.", context, false);
        }
        return isValid;
    }

    /**
     * Builds the fragment from the second client token and requests PayPal authorization with the
     * future-payments scope. If no fragment exists after setBraintreeFragment, an alert is shown
     * instead.
     */
    public void setupBraintreeAndStartExpressCheckout(PaymentActivity activity) {
        setBraintreeFragment(activity, activity.client_token2);

        if (activity.braintreeFragment != null) {
            ArrayList<String> scopes = new ArrayList<>();
            scopes.add(PayPal.SCOPE_FUTURE_PAYMENTS);
            PayPal.authorizeAccount(activity.braintreeFragment, scopes);
        } else {
            ActivityController.createAlertDialog("Something went wrong.Please try again." ,activity,false);
        }

    }

    /**
     * When an old fragment is found under BraintreeFragment.TAG, it is removed, and
     * executePendingTransactions completes that removal before the replacement is created. If
     * newInstance throws, a toast is shown and the field keeps its earlier value.
     */
    public void setBraintreeFragment(PaymentActivity activity, String token) {
        try {
            if (activity.braintreeFragment == null)
                activity.braintreeFragment = BraintreeFragment.newInstance(activity, token);
            else {
                Fragment f = activity.getFragmentManager().findFragmentByTag(BraintreeFragment.TAG);
                if (f != null) {
                    activity.getFragmentManager().beginTransaction().remove(activity.braintreeFragment).commit();
                    activity.getFragmentManager().executePendingTransactions();
                }

                activity.braintreeFragment =
                        BraintreeFragment.newInstance(activity, token);

            }
        } catch (InvalidArgumentException e) {
            ActivityController.showToastMessage(activity, "Something went wrong.Please try again.");
        }

    }
}
