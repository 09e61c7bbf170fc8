/*
 * Serves two screens from one layout, chosen by the "sign type" extra. Consumer sign-up adds an
 * optional phone check and registers either by email or through the social login in progress. The
 * sign-in screen offers provider and consumer email sign-in and a forgot-password link. In either
 * mode, LoginManagerYM then sets up the social login listeners and views. Consumer sign-up writes
 * the consumer type and email login type into the shared ActivityController state, and leaving
 * with Back resets both. A RESULT_OK from the provider payment screen under request code 195
 * closes this screen with RESULT_OK.
 */
package com.zalrelor.yardmagic.login;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.model.User;
import com.zalrelor.yardmagic.core.utils.BitmapUtility;
import com.zalrelor.yardmagic.core.utils.Utility;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;

public class SignInActivity extends AppCompatActivity implements View.OnClickListener {

    private LoginManagerYM loginManager;
    /**
     * Assigned only in consumer sign-up mode, which is also the only mode that sets a click
     * listener on the next button.
     */
    private EditText phoneNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        String logSignTitle = getIntent().getStringExtra("sign type");
        setContentView(R.layout.sign_in);
        loginManager = new LoginManagerYM(this, logSignTitle);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.editInfo);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_image);
        int color = ActivityController.getColor(this, R.color.orange);
        int colorGreen = ActivityController.getColor(this, R.color.green);
        // Any title other than the two matched here sets up neither form; only the social
        // listeners and initViews below run.
        if (logSignTitle.equals("Consumer Sign up")) {
            ActivityController.user_type_id = DataSettings.userTypes.get(Constants.consumer);
            ActivityController.user.setLogin_type(DataSettings.login_credential_types.get("email"));
            ActivityController.addSigninViewType(layout, R.layout.consumer_signup, this);
            Button buttonSignUp = (Button) findViewById(R.id.next);
            phoneNo = (EditText) findViewById(R.id.mobile);
            Utility.changeTextField(phoneNo, false);
            ActivityController.changeMarginColor(buttonSignUp, colorGreen);
            TextView menu = (TextView) findViewById(R.id.menu_text);
            menu.setText(logSignTitle);
            loginManager.setEditTexts();
            buttonSignUp.setOnClickListener(this);
        } else if (logSignTitle.equals("Sign in screen")) {
            ActivityController.addSigninViewType(layout, R.layout.signin_screen, this);
            Button providerSignIn = (Button) findViewById(R.id.providerSignin);
            ActivityController.changeMarginColor(providerSignIn, colorGreen);
            findViewById(R.id.forgot_password).setOnClickListener(this);
            Button button = (Button) findViewById(R.id.consumerSignin);
            button.setOnClickListener(this);
            providerSignIn.setOnClickListener(this);
            ActivityController.changeMarginColor(button, color);
        }
        loginManager.setListenerForSocialMedia(this);
        loginManager.initViews(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forgot_password:
                Intent forgot = new Intent(this, ForgotPasswordActivity.class);
                startActivity(forgot);
                break;
            case R.id.next:
                // The phone is optional, but when given it must have exactly ten characters once
                // dashes are removed. For example, "555-123-4567" becomes "5551234567" and passes,
                // while "555-1234" fails with a toast and nothing is sent.
                String phone = phoneNo.getText().toString();
                if (!phone.isEmpty()) {
                    if (phone.replace("-", "").length() != 10) {
                        ActivityController.showToastMessage(this, getString(R.string.DIALOG_PHONE_NUMBER));
                        return;
                    }
                    // Stored in the shared params before the network check, so it stays there even
                    // when no request is sent.
                    RegisterViewsController.params.put("phone", phone);
                }
                if (ActivityController.isNetworkAvailable(this)) {

                    if (ActivityController.user.getLogin_type() == DataSettings.login_credential_types.get("email")) {
                        try {
                            // isSignUpReady assigns new register params, so the phone put above
                            // is added to them before registerUser sends them.
                            HashMap<String, String> withPhone = RegisterViewsController.params;
                            if (loginManager.isSignUpReady()) {
                                RegisterViewsController.params.putAll(withPhone);
                                UserLog.registerUser(this, RegisterViewsController.params, null, null);
                            }
                        } catch (NoSuchAlgorithmException e) {
                        }
                    } else {
                        // Social sign-up keeps the current params map as it is. A stored profile
                        // image is decoded and given to the login manager, so registerToFBOrG
                        // receives it as the bitmap.
                        HashMap<String, String> params = RegisterViewsController.params;
                        loginManager.setUserNAme();
                        Bitmap bitmap = null;
                        if (ActivityController.user.getProfileImg() != null ) {
                            bitmap = BitmapUtility.getImage(ActivityController.user.getProfileImg());
                            loginManager.setBitmap(bitmap);
                        }
                        UserLog.registerToFBOrG(loginManager.getmType(), params, ActivityController.user, this,null,loginManager.getBitmap());
                    }

                }
                break;
            case R.id.googleButton:
                loginManager.signInWithGplus();
                break;
            case R.id.fbButton:
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
                break;
            // Both sign-in buttons pass their user type to signInWithEmail: provider here,
            // consumer below.
            case R.id.providerSignin:
                loginManager.signInWithEmail(Constants.provider);
                break;
            case R.id.consumerSignin:
                loginManager.signInWithEmail(Constants.consumer);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the login manager's callback manager before the switch picks out
        // the codes handled here.
        loginManager.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Google sign-in result
            case 0:
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                loginManager.handleSignInResult(result, false);
                break;
            // Returned from the provider payment screen
            case 195:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Clears the shared user and type id before super closes the screen, so the next sign-up
        // or sign-in does not inherit them.
        ActivityController.user = new User();
        ActivityController.user_type_id = 0;
        ActivityController.hideKeyboard(this, null);
        super.onBackPressed();
    }

}
