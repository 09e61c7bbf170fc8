/*
 * On a successful repost, confirms with a toast, updates the stored job row and adds the job to
 * the user, then opens the jobs list. After that it clears the shared job parameters and resets
 * Data.job. Every use of Data.job here comes before the reset, which would otherwise hand them an
 * empty job.
 */
package com.zalrelor.yardmagic.core.request;

import android.app.Activity;

import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.model.Job;

import java.util.HashMap;

public class RepostJobRequest extends PostRequestAsync {

    public RepostJobRequest(Activity context, String path, HashMap<String, String> paramsRequest) {
        super(context, path, paramsRequest);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (status.equals("ok")) {
            ActivityController.showToastMessage(getContext().getApplicationContext(), "Your job was successfully posted!");
            // The stored row is updated rather than inserted.
            DBHandler.getInstance(getContext()).updateJob(Data.job);

            ActivityController.user.addJob(Data.job);

            ActivityController.setJobsIntent("Jobs", getContext(), false);
            // clearing the job params
            Data.paramsJobs.clear();

            // we erase the current job from data in order to clear the cache
            Data.job = new Job();
        }
    }
}
