/*
 * Runs the provider sign-up screen. It inflates the provider form into the shared sign-in layout
 * and marks the shared ActivityController.user as a provider signing up by email. LoginManagerYM
 * handles the field checks and the Google or Facebook sign-in. Submitting needs a chosen skill
 * level. A Professional provider is shown a second business-details form before moving on, and any
 * other level goes straight to the payment screen. Both paths open ProviderPaymentActivity under
 * request code 195, and a RESULT_OK from it closes this screen with RESULT_OK too. The back field
 * records whether the business form is showing, so Back returns to the first form instead of
 * leaving.
 */
package com.zalrelor.yardmagic.login;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.controllers.AddImagesController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.model.Address;
import com.zalrelor.yardmagic.core.model.User;
import com.zalrelor.yardmagic.core.utils.Utility;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;

public class ProviderSignUp extends AppCompatActivity implements View.OnClickListener {

    private LoginManagerYM loginManager;
    private SignUpView signUpView;
    private AutoCompleteTextView stateET;
    private EditText zipET;
    /**
     * Holds the chosen skill level, where 0 means none is chosen yet. Submit refuses to go on
     * while it is 0, and the field is read when submit is clicked rather than passed in.
     */
    public int skillLevel = 0;
    /**
     * Holds either "" or "info". isProviderProfessional sets "info" when the business form is
     * shown, and backButton uses it to choose between hiding that form and leaving the screen.
     */
    private String back = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.sign_in);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_image);
        signUpView = new SignUpView();
        loginManager = new LoginManagerYM(this, "Provider Sign up");
        int color = ActivityController.getColor(this, R.color.orange);
        int colorGreen = ActivityController.getColor(this, R.color.green);
        // Written into the shared ActivityController state. backButton resets it to 0, along with
        // a fresh User, when the screen is left.
        ActivityController.user_type_id = DataSettings.userTypes.get(Constants.provider);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.editInfo);
        // Email is the starting login type, and the submit handler checks it to pick the email
        // path or the social path.
        ActivityController.user.setLogin_type(DataSettings.login_credential_types.get("email"));
        ActivityController.addSigninViewType(layout, R.layout.provider_signup, this);
        signUpView.setSpinnerForSkillLevel(this, false, color);
        Button submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        loginManager.setEditTexts();
        loginManager.initViews(true);
        signUpView.companyInfActionBar(this);
        View imageView = findViewById(R.id.addPhoto);
        ActivityController.changeMarginColor(imageView, Color.WHITE);
        imageView.setOnClickListener(this);
        zipET = (EditText) findViewById(R.id.zip);
        stateET = (AutoCompleteTextView) findViewById(R.id.state);
        ActivityController.setAutocompleteViewForState(stateET, this);
        // The pattern accepts a five-digit zip, optionally followed by a dash or space and four
        // more digits. For example, "12345" and "12345-6789" match, but "1234" and "123456" do
        // not.
        Utility.checkField(zipET, "^\\d{5}(?:[-\\s]\\d{4})?$");
        findViewById(R.id.confirm).setOnClickListener(this);
        ActivityController.changeMarginColor(submitButton, colorGreen);
        loginManager.setListenerForSocialMedia(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Google sign-in permission
            case 111:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loginManager.signInWithGplus();
                } else {
                    ActivityController.showToastMessage(this, getString(R.string.DIALOG_ACCESS_DENIED));
                }
                break;
            // Add photo permission; handled here without passing to super
            case 112:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The picked or captured image comes back to onActivityResult under
                    // IMAGE_REQUEST_CODE.
                    startActivityForResult(AddImagesController.getPickImageIntent(this), AddImagesController.IMAGE_REQUEST_CODE);
                } else {
                    ActivityController.showToastMessage(this, getString(R.string.DIALOG_ACCESS_DENIED));
                }
                return;

        }
        // Reached for code 111 and for any unlisted code. Code 112 returns above and never gets
        // here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Dispatches clicks by view id. addPhoto and profileImage both start the same image pick,
     * whose result comes back through onActivityResult.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addPhoto:
                AddImagesController.startPickImageIntent(this);
                break;
            case R.id.googleButton:
                loginManager.signInWithGplus();
                break;
            case R.id.fbButton:
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
                break;
            case R.id.profileImage:
                AddImagesController.startPickImageIntent(this);
                break;
            case R.id.submit:
                // With no network, the click does nothing more in this method.
                if (ActivityController.isNetworkAvailable(this)) {
                    if (skillLevel != 0) {
                        // Email sign-up goes through isSignUpReady, which can throw
                        // NoSuchAlgorithmException. A social login instead fills in the name and
                        // builds the params from the shared user.
                        if (ActivityController.user.getLogin_type() == DataSettings.login_credential_types.get("email")) {
                            try {
                                if (loginManager.isSignUpReady()) {
                                    ActivityController.user.setSkillLevel(skillLevel);
                                    isProviderProfessional(skillLevel, this);
                                }
                            } catch (NoSuchAlgorithmException e) {
                                ActivityController.showToastMessage(this, "Something went wrong.Please try again.");
                            }
                        } else {
                            loginManager.setUserNAme();
                            // Replaces the shared register params with a new map, so anything
                            // stored in it earlier is dropped before the user's fields are put in.
                            RegisterViewsController.params = new HashMap<>();
                            ActivityController.user.setSkillLevel(skillLevel);
                            UserLog.putRegisterParams(RegisterViewsController.params, ActivityController.user);
                            isProviderProfessional(skillLevel, this);
                        }
                    } else {
                        ActivityController.showToastMessage(this, getString(R.string.DIALOG_SELECT_SKILL_LEVEL_TO_CONTINUE));
                    }
                }
                break;
            case R.id.confirm:
                // Confirms the business form. Every field except the second address line is
                // required, and one empty field stops everything with a toast.
                String state = stateET.getText().toString();
                String zip = zipET.getText().toString();
                String city = ((EditText) findViewById(R.id.city)).getText().toString();
                String address1 = ((EditText) findViewById(R.id.addressL1)).getText().toString();
                String address2 = ((EditText) findViewById(R.id.addressL2)).getText().toString();
                String license = ((EditText) findViewById(R.id.business_license)).getText().toString();
                String name = ((EditText) findViewById(R.id.business_name)).getText().toString();
                String federalNumber = ((EditText) findViewById(R.id.federal_number)).getText().toString();
                if (zip.isEmpty() || address1.isEmpty() || (license.isEmpty()) || name.isEmpty() || city.isEmpty() || state.isEmpty() || federalNumber.isEmpty()) {
                    ActivityController.showToastMessage(this, getString(R.string.DIALOG_YOUR_SKILL_LEVEL_PROFESSIONAL) + "Please complete all fields!");
                } else {
                    ActivityController.user.setSkillLevel(skillLevel);
                    UserLog.putRegisterParams(RegisterViewsController.params, ActivityController.user);
                    // The address is stored and the payment screen opened only when state and zip
                    // pass this check; otherwise nothing more happens in this handler.
                    if (Utility.zipAndStateAreCorrect(state, zip, getApplicationContext())) {
                        Address userAddress = new Address(address1, address2, city, zip, state, this);
                        userAddress.setBusinessFederalNumber(federalNumber);
                        userAddress.setBusinessName(name);
                        userAddress.setBusinessLicense(license);
                        ActivityController.user.setAddress(userAddress);
                        // Passes the photo picked earlier, if any, so it is stored on the user
                        // before the payment screen opens.
                        RegisterViewsController.setProviderPaymentIntent(this, false, loginManager.getBitmap());
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the login manager's callback manager first, whatever the request
        // code, before the switch picks out the codes this screen handles.
        loginManager.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Google sign-in result
            case 0:
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                loginManager.handleSignInResult(result, true);
                break;
            // Picked or captured image; a cancelled picker keeps the photo chosen before
            case AddImagesController.IMAGE_REQUEST_CODE:
                if (resultCode != RESULT_OK)
                    break;
                Bitmap bitmap = null;
                // No intent data, or no data URI, means the photo came from the camera. A URI
                // means it was picked from the gallery, so it is loaded and then passed through
                // SignUpView.addPhoto with its file path.
                if(data!=null){
                    if (data.getData() == null) {
                        //  Capture image from camera
                       bitmap = AddImagesController.getBitmapFromCamera(this, this, true);
                    } else {
                        try {
                           bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
                           bitmap= SignUpView.addPhoto(bitmap,this,this,true, AddImagesController.getPathFromCursor(this,data));
                        } catch (IOException e) {
                            ActivityController.showToastMessage(this, "Something went wrong.Please try again.");
                            // Leaves without calling setBitmap, so the photo chosen before is
                            // kept.
                            break;
                        }
                    }
                }else {
                    bitmap=AddImagesController.getBitmapFromCamera(this, this, true);
                }
                //set bitmap
                loginManager.setBitmap(bitmap);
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

    /**
     * Professional providers get the business form and back set to "info". Every other level goes
     * straight to the payment screen with the current photo.
     */
    private void isProviderProfessional(int skillLevel, ProviderSignUp activity) {
        boolean isProfessional = skillLevel == DataSettings.skillLevels.get("Professional");
        if (isProfessional) {
            signUpView.providerBusinessLayout(activity, View.VISIBLE, View.GONE, null);
            activity.back = "info";
        } else {
            RegisterViewsController.setProviderPaymentIntent(activity, false, loginManager.getBitmap());
        }

    }

    /**
     * Steps back one stage. From the business form it shows the first form again, drops the
     * is_business param and resets the user's address. From the first form it clears the shared
     * user and type id and finishes.
     */
    private void backButton() {
        if (back.equals("info")) {
            signUpView.providerBusinessLayout(this, View.GONE, View.VISIBLE, null);
            back = "";
            // The address is reset only when the business flag was actually stored in the params.
            if (RegisterViewsController.params.containsKey("is_business")) {
                RegisterViewsController.params.remove("is_business");
                ActivityController.user.setAddress(new Address());
            }
        } else {
            ActivityController.user = new User();
            ActivityController.user_type_id = 0;
            ActivityController.hideKeyboard(this, null);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called. backButton finishes the activity itself, and only when the business
        // form is not showing.
        backButton();
    }

}
