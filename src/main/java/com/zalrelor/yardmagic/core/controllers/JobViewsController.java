package com.zalrelor.yardmagic.core.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.AddressConfirmation;
import com.zalrelor.yardmagic.activities.JobReviewActivity;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.model.User;
import com.zalrelor.yardmagic.core.request.GetLocationAsync;
import com.zalrelor.yardmagic.core.request.LoadImage;
import com.zalrelor.yardmagic.core.request.PostJobsOnMapAsync;
import com.zalrelor.yardmagic.core.request.RepostJobRequest;
import com.zalrelor.yardmagic.core.request.RequestHandler;
import com.zalrelor.yardmagic.login.ProviderSignUp;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A controller for the views shown in the {@link JobReviewActivity} and {@link MainActivity}.
 * Consists of various static methods to build the views on these activities.
 */
public class JobViewsController {

    /**
     * Add a view programmatically.
     *
     * @param id     The id of the view, under which the view should be added.
     * @param v      The view to add.
     * @param margin Whether the view should be aligned with the "experienced" view or not.
     */
    public static void addViewProgrammatically(int id, View v,
                                               boolean margin) {
        // Replaces any layout params the view had. The view is placed below the view with the
        // given id and spans the parent's width.
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.BELOW, id);
        // With margin set, the left and right edges follow R.id.experienced, so that view must be
        // a sibling in the same RelativeLayout.
        if (margin) {
            rp.addRule(RelativeLayout.ALIGN_LEFT, R.id.experienced);
            rp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.experienced);
        }
        // Margins are raw pixels, not dp: 30 above and 15 below.
        rp.setMargins(0, 30, 0, 15);
        v.setLayoutParams(rp);
    }


    /**
     * Sending user to the {@link JobReviewActivity} with required job when clicking on the orange
     * boxes on the map.
     *
     * @param activity Activity context
     * @param job      Job to update the {@link JobReviewActivity} with.
     */
    static void sendJobReviewIntentFromMain(Activity activity, Job job) {
        if (job != null) {
            int jobStatusID = job.getJobStatusId();
            Intent i = new Intent(activity, JobReviewActivity.class);
            String type = Constants.jobStatus.get(jobStatusID);
            // The job itself is handed over through the shared Data.job. The intent only carries
            // the status name and the flag saying the screen was opened from the main activity.
            Data.job = job;
            i.putExtra("type", type);
            i.putExtra("mainActivity", true);
            // The result comes back under request code 333, which setWorkSelectionIntent also
            // uses.
            activity.startActivityForResult(i, 333);
        }
    }

    /**
     * Set the pref_time position depending on the preferred start and close times from the Job.
     *
     * @param prefStartTime Job's start time
     * @param prefCloseTime Job's close time
     */
    static void setPrefTime(long prefStartTime, long prefCloseTime) {
        // Times arrive in Unix seconds, so they are scaled to milliseconds. They are formatted as
        // hour plus AM/PM in the device time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("hha", Locale.US);
        String startPref = dateFormat.format(prefStartTime * 1000).replace(" ", "");
        int pos = 0;
        // Mapping: a start of 08AM with a close of 12PM gives 1. A start of 08AM with any other
        // close gives 3. A start of 12PM gives 2, and every other start gives 0. For example, 8:00
        // to 12:00 formats as "08AM" and "12PM", so the position is 1.
        if (startPref.equals("08AM")) {
            if (dateFormat.format(prefCloseTime * 1000).equals("12PM")) {
                pos = 1;
            } else {
                pos = 3;
            }
        } else if (startPref.equals("12PM")) {
            pos = 2;
        }
        Data.job.setPrefTimePos(pos);
    }

    /**
     * Set the labels and text for the different preferred options.
     *
     * @param prefOptionsTitle Title array
     * @param prefOptionsDesc  Description array
     * @param index            Index to access the arrays. Could be 0 -> `Whenever`, 1 -> `Morning`,
     *                         2 -> `Afternoon`, 3 -> `Pick a time`
     * @param textView         The Target textView whose text needs to be changed
     * @param color            Text Color
     */
    static void prefThings(String[] prefOptionsTitle, String[] prefOptionsDesc, int index,
                           TextView textView, int color) {
        // The description begins two characters after the title, past the space and newline. With
        // a title of "Morning" (7 characters), it runs from 9 to the end. index must be valid in
        // both arrays.
        Spannable span = new SpannableString(prefOptionsTitle[index] + " \n" + prefOptionsDesc[index]);
        int titleLength = prefOptionsTitle[index].length();
        // This span overrides the TextView color, so the description stays black whatever color is
        // passed. Only the title takes that color.
        span.setSpan(new ForegroundColorSpan(Color.BLACK), titleLength + 2,
                titleLength + prefOptionsDesc[index].length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(span);
        ActivityController.changeColor(textView, color);
    }

    /**
     * Apply the repost option chosen in the spinner. A single date or a day count is asked for
     * in a dialog when the option needs one.
     *
     * @param fromHistory Whether the job is reposted from the history
     * @param position    Selected repost option
     * @param a           Activity context
     * @param job         Job to repost
     * @param parent      Spinner holding the selected item
     */
    private static void setTimeRepost(final boolean fromHistory, final int position, final Activity a,
                                      final Job job, final AdapterView<?> parent) {

        // Child 0 of the spinner is the view showing the selected item. Its text is replaced below
        // with the chosen date or day count.
        final TextView tv = (TextView) parent.getChildAt(0);
        if (position == 1) {
            Calendar c = Calendar.getInstance();
            final Calendar newDate = Calendar.getInstance();
            DatePickerDialog datePickerDialog = new DatePickerDialog(a, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int y, int m, int d) {
                    newDate.set(y, m, d);
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            // The minimum is one second before now, so today can still be picked while past days
            // cannot.
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            final DatePicker datePicker = datePickerDialog.getDatePicker();
            // This positive button replaces the dialog's default one, and nothing is stored unless
            // it is pressed.
            datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    job.setRepost(position);
                    // Midnight of the picked day in the device time zone, stored as Unix seconds.
                    Calendar calendar = new GregorianCalendar(datePicker.getYear(),
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth());
                    job.setTimeRepost(calendar.getTimeInMillis() / 1000);
                    // The repost option and time are set on the job before the confirmation dialog
                    // opens.
                    if (fromHistory) {
                        setRepostDialogFromHistory(job, a);
                    }
                    // DatePicker months are zero-based
                    tv.setText("Just once: " + (datePicker.getMonth() + 1) + "/" + datePicker.getDayOfMonth() + "/" + datePicker.getYear());
                    job.setTimeRepost(calendar.getTimeInMillis() / 1000);
                }
            });
            datePickerDialog.show();
        } else if (position == 5) {
            // Position 5 asks for a day count.
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(a);
            mBuilder.setTitle("Enter Day count");
            View layout = a.getLayoutInflater().inflate(R.layout.edittext_for_dialog, null);
            mBuilder.setView(layout);
            final EditText edittext = (EditText) layout.findViewById(R.id.edittext);
            ActivityController.showKeyBoard(a);

            // The real listener is attached in onShow, so a click with empty input leaves the
            // dialog open. A listener given here would dismiss the dialog on every click.
            mBuilder.setPositiveButton("Ok", null);

            final AlertDialog alertDialog = mBuilder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String count = edittext.getText().toString();
                            // Empty input is ignored. The text must parse as an int; anything else
                            // makes parseInt throw NumberFormatException.
                            if (!count.isEmpty()) {
                                job.setRepost(position);
                                job.setRepetitions(Integer.parseInt(count));
                                ActivityController.hideKeyboard(a, edittext);
                                tv.setText("Every " + count + " days");
                                if (fromHistory) {
                                    setRepostDialogFromHistory(job, a);
                                }
                                alertDialog.dismiss();
                            }
                        }
                    });
                }
            });
            alertDialog.show();
        } else {
            // Other options need no extra input and are stored as chosen.
            job.setRepost(position);
            if (fromHistory) {
                JobViewsController.setRepostDialogFromHistory(job, a);
            }
        }

    }

    /**
     * Display a dialog to confirm reposting the job.
     *
     * @param job     Job to post again.
     * @param context Activity Context
     */
    public static void setRepostDialogFromHistory(final Job job, final Activity context) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set title
        alertDialogBuilder.setTitle("Alert");

        // set dialog message
        alertDialogBuilder
                .setMessage("Are you sure you want to repost this job?")
                .setNegativeButton("No", null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The params map is cleared first so keys from an earlier request don't go
                        // out with this one. "published" is set before putParams(true) fills in
                        // the rest.
                        Data.job = job;
                        Data.paramsJobs.clear();
                        Data.paramsJobs.put("published", "1");
                        alertDialogBuilder.setCancelable(true);
                        Data.job.putParams(true);
                        new RepostJobRequest(context, "jobs/post",
                                Data.paramsJobs).execute();

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Set details when the user clicks on the job at the MainActivity.
     *
     * @param job           Job to update the view with.
     * @param completionSub RelativeLayout view to be updated.
     * @param activity      Activity Context
     */
    public static void setJobDetailsOnMarkerClick(final Job job, RelativeLayout completionSub,
                                                  final MainActivity activity) {
        JobViewsController.setJobDetailsHeader(completionSub, job, activity);
        completionSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users go to sign-up with request code 195 instead of the review
                // screen.
                if (ActivityController.login) {
                    // Images are reset before the job becomes Data.job and the review screen
                    // opens.
                    job.resetImages();
                    Data.job = job;
                    sendJobReviewIntentFromMain(activity, job);
                } else {
                    Intent i = new Intent(activity, ProviderSignUp.class);
                    activity.startActivityForResult(i, 195);
                }
            }
        });
    }

    /**
     * Set Header information on the Orange box and also on the header of the JobDetails view.
     *
     * @param completionSub Orange box reference to be updated.
     * @param job           Job
     * @param context       Activity Context
     */
    public static void setJobDetailsHeader(View completionSub, Job job, Context context) {
        String dateModified;
        int status;

        TextView textView = (TextView) completionSub.findViewById(R.id.address);
        textView.setText(job.getAddress().getAddress1());

        textView = (TextView) completionSub.findViewById(R.id.MI);
        textView.setText(job.getAddress().getState() + " " + job.getAddress().getZip());

        String lastChangeTime = job.getLastChangeTime();
        dateModified = "";

        // Only the first five characters are kept, with dashes turned into slashes. A shorter
        // string leaves the date blank.
        try {
            dateModified = lastChangeTime.substring(0, 5);
            dateModified = dateModified.replace("-", "/");
        } catch (java.lang.StringIndexOutOfBoundsException ignored) {
        }

        textView = (TextView) completionSub.findViewById(R.id.date);
        textView.setText(dateModified);

        textView = (TextView) completionSub.findViewById(R.id.price);
        String total;
        // A charity flag of 1 shows "Charity" in place of the price.
        if (job.getCharity_flag() == 1) {
            total = "Charity";
        } else {
            total = "$" + job.getTotal();
        }
        textView.setText(total);

        textView = (TextView) completionSub.findViewById(R.id.label);

        status = job.getJobStatusId();

        setLabelTitleAndColor(textView, Constants.jobStatus.get(status), context);
    }

    /**
     * Set the content and text color of the label based on the {@link Constants#jobStatus}
     *
     * @param status      The title for the label
     * @param context     Activity context
     * @param labelTextWV Label TextView
     */
    public static void setLabelTitleAndColor(TextView labelTextWV, String status, Context context) {
        labelTextWV.setText(status);
        labelTextWV.setAllCaps(true);
        // status must be a key of Constants.jobsLabelColor. Its value is unboxed into a color
        // resource id, so a missing key throws NullPointerException.
        ActivityController.changeColor(labelTextWV, context.getResources()
                .getColor(Constants.jobsLabelColor.get(status)));
    }

    /**
     * Add params for the provider.
     *
     * @param params Hashmap for params to POST
     * @param id     Job ID
     */
    public static void putProviderIDAndJobId(HashMap<String, String> params, int id) {
        params.put(Constants.accessToken, ActivityController.user.getAccessToken());
        // IDs go out as decimal strings. The access token's key name comes from
        // Constants.accessToken.
        params.put("job_id", id + "");
        params.put("provider_id", ActivityController.user.getUser_id() + "");
    }

    /**
     * Sets background image as charity image on the given activity
     *
     * @param a Activity context
     */
    public static void setBgImgIfCharity(Activity a) {
        if (Data.job.getCharity_flag() == 1) {
            a.getWindow().setBackgroundDrawableResource(R.drawable.make_a_diff_bg);
        }
    }

    /**
     * Back button functionality when going from {@link JobReviewActivity} to
     * {@link MainActivity}
     *
     * @param context Activity
     */
    public static void setMenuButton(final Activity context) {
        View menuButton = context.findViewById(R.id.backButton);
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Data.job = new Job();
                ActivityController.menuListenerFromOthersActivities(context, true);
            }
        });
    }

    /**
     * Highlight the "other" option and hand its EditText to the parent layout.
     *
     * @param parent   Parent Relative Layout
     * @param activity Activity context
     * @return the "other" EditText
     */
    public static com.zalrelor.yardmagic.core.utils.EditText setOtherSelection(RelativeLayout parent, Activity activity) {
        int color = ActivityController.getColor(activity, R.color.orange);
        ActivityController.changeColor((TextView) parent.findViewById(R.id.sendText), color);

        com.zalrelor.yardmagic.core.utils.EditText e = (com.zalrelor.yardmagic.core.utils.EditText) parent.findViewById(R.id.otherEditText);
        e.setParentView(parent, activity);
        return e;
    }

    /**
     * Style and bind a button found in the given activity.
     *
     * @param a Activity holding the button
     */
    public static void setButton(Activity a, int id, int margin, View.OnClickListener cl, String text) {
        TextView button = (TextView) a.findViewById(id);
        button.setBackgroundResource(R.drawable.button_shape);
        button.setText(text);
        button.setOnClickListener(cl);
        ActivityController.changeMarginColor(button, margin);
    }

    public static void setProvideDetailsOnMarkerClick(User user, View providerView, boolean startFromClick) {
        // textView21 is hidden unless the details were opened by a click.
        if (!startFromClick)
            providerView.findViewById(R.id.textView21).setVisibility(View.GONE);
        TextView rate;
        rate = (TextView) providerView.findViewById(R.id.name);
        rate.setText(user.getFirstName() + " " + user.getLastName());

        int skillLevel = user.getSkillLevel();
        // A skill level of 0 or less leaves the skill text untouched. A positive level must be a
        // valid index into both skill arrays.
        if (skillLevel > 0) {
            rate = (TextView) providerView.findViewById(R.id.skillLevel);
            Spannable span = new SpannableString(Constants.providerSkillsTitle[skillLevel] + " \n" + Constants.providerSkillsDesc[skillLevel]);
            int titleLength = Constants.providerSkillsTitle[skillLevel].length();
            // Only the title part is tinted orange (RGB 238, 123, 6); the description keeps the
            // view's color.
            int myColor = Color.argb(255, 238, 123, 6);
            span.setSpan(new ForegroundColorSpan(myColor),
                    0, titleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            rate.setText(span);
        }
        View imageView = providerView.findViewById(R.id.imageView);
        rate = (TextView) providerView.findViewById(R.id.rate);
        // An empty rating hides the image and clears the text.
        if (!user.getRating().isEmpty()) {
            imageView.setVisibility(View.VISIBLE);
            rate.setText(user.getRating() + "");
        } else {
            imageView.setVisibility(View.GONE);
            rate.setText("");
        }
        // An image id of 0 means there is no picture, so nothing is loaded.
        if (user.getImage_id() != 0) {
            String url = RequestHandler.baseUrl + RequestHandler.imagePath;
            url += Constants.accessToken + "=" + ActivityController.user.getAccessToken();
            url += "&" + "image_id" + "=" + user.getImage_id();
            new LoadImage(true, providerView).execute(url);
        }
    }

    /**
     * Add the provider details box for the current job and load its providers.
     */
    public static void addJobProviderDetailsView(final JobReviewActivity a, int id) {
        // The view is inflated without a parent and added to the layout. It then gets
        // RelativeLayout params that place it below the view with the given id.
        final View providerView = a.inflater.inflate(R.layout.provider_box_details, null);

        a.layout.addView(providerView);

        addViewProgrammatically(id, providerView, false);
        final HashMap<String, String> params = new HashMap<>();

        String jobs_id = "jobs_id[]";

        try {
            // The brackets are percent-encoded, giving "jobs_id%5B%5D". UTF-8 is always supported,
            // so the catch never runs.
            jobs_id = URLEncoder.encode(jobs_id, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        params.put(jobs_id, Data.job.getJobID() + "");
        // get() blocks for up to 20 seconds, so the wait runs on its own thread. A timeout or any
        // other failure is swallowed. A timeout only stops the wait; it does not cancel the task.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new PostJobsOnMapAsync(params, null, "users/providers", true, providerView).execute().get(20, TimeUnit.SECONDS);
                } catch (Exception ignored) {
                }
            }
        });
        thread.start();
    }

    /**
     * Create object to be sent on server for saving it on cloud.
     */
    private static void putImageParams(HashMap<String, String> params, int job_id,
                                       int user_id, int before_flag) {
        params.put("job_id", job_id + "");
        params.put("user_id", user_id + "");
        params.put("before_flag", before_flag + "");
        params.put(Constants.accessToken, ActivityController.user.getAccessToken());

    }

    /**
     * Upload the pending job images to the server.
     */
    public static void saveImagesOnServer(Context c, int jobID, int beforeFlag) {

        HashMap<String, String> params = new HashMap<>();
        putImageParams(params, jobID, ActivityController.user.getUser_id(), beforeFlag);
        // The pending files are copied and the shared list is cleared before uploading, so the
        // uploads work on a snapshot. Every file is sent with the same params map.
        ArrayList<File> list = new ArrayList<>();
        for (int i = 0; i < Data.imageFiles.size(); i++) {
            list.add(Data.imageFiles.get(i));
        }
        int size = list.size();

        Data.imageFiles.clear();
        for (int i = 0; i < size; i++) {
            RequestHandler.responsePostUrl(params, list.get(i), "jobs/images/upload", c);
        }
    }

    /**
     * Paint the text of the selected spinner item white.
     *
     * @param parent Spinner holding the selected item
     */
    public static void setSelectedItemColor(AdapterView<?> parent) {
        TextView selected = (TextView) parent.getChildAt(0);
        // Child 0 can be null before the spinner has laid out its selected view.
        if (selected != null) {
            Spannable span = new SpannableString(selected.getText());
            span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            selected.setText(span);
        }
    }

    /**
     * Fill the repost spinner with the {@link Constants#repostJob} options and handle selection.
     *
     * @param spinner Spinner to fill
     * @param context Activity context
     * @param history Whether the job is reposted from the history
     * @param title   Text of the first item
     * @param job     Job to repost
     */
    public static void setRepostSpinner(Spinner spinner, final Activity context, final boolean history,
                                        String title, final Job job) {
        ArrayAdapter<Spannable> adapter = new ArrayAdapter<>(context, R.layout.spinner_layout);
        Spannable span = new SpannableString(title);
        // The title is tinted orange only in history mode.
        if (history) {
            span.setSpan(new ForegroundColorSpan(ActivityController.getColor(context, R.color.orange)), 0,
                    span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        adapter.add(span);
        // Index 0 of Constants.repostJob is skipped because the title takes that slot. This keeps
        // adapter positions equal to array indexes.
        for (int i = 1; i < Constants.repostJob.length; i++) {
            Spannable option = new SpannableString(Constants.repostJob[i]);
            // Outside history mode, odd options are black from character 20 to the end. Each odd
            // entry must therefore be at least 20 characters long, or setSpan throws.
            if (!history && i % 2 == 1) {
                option.setSpan(new ForegroundColorSpan(Color.BLACK), 20, Constants.repostJob[i].length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            adapter.add(option);
        }
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports a selection at position 0, the title, when the adapter is
                // first set. That call is ignored.
                if (position != 0) {
                    setSelectedItemColor(parent);
                    setTimeRepost(history, position, context, job, parent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clearing the selection resets the repost option to 0.
                job.setRepost(0);
            }
        });
    }

    /**
     * Set the checked state and background of a ToggleButton.
     *
     * @param button     ToggleButton to update
     * @param checked    Checked state
     * @param background Background resource
     */
    public static void setToggleButtonImage(ToggleButton button, boolean checked, int background) {
        button.setChecked(checked);
        button.setBackgroundResource(background);
    }

    /**
     * Let the user pick the job location, either on the map or from the current user location.
     *
     * @param activity Activity context
     * @param fromMain Whether the activity is the {@link MainActivity}
     */
    public static void pickUpLocation(Activity activity, boolean fromMain) {
        // The map is used unless location picking is set to manual or the map is hidden.
        if (!DataSettings.map_picking_location.equals(Constants.manual) && ActivityController.showMap) {
            if (fromMain) {
                MainActivityController.getInstance().pickLocationFromMap((MainActivity) activity);
            } else {
                // Outside the main activity, the activity closes with RESULT_OK for its caller to
                // act on.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        } else {
            Location location = ActivityController.user.getLocation();
            // Without a stored user location, the address is entered on AddressConfirmation
            // instead.
            if (location != null) {
                new GetLocationAsync(location.getLatitude(), location.getLongitude(), activity).execute();
            } else {
                activity.startActivity(new Intent(activity, AddressConfirmation.class));
            }
        }
    }
}
