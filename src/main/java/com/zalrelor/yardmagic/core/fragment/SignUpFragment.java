/*
 * Shows the sign-up chooser and routes taps on its four views. The consumer and make-a-difference
 * views both lead to consumer sign-up through ActivityController.sendSignUpIntent. The sign-in
 * view leads to the sign-in screen, and the provider view starts ProviderSignUp.
 */
package com.zalrelor.yardmagic.core.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.login.ProviderSignUp;

public class SignUpFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.sign_up, container, false);
		setViews(rootView);

		return rootView;
	}

	private void setViews(View rootView) {

		TextView menuText = (TextView) rootView.findViewById(R.id.menu_text);
		
		menuText.setText("Sign up");
		int providerColor = ActivityController.getColor(getActivity(),
				R.color.orange);

		View makeADiffence=rootView.findViewById(R.id.makeADiffrence);
		View consumerView = rootView.findViewById(R.id.consumer);
		View providerView = rootView.findViewById(R.id.provider);
		View signIn = rootView.findViewById(R.id.signIn);
		
		// The make-a-difference view gets a white margin, while the consumer and provider views
		// share the orange color.
		ActivityController.changeMarginColor(makeADiffence, Color.WHITE);
		ActivityController.changeMarginColor(consumerView, providerColor);
		ActivityController.changeMarginColor(providerView, providerColor);
		
		
		makeADiffence.setOnClickListener(this);
		providerView.setOnClickListener(this);
		consumerView.setOnClickListener(this);
		signIn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Only the four views registered in setViews reach this switch.
		switch (v.getId()) {
		case R.id.consumer:
			ActivityController.sendSignUpIntent("Consumer Sign up", getActivity());
			break;
		case R.id.makeADiffrence:
			ActivityController.sendSignUpIntent("Consumer Sign up", getActivity());
			break;
		case R.id.provider:
			Intent intent = new Intent(getActivity(), ProviderSignUp.class);
			// Started through the activity with request code 195, so the result arrives in the
			// activity's onActivityResult, not in this fragment's.
			getActivity().startActivityForResult(intent,195);
			break;
		case R.id.signIn:
			ActivityController.sendSignUpIntent("Sign in screen", getActivity());
			break;
		}
	}

}
