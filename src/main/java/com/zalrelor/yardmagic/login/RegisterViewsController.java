/*
 * Holds sign-up helpers shared by the login screens. These include the static params map that
 * collects registration fields across screens, fixed text for the payment step, and small helpers
 * for views, state lookups and field checks. setProviderPaymentIntent hands off to the payment
 * screen under request code 195, which the sign-up activities watch so they can close once payment
 * setup returns RESULT_OK.
 */
package com.zalrelor.yardmagic.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.controllers.FragmentController;
import com.zalrelor.yardmagic.core.model.PaymentDetails;
import com.zalrelor.yardmagic.core.model.User;
import com.zalrelor.yardmagic.core.utils.BitmapUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RegisterViewsController {

    /**
     * Created once when the class loads, and the private constructor keeps it the only instance.
     */
    private static final RegisterViewsController instance = new RegisterViewsController();
    public static final String paypal = "paypal";
    public static final String bank = "bank";
    /**
     * Static and shared by every screen. It has no initializer, so it is null until a screen
     * assigns it a map.
     */
    public static HashMap<String, String> params;
    public static String activationMail = "Congratulations, you're almost set! Please note the following:\n" +
            "You will receive separate emails from both Yardmagic and Braintree. Check your junk/spam folder if not in your inbox. Until your account is confirmed by Braintree, payments can be delayed.Braintree's verification process can take up to 2 buiness days. After your account is verified, payments for work done will be deposited directly into your bank account.\n" +
            "Payment for work completed can take up to 2 business days depending on the consumer's confirmation that work was completed.";
    public static String fees = "Processing and transaction fees are 10%.";

    private RegisterViewsController() {
    }

    public static RegisterViewsController getInstance() {
        return instance;
    }

    /**
     * A non-null bitmap is stored as bytes on the shared user before the payment screen starts,
     * while null leaves any earlier image in place. Request code 195 is the code the sign-up
     * screens check in onActivityResult.
     */
    public static void setProviderPaymentIntent(Activity activity, boolean profile, Bitmap bitmap) {
        if (bitmap != null)
            ActivityController.user.setProfileImg(BitmapUtility.getBytes(bitmap));

        Intent intent = new Intent(activity, ProviderPaymentActivity.class);
        intent.putExtra("isProfile", profile);
        activity.startActivityForResult(intent, 195);
    }

    public void setActionBar(String title, View view) {
        TextView textView = (TextView) view.findViewById(R.id.menu_text);
        textView.setText(title);
    }

    /**
     * Each entry becomes a white TextView prefixed with a bullet and a space, and only those first
     * two characters take the given color. For example, "Mow lawn" becomes "• Mow lawn" with
     * indices 0 and 1 colored.
     */
    public void addTextView(LinearLayout linearLayout, ArrayList<String> list, Context activity, int color) {
        for (int i = 0; i < list.size(); i++) {
            Spannable spa = new SpannableString("\u2022 " + list.get(i));
            spa.setSpan(new ForegroundColorSpan(color), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView textView = new TextView(activity);
            textView.setTextColor(Color.WHITE);
            textView.setText(spa);
            textView.setTextSize(14);
            textView.setPadding(0, 0, 0, 25);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(layoutParams);
            linearLayout.addView(textView);
        }

    }

    /**
     * Pairs names and codes by index, so both arrays must be in the same order. If their lengths
     * differ, the map comes back empty rather than mismatched.
     */
    public static HashMap<String, String> createStatesHashMap(Context activity) {
        String[] states = activity.getResources().getStringArray(R.array.states);
        String[] codeStates = activity.getResources().getStringArray(R.array.stateCodeList);
        HashMap<String, String> stateCodes = new HashMap<>();
        if (states.length == codeStates.length) {
            for (int i = 0; i < states.length; i++) {
                stateCodes.put(states[i], codeStates[i]);
            }
        }
        return stateCodes;
    }

    /**
     * The type goes into the fragment's "paymentType" argument, and the fragment is placed in
     * payment_frame.
     */
    public void setPaymentFragment(AppCompatActivity activity, Fragment fragment, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("paymentType", type);
        fragment.setArguments(bundle);
        FragmentController.getInstance().setFragment(activity, fragment, R.id.payment_frame, false);
    }

    public void putAccountDetails(EditText accountNr, EditText routingNr, EditText dateOfBirth, User user) {
        PaymentDetails paymentDetails = user.getPaymentDetails();
        UserLog.setText(accountNr, paymentDetails.getAccountNr());
        UserLog.setText(routingNr, paymentDetails.getRoutingNr());
        UserLog.setText(dateOfBirth, paymentDetails.getDateOfBirth());
    }

    /**
     * Returns false at the first empty value and shows one toast. An empty map returns true.
     */
    public boolean goToNextScreen(HashMap<String, String> paramsToAdd, Context activity) {
        boolean isRequest = true;
        for (Map.Entry<String, String> parameter : paramsToAdd.entrySet()) {
            if (parameter.getValue().isEmpty()) {
                isRequest = false;
                break;
            }
        }
        if (!isRequest)
            ActivityController.showToastMessage(activity, "Please complete all fields!");
        return isRequest;
    }

    /**
     * Only the keys matter: each is removed from the shared params map, and the values are
     * ignored.
     */
    private void removeFieldsFromPArams(HashMap<String, String> paramsToRemove) {
        if (!paramsToRemove.isEmpty()) {
            for (Map.Entry<String, String> parameter : paramsToRemove.entrySet()) {
                String key = parameter.getKey();
                params.remove(key);
            }
        }
    }

}
