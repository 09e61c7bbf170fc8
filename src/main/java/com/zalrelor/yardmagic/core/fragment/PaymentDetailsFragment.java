/*
 * Collects the provider's payout details for a bank or PayPal account and passes them on to the
 * registration flow. onCreateView takes the user and the shared PaymentDetails from the hosting
 * ProviderPaymentActivity, so the fragment only works inside that activity. setViews adds the
 * bank-only inputs at run time, each tagged with its hint string id, before setDirectPaymentFields
 * and setAddressFields look them up by those tags. Saving runs in two stages.
 * saveProviderDetailsAndGetAddress checks the network, email, zip and state, then starts
 * GetLocationForProvider with this fragment. saveDataFromTextFields takes a Location and Address,
 * completes the fields map and moves on to PaymentInformationFragment.
 */
package com.zalrelor.yardmagic.core.fragment;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.model.Address;
import com.zalrelor.yardmagic.core.model.PaymentDetails;
import com.zalrelor.yardmagic.core.model.User;
import com.zalrelor.yardmagic.core.request.GetLocationForProvider;
import com.zalrelor.yardmagic.core.utils.Utility;
import com.zalrelor.yardmagic.login.ProviderPaymentActivity;
import com.zalrelor.yardmagic.login.RegisterViewsController;
import com.zalrelor.yardmagic.login.UserLog;

import java.util.HashMap;

public class PaymentDetailsFragment extends Fragment {

	private String paymentType = "";
	private EditText cityE, zipE;
	private User user;
	private EditText accNrE, routingNrE,emailE, lastNameE = null, firstNameE = null, taxIDE = null,
			dateOfBirthE = null,businessNameE = null;
	private AutoCompleteTextView stateE;
	private PaymentDetails paymentDetails = new PaymentDetails();
	/**
	 * Filled across both save stages: the names in saveProviderDetailsAndGetAddress and the rest
	 * in saveDataFromTextFields. The whole map is then merged into RegisterViewsController.params.
	 */
	private HashMap<String, String> fields = new HashMap<String, String>();
	private EditText adr1E, adr2E;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.payment_details, container, false);
		paymentType = getArguments().getString("paymentType");
		user = ((ProviderPaymentActivity) getActivity()).user;
		paymentDetails=((ProviderPaymentActivity)getActivity()).paymentDetails;
		setViews(rootView);

		return rootView;
	}

	private void setViews(View rootView) {
		LinearLayout llExpl = (LinearLayout) rootView
				.findViewById(R.id.paymentInformation);

		String tittleString;
		if (paymentType.equals("bank")) {
			// The last argument caps the length, with 0 meaning no cap; 10 fits "dd-dd-dddd".
			addEditText(llExpl, paymentDetails.getDateOfBirth() , getActivity(), R.string.dateB, InputType.TYPE_CLASS_PHONE,10);
			addEditText(llExpl,"", getActivity(), R.string.bankAccount, InputType.TYPE_CLASS_NUMBER,0);
			addEditText(llExpl,"", getActivity(), R.string.routingNr, InputType.TYPE_CLASS_NUMBER,9);
			// The business name and federal number inputs exist only when the user's address
			// already has a business name. When they are absent, businessNameE stays null, which
			// is what saveDataFromTextFields checks.
			if (!ActivityController.user.getAddress().getBusinessName().isEmpty()) {
				addEditText(llExpl, ActivityController.user.getAddress().getBusinessName(), getActivity(), R.string.businessName, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,0);
				addEditText(llExpl, ActivityController.user.getAddress().getBusinessFederalNumber(), getActivity(), R.string.federal, InputType.TYPE_CLASS_NUMBER,9);
			}

			tittleString = getActivity().getString(R.string.directPayment);
			// Must run after the addEditText calls above, because it finds those inputs with
			// findViewWithTag.
			setDirectPaymentFields(rootView);
		} else {
			tittleString = getActivity().getString(R.string.paypal);
		}
		// Runs for both payment types and after the bank inputs are added, so its business-name
		// lookup by tag can find them.
		setAddressFields(rootView);
		setNameAndEmailFields(rootView);
		String title = tittleString + " details";
		RegisterViewsController.getInstance().setActionBar(title, rootView);

		Button saveDetails = (Button) rootView.findViewById(R.id.saveDetails);
		ActivityController.changeMarginColor(saveDetails,ActivityController.getColor(getActivity(), R.color.green));

		saveDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProviderDetailsAndGetAddress();
			}
		});
	}

	private void setAddressFields(View rootView) {
		rootView.findViewById(R.id.adrF).setVisibility(View.VISIBLE);
		adr1E=(EditText) rootView.findViewById(R.id.addressL1);
		adr2E=(EditText) rootView.findViewById(R.id.addressL2);
		cityE = (EditText) rootView.findViewById(R.id.city);
		zipE = (EditText) rootView.findViewById(R.id.zip);
		stateE = (AutoCompleteTextView) rootView.findViewById(R.id.state);
		ActivityController.setAutocompleteViewForState(stateE,getActivity());
		// Zip must be five digits, optionally followed by a dash or space and four more digits.
		// "12345" and "12345-6789" match; "1234" does not.
		Utility.checkField(zipE,"^\\d{5}(?:[-\\s]\\d{4})?$");
		
		Address address=ActivityController.user.getAddress();
		if (!address.getBusinessName()
				.isEmpty()) {
			businessNameE=(EditText)rootView.findViewWithTag(R.string.businessName);
			taxIDE=(EditText)rootView.findViewWithTag(R.string.federal);
			UserLog.setText(businessNameE,
					address.getBusinessName());
			UserLog.setText(taxIDE,
					address.getBusinessFederalNumber());
		}
		// The business inputs were already filled from the user's own address. Only street, city,
		// zip and state switch to a saved bank-account address, and only when one exists.
		if(user.getPaymentDetails()!=null && user.getPaymentDetails().getBankAccountAddress()!=null){
			address=user.getPaymentDetails().getBankAccountAddress();
		}

		UserLog.setAddressFieldsText(address, adr1E,adr2E, cityE, zipE, stateE);
	}

	private void setNameAndEmailFields(View rootView) {
		emailE = (EditText) rootView.findViewById(R.id.email_edittext);
		lastNameE = (EditText) rootView.findViewById(R.id.lastName);
		firstNameE = (EditText) rootView.findViewById(R.id.firstName);
		// A null paymentDetails makes the first getter throw. The catch then leaves the name and
		// email inputs empty instead of failing view creation.
		try {
			UserLog.setText(emailE,
					paymentDetails.getEmail());
			UserLog.setText(lastNameE,
					paymentDetails.getLastName());
			UserLog.setText(firstNameE,
					paymentDetails.getFirstName());
		} catch (NullPointerException e) {

		}

	}
	private void setDirectPaymentFields(View rootView) {
		routingNrE = (EditText) rootView.findViewWithTag(R.string.routingNr);
		accNrE = (EditText) rootView.findViewWithTag(R.string.bankAccount);
		dateOfBirthE = (EditText) rootView.findViewWithTag(R.string.dateB);
		// Limits the date input to digits and dashes, matching the pattern saveDataFromTextFields
		// checks later.
		dateOfBirthE.setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
		Utility.changeTextField(dateOfBirthE, true);
		RegisterViewsController.getInstance().putAccountDetails(accNrE,
				routingNrE, dateOfBirthE,user);
	
	}
	/**
	 * Adds one input whose tag is the same string id used as its hint, which is how the other
	 * methods find it later. A lenghtFilter of 0 leaves the length unlimited. Null or empty text
	 * leaves only the hint showing.
	 */
	private void addEditText(LinearLayout llExpl, String text, Context context,
			int tag, int inputType, int lenghtFilter) {
		EditText editText = new EditText(context);
		editText.setTextColor(Color.WHITE);
		editText.setHintTextColor(Color.WHITE);
		editText.setHint(tag);
		if (text != null && !text.isEmpty()) {
			editText.setText(text);
		}
		editText.setPadding(30, 13, 0, 50);
		editText.setEms(10);

		editText.setInputType(inputType);
		editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if(lenghtFilter!=0)
			editText.setFilters(new InputFilter[] {
				     new InputFilter.LengthFilter(lenghtFilter)
			});
		// The tag is a boxed Integer. findViewWithTag compares tags with equals, so a lookup with
		// the same resource id matches.
		editText.setTag(tag);
		llExpl.addView(editText);
	}
	private void saveProviderDetailsAndGetAddress() {
		if (ActivityController.isNetworkAvailable(getActivity())) {
			// A fresh map on each attempt, so keys from an earlier failed attempt are not carried
			// over.
			fields= new HashMap<String, String>();
			if (UserLog.isEmailValid(emailE.getText().toString(),
					getActivity())) {
				paymentDetails.setFirstName(firstNameE.getText().toString());
				paymentDetails.setLastName(lastNameE.getText().toString());
				fields.put("payment_" + Constants.firstName,
						paymentDetails.getFirstName());
				fields.put("payment_" + Constants.lastName, paymentDetails.getLastName());
				
				String state=stateE.getText().toString();
				String zip = zipE.getText().toString();
				
				Address address=new Address(adr1E.getText().toString(), adr2E.getText().toString(), cityE.getText()
						.toString(),zip, state , getActivity());
				// The address is stored on paymentDetails before the zip and state check, so it is
				// kept even when that check fails and no request starts.
				paymentDetails.setBankAccountAddress(address);
				// Only when zip and state pass does the location request start. Otherwise this
				// click ends here with nothing sent.
				if(Utility.zipAndStateAreCorrect(state, zip, getActivity())){
					new GetLocationForProvider(getActivity(), this,
							address).execute();
				}
			}
		}
	}

	/**
	 * Finishes the save. It stores the location on the shared user, then adds the address and the
	 * type-specific fields to the map begun in saveProviderDetailsAndGetAddress. For bank, the
	 * date of birth must be two digits, a dash, two digits, a dash and four digits. Otherwise a
	 * toast is shown and isOk becomes false. PayPal has no extra check here.
	 */
	public void saveDataFromTextFields(Location location, Address address) {
		String email=emailE.getText().toString();
		ActivityController.user.setLocation(location);
		boolean isOk=true;
			if (paymentType.equals("bank")) {
				Data.putProviderAddressParams(fields, address,false,false);
			
				if (Utility.isTextCorrect(dateOfBirthE.getText().toString(), 
						"\\d{2}-\\d{2}-\\d{4}")) {
					paymentDetails.setDateOfBirth(dateOfBirthE.getText().toString());
					fields.put("date_of_birth", paymentDetails.getDateOfBirth());
					fields.put("account_number", "" + accNrE.getText().toString());

					fields.put("routing_number",
							"" + routingNrE.getText().toString());
					fields.put("payment_email", email);
					// business_name and tax_id are sent only when the business fields are shown. The
					// name also goes on the address, which registerUser puts again.
					if(businessNameE!=null){
						ActivityController.user.getAddress().setBusinessName(businessNameE.getText().toString());
						fields.put("business_name",
								businessNameE.getText().toString());
						fields.put("tax_id", taxIDE.getText().toString());
					}
					((ProviderPaymentActivity) getActivity()).user
							.setPaymentDetails(paymentDetails);
				} else {
					isOk = false;
					ActivityController.showToastMessage(getActivity(),
							getString(R.string.DIALOG_DATE_VALIDATION));
				}
			} else {
				Data.putProviderAddressParams(fields, address,false,true);
				fields.put("paypal_email", email);
			}
			// Added even when the date check failed, but isOk then blocks both the merge and the
			// navigation.
			fields.put("payment_type", paymentType);
			// Fields join the shared RegisterViewsController.params only when goToNextScreen
			// returns true. PaymentInformationFragment later submits that map.
			if (isOk && RegisterViewsController.getInstance().goToNextScreen(fields, getActivity())) {
				RegisterViewsController.params.putAll(fields);
				RegisterViewsController.getInstance().setPaymentFragment(
						(AppCompatActivity) getActivity(), new PaymentInformationFragment(),
						paymentType);
			}

	}

}
