/*
 * Collects the amount a customer offers for Data.job and posts the job with a payment choice: a
 * saved card, a newly entered card, PayPal, or, for a charity job with a zero amount, no payment.
 * Every click first runs isBudgetValid, which writes the formatted amount into Data.job, so the
 * zero check that follows reads the fresh total. Card and PayPal flows are started through
 * CreditCardM. A resulting nonce arrives in onPaymentMethodNonceCreated, which stores it in
 * Data.paramsJobs and calls JobReviewController.setPostJob, and failures arrive in onError. Two
 * text watchers keep the currency symbol on the amount field and insert the slash in the expiry
 * date.
 */
package com.zalrelor.yardmagic.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.BraintreeError;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.core.controllers.CreditCardM;
import com.zalrelor.yardmagic.core.controllers.JobReviewController;
import com.zalrelor.yardmagic.core.controllers.JobViewsController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;

import java.util.Locale;

/**
 * The activity is its own click, nonce and Braintree error listener, so the Braintree flows
 * started from onClick report back to the methods below.
 */
public class PaymentActivity extends AppCompatActivity implements View.OnClickListener,
        PaymentMethodNonceCreatedListener, BraintreeErrorListener {

    private EditText money;
    private EditText cardNumberET;
    /**
     * cardExpirationDate, CCV and cardHolder are copied from their fields in onClick just before
     * CreditCardM.createCard receives this activity.
     */
    public String cardExpirationDate;
    private EditText cardExpirationDateET;
    public String CCV;
    private EditText CCVET;
    public String cardHolder;
    private EditText cardHolderET;
    public BraintreeFragment braintreeFragment;
    /**
     * Passed to CreditCardM.setBraintreeFragment on each card attempt; like braintreeFragment,
     * this class only reads it.
     */
    public String client_token1;
    @SuppressWarnings("unused")
    public String client_token2;
    public String type;
    /**
     * Last amount read by isBudgetValid, with the symbol removed and, once parsed, formatted to
     * two decimals.
     */
    private String sum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.payment_customer);

        String typeString = getString(R.string.TITLE_WORK_TYPE_PAID);

        JobViewsController.setMenuButton(this);

        // A charity flag of 1 switches the background, title and question; any other value keeps
        // the paid-work layout.
        if(Data.job.getCharity_flag() == 1) {
            //set background
            findViewById(R.id.mLayout).setBackgroundResource(R.drawable.make_a_diff_bg);
            //set Make a Difference Header (instead of home services)
            typeString = getString(R.string.TITLE_WORK_TYPE_CHARITY);
            ((TextView)findViewById(R.id.workType)).setText(typeString);
            //Set payment question
            ((TextView)findViewById(R.id.paymentQuestion)).setText(R.string.charityPayment);
        }

        ((TextView)findViewById(R.id.workType)).setText(typeString);

        Button postJobButton = (Button) findViewById(R.id.postJob);

        money = (EditText) findViewById(R.id.textView19);
        // The field starts as the bare symbol, with the cursor at index 1, which is after the
        // symbol when it is one character. The watcher is attached only afterwards, so this
        // setText does not trigger it.
        money.setText(getString(R.string.currency_symbol));
        money.setSelection(1);

        setDollarOnField();

        Button paypalLogo = (Button) findViewById(R.id.paypal);


        // The client token is requested as soon as the screen opens, ahead of any card attempt in
        // onClick.
        CreditCardM.getInstance().getClientTokenFromServer(this);

        cardNumberET = (EditText) findViewById(R.id.cardNumber);
        cardExpirationDateET = (EditText) findViewById(R.id.cardExpDate);
        CCVET = (EditText) findViewById(R.id.cardCCV);
        cardHolderET = (EditText) findViewById(R.id.cardHolder);

        cardExpirationDateET.addTextChangedListener(new TextWatcher() {

            // Length of the expiry text just before each edit, compared with the new length after
            // it.
            int len = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                String text = cardExpirationDateET.getText().toString();
                len = text.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = cardExpirationDateET.getText().toString();
                int textLength = text.length();

                // Typing the second digit grows "1" to "12", so "/" is appended, giving "12/". The
                // append re-enters this watcher with len 2 and length 3, which matches neither
                // branch.
                if (textLength == 2 && (len < textLength)) {
                    cardExpirationDateET.append("/");
                } else if (len > textLength && len == 3) {
                    String original = text.substring(0, 1);
                    cardExpirationDateET.setText(original);
                    cardExpirationDateET.setSelection(1);
                }

            }
        });


        //Check to see if user already has a credit card on file.
        if(ActivityController.user.getCard_masked_number() != null && !ActivityController.user.getCard_masked_number().isEmpty()) {
            //Setup pay_with button
            Button payWithButton = (Button) findViewById(R.id.payWith);
            // Shown only when a masked card number is on file. It lets the user post with
            // Constants.card without entering a card.
            String cardNumberString = getString(R.string.DIALOG_PAY_WITH) + " " + ActivityController.user.getCard_masked_number();
            payWithButton.setText(cardNumberString);
            payWithButton.setVisibility(View.VISIBLE);
            payWithButton.setOnClickListener(this);
        }

        ActivityController.changeMarginColor(paypalLogo, getResources().getColor(R.color.blue));

        ActivityController.setActionBarT(this,getString(R.string.TITLE_PAYMENT));
        ActivityController.changeMarginColor(postJobButton, ActivityController.getColor(this, R.color.green));

        paypalLogo.setOnClickListener(this);
        postJobButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every branch checks the amount first; for an invalid amount isBudgetValid shows a dialog
        // and nothing else happens.
        switch (v.getId()) {
            case R.id.payWith:
                if(isBudgetValid())
                    JobReviewController.setPostJob(this, Constants.card);
                break;
            case R.id.postJob:
                // The else below belongs to the inner if, so it runs only for a valid amount. A
                // charity job whose total parses to 0 (an empty field is stored as "0.0") posts
                // with an empty payment type; every other job goes to card entry.
                if(isBudgetValid())
                if(Float.parseFloat(Data.job.getTotal()) == 0 && Data.job.getCharity_flag() == 1){
                            JobReviewController.setPostJob(this,"");
                }else {
                    removeToken();
                    CreditCardM.getInstance().setBraintreeFragment(this,client_token1);
                    // CreditCardM validates the expiry text with this activity; if it fails, no
                    // card is created.
                    if(CreditCardM.getInstance().isDateValid(cardExpirationDateET.getText().toString(), this))
                        {
                            cardExpirationDate = cardExpirationDateET.getText().toString();
                            // While braintreeFragment is still null the click ends here, and this
                            // class shows no message.
                            if (braintreeFragment != null) {
                                CCV = CCVET.getText().toString();
                                cardHolder = cardHolderET.getText().toString();
                                // The card fields are copied onto the public fields just above, so
                                // they hold this attempt's values when createCard runs.
                                CreditCardM.getInstance().createCard(this, braintreeFragment, cardNumberET);
                            }
                        }
                }
                        break;
            case R.id.paypal:
                if(isBudgetValid()) {
                    // Unlike removeToken, this always drops any stored card nonce before PayPal
                    // checkout starts.
                    Data.paramsJobs.remove(Constants.braintreeNONCE);
                    CreditCardM.getInstance().setupBraintreeAndStartExpressCheckout(this);
                }
                break;
        }
    }

    /**
     * Empty amounts, and amounts that are not a number, are rejected for paid jobs. For charity
     * jobs an empty amount stores "0.0", and onClick skips card payment for a zero amount.
     */
    private boolean isBudgetValid(){
        boolean valid = true;
        sum = money.getText().toString();
        // The currency symbol the field starts with is stripped.
        if (sum.contains(getString(R.string.currency_symbol))) {sum = sum.replace(getString(R.string.currency_symbol), "");}
        if (sum.isEmpty() && Data.job.getCharity_flag() == 0) {
            valid = false;
            ActivityController.createAlertDialog(getString(R.string.DIALOG_AMOUNT_VALIDATION), this, false);
        } else if(sum.isEmpty()){
            Data.job.setTotal("0.0");
        } else {
            try {
                // Locale.US keeps a dot as the decimal separator whatever the device locale. For
                // example, "12.5" (after the symbol is removed) becomes "12.50", which is stored
                // as the job total.
                sum = String.format(Locale.US, "%.02f", Float.parseFloat(sum));
                Data.job.setTotal(sum);
            } catch (NumberFormatException e) {
                valid = false;
                ActivityController.createAlertDialog(getString(R.string.DIALOG_AMOUNT_VALIDATION), this, false);
            }
        }
        return valid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass call comes first so that fragments attached to this activity still
        // receive their results. Every result is then forwarded to ActivityController.
        super.onActivityResult(requestCode, resultCode, data);
        ActivityController.onActivityResultEdit(resultCode, requestCode, this, data);
    }


    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        // PayPal nonces are stored under paypalNONCE and posted with Constants.paypal. Every other
        // nonce type counts as a card, is stored under braintreeNONCE and is posted with
        // Constants.card.
        if (paymentMethodNonce.getTypeLabel().equals(getString(R.string.paypal))) {
            Data.paramsJobs.put(Constants.paypalNONCE, paymentMethodNonce.getNonce());
            JobReviewController.setPostJob(this, Constants.paypal);
        } else {
            Data.paramsJobs.put(Constants.braintreeNONCE, paymentMethodNonce.getNonce());
            JobReviewController.setPostJob(this, Constants.card);
        }
    }

    /**
     * A creditCard error with an expirationMonth message shows that message; every other error
     * shows its own message, or the generic one when it has none.
     */
    @Override
    public void onError(Exception error) {
        BraintreeError expirationMonthError;
        if (error instanceof ErrorWithResponse) {
            ErrorWithResponse errorWithResponse = (ErrorWithResponse) error;
            BraintreeError cardError = errorWithResponse.errorFor("creditCard");

            if (cardError != null) {
                expirationMonthError = cardError.errorFor("expirationMonth");
                if (expirationMonthError != null) {
                    ActivityController.createAlertDialog(expirationMonthError.getMessage(),this,false);
                } else {
                    ActivityController.createAlertDialog(errorWithResponse.getMessage(),this,false);
                }
            } else {
                ActivityController.createAlertDialog(errorWithResponse.getMessage(),this,false);
            }
        } else {
            // An error that is not an ErrorWithResponse shows its own message, or a fixed English
            // text when it has none.
            ActivityController.createAlertDialog(error.getMessage() != null ? error.getMessage() : "Something went wrong.Please try again.", this, false);
        }
    }

    private void setDollarOnField(){
        money.addTextChangedListener(new TextWatcher() {

            // len holds the field length just before each edit.
            int len = 0;
            String current = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                String tmp = money.getText().toString();
                len = tmp.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String tmp = money.getText().toString();
                int textLength = tmp.length();
                // An edit that removes the symbol gets it put back in front, with the cursor at
                // the end. For a one-character symbol, deleting it before "5" leaves "5", which
                // becomes the symbol plus "5" with the cursor at index 2. The nested setText then
                // finds the symbol and changes nothing.
                if(!tmp.contains(getString(R.string.currency_symbol))){
                    tmp = getString(R.string.currency_symbol) + tmp;
                    money.setText(tmp);
                    money.setSelection(textLength+1);
                }
            }
        });
    }

    /**
     * Both nonces are cleared only when Data.paramsJobs already holds a "payment_method" key;
     * otherwise they stay as they are.
     */
    private void removeToken(){
        if(Data.paramsJobs.containsKey("payment_method")) {
            Data.paramsJobs.remove(Constants.braintreeNONCE);
            Data.paramsJobs.remove(Constants.paypalNONCE);
        }
    }

}
