/*
 * Fetches the ids of the "before" and "after" photos for the job held in Data.job. doInBackground
 * fills beforePics and afterPics from the JSON reply. onPostExecute then either hides the progress
 * bar or starts LoadImage at index 0 of each wanted list, passing the target layout and the
 * progress bar, and stores the task on the activity. The type argument selects "before", "after"
 * or "both".
 */
package com.zalrelor.yardmagic.core.request;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.JobReviewActivity;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetImagesAsync extends AsyncTask<String, Void, Void> {
    private ProgressBar progressBar;
    private JobReviewActivity activity;
    private ArrayList<Integer> beforePics = new ArrayList<>();
    private ArrayList<Integer> afterPics = new ArrayList<>();
    /**
     * status stays empty until a reply is parsed, and onPostExecute treats anything other than
     * "ok" as failure.
     */
    private String type = "", status = "";

    public GetImagesAsync(JobReviewActivity mContext, String type) {
        activity = mContext;
        this.type = type;
    }

    @Override
    protected void onPreExecute() {
        progressBar = ActivityController.setProgressBar(activity, R.id.rL);
    }

    @Override
    protected Void doInBackground(String... params) {

        String jobId;
        jobId = String.valueOf(Data.job.getJobID());
        // The job id is taken from the shared Data.job when the task runs. The parameters passed
        // to execute are not read.
        String url = RequestHandler.baseUrl + "jobs/images/get?" + "access_token" + "=" + ActivityController.user.getAccessToken() + "&job_id=" + jobId;

        // Any exception ends the parsing. status keeps the last value assigned to it, so if the
        // reply never arrives it stays empty and the progress bar is hidden.
        try {
            JSONObject json = JsonReader.readJsonFromUrl(url);
            status = json.getString("status");
            if (status.equals("ok")) {
                JSONObject images = json.getJSONObject("images");
                JSONArray beforeImg = images.getJSONArray("before");
                JSONArray afterImg = images.getJSONArray("after");

                // Only each image object's id is kept. The pictures themselves are fetched later
                // by LoadImage.
                if (beforeImg.length() > 0)
                    for (int i = 0; i < beforeImg.length(); i++) {
                        JSONObject picObject = beforeImg.getJSONObject(i);
                        beforePics.add(picObject.getInt("id"));
                    }
                if (afterImg.length() > 0)
                    for (int i = 0; i < afterImg.length(); i++) {
                        JSONObject picObject = afterImg.getJSONObject(i);
                        afterPics.add(picObject.getInt("id"));
                    }
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (status.equals("ok")) {
            if (beforePics.isEmpty() && afterPics.isEmpty()) {
                progressBar.setVisibility(View.GONE);
            } else {
                String url = RequestHandler.baseUrl + RequestHandler.imagePath + Constants.accessToken + "=" + ActivityController.user.getAccessToken() + "&width=800" + "&&image_id=";

                if (type.equals("both") || type.equals("before")) {
                    if (!beforePics.isEmpty()) {
                        activity.getImagesAsyncTask = new LoadImage(beforePics, 0, activity, R.id.beforePicsLayout, progressBar).execute(url + beforePics.get(0));
                    }
                }
                // When type is "both", the after task replaces the before task in
                // activity.getImagesAsyncTask, so the field holds only the later task.
                if (type.equals("both") || type.equals("after")) {
                    if (!afterPics.isEmpty()) {
                        activity.getImagesAsyncTask = new LoadImage(afterPics, 0, activity, R.id.afterPicsLayout, progressBar).execute(url + afterPics.get(0));
                    }
                }
            }
        } else
            progressBar.setVisibility(View.GONE);

    }

    @Override
    protected void onCancelled() {
        // Cancelling the task resets the image state of the shared job.
        Data.job.resetImages();
    }
}
