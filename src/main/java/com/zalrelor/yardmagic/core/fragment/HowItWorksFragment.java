/*
 * Shows the explanation screen for one payout method, chosen by the "paymentType" argument. "bank"
 * selects the direct-payment texts, orange styling and the braintreeText view; any other value
 * selects the PayPal texts, blue styling and the paypalImg view. onCreateView loads both
 * string-array resources into lists, inflates the layout and calls setViews. setViews passes the
 * chosen list to RegisterViewsController to build the text rows and set the action bar. The accept
 * button opens PaymentDetailsFragment with the same payment type, so the choice made here carries
 * into the next step.
 */
package com.zalrelor.yardmagic.core.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.login.RegisterViewsController;

import java.util.ArrayList;

public class HowItWorksFragment extends Fragment{
	
	private ArrayList howItWorksBank;
	private ArrayList howItWorksPaypal;
	private String paymentType="";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Requires arguments that carry "paymentType". A missing key leaves null, and the equals
		// call in setViews then throws.
		paymentType=getArguments().getString("paymentType");
		
		// Built in onCreateView rather than as field initialisers because getResources throws
		// until the fragment is attached. Both lists are rebuilt on every view creation.
		howItWorksBank= new ArrayList<String>() {
			{
			String[] stringArray = getResources().getStringArray(R.array.howItWorksBank);
			for(String hwb:stringArray){
				add(hwb);
			}
			
		}};
		howItWorksPaypal = new ArrayList<String>() {
			{
				String[] stringArray = getResources().getStringArray(R.array.howItWorksPaypal);
				for(String hwp:stringArray){
					add(hwp);
				}
		}};
		
		View rootView = inflater.inflate(R.layout.payment_explained, container, false);
		setViews(rootView);
		
		return rootView;
	}
	
	private void setViews(View rootView){
		LinearLayout llExpl=(LinearLayout)rootView.findViewById(R.id.howItWorksLayout);
		
		int color;
		String tittleString;
		ArrayList<String> stringArr;
		int viewId;
		if(paymentType.equals("bank")){
			viewId = R.id.braintreeText;
			color=ActivityController.getColor(getActivity(), R.color.orange);
			tittleString=getActivity().getString(R.string.directPayment);
			stringArr=howItWorksBank;
		}else{
			viewId = R.id.paypalImg;
			color=ActivityController.getColor(getActivity(), R.color.blue);
			tittleString=getString(R.string.paypal)+" payment";
			stringArr=howItWorksPaypal;
		}
		rootView.findViewById(viewId).setVisibility(View.VISIBLE);

		RegisterViewsController.getInstance().addTextView(llExpl,stringArr,getActivity(),color);
		RegisterViewsController.getInstance().setActionBar(tittleString, rootView);
		
		Button accept=(Button)rootView.findViewById(R.id.accept);
		ActivityController.changeMarginColor(accept, ActivityController.getColor(getActivity(), R.color.green));
		
		accept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RegisterViewsController.getInstance().setPaymentFragment((AppCompatActivity) getActivity(), new PaymentDetailsFragment(), paymentType);

			}
		});
	}

}
