/*
 * Fills JobReviewActivity's screen from the shared Data.job and sends job actions to the server.
 * setViews, setListView, setClientRepostLayout and setCharityDetails read Data.job to show the
 * price, preferences, yard blocks, repost details and charity contact. setTime stamps the job's
 * last change time. setPostJob turns the job into Data.paramsJobs and posts it, and postRequestJob
 * and setDeleteJobButtonListener run PostRequestJob and DeleteJob. Data.job must be loaded before
 * any of these run.
 */
package com.zalrelor.yardmagic.core.controllers;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.JobReviewActivity;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.request.ConsumerPostJobReqest;
import com.zalrelor.yardmagic.core.request.DeleteJob;
import com.zalrelor.yardmagic.core.request.PostRequestJob;
import com.zalrelor.yardmagic.core.utils.ListAdapter;
import com.zalrelor.yardmagic.core.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class JobReviewController {

    /**
     * Formats the current time in the default zone as month/day/year with 12-hour time and an
     * AM/PM marker. The value is always saved in Data.job but is written to lastChangeTime only
     * when flag is true.
     */
    public static void setTime(Activity activity, boolean flag) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        String date = sdf.format(Calendar.getInstance().getTime());

        if (flag) {
            ( (TextView) activity.findViewById(R.id.lastChangeTime)).setText(date);
        }
        Data.job.setLastChangeTime(date);
    }

    /**
     * Without a network connection, only an alert is shown and nothing is sent. Otherwise
     * putParams fills Data.paramsJobs, a non-empty paymentType is added as payment_method, and
     * ConsumerPostJobReqest posts the map to jobs/post.
     */
    public static void setPostJob(Activity context, String paymentType) {
        if (ActivityController.isNetworkAvailable(context)) {
            Data.job.putParams(false);
            setTime(context, false);
            ActivityController.hideKeyboard(context,null);
            if (!(paymentType.isEmpty())) {
                Data.paramsJobs.put("payment_method", paymentType);
            }
            new ConsumerPostJobReqest(context, "jobs/post", Data.paramsJobs).execute();

        } else {
            ActivityController.createAlertDialog("Something went wrong. Please check your internet connection.", context, false);
        }

    }

    /**
     * The repost value indexes Constants.repostJob, so it must lie within that array. When
     * buttonVisible is true, the update button is placed under the repost details and aligned with
     * "experienced"; otherwise variableButton is hidden.
     */
    public void setClientRepostLayout(String task_descr, boolean buttonVisible, Button update, boolean afterPics, final JobReviewActivity activity, int color) {
        activity.findViewById(R.id.repostDetails).setVisibility(View.VISIBLE);

        int position = Data.job.getRepost();
        ((TextView) activity.findViewById(R.id.repostT)).setText(task_descr);
        TextView repost = (TextView) activity.findViewById(R.id.date);
        // setRepostText on the next line replaces this label right away. For positions other than
        // 1, 3 and 5, both steps show the same text.
        repost.setText(Constants.repostJob[position]);
        setRepostText(repost, position, Data.job);
        repost.setBackgroundResource(R.drawable.button_shape);
        ActivityController.changeColor(repost, color);
        if (buttonVisible) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, R.id.repostDetails);
            lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.experienced);
            lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.experienced);
            lp.setMargins(0,15,0,25);
            update.setLayoutParams(lp);
        } else activity.variableButton.setVisibility(View.GONE);

        if (afterPics) addAfterPics(activity);
    }

    /**
     * Position 5 shows the job's repetition count, for example 10 gives "Every 10 days", and
     * position 3 shows a fixed two-week text. Position 1 treats getTimeRepost as seconds and
     * multiplies by 1000 for milliseconds, so 86400 becomes 86,400,000 ms, one day after the
     * epoch. Any other position uses the Constants.repostJob label.
     */
    private void setRepostText(TextView tv, int position, Job job) {
        String text;
        switch (position) {
            case 5:
                text = "Every " + job.getRepetitions() + " days";
                break;
            case 3:
                text = "Every 2 weeks";
                break;
            case 1:
                SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy", Locale.US);
                sdf.setTimeZone(TimeZone.getDefault());
                text = sdf.format(job.getTimeRepost() * 1000l);
                break;
            default:
                text = Constants.repostJob[position];
        }
        tv.setText(text);
    }

    /**
     * Each work type keeps the locations whose value is non-zero. A type with none of these and no
     * "other" text is skipped. The first shown type fills the existing entire_yard block, and
     * later types are inflated and anchored below the previous block. After each block textView10
     * is re-anchored, so it ends under the last one. HashMap key order is not fixed, so the order
     * of the blocks is not fixed either.
     */
    public void setListView(JobReviewActivity activity) {
        View v = activity.findViewById(R.id.textView10);
        HashMap<String,HashMap<String,Integer>> workTypeAndLocation =
                DataSettings.UnpackWorkTypeAndLocation(Data.job.getWork_type_and_location());
        HashMap<String, String> others =  Data.job.getOtherWorkMAp();

        boolean firstBlock = true;
        int initialId = R.id.entire_yard;
        for (String key : workTypeAndLocation.keySet()) {
            HashMap<String, Integer> locationValues = workTypeAndLocation.get(key);

            ArrayList <String> locations = new ArrayList<>();
            for (HashMap.Entry<String,Integer> entry : locationValues.entrySet()) {
                if (entry.getValue() != 0) {
                    locations.add(entry.getKey());
                }
            }

            if (locations.isEmpty() && !others.containsKey(key))
                continue;

            if (firstBlock) {
                View yard = activity.findViewById(R.id.entire_yard);
                setYardLayout(yard, key, locations, others, activity);
                firstBlock = false;
            } else {
                View yard = activity.inflater.inflate(R.layout.something_yard, null);
                // Place the new yard block below the previous one
                JobViewsController.addViewProgrammatically(initialId, yard, true);
                setYardLayout(yard, key, locations, others, activity);
                // Each new id is the previous id times 33, so the next block anchors below this
                // one. For example, id X gives 33X and then 1089X.
                initialId = initialId * 33;
                yard.setId(initialId);
                activity.layout.addView(yard);
            }
            JobViewsController.addViewProgrammatically(initialId,v,true);
        }
    }

    /**
     * Adds an "Other" row to the caller's list when the type has other text. key must be present
     * in Constants.yardTypeImageActive because its Integer value is unboxed. The list is disabled
     * and sized to fit all its rows, so every row shows without the list scrolling.
     */
    private void setYardLayout(View yard, String key, ArrayList<String> strings, HashMap<String, String> others, Activity activity) {
        ((TextView) yard.findViewById(R.id.yard_title)).setText(key);
        yard.findViewById(R.id.view3).setBackgroundResource(Constants.yardTypeImageActive.get(key));
        yard.findViewById(R.id.arrow).setVisibility(View.GONE);

        ListView yardListView = (ListView) yard.findViewById(R.id.yardListView);
        if (others.containsKey(key))
            strings.add("Other \n" + others.get(key));

        yardListView.setAdapter(new ListAdapter(activity, strings, true));
        yardListView.setEnabled(false);
        yardListView.setBackgroundResource(R.drawable.bottom_corners);
        Utility.setListViewHeightBasedOnChildren(yardListView);
    }

    /**
     * The price shows "Charity" when charity_flag is 1 and otherwise "$" plus the total; a total
     * of 45 shows "$45". The repost spinner is set up only when it is visible.
     */
    public void setViews(Activity context, int color) {
        ((TextView) context.findViewById(R.id.lastChangeTime)).setText(Data.job.getLastChangeTime());
        String price;
        if (Data.job.getCharity_flag() == 1) {
            price = "Charity";
        } else {
            price = "$" + Data.job.getTotal();
        }
        ((TextView) context.findViewById(R.id.price)).setText(price);
        JobViewsController.setPrefTime(Data.job.getStartTime(),Data.job.getEndTime());
        JobViewsController.prefThings(Constants.providerSkillsTitle, Constants.providerSkillsDesc,
                Data.job.getPrefSkillPos(), (TextView) context.findViewById(R.id.experienced), color);
        JobViewsController.prefThings(Constants.prefTimeDay, Constants.prefTimeInterval,
                Data.job.getPrefTimePos(), (TextView) context.findViewById(R.id.prefTimeInterval), color);
        Spinner reposSpin = ((Spinner) context.findViewById(R.id.repostJob));
        if (reposSpin.getVisibility() == View.VISIBLE) {
            JobViewsController.setRepostSpinner(reposSpin, context, false, "Repost this job at future date?", Data.job);
            reposSpin.setPopupBackgroundResource(R.drawable.spinner);
        }
    }

    public void setRepostVisibility(View label, View repost, int visibility) {
        label.setVisibility(visibility);
        repost.setVisibility(visibility);
    }

    public void postRequestJob(JobReviewActivity activity, String parentJob, String parentTask, HashMap <String,String> params) {
        PostRequestJob request = new PostRequestJob(activity, parentTask, params, parentJob);
        request.execute();
    }

    /**
     * Shows the after-pictures section and turns textView14 grey.
     */
    public void addAfterPics(JobReviewActivity activity) {
        activity.findViewById(R.id.afterPicsL).setVisibility(View.VISIBLE);
        ActivityController.changeColor(activity.findViewById(R.id.textView14), activity.getResources().getColor(R.color.grey));
    }

    /**
     * The spans cover indices 0 to 4 ("Name") and 0 to 5 ("Phone"), so only the labels take the
     * color. The "\n" puts each value on its own line.
     */
    public void setCharityDetails(View layout, int color) {
        ((TextView) layout.findViewById(R.id.charityText)).setText(Data.job.getCharityText());
        Spannable spName = new SpannableString("Name \n" + Data.job.getName());
        Spannable spPhone = new SpannableString("Phone \n" + Data.job.getPhone());
        spName.setSpan(new ForegroundColorSpan(color),0,4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spPhone.setSpan(new ForegroundColorSpan(color),0,5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) layout.findViewById(R.id.name)).setText(spName);
        ((TextView) layout.findViewById(R.id.phone) ).setText(spPhone);
    }

    /**
     * Posts the access token and Data.job's id to jobs/delete through DeleteJob as soon as it is
     * called. cancel is passed to DeleteJob as given.
     */
    public void setDeleteJobButtonListener(final Activity context, boolean cancel) {
        HashMap<String,String> parameters = new HashMap<>();
        parameters.put(Constants.accessToken, ActivityController.user.getAccessToken());
        parameters.put("job_id", "" + Data.job.getJobID());
        DeleteJob delete = new DeleteJob(context,"jobs/delete", parameters, cancel);
        delete.execute();
    }
}
