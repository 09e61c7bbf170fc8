/*
 * Shows and edits the signed-in user's profile, then sends the changes to the "users/update"
 * endpoint. onCreate inflates a consumer or provider signup layout into the editInfo container,
 * wires its buttons and fills the fields through setDetails. Providers also get address, business
 * and payment controls. The save button runs updateAccount, which goes through setNewPassword to
 * add names, password hashes, skill level and an optional image file to regParams, then starts an
 * UpdateUserRequest. regParams lives as long as the activity and collects entries from the
 * company-info confirm button, onResume and each save, while bitmap is filled by onActivityResult
 * after an image pick.
 */
package com.zalrelor.yardmagic.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.core.controllers.AddImagesController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.model.Address;
import com.zalrelor.yardmagic.core.model.User;
import com.zalrelor.yardmagic.core.request.UpdateUserRequest;
import com.zalrelor.yardmagic.core.utils.BitmapUtility;
import com.zalrelor.yardmagic.core.utils.MultipartUtility;
import com.zalrelor.yardmagic.core.utils.Utility;
import com.zalrelor.yardmagic.login.RegisterViewsController;
import com.zalrelor.yardmagic.login.SignUpView;
import com.zalrelor.yardmagic.login.UserLog;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class ProfileActivity extends AppCompatActivity {

	/**
	 * Read on save: while it stays 0, the save skips all skill-level handling. The company-info
	 * confirm button always sends it as skill_level_id.
	 */
	public int skillLevel = 0;
	/**
	 * Request parameters shared by the company-info confirm, the payment dialog, onResume and
	 * every save. Entries stay between saves, except that a save without a new password removes
	 * value2_old.
	 */
	public HashMap<String, String> regParams = new HashMap<String, String>();
	private SignUpView viewController;
	private ImageView profileImg;
	private EditText emailE, lastNameE, firstNameE, oldPass, newPass, addressL1, addressL2,
			zipE, cityE, businessNameE, businessLicenseE, federalNumberE;
	private AutoCompleteTextView stateE;
	private Button change;
	private Address providerAddress;
	/**
	 * Set to "info" while the company-information layout is open, so onBackPressed closes that
	 * layout instead of the activity.
	 */
	private String back = "";
	/**
	 * Image picked in onActivityResult; when it is non-null, a save uploads it as a file and
	 * stores its bytes on the user.
	 */
	private Bitmap bitmap = null;
	/**
	 * Lets setProviderAddress copy the stored address into the fields only on the first opening,
	 * so later edits are not overwritten.
	 */
	private boolean firstTime = true;
	private User user = new User();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.profile);
		viewController = new SignUpView();

		getWindow().setBackgroundDrawableResource(R.drawable.bg_image);
		TextView menuText = (TextView) findViewById(R.id.menu_text);
		menuText.setText(getString(R.string.TITLE_PROFILE));
		// Starts a fresh shared parameter map; the payment dialog later copies regParams into it
		// before leaving for the payment screen.
		RegisterViewsController.params = new HashMap<>();
		ImageView backBtn = (ImageView) findViewById(R.id.backButton);
		int orange = ActivityController.getColor(this, R.color.orange);

		// From here on, user refers to the same object as ActivityController.user, so setters
		// called on user in setNewPassword also change the shared user.
		user = ActivityController.user;

		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityController.hideKeyboard(ProfileActivity.this, null);
				finish();
			}
		});
		Button save;
		RelativeLayout editInfo = (RelativeLayout) findViewById(R.id.editInfo);
		TextView logout = (TextView) findViewById(R.id.logout);

		// Consumers get the consumer signup layout with the mobile field hidden; every other user
		// type gets the provider layout with its address, business and payment controls.
		if (ActivityController.user_type_id == DataSettings.userTypes
				.get(Constants.consumer)) {
			ActivityController.addSigninViewType(editInfo,
					R.layout.consumer_signup, this);
			save = (Button) findViewById(R.id.next);
			findViewById(R.id.mobile).setVisibility(View.GONE);

		} else {

			ActivityController.addSigninViewType(editInfo,
					R.layout.provider_signup, this);
			editInfo.findViewById(R.id.profileImage).setVisibility(View.GONE);
			addressL1 = (EditText) findViewById(R.id.addressL1);
			addressL2 = (EditText) findViewById(R.id.addressL2);
			cityE = (EditText) findViewById(R.id.city);
			zipE = (EditText) findViewById(R.id.zip);
			stateE = (AutoCompleteTextView) findViewById(R.id.state);
			ActivityController.setAutocompleteViewForState(stateE, this);

			businessNameE = (EditText) findViewById(R.id.business_name);
			federalNumberE = (EditText) findViewById(R.id.federal_number);
			businessLicenseE = (EditText) findViewById(R.id.business_license);

			viewController.setSpinnerForSkillLevel(this, true, orange);
			// The pattern accepts five digits with an optional dash or space and four more digits,
			// e.g. 12345 or 12345-6789.
			Utility.checkField(zipE, "^\\d{5}(?:[-\\s]\\d{4})?$");
			// Seeds providerAddress with the stored address so that a save can check its business
			// details without company info being reopened.
			providerAddress = ActivityController.user.getAddress();
			viewController.companyInfActionBar(this);

			save = (Button) findViewById(R.id.submit);
			findViewById(R.id.addPhoto).setVisibility(View.GONE);
			Button payment = (Button) findViewById(R.id.paymentMethod);
			payment.setVisibility(View.VISIBLE);
			payment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final AlertDialog dialog = ActivityController
							.createAlertDialog(getString(R.string.DIALOG_CHANGE_PAYMENT_DETAILS_CONFIRMATION),
									ProfileActivity.this, true);
					// BUTTON1 is the dialog's positive button; confirming copies regParams into
					// the shared map and opens the payment screen with the current bitmap.
					dialog.getButton(AlertDialog.BUTTON1)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									RegisterViewsController.params.putAll(regParams);
									RegisterViewsController.setProviderPaymentIntent(ProfileActivity.this, true, bitmap);
									dialog.dismiss();
								}
							});
				}
			});
			ActivityController.changeMarginColor(payment, Color.WHITE);
			// The company-information button appears only when the stored skill level equals the
			// Professional id.
			if (ActivityController.user.getSkillLevel() == DataSettings.skillLevels
					.get("Professional")) {
				setCompanyInformationButton();
			}
		}
		ActivityController.changeMarginColor(save, ActivityController.getColor(this, R.color.green));
		save.setText(getString(R.string.TITLE_SAVE));

		change = (Button) findViewById(R.id.changeImg);
		ActivityController.changeMarginColor(change, orange);
		emailE = (EditText) findViewById(R.id.email_edittext);
		lastNameE = (EditText) findViewById(R.id.lastName);
		firstNameE = (EditText) findViewById(R.id.firstName);
		oldPass = (EditText) findViewById(R.id.password_edittext);
		newPass = (EditText) findViewById(R.id.retyePass);
		oldPass.setTypeface(Typeface.DEFAULT);
		newPass.setTypeface(Typeface.DEFAULT);
		profileImg = (ImageView) findViewById(R.id.profileImage);
		setDetails();

		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// An exception from updateAccount skips hiding the keyboard and is otherwise
				// ignored.
				try {
					updateAccount();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				} catch (NoSuchAlgorithmException e) {
				}
			}
		});
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserLog.logOut(ProfileActivity.this);
			}
		});
	}

	private void setProviderAddress() {
		if (firstTime) {
			firstTime = false;
			Address address = ActivityController.user.getAddress();
			UserLog.setAddressFieldsText(address, addressL1, addressL2, cityE, zipE,
					stateE);
			setAddressEditText(businessLicenseE, address.getBusinessLicense());
			setAddressEditText(businessNameE, address.getBusinessName());
			setAddressEditText(federalNumberE, address.getBusinessFederalNumber());

		}
	}

	/**
	 * Opening company info shows the business layout and sets back to "info". Its Save button
	 * checks the fields, stores a new business Address in regParams and on the user, and then
	 * returns to the main form.
	 */
	public void setCompanyInformationButton() {
		Button addInfo = (Button) findViewById(R.id.companyInfo);
		addInfo.setVisibility(View.VISIBLE);
		addInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ActivityController.hideKeyboard(ProfileActivity.this, null);
				viewController.providerBusinessLayout(ProfileActivity.this, View.VISIBLE, View.GONE, businessLicenseE);
				setProviderAddress();
				back = "info";

			}
		});
		ActivityController.changeMarginColor(addInfo, Color.WHITE);
		final Button confirm = findViewById(R.id.companyInfoLayout).findViewById(R.id.confirm);
		confirm.setText(getString(R.string.TITLE_SAVE));
		confirm.setEnabled(true);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String addresL1 = addressL1.getText().toString();
				String addressL2s = addressL2.getText().toString();
				String city = cityE.getText().toString();
				final String state = stateE.getText().toString();
				String zip = zipE.getText().toString();
				// skill_level_id is stored before any check, so it stays in regParams even when
				// the checks below fail.
				regParams.put("skill_level_id", skillLevel + "");
				if (Utility.zipAndStateAreCorrect(state, zip, getApplicationContext())) {

					String businessLicense = businessLicenseE.getText().toString();
					String businessName = businessNameE.getText().toString();
					String federalNumber = federalNumberE.getText().toString();

					if (!addresL1.isEmpty() && !businessLicense.isEmpty() && !businessName.isEmpty() && !city.isEmpty() && !federalNumber.isEmpty()) {

						providerAddress = new Address(addresL1, addressL2s, city, zip, state,
								ProfileActivity.this);

						providerAddress.setBusinessLicense(businessLicense);
						providerAddress.setBusinessFederalNumber(federalNumber);
						providerAddress.setBusinessName(businessName);
						Data.putProviderAddressParams(ProfileActivity.this.regParams, providerAddress, true, true);
						user.setAddress(providerAddress);
						// Reverses the opening call, hiding the business layout and showing the
						// main form again; back is reset so the back key closes the activity
						// again.
						viewController.providerBusinessLayout(ProfileActivity.this, View.GONE, View.VISIBLE, null);
						back = "";
					}
					else {
						ActivityController.showToastMessage(ProfileActivity.this, getString(R.string.DIALOG_YOUR_SKILL_LEVEL_PROFESSIONAL) + "Please complete all fields!");
					}
				}
			}
		});
	}

	/**
	 * Leaves the field untouched when text is null or empty, so the layout's default text or hint
	 * stays.
	 */
	private void setAddressEditText(EditText editText, String text) {
		if ((text != null) && !text.isEmpty()) {
			editText.setText(text);
		}
	}

	private void setDetails() {
		ImageButton connectedW = (ImageButton) findViewById(R.id.connectedWith);
		emailE.setText(ActivityController.user.getEmail());

		lastNameE.setText(ActivityController.user.getLastName());
		firstNameE.setText(ActivityController.user.getFirstName());
		change = (Button) findViewById(R.id.changeImg);
		// The stored image is turned into a circular bitmap; with no stored image, the layout's
		// default picture stays.
		if (ActivityController.user.getProfileImg() != null) {
			profileImg.setImageBitmap(BitmapUtility.getCircleBitmap(BitmapUtility
					.getImage(ActivityController.user.getProfileImg())));
		}
		// Google and Facebook accounts show their icon and hide both password fields; any other
		// login type keeps them, with old and new password hints and an email icon.
		if (ActivityController.user.getLogin_type() == DataSettings.login_credential_types
				.get("google")) {
			connectedW.setBackgroundResource(R.drawable.google_icon);
			SignUpView.hidePasswordFields(newPass, oldPass);
		} else if (ActivityController.user.getLogin_type() == DataSettings.login_credential_types
				.get("facebook")) {
			connectedW.setBackgroundResource(R.drawable.facebook_icon);
			SignUpView.hidePasswordFields(newPass, oldPass);
		} else {
			oldPass.setHint(getString(R.string.HINT_OLD_PASSWORD));
			newPass.setHint(getString(R.string.HINT_NEW_PASSWORD));
			connectedW.setBackgroundResource(R.drawable.email_login);
		}
		change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AddImagesController.startPickImageIntent(ProfileActivity.this);
			}
		});

	}

	private void updateAccount() throws NoSuchAlgorithmException {
		// Passes the old password as typed; setNewPassword hashes it only when a new password was
		// entered.
		setNewPassword(oldPass.getText().toString());
	}

	/**
	 * Ends by starting an UpdateUserRequest in every case except one. A Professional skill level
	 * with empty business details returns early with a message and sends nothing.
	 */
	private void setNewPassword(String oldPassword) {

		String lastName = lastNameE.getText().toString();
		String firstName = firstNameE.getText().toString();
		regParams.put("user_id", ActivityController.user.getUser_id() + "");
		regParams.put("access_token", ActivityController.user.getAccessToken());


		if (skillLevel != 0) {
			regParams.put("skill_level_id",
					skillLevel + "");
			// Any skill level other than 3 clears the stored business address
			if (skillLevel != 3) {
				providerAddress = new Address();
				ActivityController.user.setAddress(providerAddress);
			}

			if (skillLevel == DataSettings.skillLevels.get("Professional") && providerAddress.areBusinessDetailsEmpty()) {
				ActivityController.showToastMessage(ProfileActivity.this, getString
						(R.string.DIALOG_YOUR_SKILL_LEVEL_PROFESSIONAL) + "Please complete all fields!");
				return;
			}
			user.setSkillLevel(skillLevel);
		}

		String psw = "";
		File file = null;

		if (!newPass.getText().toString().isEmpty()) {
			try {
				// Both passwords are hashed before the length check; if hashing fails, the
				// exception is ignored, leaving psw empty and oldPassword as typed.
				psw = UserLog.hashingPassword(newPass.getText().toString());
				oldPassword = UserLog.hashingPassword(oldPassword);
			} catch (NoSuchAlgorithmException e) {
			}

			// A new password under six characters only shows a message: the fields are kept and no
			// password entries are added, but the request below still runs.
			if (newPass.length() < 6) {
				ActivityController.showToastMessage(this,
						getString(R.string.DIALOG_PASSWORD_CONFIRMATION));
			} else {
				newPass.getText().clear();
				oldPass.getText().clear();
				regParams.put("value2_old", oldPassword);
				regParams.put("value2", psw);
				user.setPassword(psw);
				user.setFirstName(firstName);
				user.setLastName(lastName);
				UserLog.putRegisterParams(regParams, user);
			}
		} else {
			// A password change sent by an earlier save is not sent again.
			regParams.remove("value2_old");
			// user_id and access_token were just put, so a size above 2 means another entry is
			// pending, such as skill_level_id. Example: unchanged names, no image and only those
			// two entries skip putRegisterParams, yet the request below is still sent.
			if (!(lastName.equals(ActivityController.user.getLastName()))
					|| !(firstName.equals(ActivityController.user.getFirstName()))
					|| regParams.size() > 2 || bitmap != null) {
				user.setFirstName(firstName);
				user.setLastName(lastName);
				UserLog.putRegisterParams(regParams, user);
				ActivityController.user.setLastName(lastName);
				ActivityController.user.setFirstName(firstName);
			}
		}

		if (bitmap != null) {
			// The picked image is sent as a multipart file and also stored as bytes on the user
			// object.
			file = MultipartUtility.
					createFileFromBitmap(bitmap, this);
			user.setProfileImg(BitmapUtility.getBytes(bitmap));
		}

		// regParams is not cleared afterwards, so its entries other than the old password are sent
		// again with later saves.
		new UpdateUserRequest(this, "users/update", regParams, file, user)
				.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the image-pick request code is handled; other codes have no effect here.
		switch (requestCode) {

			case AddImagesController.IMAGE_REQUEST_CODE:
				// Missing intent data or a null URI is read through getBitmapFromCamera; a gallery
				// URI is loaded and passed with its path to SignUpView.addPhoto. An IOException
				// clears bitmap, so the save uploads no image.
				if (data != null) {
					Uri selectedImage = data.getData();
					if (selectedImage == null) {
						bitmap = AddImagesController.getBitmapFromCamera(this,
						                                                 null, false);
					} else {
						try {
							bitmap = MediaStore.Images.Media.getBitmap(this
									                                           .getContentResolver(), selectedImage);
							String path = AddImagesController.getPathFromCursor(this,
							                                                    data);
							bitmap = SignUpView.addPhoto(bitmap, this, null,
							                             false, path);
						} catch (IOException e) {
							bitmap = null;
						}
					}
				} else {
					bitmap = AddImagesController.getBitmapFromCamera(this,
					                                                 null, false);
				}
				break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the credentials in regParams each time the activity returns to the foreground;
		// setNewPassword also puts them again before every save.
		regParams.put("user_id", ActivityController.user.getUser_id() + "");
		regParams.put("access_token", ActivityController.user.getAccessToken());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {

		switch (requestCode) {
			// For request code 112, a granted first permission reopens the image picker, while an
			// empty or denied result shows an access-denied message.
			case 112:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					AddImagesController.startPickImageIntent(this);
				} else {
					ActivityController.showToastMessage(this,
							getString(R.string.DIALOG_ACCESS_DENIED));
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
	}

	@Override
	public void onBackPressed() {
		// While company info is open, back returns to the main form instead of closing the
		// activity.
		if (back.equals("info")) {
			viewController.providerBusinessLayout(this, View.GONE, View.VISIBLE, null);
			back = "";
		} else {
			finish();
		}
	}
}
