/*
 * Shows the last screen of the payout flow and submits everything gathered. setViews picks the
 * bank or PayPal info texts, color and title from the "paymentType" argument, and enlarges the
 * start of the congratulations text. Continue acts only when a network is available. If the
 * hosting ProviderPaymentActivity is not in profile mode, it registers the user through
 * UserLog.registerUser with RegisterViewsController.params, the user's address and an optional
 * profile bitmap. In profile mode, it sends the same params map to "users/update". The map must
 * already hold the fields merged in by PaymentDetailsFragment.
 */
package com.zalrelor.yardmagic.core.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.request.UpdateUserRequest;
import com.zalrelor.yardmagic.core.utils.BitmapUtility;
import com.zalrelor.yardmagic.login.ProviderPaymentActivity;
import com.zalrelor.yardmagic.login.RegisterViewsController;
import com.zalrelor.yardmagic.login.UserLog;

import java.util.ArrayList;

public class PaymentInformationFragment extends Fragment {

	/**
	 * Filled when the fragment object is constructed, so it holds whatever the two static
	 * RegisterViewsController strings refer to at that moment.
	 */
	private ArrayList bankInf = new ArrayList<String>() {
		{
			add(RegisterViewsController.activationMail);
			add(RegisterViewsController.fees);	
		}
	};
	private ArrayList paypalInf;
	private String paymentType="";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.payment_information, container, false);
		// Built here rather than as a field initialiser because getResources throws until the
		// fragment is attached.
		paypalInf = new ArrayList<String>() {
			{
				add(getResources().getString(R.string.paypalInf));
			}
		};
		paymentType=getArguments().getString("paymentType");
		setViews(rootView);
		return rootView;
	}
	private void setViews(View rootView){
		LinearLayout llExpl=(LinearLayout)rootView.findViewById(R.id.paymentInformation);
		TextView congratulationsText = (TextView) rootView.findViewById(R.id.textView29);
		SpannableString spanString = new SpannableString(getActivity().getString(R.string.congratulations));
		// Scales the first 35 characters by 1.2. The congratulations string must be at least that
		// long, or setSpan throws.
		spanString.setSpan(new RelativeSizeSpan(1.2f),0,35, 0);
		congratulationsText.setText(spanString);
		int color;
		ArrayList infText;
		String tittleString ;
		if(paymentType.equals("bank")){
			infText=bankInf;
			color=ActivityController.getColor(getActivity(), R.color.orange);
			tittleString=getActivity().getString(R.string.directPayment);
		}else{
			infText=paypalInf;
			color=ActivityController.getColor(getActivity(), R.color.blue);
			tittleString=getActivity().getString(R.string.paypal);
		}
		String title=tittleString+" details";
		RegisterViewsController.getInstance().addTextView(llExpl,infText,getActivity(),color);
		RegisterViewsController.getInstance().setActionBar(title, rootView);
		Button save = (Button) rootView.findViewById(R.id.save);
		save.setText("Continue");
		ActivityController.changeMarginColor(save, ActivityController.getColor(getActivity(), R.color.orange));
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (ActivityController.isNetworkAvailable(getActivity())) {
					Bitmap profileImg = null;
					// When the user has no profile image, registration goes ahead with a null
					// bitmap.
					if (((ProviderPaymentActivity)getActivity()).isProfile == false) {
						if (ActivityController.user.getProfileImg() != null)
							profileImg = BitmapUtility
							.getImage(ActivityController.user.getProfileImg());
						UserLog.registerUser(getActivity(),
								RegisterViewsController.params,
								ActivityController.user.getAddress(), profileImg);
					} else {
						new UpdateUserRequest(getActivity(), "users/update",
								RegisterViewsController.params, null,((ProviderPaymentActivity)getActivity()).user).execute();
					}
				}
			}
		});
	}

}
