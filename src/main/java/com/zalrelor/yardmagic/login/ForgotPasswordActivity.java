/*
 * Lets a user ask for a password reset email: the screen collects an address, resetPassword checks
 * it and posts it to the server, and the nested request shows a confirmation dialog when the reply
 * status is ok.
 */
package com.zalrelor.yardmagic.login;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.request.PostRequestAsync;

import java.util.HashMap;

public class ForgotPasswordActivity extends AppCompatActivity {

	private EditText emailReset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_image);
		setContentView(R.layout.forgot_password);


		((TextView)findViewById(R.id.menu_text)).setText("Forgot password");

		emailReset = (EditText) findViewById(R.id.email_reset);
	}

	/**
	 * Takes a View so a layout click can call it; an address that fails UserLog.isEmailValid stops
	 * here, and no request is sent.
	 */
	public void resetPassword(View view){
		String email = emailReset.getText().toString();

		if(UserLog.isEmailValid(email, this)){
				ActivityController.hideKeyboard(this, emailReset);
				HashMap<String, String> params = new HashMap<>();
				params.put("email", email);

				new ResetPasswordAsync(this, "users/reset-pasword", params).execute();
		}
	}


	private class ResetPasswordAsync extends PostRequestAsync {

		ResetPasswordAsync(Activity activity, String methodName, HashMap<String, String> params) {
			super(activity, methodName, params);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// status is filled in by PostRequestAsync; any value other than "ok" leaves the screen
			// without a dialog from this class.
			if(status.equals("ok")) {
				ActivityController.createAlertDialog("We sent you an email with instructions for resetting your password.", getContext(), false);
			}
		}
	}
}
