/*
 * Sends a job-deletion request through PostRequestAsync and handles the server's answer. When the
 * answer is "ok", it either finishes the calling screen with RESULT_OK and an "edit" extra, or
 * lets ActivityController handle navigation, and then reloads the user's jobs and shows a toast.
 */
package com.zalrelor.yardmagic.core.request;

import android.app.Activity;
import android.content.Intent;

import com.zalrelor.yardmagic.activities.ActivityController;

import java.util.HashMap;

public class DeleteJob extends PostRequestAsync {
    private boolean isFromMainActivity;
    public DeleteJob(Activity context, String url, HashMap<String, String> requestParams, boolean isFromMainActivity) {
        super(context, url, requestParams);
        this.isFromMainActivity=isFromMainActivity;
    }
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(status.equals("ok")) {
            if(isFromMainActivity) {
                Intent intent = new Intent();
                intent.putExtra("edit", true);
                getContext().setResult(Activity.RESULT_OK, intent);
                getContext().finish();
            } else
                ActivityController.menuListenerFromOthersActivities(getContext(),true);

            // The job list is reloaded whichever screen started the deletion.
            new GetUserJobsAsync(true,"login").execute();
            ActivityController.showToastMessage(getContext(),"The job was deleted!");
        }
    }
}
