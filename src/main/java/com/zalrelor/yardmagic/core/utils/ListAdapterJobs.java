/*
 * Adapter for the job rows on JobHistoryActivity. It fills each row's header through
 * JobViewsController, then adds a rating, a renew spinner and a payment button depending on the
 * screen and on whether the user is the client. For a finished job, the button either releases
 * payment through CreditCardM for a client or posts a payment request for a provider. On success,
 * the nested request task marks the job as payment requested and updates that same row.
 */
package com.zalrelor.yardmagic.core.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.JobHistoryActivity;
import com.zalrelor.yardmagic.core.controllers.CreditCardM;
import com.zalrelor.yardmagic.core.controllers.JobViewsController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.request.PostRequestAsync;

import java.util.ArrayList;
import java.util.HashMap;

public class ListAdapterJobs extends BaseAdapter {
    private JobHistoryActivity mContext;
    private ArrayList<Job> list = new ArrayList<>();
    private boolean isClient;
    private boolean isHistoryScreen;
    private int green;

    public ListAdapterJobs(JobHistoryActivity mContext, ArrayList<Job> list, boolean isClient, boolean isHistoryScreen) {
        this.mContext = mContext;
        this.list = list;
        this.isClient = isClient;
        this.isHistoryScreen = isHistoryScreen;
        // The color is looked up once, so every pay button is tinted with the same color without a
        // lookup per row.
        green = ActivityController.getColor(mContext, R.color.green);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.jobs_row, null);
        }

        final Job job = list.get(position);

        JobViewsController.setJobDetailsHeader(v, job, mContext);

        // A rating of 0 counts as not rated, and ratings show only on the history screen; for
        // example, a rating of 4 shows the star with "4" beside it.
        if (job.getRating() != 0 && isHistoryScreen) {
            View star = v.findViewById(R.id.imageView);
            star.setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.rate)).setText(job.getRating() + "");
        } else {
            // A recycled row may still show another job's rating.
            v.findViewById(R.id.imageView).setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.rate)).setText("");
        }

        if (isClient && isHistoryScreen) {
            Spinner spinner = (Spinner) v.findViewById(R.id.renew);
            spinner.setVisibility(View.VISIBLE);
            // Only a client's history rows get the spinner, filled by JobViewsController with a
            // "Renew" entry for this job.
            JobViewsController.setRepostSpinner(spinner, mContext, true, "Renew", job);

            // Gives the spinner's dropdown a gray popup with rounded corners.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.GRAY);
            gradientDrawable.setCornerRadius(10F);
            spinner.setPopupBackgroundDrawable(gradientDrawable);
        }

        final Button btn = (Button) v.findViewById(R.id.payBtn);
        // The button is hidden first because rows are reused, and only finished jobs turn it back
        // on below.
        btn.setVisibility(View.GONE);
        // A final copy of the row, so the click handler can give it to the request task, which
        // updates the label later.
        final View row = v;

        if (job.getJobStatusId() == Constants.jobStatusIds.get("finished")) {
            btn.setVisibility(View.VISIBLE);
            ActivityController.changeMarginColor(btn, green);
            // The same button does different things: clients pay, and providers ask to be paid.
            btn.setText(!isClient ? "Request payment" : "Pay");

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isClient) {
                        CreditCardM.getInstance().releasePayment(job, mContext);
                    } else {
                        HashMap<String, String> map = new HashMap<>();
                        JobViewsController.putProviderIDAndJobId(map, job.getJobID());
                        // The map carries the provider and job ids for the jobs/request-payment
                        // path; the outcome is handled in RequestPayment.onPostExecute.
                        new RequestPayment(mContext, "jobs/request-payment", map, btn, row, job).execute();
                    }
                }
            });
        }

        return v;
    }

    /**
     * Post request that keeps the row, button and job so the success handling can update them once
     * the response arrives.
     */
    private class RequestPayment extends PostRequestAsync {
        private View view;
        private View button;
        private Job job;

        RequestPayment(Activity activity, String pathParams, HashMap<String, String> data, View btn, View v, Job job) {
            super(activity, pathParams, data);
            this.button = btn;
            view = v;
            this.job = job;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The parent's post-execute runs first, and status is the field the parent holds after
            // the request.
            super.onPostExecute(aVoid);
            if (status.equals("ok")) {
                // The job in the list is changed as well, so a later redraw of the row no longer
                // sees a finished job and keeps the pay button hidden.
                job.setJobStatusId(Constants.jobStatusIds.get("payment requested"));
                button.setVisibility(View.GONE);
                JobViewsController.setLabelTitleAndColor((TextView) view.findViewById(R.id.label), "payment requested", mContext);

            }
        }
    }
}
