/*
 * Lets a provider choose between two payment buttons and opens the matching payment fragment.
 * onCreate colors both buttons and prepares a PaymentDetails object: outside the profile flow it
 * is seeded from the current user's name and email and attached to that user; from the profile it
 * reuses the user's existing details when there are any.
 */
package com.zalrelor.yardmagic.login;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.fragment.HowItWorksFragment;
import com.zalrelor.yardmagic.core.model.PaymentDetails;
import com.zalrelor.yardmagic.core.model.User;

public class ProviderPaymentActivity extends AppCompatActivity implements View.OnClickListener
{
	public boolean isProfile = false;
	public PaymentDetails paymentDetails;
	public User user = new User();
	private int transparentBlack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.payment_method);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_grass_image_small);

		ActivityController.setActionBarT(this, getString(R.string.paymentMethod));
		// Must be read before changeViewColors runs, since that method uses it for the container
		// colors.
		transparentBlack = getResources().getColor(R.color.transparentBlack);

		int orangeColor = getResources().getColor(R.color.orange);
		int ppColor = getResources().getColor(R.color.paypal_blue);

		changeViewColors(R.id.braintreeLayout, R.id.braintreePaymentBtn, orangeColor);
		changeViewColors(R.id.paypalL, R.id.payPalPaymentBtn, ppColor);

		// This is the shared ActivityController.user object, so attaching payment details below
		// changes it for the rest of the app.
		user = ActivityController.user;
		paymentDetails = new PaymentDetails();
		isProfile = getIntent().getBooleanExtra("isProfile", false);

		if(!isProfile) {
			paymentDetails.setFirstName(user.getFirstName());
			paymentDetails.setLastName(user.getLastName());
			paymentDetails.setEmail(user.getEmail());
			user.setPaymentDetails(paymentDetails);
		}
		else{
			if(user.getPaymentDetails() != null)
				paymentDetails = user.getPaymentDetails();
		}
	}

	/**
	 * The button's background must be a GradientDrawable or the cast fails; setting its color
	 * changes the button fill.
	 */
	private void changeViewColors(int parent, int child, int color){

		View parentView = findViewById(parent);
		ActivityController.changeMarginColor(parentView, transparentBlack);
		ActivityController.changeColor(parentView, transparentBlack);


		GradientDrawable drawable = (GradientDrawable) findViewById(child).getBackground();
		drawable.setColor(color);
		findViewById(child).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both buttons open a fresh HowItWorksFragment and differ only in the "bank" or "paypal"
		// tag; clicks on other views do nothing.
		HowItWorksFragment fragment = new HowItWorksFragment();
		switch (v.getId()){
			case R.id.braintreePaymentBtn:
				RegisterViewsController.getInstance().setPaymentFragment(this, fragment, "bank");
				break;
			case R.id.payPalPaymentBtn:
				RegisterViewsController.getInstance().setPaymentFragment(this, fragment, "paypal");
				break;
		}
	}
}
