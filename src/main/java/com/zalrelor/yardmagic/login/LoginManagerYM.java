/*
 * Drives the sign-in and sign-up screens for email and password, Facebook and Google logins. The
 * hosting activity builds it and calls initViews to wire the Google client and Facebook callback;
 * for sign-up it must also call setEditTexts before isSignUpReady or
 * completeFieldsFromSocialMedia, which read the name and retype fields. Each path leaves its
 * result in the shared ActivityController.user, and sign-up data goes into the static
 * RegisterViewsController.params map. On the "Sign in screen" social results go straight to
 * UserLog.registerToFBOrG; otherwise the profile picture is first fetched through LoadImage.
 */
package com.zalrelor.yardmagic.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.model.User;
import com.zalrelor.yardmagic.core.request.LoadImage;
import com.zalrelor.yardmagic.core.utils.BitmapUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManagerYM implements GoogleApiClient.OnConnectionFailedListener{


	private CallbackManager callbackManager;
	private GoogleApiClient mGoogleApiClient;

	private final int RC_SIGN_IN = 0;
	private AppCompatActivity activity;
	private EditText email, password;
	private EditText firstName, lastName, retypePassword;

	/**
	 * Screen title shown in the header, the key into DataSettings.userTypes, and the switch
	 * between signing in ("Sign in screen") and registering.
	 */
	private String mType;
	private Bitmap bitmap;
	private String mPicUrl = "";
	private String noEmailAddress = "We were unable to get your email address. Please provide permission for our app to retrieve your email address or, if you've already done that, verify that your account is linked to an email address.";

	LoginManagerYM(AppCompatActivity activity, String mType) {
		this.activity = activity;
		this.mType = mType;
		// Starts each screen with an empty shared parameter map so values from an earlier screen
		// are not sent.
		RegisterViewsController.params = new HashMap<>();

		((TextView)activity.findViewById(R.id.menu_text)).setText(mType);
	}

	void setListenerForSocialMedia(View.OnClickListener listener){

		ImageView gButton = (ImageView) activity.findViewById(R.id.googleButton);
		activity.findViewById(R.id.fbButton).setOnClickListener(listener);
		gButton.setOnClickListener(listener);
	}

	/**
	 * Must run before signInWithGplus or any Facebook result, because it creates the Google client
	 * and the callback manager those rely on.
	 */
	void initViews(boolean isProvider){
		email = (EditText) activity.findViewById(R.id.email_edittext);
		password = (EditText) activity.findViewById(R.id.password_edittext);
		password.setTypeface(Typeface.DEFAULT);
		setmGoogleApiClient();
		setFacebookLogin(isProvider);
	}

	void setEditTexts(){

		firstName = (EditText) activity.findViewById(R.id.firstName);
		lastName = (EditText) activity.findViewById(R.id.lastName);
		retypePassword = (EditText) activity.findViewById(R.id.retyePass);
		retypePassword.setTypeface(Typeface.DEFAULT);
	}

	/**
	 * Checks run in order: all three fields filled, email format, hashed passwords equal, plain
	 * password at least six characters, then a blocking server lookup. Each failure returns false,
	 * with a toast from this method except for email format. On success ActivityController.user
	 * holds the hashed password and login type 3, plus any chosen bitmap and the typed names, and
	 * UserLog.putRegisterParams receives the shared map.
	 */
	boolean isSignUpReady() throws NoSuchAlgorithmException {

		String inputEmail 		= email.getText().toString();
		String inputRPass 		= UserLog.hashingPassword(retypePassword.getText().toString());
		String inputPass 		= UserLog.hashingPassword(password.getText().toString());

		// Recreated on every attempt so a failed earlier attempt leaves no stale values.
		RegisterViewsController.params  = new HashMap<>();

		if (inputPass.matches("") || inputRPass.matches("") || inputEmail.matches(""))
		{
			ActivityController.showToastMessage(activity, activity.getString(R.string.DIALOG_COMPLETE_FIELDS_TO_CONTINUE_REGISTRATION));
			return false;
		}
		else 
		{
			if (UserLog.isEmailValid(inputEmail, activity)){

				if (inputPass.equals(inputRPass)) {
					// Length is measured on the raw text, not the hash: "abc12" has 5 characters
					// and is rejected.
					if (password.getText().toString().length() < 6) {
						ActivityController.showToastMessage(activity, activity.getString(R.string.DIALOG_PASSWORD_VALIDATION));
						return false;
					}
					else {

						// checkEmail blocks this thread until the lookup ends; a failed lookup
						// counts as not registered.
						if(!checkEmail(inputEmail)){
							ActivityController.user = new User();
							ActivityController.user.setEmail(inputEmail);
							ActivityController.user.setPassword(inputPass);
							ActivityController.user.setLogin_type(3);
							RegisterViewsController.params.put("value2", inputPass);
						}
						else{
							ActivityController.showToastMessage(activity, "This email address has already been registered!");
							return false;
						}
					}
				} else {
					ActivityController.showToastMessage(activity, activity.getString(R.string.DIALOG_INCORRECT_PASSWORD));
					return false;
				}
			}
			else {
				return false;
			}
		}

		if(bitmap != null)
			ActivityController.user.setProfileImg(BitmapUtility.getBytes(bitmap));

		setUserNAme();
		UserLog.putRegisterParams(RegisterViewsController.params, ActivityController.user);
		return true;
	}

	/**
	 * Returns without any message from this method when there is no network. Otherwise sets the
	 * global user type from mType, replaces ActivityController.user with one holding the typed
	 * email and hashed password, and passes it to UserLog.signIn.
	 */
	void signInWithEmail(String mType) {

		if (!ActivityController.isNetworkAvailable(activity)) {
			return;
		}
		else {
			try {

				ActivityController.user_type_id = DataSettings.userTypes.get(mType);

				String inputPass = UserLog.hashingPassword(password.getText().toString());
				String inputEmail = email.getText().toString();
				ActivityController.user = new User("", "", inputEmail, inputPass);
				ActivityController.user.setLogin_type(3);
				UserLog.signIn(ActivityController.user, ActivityController.user.getPassword(), 1, activity, false);

			} catch (NoSuchAlgorithmException e) {
				ActivityController.showToastMessage(activity, "Something went wrong.Please try again.");
			}
		}
	}

	/**
	 * Needs setEditTexts to have run first, otherwise firstName and lastName are still null.
	 */
	void setUserNAme(){

		ActivityController.user.setFirstName(firstName.getText().toString());
		ActivityController.user.setLastName(lastName.getText().toString());
	}

	private void setmGoogleApiClient(){

		GoogleSignInOptions mGoogleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestId()
				.requestProfile()
				.build();


		// enableAutoManage ties the client's connection to the activity's lifecycle and routes
		// connection failures to onConnectionFailed.
		mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.enableAutoManage(activity, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, mGoogleSignInOptions)
				.build();
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// Any error while clearing the account and reconnecting is swallowed, so the user sees no
		// feedback.
		try{mGoogleApiClient.clearDefaultAccountAndReconnect();}
		catch(Exception e){}
	}

	private boolean checkEmail(final String email){

		// A one-element array lets the worker thread write the answer that the enclosing method
		// reads after the thread ends.
		final boolean[] exists = {false};

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String query = URLEncoder.encode(email, "UTF-8");

					URL url = new URL(com.zalrelor.yardmagic.core.request.RequestHandler.baseUrl + "email/check?email=" + query);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();

					conn.setRequestMethod("GET");

					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);

					int responseCode = conn.getResponseCode();

					String result = "";
					InputStream in = null;
					if (responseCode == HttpURLConnection.HTTP_OK) {
						BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String output;
						while ((output = br.readLine()) != null)
							result += output;
						br.close();

					} else {
						if(conn.getErrorStream() != null) in = conn.getErrorStream();
						else if (conn.getInputStream() != null) in = conn.getInputStream();
						if(in != null) {
							BufferedReader br = new BufferedReader(new InputStreamReader(in));
							String output;
							while ((output = br.readLine()) != null)
								result += output;
							br.close();
						}
					}
					conn.disconnect();

					JSONObject jsonObject = new JSONObject(result);
					String found = jsonObject.getString("found");

					if(found.equals("1"))
						exists[0] = true;

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		thread.start();
		// Wait until the lookup has finished before reading the result
		while (thread.isAlive()){}
		// Read only after the worker has ended, so the value written inside run is visible here.
		return exists[0];
	}

	/**
	 * Requires initViews to have built mGoogleApiClient; the chosen account returns to the
	 * activity's onActivityResult under RC_SIGN_IN.
	 */
	void signInWithGplus() {

		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		activity.startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	/**
	 * Registers one callback on the shared Facebook LoginManager. On success it fetches the
	 * profile fields listed in R.string.default_fields; a reply without an email logs out and
	 * explains why in a dialog.
	 */
	private void setFacebookLogin(final boolean isProvider){

		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {

				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {

						if(response.getError() != null){
							ActivityController.showToastMessage(activity, response.getError().toString());
						}
						else if(object.has("email")) {

							String id;
							String email = object.optString("email");

							// Splits the name on whitespace and keeps only the first two parts:
							// "Ana Maria Lopez" gives first name "Ana" and last name "Maria", and
							// a single name leaves the last name empty.
							String[] names = object.optString("name").split("\\s+");
							id = object.optString("id");

							ActivityController.user = new User(names[0], names.length > 1 ? names[1] : "", email, null);
							ActivityController.user.setToken(id);
							ActivityController.user.setLogin_type(2);

							try {
								JSONObject picture = object.getJSONObject("picture");
								JSONObject data = picture.getJSONObject("data");
								mPicUrl = data.getString("url");

								// Registration screens load the picture and wait up to 20 seconds
								// for it; the sign-in screen skips the picture, hands the user to
								// UserLog.registerToFBOrG and logs out of Facebook.
								if(!mType.equals("Sign in screen")) {
									new LoadImage(LoginManagerYM.this, "register", isProvider).execute(mPicUrl).get(20, TimeUnit.SECONDS);
								}
								else{
									HashMap<String,String> params = new HashMap<String, String>();
									UserLog.registerToFBOrG(mType, params, ActivityController.user, activity, null, null);
									LoginManager.getInstance().logOut();
								}

							}catch (Exception e){}
						}
						else{
							onCancel();
							ActivityController.createAlertDialog(noEmailAddress, activity, false);
						}
					}
				});

				Bundle parameters = new Bundle();
				parameters.putString("fields", activity.getString(R.string.default_fields));
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel() {
				LoginManager.getInstance().logOut();
			}

			@Override
			public void onError(FacebookException error) {
				// Errors are reported only while the network is up.
				if(ActivityController.isNetworkAvailable(activity)){
					ActivityController.createAlertDialog("Something went wrong! Please try again.", activity, false);
					LoginManager.getInstance().logOut();
				}
			}
		});
	}

	/**
	 * Fills the form from the social account and locks the email against typing; needs
	 * setEditTexts first since it writes the name fields.
	 */
	private void hidePasswordFields(){

		User user = ActivityController.user;
		email.setText(user.getEmail());
		firstName.setText(user.getFirstName());
		lastName.setText(user.getLastName());

		email.setFocusable(false);
		email.setClickable(true);
		SignUpView.hidePasswordFields(password, retypePassword);
	}


	/**
	 * Failed results are ignored. With no display name both names stay null, because the default
	 * array holds two nulls; a one-word name gives a null last name rather than the empty one the
	 * Facebook path uses. The Google account id becomes the token.
	 */
	void handleSignInResult(GoogleSignInResult result, final boolean isProvider) {

		if (result.isSuccess()) {

			String firstName, lastName;
			String[] name = new String[2];
			String email, imageUrl, token;
			GoogleSignInAccount acct = result.getSignInAccount();

			if(acct.getDisplayName() != null){
				name = acct.getDisplayName().split("\\s+");
			}

			imageUrl = acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : "";
			email = acct.getEmail();
			token = acct.getId();

			firstName = name[0];
			lastName = name.length > 1 ? name[1] : null;
			ActivityController.user = new User(firstName, lastName, email, null);
			ActivityController.user.setToken(token);
			ActivityController.user.setLogin_type(1);

			try {

				// Unlike the Facebook path, the picture load runs on its own thread, so this
				// method returns without waiting for the 20-second get.
				if(!mType.equals("Sign in screen")) {

					final String finalUrl = imageUrl;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								new LoadImage(LoginManagerYM.this, "register", isProvider).execute(finalUrl).get(20, TimeUnit.SECONDS);
							} catch (Exception e) {

							}
						}

					});
					thread.start();
				}
				else {
					HashMap<String, String> params = new HashMap<>();
					UserLog.registerToFBOrG(mType, params, ActivityController.user, activity, null, null);
				}

			}catch (Exception e){}

			UserLog.signOutFromGplus(mGoogleApiClient);
		}
	}

	/**
	 * Expects ActivityController.user to come from a social login and the activity to implement
	 * View.OnClickListener, since it is cast to one. For providers with image bytes, the bitmap
	 * returned by SignUpView.addPhoto replaces the field, so isSignUpReady later stores that
	 * image.
	 */
	public void completeFieldsFromSocialMedia(boolean isProvider) {

		hidePasswordFields();
		if(isProvider && ActivityController.user.getProfileImg() != null){
			bitmap = BitmapUtility.getImage(ActivityController.user.getProfileImg());
			bitmap = SignUpView.addPhoto(bitmap, activity, (View.OnClickListener)activity, true, null);
		}

	}

	/**
	 * Handed out so the hosting activity can pass Facebook login results to the callback
	 * registered in setFacebookLogin.
	 */
	CallbackManager getCallbackManager() {
		return callbackManager;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	String getmType() {
		return mType;
	}

}
