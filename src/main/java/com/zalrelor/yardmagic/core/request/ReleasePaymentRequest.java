/*
 * After the server confirms a payment release, marks the current Data.job as "paid" when one is
 * loaded and flags the status change. It then opens the rating screen for the released job,
 * finishes the current activity and shows a toast.
 */
package com.zalrelor.yardmagic.core.request;

import android.app.Activity;
import android.content.Intent;

import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.RateActivity;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.model.Job;

import java.util.HashMap;

public class ReleasePaymentRequest extends PostRequestAsync {

    /**
     * Supplies only the id handed to RateActivity. Its own status is not changed here.
     */
    private Job job;

    public ReleasePaymentRequest(Activity context, String path, HashMap<String, String> paramsRequest, Job job) {
        super(context, path, paramsRequest);

        this.job = job;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (status.equals("ok")) {
            int job_id = job.getJobID();

            if (Data.job.getJobID() != 0) { // Data.job is set
               // Only the shared Data.job is updated, even if it is a different object from the
               // job field.
               Data.job.setJobStatusId(Constants.jobStatusIds.get("paid").intValue());

                ActivityController.statusHasChanged = true;
            }

            // The rating screen is started before finish(), so it replaces the current activity
            // instead of leaving a gap.
            Intent intent = new Intent(getContext(), RateActivity.class);
            intent.putExtra("job_id", job_id);
            getContext().startActivity(intent);
            getContext().finish();

            ActivityController.showToastMessage(getContext(), "The payment is released ");
        }
    }
}
