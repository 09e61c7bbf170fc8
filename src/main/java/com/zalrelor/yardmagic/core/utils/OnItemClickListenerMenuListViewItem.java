/*
 * Click handler for the menu list that chooses an action from the shown text of the tapped row's
 * text1 view. The actions are opening the profile or a job list, posting a job, opening the
 * charity screen, sharing by email, or popping back to the map. A label must match its case string
 * exactly, and any other text does nothing. The two job-creating actions replace the shared
 * Data.job with a new Job before moving on.
 */
package com.zalrelor.yardmagic.core.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.MakeADifferenceActivity;
import com.zalrelor.yardmagic.activities.ProfileActivity;
import com.zalrelor.yardmagic.core.controllers.JobViewsController;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.data.Share;
import com.zalrelor.yardmagic.core.model.Job;

public class OnItemClickListenerMenuListViewItem implements AdapterView.OnItemClickListener {

    private Activity mActivity;

    public OnItemClickListenerMenuListViewItem(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {

        String itemText = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();

        switch (itemText) {
            case "Manage profile":
                Intent profileActivityIntent = new Intent(mActivity, ProfileActivity.class);
                mActivity.startActivity(profileActivityIntent);
                break;
            case "Job history":
                // The same helper serves both job lists; only the first argument differs.
                ActivityController.setJobsIntent("history", mActivity, true);

                break;
            case "Job management":
                ActivityController.setJobsIntent("Jobs", mActivity, true);
                break;
            case "Post new job":
                // A blank job is set before location picking, so no fields from an earlier job
                // carry into the new post.
                Data.job = new Job();
                JobViewsController.pickUpLocation(mActivity, true);
                break;
            case "Open map":
                // Goes back by popping the support fragment back stack that holds the menu.
                ((AppCompatActivity) mActivity).getSupportFragmentManager().popBackStack();
                break;
            case "Make a difference":
                makeADiffIntent();
                break;
            case "Refer a friend":
                Share.sendEmail(null, "", mActivity);
                break;
        }
    }

    private void makeADiffIntent() {
        Data.job = new Job();
        // The new job is marked with the charity flag before the screen opens.
        Data.job.setCharity_flag(1);
        Intent i = new Intent(mActivity, MakeADifferenceActivity.class);
        // The activity is started for a result, so the host's result callback gets request code 73
        // when it returns.
        mActivity.startActivityForResult(i, 73);
    }
}
