/*
 * Lists the user's jobs, either as history or under a title the caller supplies, by starting
 * GetUserJobsAsync with the list view. setView does the load; it is called from onCreate and again
 * whenever a "unique_name" broadcast arrives while the screen is resumed. onResume reloads on
 * every return after the first, and onPause saves the list's state so the next load receives it.
 * An OK result for request 333 removes the current job from the list and from the user's job map.
 */
package com.zalrelor.yardmagic.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.core.controllers.JobViewsController;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.request.GetUserJobsAsync;
import com.zalrelor.yardmagic.core.utils.ListAdapterJobs;

import java.util.ArrayList;

public class JobHistoryActivity extends AppCompatActivity {
    public ArrayList<Job> jobs = new ArrayList<>();
    public boolean firstTime = true;
    public ListAdapterJobs listAdapter;
    private String screenType;
    private ListView listView;
    /**
     * List view state saved in onPause or before a broadcast reload, and passed to
     * GetUserJobsAsync.
     */
    private Parcelable state;
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only runs while the screen is resumed, because the receiver is registered in
            // onResume and unregistered in onPause.
            state = listView.onSaveInstanceState();
            setView();
            Data.isNotificationOn = false;
        }
    };
    private boolean isClient;
    private boolean isMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.jobs);

        setView();
    }

    private void setView() {
        // Clears the shared job query params and resets Data.job to a blank job before each load.
        if (!Data.paramsJobs.isEmpty()) {
            Data.paramsJobs.clear();
        }

        Data.job = new Job();

        Intent intent = getIntent();
        isMenu = intent.getBooleanExtra("isMenu", true);
        isClient = intent.getBooleanExtra("isClient", false);

        screenType = intent.getStringExtra("screen");

        listView = (ListView) findViewById(R.id.jobsList);

        String title;
        // Any screen value other than "history" becomes the title itself and hides the rating
        // view.
        if (screenType.equals("history")) {
            title = this.getString(R.string.TITLE_JOB_HISTORY);
        } else {
            title = screenType;
            findViewById(R.id.rating).setVisibility(View.GONE);
        }

        ActivityController.setActionBarT(this, title);

        JobViewsController.setMenuButton(this);

        new GetUserJobsAsync(isClient, listView, this, screenType, state).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request 333 that carries edit=true removes Data.job, matched by
        // object in jobs and by id in the user's map.
        if (requestCode == 333 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getBooleanExtra("edit", false)) {
                jobs.remove(Data.job);
                listAdapter.notifyDataSetChanged();
                ActivityController.user.getJobs().remove(Data.job.getJobID());
            }
        }
    }

    private void setbackBtnListener() {
        // A "Jobs" screen not opened from the menu goes back through the menu handler; every other
        // case just closes.
        if (screenType.equals("Jobs") && !isMenu) {
            ActivityController.menuListenerFromOthersActivities(this, true);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setbackBtnListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreate has already loaded once, so reloads happen only on later resumes; firstTime is
        // cleared in onPause.
        if (!firstTime) {
            new GetUserJobsAsync(isClient, listView, JobHistoryActivity.this, screenType, state).execute();
        }

        if (Data.isNotificationOn) {
            Data.isNotificationOn = false;
        }

        registerReceiver(mMessageReceiver, new IntentFilter("unique_name"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(mMessageReceiver);
        // Saved here so the reload in the next onResume receives it.
        state = listView.onSaveInstanceState();

        firstTime = false;
    }
}
