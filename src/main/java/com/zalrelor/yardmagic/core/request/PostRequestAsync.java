/*
 * Base task for form POST requests to the app server, used by subclasses that override
 * onPostExecute. It shows a progress bar before the request, posts the parameters in the
 * background and reads "status", plus "message" on "error", from the JSON reply. It then hides the
 * bar and shows an alert unless the status is "ok". Subclasses call super first and then act only
 * when status equals "ok".
 */
package com.zalrelor.yardmagic.core.request;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PostRequestAsync extends AsyncTask<Void, Void, Void> {

    private Activity context;
    /**
     * Compared with "ok" by subclasses. It keeps "" after any failure, which the alert logic
     * treats as an error.
     */
    protected String status = "";
    private String message = "";
    private HashMap<String, String> paramsRequest = new HashMap<>();
    protected String path;
    protected JSONObject response;
    private ProgressBar progressBar;

    protected PostRequestAsync(Activity context, String path, HashMap<String, String> paramsRequest) {
        this.path = path;
        this.paramsRequest = paramsRequest;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // onPreExecute runs on the UI thread before doInBackground, so progressBar is set before
        // the background code posts updates to it.
        progressBar = ActivityController.setProgressBar(context, R.id.rL);
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {

            // performPostCall2 returns null on any failure, which readStatus handles.
            response = RequestHandler.performPostCall2(path, paramsRequest);
        } catch (Exception e) {

            // Views may only be touched on the UI thread, so the bar is hidden through
            // runOnUiThread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        // This runs even after a failed call. With a null response it only hides the bar.
        readStatus();
        return null;
    }

    protected void readStatus() {
        if (response != null) {

            try {
                status = response.getString("status");

                // The message is read only for "error". Any other non-"ok" status leaves it "".
                if (status.equals("error"))
                    message = response.getString("message");
            } catch (JSONException e) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

    }

    @Override
    protected void onPostExecute(Void result) {
        progressBar.setVisibility(View.GONE);

        // A server message takes precedence. Otherwise any status other than "ok" gets the generic
        // alert. For example, {"status":"error"} with no "message" key throws while reading the
        // message, after status is already set, so message stays "" and the generic alert appears.
        if (!message.isEmpty()) {
            ActivityController.createAlertDialog(message, context, false);
        } else if (!status.equals("ok")) {
            ActivityController.createAlertDialog("Something went wrong. Please check your internet connection.", getContext(), false);
        }
    }

    protected Activity getContext() {
        return context;
    }

    protected HashMap<String, String> getParamsRequest() { return paramsRequest; }

    protected String getPath() { return path; }
}
