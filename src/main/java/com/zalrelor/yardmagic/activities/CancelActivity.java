/*
 * Lets the user pick one cancellation reason from a list and, after a confirmation dialog, posts
 * it with the current job to "jobs/cancel". onCreate fills the list and wires the item listener,
 * which tracks the chosen toggle in lastItem and stores the choice as a 1-based reason id in
 * reasons, where 0 means none. The final entry is the free-text "other" choice: picking it only
 * opens the edit area, and a click on sendText commits the comment and sets the id. onClick checks
 * reasons before sending, and CancelJobRequest updates the shared job and finishes with RESULT_OK
 * on an "ok" status.
 */
package com.zalrelor.yardmagic.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.core.controllers.JobViewsController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.request.PostRequestAsync;
import com.zalrelor.yardmagic.core.utils.EditText;
import com.zalrelor.yardmagic.core.utils.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class CancelActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Single slot holding the toggle of the currently selected row, or null when none is; the item
     * listener unchecks it before marking a new row.
     */
    private ToggleButton[] lastItem = new ToggleButton[] { null };
    /**
     * Index of the final list entry, which is treated as the free-text "other" reason.
     */
    private int last;
    /**
     * Reason id sent as reason_id: the row position plus one, so 0 means nothing is chosen and
     * blocks the request; e.g. the third row (pos 2) gives 3.
     */
    private int reasons;
    /**
     * Text committed for the "other" row; it stays empty when nothing is committed and is sent
     * only when non-empty.
     */
    private String comment = "";
    private RelativeLayout otherEditText;
    private ArrayList<String> list = new ArrayList<>();
    private ListAdapter adapter;
    /**
     * Plain label of the "other" row, used to restore it and to find it with indexOf after a
     * comment has been appended.
     */
    private String other;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.cancel_or_dispute_job);

        // Defaults to true, so the list is filled unless the caller passes false explicitly.
        boolean close = getIntent().getBooleanExtra("cancelled", true);

        ListView listView = (ListView) findViewById(R.id.listView);
        otherEditText = (RelativeLayout) findViewById(R.id.sendLayout);
        TextView sendText = (TextView) findViewById(R.id.sendText);

        otherEditText.setVisibility(View.GONE);
        other = getString(R.string.other);

        if (close) {
            JobViewsController.setButton(this, R.id.button1, Color.GRAY, this, getString(R.string.dialog_options_dont_cancel));
            JobViewsController.setButton(this, R.id.button2, Color.RED, this, getString(R.string.dialog_options_proceed_and_cancel));

            ActivityController.setActionBarT(this, getString(R.string.TITLE_JOB_CANCELLATION));

            // Copies the shared motives into this screen's own list, so the label edits below
            // change only this list.
            list.addAll(DataSettings.cancelMotives);
            if (ActivityController.isProvider) {
                // Providers see a different second reason at index 1, but the id sent for it is
                // still 2.
                list.set(1, getString(R.string.DIALOG_INCREASE_PAYMENT));
            }
        }

        // Computed after the list is filled; e.g. five motives give 4.
        last = list.size() - 1;

        JobViewsController.setMenuButton(this);

        adapter = new ListAdapter(this, list, false);
        listView.setAdapter(adapter);
        listView.setBackgroundResource(R.drawable.button_shape);
        ActivityController.changeColor(listView, getResources().getColor(R.color.grey));

        final EditText yourEditText = JobViewsController.setOtherSelection(otherEditText, this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int pos, long id) {
                ToggleButton nativeToggleButton = (ToggleButton) convertView.findViewById(R.id.imageView2);
                // Tapping a checked row deselects it and clears the reason, so the confirm button
                // will refuse to send.
                if (nativeToggleButton.isChecked()) {
                    nativeToggleButton.setChecked(false);
                    nativeToggleButton.setBackgroundResource(R.drawable.unchecked_menu);
                    reasons = 0;
                    // Deselecting the "other" row also drops its comment and restores its plain
                    // label, which had the comment appended to it.
                    if (pos == last) {
                        comment = "";
                        list.set(pos, other);
                        adapter.notifyDataSetChanged();
                        if (otherEditText.getVisibility() == View.VISIBLE) {
                            ActivityController.hideKeyboard(CancelActivity.this, null);
                            otherEditText.setVisibility(View.GONE);
                            lastItem[0] = null;
                        }
                    }
                } else {
                    // Only one row stays selected: the previous toggle is unchecked, and any
                    // committed "other" comment is dropped along with it.
                    if (lastItem[0] != null) {
                        lastItem[0].setBackgroundResource(R.drawable.unchecked_menu);
                        lastItem[0].setChecked(false);

                        if (!comment.isEmpty()) {
                            comment = "";
                            list.set(last, other);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    lastItem[0] = nativeToggleButton;

                    // The "other" row is not checked here and reasons stays 0; it becomes checked
                    // only when sendText commits a non-empty comment.
                    if (pos == last) {
                        reasons = 0;
                        otherEditText.setVisibility(View.VISIBLE);
                        yourEditText.requestFocus();

                        ActivityController.showKeyBoard(CancelActivity.this);
                    } else {

                        nativeToggleButton.setChecked(true); // if not checked
                        nativeToggleButton.setBackgroundResource(R.drawable.checked_menu);
                        // Converts the zero-based position to the 1-based reason id.
                        reasons = pos + 1;

                        // Picking a fixed reason closes an open "other" editor without saving its
                        // text.
                        if (otherEditText.getVisibility() == View.VISIBLE) {
                            ActivityController.hideKeyboard(CancelActivity.this, null);
                            otherEditText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        sendText.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.button1:
                ActivityController.hideKeyboard(this, null);
                finish();
                break;
            case R.id.button2:
                final AlertDialog dialog = ActivityController.createAlertDialog(getString(R.string.DIALOG_JOB_CANCELLATION_CONFIRM), this, true);
                // Replaces the listener on the dialog's positive button, so the dialog is
                // dismissed explicitly in both branches.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Without a reason, nothing is sent and the user gets a reason alert
                        // instead.
                        if (reasons != 0) {
                            HashMap<String, String> params = new HashMap<>();

                            dialog.dismiss();
                            // Without a network connection the dialog just closes and nothing is
                            // sent.
                            if (ActivityController.isNetworkAvailable(CancelActivity.this)) {
                                sendRequest(params, "jobs/cancel");
                            }

                        } else {
                            dialog.dismiss();
                            ActivityController.createAlertDialog(getString(R.string.DIALOG_REASON_ALERT), CancelActivity.this, false);
                        }
                    }
                });
                break;
            case R.id.sendText:
                android.widget.EditText otherEditText = (android.widget.EditText) findViewById(R.id.otherEditText);
                comment = otherEditText.getText().toString();

                // Empty text is ignored, which leaves the editor open and nothing selected.
                if (!comment.isEmpty()) {
                    lastItem[0].setChecked(true);
                    lastItem[0].setBackgroundResource(R.drawable.checked_menu);
                    // The "other" row is last, so its id is list.size(), matching pos + 1 for that
                    // row; e.g. five rows give 5.
                    reasons = list.size();

                    // indexOf finds the row only while it still has its plain label, so a second
                    // send updates comment but does not append to the label again.
                    int pos = list.indexOf(other);
                    if (pos > -1) {
                        list.set(pos, other + " \n" + comment);
                        adapter.notifyDataSetChanged();
                    }

                    ActivityController.hideKeyboard(this, null);
                    this.otherEditText.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void sendRequest(HashMap<String, String> params, String url) {
        // Fills the map created in onClick with the user id, job id, access token and reason id.
        params.put("user_id", ActivityController.user.getUser_id() + "");
        params.put("job_id", Data.job.getJobID() + "");
        params.put(Constants.accessToken, ActivityController.user.getAccessToken() + "");
        params.put("reason_id", reasons + "");
        if (!comment.isEmpty()) {
            params.put("comment", comment + "");
        }

        new CancelJobRequest(this, url, params).execute();
    }

    private class CancelJobRequest extends PostRequestAsync {
        CancelJobRequest(Activity activity, String url, HashMap<String, String> params) {
            super(activity, url, params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only an "ok" status updates the job and closes the screen; any other status leaves
            // the activity open.
            if (status.equals("ok")) {
                ActivityController.showToastMessage(getContext(), CancelActivity.this.getString(R.string.DIALOG_SEND_REQUEST_CONFIRMATION));
                // Clients mark the job cancelled and store it back in the user's job map by id;
                // providers change it to active, store it and raise statusHasChanged only while
                // the review screen is open.
                if (!ActivityController.isProvider) {
                    Data.job.setJobStatusId(Constants.jobStatusIds.get("cancelled"));
                    ActivityController.user.getJobs().put(Data.job.getJobID(), Data.job);
                } else {
                    if (ActivityController.isJobReviewOpen) {
                        Data.job.setJobStatusId(Constants.jobStatusIds.get("active"));
                        ActivityController.user.getJobs().put(Data.job.getJobID(), Data.job);
                        ActivityController.statusHasChanged = true;
                    }
                }
                // RESULT_OK tells the caller that the request succeeded.
                CancelActivity.this.setResult(RESULT_OK);
                CancelActivity.this.finish();
            }
        }
    }
}
