package com.zalrelor.yardmagic.login;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.ProfileActivity;
import com.zalrelor.yardmagic.core.controllers.AddImagesController;
import com.zalrelor.yardmagic.core.controllers.JobViewsController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.utils.BitmapUtility;

/**
 * Views of the provider sign-up form, shared with the provider's profile screen: the skill
 * spinner, the company information form and the profile photo.
 */
public class SignUpView {

    /**
     * Fills the skill spinner. Position 0 is the hint, and each later position is the skill level
     * with the same index in Constants.providerSkillsTitle. The chosen level is written into the
     * activity's skillLevel; 0 means none was chosen. In the profile the user's level is shown
     * first and counts as no change, and choosing Professional shows the company information
     * button.
     */
    public void setSpinnerForSkillLevel(final Activity activity, final boolean isProfile, int color) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.skillLevel);
        ArrayAdapter<Spannable> arrayAdapter = new ArrayAdapter<>(activity, R.layout.spinner_layout);
        String[] title = Constants.providerSkillsTitle;
        String[] desc = Constants.providerSkillsDesc;
        arrayAdapter.add(new SpannableString(title[0]));
        for (int i = 1; i < title.length; i++) {
            Spannable spannable = new SpannableString(title[i] + "\n" + desc[i]);
            int headerEndIndex = title[i].length();
            spannable.setSpan(new ForegroundColorSpan(color), 0, headerEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.BLACK), headerEndIndex + 1,
                    headerEndIndex + desc[i].length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            arrayAdapter.add(spannable);
        }
        spinner.setAdapter(arrayAdapter);

        final int userLevel = isProfile ? ActivityController.user.getSkillLevel() : 0;
        if (userLevel > 0 && userLevel < title.length) {
            spinner.setSelection(userLevel, false);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    JobViewsController.setSelectedItemColor(parent);
                }
                if (isProfile) {
                    ProfileActivity profileActivity = (ProfileActivity) activity;
                    profileActivity.skillLevel = position == userLevel ? 0 : position;
                    if (position == DataSettings.skillLevels.get("Professional")) {
                        profileActivity.setCompanyInformationButton();
                    } else {
                        profileActivity.findViewById(R.id.companyInfo).setVisibility(View.GONE);
                    }
                } else {
                    ((ProviderSignUp) activity).skillLevel = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The bar's back button steps back like the back key: from the company form to the main
     * form, otherwise out of the screen.
     */
    public void companyInfActionBar(final Activity activity) {
        ImageView backButton = (ImageView) activity.findViewById(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Shows the company form with formVisibility and the views beside it, the main form, with
     * mainVisibility. The focus field, when given, takes the focus.
     */
    public void providerBusinessLayout(Activity activity, int formVisibility, int mainVisibility, EditText focus) {
        View companyInfoLayout = activity.findViewById(R.id.companyInfoLayout);
        companyInfoLayout.setVisibility(formVisibility);
        ViewGroup parent = (ViewGroup) companyInfoLayout.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child != companyInfoLayout) {
                child.setVisibility(mainVisibility);
            }
        }
        if (focus != null) {
            focus.requestFocus();
        }
    }

    /**
     * Turns the picked photo upright when its path is known and shows it round in profileImage.
     * With addPicture the add-photo box gives way to the photo, which the listener makes
     * clickable to pick again. Returns the upright photo, or null without one.
     */
    public static Bitmap addPhoto(Bitmap bitmap, Activity activity, View.OnClickListener listener, boolean addPicture,
                                  String path) {
        if (bitmap == null) {
            return null;
        }
        if (path != null) {
            bitmap = AddImagesController.changeBitmapOrientation(path, bitmap);
        }
        ImageView profileImage = (ImageView) activity.findViewById(R.id.profileImage);
        profileImage.setImageBitmap(BitmapUtility.getCircleBitmap(bitmap));
        if (addPicture) {
            activity.findViewById(R.id.addPhoto).setVisibility(View.GONE);
            profileImage.setVisibility(View.VISIBLE);
            profileImage.setOnClickListener(listener);
        }
        return bitmap;
    }

    /**
     * Google and Facebook accounts have no password here.
     */
    public static void hidePasswordFields(EditText password, EditText retypePassword) {
        password.setVisibility(View.GONE);
        retypePassword.setVisibility(View.GONE);
    }
}
