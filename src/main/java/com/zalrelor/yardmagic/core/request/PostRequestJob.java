/*
 * Finishes a job status change on the job review screen after a successful POST. It moves the
 * screen's type to the next state and updates the current job in Data.job, the local database and
 * the user's job list. Then, depending on the case, it relaunches the review screen, goes to the
 * jobs list, updates the label in place or opens the rating screen. The activity passed in must be
 * a JobReviewActivity, because the result path casts it.
 */
package com.zalrelor.yardmagic.core.request;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.JobReviewActivity;
import com.zalrelor.yardmagic.activities.RateActivity;
import com.zalrelor.yardmagic.core.controllers.AddImagesController;
import com.zalrelor.yardmagic.core.controllers.JobReviewController;
import com.zalrelor.yardmagic.core.controllers.JobViewsController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.model.Job;

import java.util.HashMap;

public class PostRequestJob extends PostRequestAsync {

    /**
     * Chooses the switch case below. It is not itself written to the job.
     */
    private String type;

    public PostRequestJob(Activity context, String path, HashMap<String, String> paramsRequest, String type) {
        super(context, path, paramsRequest);
        this.type = type;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // On failure, super has already shown the alert and nothing else changes.
        if (status.equals("ok")) {
            // A ClassCastException is thrown here if the task was started from any other activity.
            JobReviewActivity context = (JobReviewActivity) getContext();

            ActivityController.statusHasChanged = true;

            // Every value assigned to context.type must be a key in Constants.jobStatusIds, because
            // after the switch it is looked up and unboxed. An unmatched type keeps the current
            // context.type. The status update after the switch applies to this job, even where
            // a case replaces Data.job.
            Job job = Data.job;
            // Example: type "pending" sets context.type to "finished", uploads images with flag 0
            // and opens RateActivity for this job. The job's status id then becomes
            // jobStatusIds.get("finished").
            switch (type) {
                case "active":
                    context.type = "accepted";
                    // The screen is relaunched with the new type, not updated in place.
                    refreshJobReviewScreen(context);
                    break;

                case "draft":
                    context.type = "active";

                    // The job id is read before Data.job is reset below. The "draft" and
                    // "cancelled" cases pass 1 here, and the "pending" case passes 0.
                    AddImagesController.addPicturesOnServerIntent(context, Data.job.getJobID(), 1);
                    ActivityController.showToastMessage(context.getApplicationContext(), "Your job was successfully posted!");

                    // Inserting only when absent avoids a second row for the same job id.
                    if (!DBHandler.getInstance(getContext()).isJobInDB(Data.job.getJobID()))
                        DBHandler.getInstance(getContext()).addJob(Data.job);

                    ActivityController.user.addJob(Data.job);

                    // Anything that needs the posted job must run before this reset.
                    Data.job = new Job();

                    ActivityController.setJobsIntent("Jobs", context, false);
                    break;

                case "cancelled":
                    context.type = "active";

                    // Unlike the "draft" case, the job is neither stored nor added to the user.
                    AddImagesController.addPicturesOnServerIntent(context, Data.job.getJobID(), 1);

                    Data.job = new Job();

                    ActivityController.setJobsIntent("Jobs", context, false);
                    break;

                case "paid":
                    context.type = "draft";
                    refreshJobReviewScreen(context);
                    break;

                case "finished":
                    // This case updates the screen in place: the label changes and the action
                    // button is hidden.
                    context.type = "payment requested";
                    JobViewsController.setLabelTitleAndColor(context.label, context.type, context);
                    context.variableButton.setVisibility(View.GONE);
                    break;

                case "accepted":
                    context.type = "pending";
                    ActivityController.menuListenerFromOthersActivities(context, true);
                    break;

                case "pending":
                    context.type = "finished";
                    AddImagesController.addPicturesOnServerIntent(context, Data.job.getJobID(), 0);
                    JobViewsController.setLabelTitleAndColor(context.label, context.type, context);
                    context.variableButton.setText("Request Payment");
                    // The rating screen opens on top of the review screen, which stays in the back
                    // stack.
                    Intent intent = new Intent(context, RateActivity.class);
                    intent.putExtra("job_id", Data.job.getJobID());
                    context.startActivity(intent);
                    break;

                default:
                    break;
            }
            // updating the status for the job, also in its stored copy
            job.setJobStatusId(Constants.jobStatusIds.get(context.type).intValue());
            // The stored row gets the new status id together with the job's last change time.
            DBHandler.getInstance(getContext()).updateIntColumnJob("job_status", job.getJobStatusId(), job.getLastChangeTime(), "jobs", job.getJobID());
            // changing the time to see the status has changed
            JobReviewController.setTime(context, true);
        }
    }

    /**
     * Relaunches JobReviewActivity with the updated type. FLAG_ACTIVITY_CLEAR_TOP removes
     * activities above an existing instance, and the result comes back under request code 333.
     */
    private void refreshJobReviewScreen(JobReviewActivity context) {
        Intent intent = new Intent(context, JobReviewActivity.class);
        intent.putExtra("type", context.type);
        intent.putExtra("mainActivity", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivityForResult(intent, 333);
    }
}
