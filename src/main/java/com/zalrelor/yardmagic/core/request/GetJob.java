/*
 * Loads one job from the server's jobs/get endpoint and applies it to the app on the main thread.
 * On "ok", the job is put into the current user's job map, and its status and last-change time are
 * written to the local jobs table. type then decides what the UI does: "pushNotification" opens
 * JobReviewActivity for the job, and "appIsOpen" refreshes the current screen. A server "error"
 * shows the returned message, while other failures show a generic alert unless the app is open.
 */
package com.zalrelor.yardmagic.core.request;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.JobReviewActivity;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.model.Job;

import java.util.HashMap;

import org.json.JSONObject;

public class GetJob extends AsyncTask<Void, Void, Void> {
    private Job job;
    private String status = "", message, type = "";
    private  Context context;
    private HashMap<String,String> requestParams = new HashMap<>();

    public GetJob(HashMap<String, String> requestParams, Context context, String type) {
        this.requestParams = requestParams;
        this.context = context;
        this.type = type;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String url = RequestHandler.Get("jobs/get", requestParams);
        // The job is created before the request, so it is never null afterwards, but only the "ok"
        // branch uses it.
        job = new Job();
        try {
            JSONObject json = JsonReader.readJsonFromUrl(url);
            status = json.getString("status");
            if (status.equals("ok")) {
                job.loadFromJson(json.getJSONObject("job"));
            } else if (status.equals("error"))
                message = json.getString("message");
        } catch (Exception e) {
            // A job that failed to load part way is not stored.
            status = "";
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        switch (status) {
            case "ok":
                String jobStatusName;
                ActivityController.user.getJobs().put(job.getJobID(),job);
                // Constants.jobStatus maps the status id to a name. An unknown id gives null, and
                // then the notification path opens no screen.
                jobStatusName = Constants.jobStatus.get(job.getJobStatusId());
                ActivityController.user.getJobs().put(job.getJobID(), job);
                // Copies the new status and last-change time into the job's row in the local jobs
                // table.
                DBHandler.getInstance(context).updateIntColumnJob("job_status",job.getJobStatusId(),job.getLastChangeTime(),"jobs",job.getJobID());
                if(type.equals("pushNotification")){
                    Data.job = job;
                    if(jobStatusName != null){
                        Intent intent = new Intent(context, JobReviewActivity.class);
                        intent.putExtra("type", jobStatusName);
                        intent.putExtra("mainActivity", true);
                        // A finished job also marks the screen as opened from a notification.
                        if (Data.job.getJobStatusId()==Constants.jobStatusIds.get("finished").intValue())
                            intent.putExtra("fromNotification", true);
                        context.startActivity(intent);
                }
                } else if(type.equals("appIsOpen")){
                    // Data.job is replaced, and the status name passed on, only when the job on
                    // screen is the one just loaded. Otherwise an empty name is sent along with
                    // the id.
                    if(Data.job.getJobID()==job.getJobID()){
                        Data.job=job;
                        ActivityController.updateMyActivity(context,jobStatusName,job.getJobID());
                    } else
                        ActivityController.updateMyActivity(context,"",job.getJobID());
                    ActivityController.statusHasChanged = true;

                }
               break;
            case "error":
                ActivityController.createAlertDialog(message, context, false);
                break;
            default:
                // No alert is shown when the app is open. The alert uses the application context
                // instead of the caller's context.
                if (!type.equals("appIsOpen"))
                    ActivityController.createAlertDialog("Something went wrong. Please check your internet connection.", context.getApplicationContext(), false);
                break;
        }

        // The flag is set for every load triggered by a notification, whatever the result.
        if(type.equals("pushNotification"))
            ActivityController.statusHasChanged = true;

    }
}
