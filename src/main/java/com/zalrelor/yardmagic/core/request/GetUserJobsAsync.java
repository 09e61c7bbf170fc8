/*
 * Fetches the current user's jobs from the server and shows them in a JobHistoryActivity list.
 * doInBackground parses the client or provider job array into jobsList and records status.
 * onPostExecute then branches on status. On "ok" it filters jobs by type, adds or updates every
 * received job in the local database and binds the list. On "error" it shows the server message.
 * On anything else it falls back to jobs stored in the database. With type "login" the "ok" branch
 * does nothing.
 */
package com.zalrelor.yardmagic.core.request;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.JobHistoryActivity;
import com.zalrelor.yardmagic.activities.JobReviewActivity;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.utils.ListAdapterJobs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous task to get job for current user
 */
public class GetUserJobsAsync extends AsyncTask<Void, Void, Void> {

    private boolean client;
    private ListView listView;
    private JobHistoryActivity context;
    private String status = "";
    /**
     * Keyed by job id in server order. A repeated id replaces the stored job but keeps its first
     * position.
     */
    private HashMap<Integer, Job> jobsList = new LinkedHashMap<>();
    private String message = "";
    private String type;
    private Parcelable state;


    public GetUserJobsAsync(boolean client, ListView listView, JobHistoryActivity context, final String type, final Parcelable state) {
        this.client = client;
        this.listView = listView;
        this.context = context;
        this.type = type;
        this.state = state;
    }

    /**
     * Leaves listView and context null, so setJobs makes no change to any screen.
     */
    GetUserJobsAsync(boolean client, final String type) {
        this.client = client;
        this.type = type;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        // Identifies the user through the access token and user id held on
        // ActivityController.user.
        String url = RequestHandler.baseUrl + "jobs/list?access_token=" + ActivityController.user.getAccessToken()
                + "&user_id=" + ActivityController.user.getUser_id();
        try {
            JSONObject json = JsonReader.readJsonFromUrl(url);
            status = json.getString("status");
            if (status.equals("ok")) {
                JSONArray array = null;
                // Each response can hold both lists; client selects which one this task uses.
                if (client) {
                    array = json.getJSONArray("client_jobs");

                } else {
                    array = json.getJSONArray("provider_jobs");
                }
                for (int i = 0; i < array.length(); i++) {
                    Job job = new Job();
                    // Jobs whose loadFromJson returns false are dropped.
                    if (job.loadFromJson(array.getJSONObject(i))) {
                        jobsList.put(job.getJobID(), job);
                    }
                }
            } else if (status.equals("error")) {
                message = json.getString("message");
            }
        } catch (IOException | JSONException e) {

            //status stays empty, so the jobs stored locally are shown
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        ArrayList<Job> jobs;
        // status is "" when the request failed, which sends control to the default branch.
        switch (status) {
            case "ok":
                if (!type.equals("login")) {
                    jobs = new ArrayList<>();
                    //iterate over job map
                    for (Map.Entry<Integer, Job> entry : jobsList.entrySet()) {
                        Job job = entry.getValue();
                        // The filter only decides what is shown; every received job is still
                        // written to the database below.
                        putCondition(job, jobs, job.getJobStatusId());
                        if (!DBHandler.getInstance(context).isJobInDB(job.getJobID())) {
                            //if job doesn't exist in db save job in db
                            DBHandler.getInstance(context).addJob(job);
                        } else {
                            //if job already exist in db update job in db
                            if (DBHandler.getInstance(context).isJobInDB(job.getJobID())) {
                                DBHandler.getInstance(context).updateJob(job);
                            }
                        }
                    }
                    setJobs(jobs);
                }
                break;
            case "error":
                ActivityController.createAlertDialog(message, context, false);
                break;
            // Also reached for any status other than "ok" or "error". An empty database leaves the
            // list as it was.
            default:
                jobs = new ArrayList<>();
                ArrayList<Job> jobsFromDB = DBHandler.getInstance(context).selectJobs();
                if (!jobsFromDB.isEmpty()) {
                    for (int i = 0; i < jobsFromDB.size(); i++) {
                        Job job = jobsFromDB.get(i);
                        putCondition(job, jobs, job.getJobStatusId());
                    }
                    setJobs(jobs);
                }
                break;

        }


    }


    /**
     * "history" keeps paid, cancelled and closed jobs. "Jobs" keeps everything except paid and
     * cancelled, so closed jobs appear in both. Any other type adds nothing. Constants.jobStatusIds
     * must contain these keys, or intValue throws.
     */
    private void putCondition(Job job, ArrayList<Job> jobs, int statusID) {

        if (type.equals("history")) {
            if (statusID == Constants.jobStatusIds.get("paid").intValue() ||
                    statusID == Constants.jobStatusIds.get("cancelled").intValue() ||
                    statusID == Constants.jobStatusIds.get("closed").intValue()) {

                jobs.add(job);
            }
        } else if (type.equals("Jobs")) {
            if ((statusID != Constants.jobStatusIds.get("paid").intValue()) &&
                    (statusID != Constants.jobStatusIds.get("cancelled").intValue())) {
                jobs.add(job);
            }
        }

    }

    /**
     * Replaces the activity's jobs and adapter. Clicking a row makes that job the shared Data.job
     * and opens JobReviewActivity for result with request code 333.
     */
    private void setJobs(ArrayList<Job> jobs) {
        if (context != null) {
            context.jobs = jobs;
            if (context.firstTime) {
                context.firstTime = false;
            }
            boolean isHistory = type.equals("history");
            context.listAdapter = new ListAdapterJobs(context, context.jobs, client, isHistory);
            listView.setAdapter(context.listAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Uses the same list the adapter shows, so the clicked position indexes it
                    // directly.
                    Data.job = jobs.get(position);
                    Intent intent = new Intent(context, JobReviewActivity.class);
                    intent.putExtra("type", Constants.jobStatus.get(Integer.valueOf(jobs.get(position).getJobStatusId())));
                    intent.putExtra("mainActivity", true);
                    context.startActivityForResult(intent, 333);
                }
            });
            // The saved scroll state is applied once and then cleared, so later refreshes keep the
            // user's current position.
            if (state != null) {
                listView.onRestoreInstanceState(state);
                state = null;
            }
        }
    }
}
