/*
 * Builds the menu screen: a title, a list of menu entries, a feedback link and the app version.
 * The list shows the customer menu strings when ActivityController.user_type_id equals the
 * consumer id in DataSettings.userTypes, and the provider strings otherwise. Item taps go to
 * OnItemClickListenerMenuListViewItem, and the feedback view sends an email through Share.
 */
package com.zalrelor.yardmagic.core.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.data.Share;
import com.zalrelor.yardmagic.core.utils.OnItemClickListenerMenuListViewItem;

public class UserMenuFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Reads versionName for the app's own package; flag 0 asks for no extra package data. If the
	 * package name is not found, it returns an empty string.
	 */
	public static String getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	            .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        return "";
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.menu_l, container, false);
		setViews(rootView);

		return rootView;
	}

	private void setViews(View rootView) {

		TextView menuText = (TextView) rootView.findViewById(R.id.menu_text);
		
		menuText.setText(getActivity().getString(R.string.TITLE_MENU));
		ListView menuList = (ListView) rootView.findViewById(R.id.menu_list);
		String[] defaultArray=Constants.providerMenuStrings;
		
		// DataSettings.userTypes must contain the consumer key, or intValue throws on the null
		// lookup.
		String[] array = (ActivityController.user_type_id == DataSettings.userTypes
				.get(Constants.consumer).intValue()) ? Constants.customerMenuStrings
				: defaultArray;

		menuList.setAdapter(new ArrayAdapter(getActivity(),
				R.layout.menu_row, android.R.id.text1, array));

		menuList
				.setOnItemClickListener(new OnItemClickListenerMenuListViewItem(
						getActivity()));			
		
		rootView.findViewById(R.id.provideFeedback).setOnClickListener(this);
		// The version is appended to the text already in the layout, and only while the fragment
		// has a context.
		if(getContext()!=null){
			TextView version = (TextView) rootView.findViewById(R.id.version);
			version.append(getAppVersion(getContext()));
		}
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.provideFeedback){
			Share.sendEmail("info@appmaker.example", "", getActivity());
		}
		
	}
}
