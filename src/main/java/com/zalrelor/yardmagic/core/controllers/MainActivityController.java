package com.zalrelor.yardmagic.core.controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.activities.WorkSelectionActivity;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.data.MapAdjust;
import com.zalrelor.yardmagic.core.fragment.SignUpFragment;
import com.zalrelor.yardmagic.core.model.Job;

/**
 * A controller class for the various elements on the {@link MainActivity}
 */
public class MainActivityController {

    public static Marker userMarker;

    /**
     * The instance is created eagerly. The controller holds no instance state, so the single
     * instance only groups the methods.
     */
    private static final MainActivityController instance = new MainActivityController();

    private MainActivityController() {
    }

    /**
     * Get an instance of the controller.
     *
     * @return instance of the controller.
     */
    public static MainActivityController getInstance() {
        return instance;
    }

    /**
     * Initialize the {@link SignUpFragment} fragment.
     */
    public void setSignUpLayout(boolean fakeBackKey, MainActivity a) {
        SignUpFragment fragment = new SignUpFragment();
        FragmentController.getInstance().setFragment(a, fragment, R.id.content_frame, fakeBackKey);

    }

    /**
     * Show the message box at the bottom of the {@link MainActivity} for a few seconds.
     *
     */
    private void setTextForOrangeBox(MainActivity a) {
        final View messageBox = a.findViewById(R.id.message_box);
        messageBox.setVisibility(View.VISIBLE);
        a.rightButton.setBackgroundResource(R.drawable.check_button);
        // The box is hidden again 6000 ms (6 seconds) later. The delayed call is tied to the
        // message box view.
        messageBox.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageBox.setVisibility(View.GONE);
            }
        }, 6000);
    }

    /**
     * Reset the job details view in the orange box on the map for the {@link MainActivity}
     *
     * @param context        Activity context
     * @param completionSub  Orange box view reference
     * @param jobID          Job ID
     * @param variableJobID  Current Job ID to update the content.
     * @param jobs_status_id Job Status ID
     */
    public void resetJobDetails(final MainActivity context, final RelativeLayout completionSub,
                                final int jobID, int variableJobID, int jobs_status_id) {
        // Jobs are re-fetched on every call, even when the box is hidden or shows another job.
        context.getJobsFromServer(context.mMap);

        // The label changes only when the box is visible and still shows this job.
        if (completionSub.getVisibility() == View.VISIBLE && variableJobID == jobID) {
            TextView t = (TextView) completionSub.findViewById(R.id.label);
            String labelTitle = null;
            int status = jobs_status_id;

            // A status of 0 means none was given, so it is read from the user's job list. Any
            // failure there gives -1.
            if (status == 0) {
                try {
                    status = ActivityController.user.getJobs().get(jobID).getJobStatusId();
                } catch (Exception ignored) {
                    status = -1;
                }
            }

            // A status without an entry in Constants.jobStatus leaves the label and click handler
            // as they were.
            if (Constants.jobStatus.containsKey(status)) {
                labelTitle = Constants.jobStatus.get(status);

                JobViewsController.setLabelTitleAndColor(t, labelTitle, context);
                completionSub.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The job is read again from the user's list at click time, not captured
                        // now.
                        JobViewsController.sendJobReviewIntentFromMain(context, ActivityController.user.getJobs().get(jobID));
                    }
                });

            }
        }
    }

    public void setMainActivityLayout(MainActivity a) {
        if (!ActivityController.showMap) {
            // Without the map, back is set to "notMap" and the sign-up or menu layout is shown
            // instead.
            a.back = "notMap";
            if (!ActivityController.login) {
                setSignUpLayout(false, a);
            } else {
                ActivityController.setMenuLayout(a, false);
            }
        } else {
            a.mapLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     *  Send user to the work selection activity
     *
     * @param a Main Activity context
     * @param edit if editing or not
     */
    public void setWorkSelectionIntent(Activity a, boolean edit) {
        Intent intent = new Intent(a, WorkSelectionActivity.class);
        intent.putExtra("edit", edit);
        // This uses the same request code 333 as the job review screen opened from the map.
        a.startActivityForResult(intent, 333);
    }

    public void hideJobDetailsView(RelativeLayout completionSub) {
        if (completionSub.getVisibility() == View.VISIBLE) {
            completionSub.setVisibility(View.GONE);
            // Hiding also clears the review-open flag and resets Data.jobId to 0. Nothing happens
            // if the box is already hidden.
            ActivityController.isJobReviewOpen = false;
            Data.jobId = 0;
        }
    }

    public void pickLocationFromMap(MainActivity a) {
        // Order: drop the pin, move to the user's location, show the message box, then remove the
        // fragment.
        MapAdjust.setPinOnMap(a, 0, true);
        MapAdjust.goToUserLocation(a, ActivityController.user.getLocation(), a.mMap, false);
        setTextForOrangeBox(a);
        FragmentController.getInstance().removeFragment(a.getSupportFragmentManager(), R.id.content_frame);
    }
}
