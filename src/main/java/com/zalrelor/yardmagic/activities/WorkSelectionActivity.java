/*
 * Lets the user pick yard work for a job across three yard sections (entire, front and back), set
 * skill and time preferences, attach photos and then go on to payment. Each section's list adds
 * ticked work types to a map for that section. That map is stored in workTypeSelected under the
 * section title, while the last row of each list takes free text into other_work. On Next both are
 * written into the shared Data.job, with the selection map packed into one int. The spinners are
 * built on the first onResume and write the skill position and start/end epoch seconds into
 * Data.job as soon as a row is chosen. In edit mode the checkbox, images, selections and spinner
 * positions are restored from Data.job, and picked images arrive through onActivityResult.
 */
package com.zalrelor.yardmagic.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.core.controllers.AddImagesController;
import com.zalrelor.yardmagic.core.controllers.JobViewsController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.utils.EditText;
import com.zalrelor.yardmagic.core.utils.ListAdapter;
import com.zalrelor.yardmagic.core.utils.Utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class WorkSelectionActivity extends AppCompatActivity {

    private Button next, addPhotos;
    /**
     * Reset to false at the start of every setWorkLocationView call and read at its end, so it
     * does not carry a value from one section to the next.
     */
    public boolean isListViewOn = false;
    private boolean edit;
    /**
     * One Other editor layout, with the text field and send button below, serves all three yard
     * sections; whichever section's Other row was opened last owns the send listener.
     */
    private RelativeLayout otherEditText;
    private EditText yourEditText;
    private String other;
    private View sendButton;
    /**
     * 1 while the request-image checkbox is ticked and 0 otherwise; changed only by clicks on the
     * checkbox, and copied into Data.job only when Next passes validation.
     */
    private int requestPic = 0;
    private HashMap<String, HashMap<String, Integer>> workTypeSelected = new HashMap<>(); // String = Yard Location, <Strings = Yard types, integers = work types>
    /**
     * Keyed by the yard section title; holds the text sent from that section's Other row and loses
     * the entry when that row is unchecked.
     */
    private HashMap<String , String> other_work = new HashMap<>(); // work location & its data
    /**
     * Guards onResume so the spinners are built on the first resume only.
     */
    private boolean isFirstTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.work_selection);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_grass_image_small);
        JobViewsController.setBgImgIfCharity(this);
        JobViewsController.setMenuButton(this);

        // setWorkLocationView and setSpinner both read this flag, so it has to be set before the
        // section and spinner setup below.
        edit = getIntent().getBooleanExtra("edit", false);

        // The index picks the section title from Constants.yardTypes at index - 1 and also decides
        // which section starts expanded.
        setWorkLocationView(R.drawable.entire_yard, R.id.entire_yard, 1);
        setWorkLocationView(R.drawable.front_yard, R.id.front_yard, 2);
        setWorkLocationView(R.drawable.back_yard, R.id.back_yard, 3);

        ActivityController.setActionBarT(this, getString(R.string.TITLE_WORK_SELECTION));

        next = (Button) findViewById(R.id.next);
        addPhotos = (Button) findViewById(R.id.addAfterPics);
        ActivityController.changeMarginColor(addPhotos, ActivityController.getColor(this, R.color.orange));
        // Read only inside the Other row handlers at click time, so assigning it after the
        // sections are built is still early enough.
        other = getString(R.string.other);


        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Data.job.getPrefSkillPos() == 0){ // set a default 1
                    Data.job.setPrefSkillPos(1);
                }
                if(Data.job.getPrefTimePos() == 0){ // set default 3, 8AM to 8PM
                        Data.job.setPrefTimePos(3);
                    // These are the same times as the anytime spinner row: the default string plus
                    // AM for the start and plus PM for the end.
                    String time = getString(R.string.default_eight_o_clock);
                        Data.job.setStartTime(getTimeStamp(time + " AM"));
                        Data.job.setEndTime(getTimeStamp(time + " PM"));
                }

                // Next is blocked until at least one section has a ticked work type or sent Other
                // text.
                if(other_work.isEmpty() && workTypeSelected.isEmpty()){
                    ActivityController.createAlertDialog("Please select at least one work type!",
                            WorkSelectionActivity.this, false);
                }else {
                    ActivityController.hideKeyboard(WorkSelectionActivity.this, null);
                    Data.job.setRequestImg(requestPic);
                    // DataSettings packs the nested section-to-work-type map into one int;
                    // UnpackWorkTypeAndLocation turns it back into the map when the job is edited.
                    int packedData = DataSettings.PackWorkTypeAndLocation(workTypeSelected);
                    Data.job.setWork_type_and_location(packedData);
                    Data.job.setOtherWork(other_work);

                    // Request code 333 has no branch of its own in onActivityResult; its result
                    // only reaches ActivityController.onActivityResultEdit.
                    Intent intent = new Intent(WorkSelectionActivity.this, PaymentActivity.class);
                    // send work type output
                    startActivityForResult(intent, 333);
                }
            }
        });

        addPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddImagesController.startPickImageIntent(WorkSelectionActivity.this);
            }
        });

        CheckBox checkBox = (CheckBox) findViewById(R.id.requestImg);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox)v).isChecked();
                if(checked){
                    requestPic = 1;
                }else{
                    requestPic = 0;
                }
            }
        });

        // Editing redraws the job's saved images into the before-pictures layout. A new job clears
        // the shared imageFiles list, so files from an earlier job are not carried over.
        if (edit) {
            if(Data.job.getRequestImg() == 1){
                checkBox.setChecked(true);
            }
            if (!Data.job.getImages().isEmpty()) {
                for(int i = 0; i < Data.job.getImages().size(); i++){
                    AddImagesController.addPic(this, Data.job.getImages().get(i),
                            R.id.beforePicsLayout, false, null, "", true);
                }
            }
        } else {
            Data.imageFiles.clear();
        }

        // These views are used only inside click handlers, so finding them after the sections are
        // set up is still in time for any click.
        otherEditText = findViewById(R.id.sendLayout);
        yourEditText = JobViewsController.setOtherSelection(otherEditText, this);
        sendButton = otherEditText.findViewById(R.id.sendText);
    }


    private void setCustomViews() {

        setSpinner(Constants.providerSkillsTitle, Constants.providerSkillsDesc, R.id.skillLevel);
        setSpinner(Constants.prefTimeDay, Constants.prefTimeInterval, R.id.timeInterval);
        ActivityController.changeMarginColor(next, ActivityController.getColor(this, R.color.green));

    }


    /**
     * Builds one collapsible yard section with its title, background image and a ListView of
     * Constants.yard rows whose last row is Other. It also attaches the handlers that record
     * choices into finalWorkType, workTypeSelected and other_work.
     */
    private void setWorkLocationView(int imgID, int viewID, int index){

            View yardLayout = findViewById(viewID);

            View view = yardLayout.findViewById(R.id.view3);
            view.setBackgroundResource(imgID);

            final String yardType = Constants.yardTypes.get(index - 1);
            TextView title = (TextView) yardLayout.findViewById(R.id.yard_title);
            title.setText(yardType);

            final ListView list = (ListView) yardLayout.findViewById(R.id.yardListView);

            // Holds the work types ticked in this section only, keyed by row title. The same
            // object is handed to ListAdapter and stored in workTypeSelected, so a change to it
            // shows up in both.
            final HashMap<String, Integer> finalWorkType = new HashMap<>();
        isListViewOn = false;

        // A copy of Constants.yard, so rewriting the Other row label changes only this section's
        // list.
        final ArrayList<String> listData = new ArrayList<>();
            for(int i =0;i<Constants.yard.size();i++){
                listData.add(i, Constants.yard.get(i));
            }

            final ListAdapter adapter =new ListAdapter(edit, this, listData, yardType, finalWorkType);
            list.setAdapter(adapter);

            // In edit mode both maps are replaced with the job's saved values; with three sections
            // this runs three times, and each run reads the same job data.
            if(edit){
                workTypeSelected = DataSettings.UnpackWorkTypeAndLocation(Data.job.getWork_type_and_location());
                other_work = Data.job.getOtherWorkMAp();
            }

        final ToggleButton arrowButton = (ToggleButton) yardLayout.findViewById(R.id.arrow);
        arrowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle has already flipped when onClick runs: unchecked means expanded
                    // and checked means collapsed.
                    if (!arrowButton.isChecked()) {
                        arrowButton.setBackgroundResource(R.drawable.up_circle);
                        list.setVisibility(View.VISIBLE);
                    } else {
                        arrowButton.setBackgroundResource(R.drawable.drop_down_circle);
                        list.setVisibility(View.GONE);
                    }
                }
            });


        list.setBackgroundResource(R.drawable.bottom_corners);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    final ToggleButton imageView = view.findViewById(R.id.imageView2);
                    final TextView textView = view.findViewById(R.id.title);

                    // The row's visible title is the key both for finalWorkType and for the
                    // DataSettings.workTypes lookup.
                    String selected = textView.getText().toString(); // title

                    // Every row except the last is a fixed work type; the last row is Other.
                    if (position != listData.size() - 1){
                        if (imageView.isChecked()) {
                            JobViewsController.setToggleButtonImage(imageView, false, R.drawable.unchecked_menu);
                            finalWorkType.remove(selected);
                        } else {
                            JobViewsController.setToggleButtonImage(imageView, true, R.drawable.checked_menu);
                            finalWorkType.put(selected, DataSettings.workTypes.get(selected));
                        }

                        // A section with nothing ticked is dropped from workTypeSelected, so the
                        // empty check on Next treats it as unselected.
                        if(!finalWorkType.isEmpty()){
                            workTypeSelected.put(yardType, finalWorkType);
                        }else{
                            workTypeSelected.remove(yardType);
                        }

                    } else {
                        // if Other is pressed
                        if (imageView.isChecked()) {
                            JobViewsController.setToggleButtonImage(imageView, false, R.drawable.unchecked_menu);
                            // Restores the plain Other label, which replaces the typed text that
                            // was appended on send.
                            listData.set(position, other);
                            adapter.notifyDataSetChanged();
                            ActivityController.hideKeyboard(WorkSelectionActivity.this, yourEditText);
                            otherEditText.setVisibility(View.GONE);
                            other_work.remove(yardType);

                        } else {
                            if(!yourEditText.getText().toString().isEmpty()){
                                yourEditText.setText("");
                            }
                            // The editor is shown, focused and given the keyboard only if it is
                            // hidden. The send listener below is replaced on every such click, so
                            // the editor always submits for the row opened most recently, with
                            // that row's position and yard type.
                            if (otherEditText.getVisibility() == View.GONE) {
                                otherEditText.setVisibility(View.VISIBLE);
                                yourEditText.requestFocus();
                                ActivityController.showKeyBoard(WorkSelectionActivity.this);
                            }


                            // send code
                            sendButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String yourText = yourEditText.getText().toString();
                                    // Empty text leaves the row unchecked and the editor open, so
                                    // an Other entry is recorded only when some text has been
                                    // typed.
                                    if(!yourText.isEmpty()) {
                                        JobViewsController.setToggleButtonImage(imageView, true, R.drawable.checked_menu);
                                        other_work.put(yardType, yourText);
                                        // Example: with text Trim hedge, the row shows the Other
                                        // label, a space, a line break and then Trim hedge.
                                        String data = other + " \n" + yourText;
                                        listData.set(position, data);
                                        adapter.notifyDataSetChanged();
                                        otherEditText.setVisibility(View.GONE);
                                        ActivityController.hideKeyboard(WorkSelectionActivity.this, yourEditText);
                                    }
                                }
                            });
                        }
                    }
                }
            });


        // only the entire yard list starts expanded; the others start collapsed (checked)
        if (index == 1 || isListViewOn) {
            arrowButton.setBackgroundResource(R.drawable.up_circle);
        }else {
            arrowButton.setBackgroundResource(R.drawable.drop_down_circle);
            list.setVisibility(View.GONE);
            // Marks the toggle checked to match the collapsed list, so the first click expands it.
            arrowButton.setChecked(true);
        }
            Utility.setListViewHeightBasedOnChildren(list);
    }

    /**
     * Fills a spinner with a hint row followed by title-and-description rows and saves the chosen
     * position into Data.job; in edit mode it restores the saved position. title and desc are read
     * from index 1 onward, so index 0 of desc is never shown.
     */
    private void setSpinner(String[] title, String[] desc, final int idSpinner){
            Spinner spinner = (Spinner) findViewById(idSpinner);
            ArrayAdapter<Spannable> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout);
            String firstItem = title[0];
            // Makes one row per desc entry after the first, and the skill spinner for a charity
            // job (flag 1) drops the last one. Example: a desc of length 4 gives 3 rows, or 2 for
            // a charity job.
            int len = desc.length - 1;
            if(idSpinner == R.id.skillLevel){
                // The skill spinner's hint comes from a string resource instead of title[0].
                firstItem = getString(R.string.whoCanDoYWork);
                if(Data.job.getCharity_flag() == 1){
                    len = len - 1;
                }
            }
            Spannable spannedHint = new SpannableString(firstItem);
            arrayAdapter.add(spannedHint);
            for (int i = 0; i < len; i++) {
                Spannable spannable = new SpannableString(title[i + 1] + "\n" + desc[i + 1]);
                // The span covers only the description. Example: title Pro (3 chars) and
                // description Expert (6 chars) give Pro, a newline and Expert, 10 chars in all,
                // and the span runs from 4 to 10.
                int headerEndIndex = title[i + 1].length();
                int descEndIndex = headerEndIndex + desc[i + 1].length() + 1;

                spannable.setSpan(new ForegroundColorSpan(Color.BLACK), headerEndIndex + 1, descEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                arrayAdapter.add(spannable);
            }
            spinner.setAdapter(arrayAdapter);


        spinner.setSelection(0, true);

        // One-element arrays let the listener keep its values between selections. A position with
        // no case below, such as the hint row 0, reuses the previous times; on first use these are
        // null, which makes getTimeStamp return 1.
        final String[] startTime = new String[1];
        final String[] endTime = new String[1];

        final String twelve = getString(R.string.default_twelve_o_clock);
        final String eight = getString(R.string.default_eight_o_clock);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                    JobViewsController.setSelectedItemColor(parent);
                    if(idSpinner == R.id.skillLevel){
                        // Position 0 is the hint row; Next replaces a saved 0 with the defaults.
                        Data.job.setPrefSkillPos(position);
                    }else{
                        Data.job.setPrefTimePos(position);
                        switch (position) { // get start and end time
                            case 1: // morning
                                startTime[0] = eight + " AM";
                                endTime[0] = twelve;
                                break;
                            case 2: // afternoon
                                startTime[0] = twelve;
                                endTime[0] = eight + " PM";
                                break;
                            case 3: // anytime
                                startTime[0] = eight + " AM";
                                endTime[0] = eight + " PM";
                                break;
                        }

                        Data.job.setStartTime(getTimeStamp(startTime[0]));
                        Data.job.setEndTime(getTimeStamp(endTime[0]));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            spinner.setPopupBackgroundResource(R.drawable.spinner);

            if(edit) {
                int pos = idSpinner == R.id.skillLevel ? Data.job.getPrefSkillPos() : Data.job.getPrefTimePos();
                spinner.setSelection(pos, true);
            }
    }


    /**
     * Builds today's date plus the given time, parses it in the device's zone with US AM/PM
     * markers, and returns epoch seconds, e.g. 1,700,000,000,000 ms becomes 1,700,000,000. The
     * time string must fit "hh:mm:ss a", including its AM/PM marker, or parsing fails and 1 is
     * returned.
     */
    private long getTimeStamp(String date){
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
            df.setTimeZone(TimeZone.getDefault());
            String sDate =  df.format(calendar.getTime()) + " " + date;

            DateFormat sdf1 = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a", Locale.US);
            sdf1.setTimeZone(TimeZone.getDefault());
            Date d1;
            try {
                d1 = sdf1.parse(sDate);
                long unixTime = d1.getTime();
                return unixTime / 1000;
            } catch (ParseException e) {
                return 1;
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only on the first resume, so coming back from the payment or picker screens does
        // not rebuild the spinners and run setSelection(0) again.
        if(isFirstTime) {
            setCustomViews();
            isFirstTime = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 112:
                // An empty result, as when the request is cancelled, counts as a denial. On a
                // grant the picker opens with IMAGE_REQUEST_CODE, which onActivityResult handles.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(AddImagesController.getPickImageIntent(WorkSelectionActivity.this), AddImagesController.IMAGE_REQUEST_CODE);
                } else {
                    ActivityController.showToastMessage(this, getString(R.string.DIALOG_ACCESS_DENIED));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // IMAGE_REQUEST_CODE is the image picker result; new images are added to the same layout that shows
        // the saved ones.
        if(requestCode == AddImagesController.IMAGE_REQUEST_CODE){
            ActivityController.onActivityResultPics(this, data, R.id.beforePicsLayout, true);
        }else if(requestCode == 119 && resultCode == RESULT_OK){
            if(data.hasExtra("resetImagesView")){
                LinearLayout layout = (LinearLayout) findViewById(R.id.beforePicsLayout);
                layout.removeAllViews();
                for(int i = 0; i < Data.job.getImages().size(); i++){
                    AddImagesController.addPic(this, Data.job.getImages().get(i),
                            R.id.beforePicsLayout, false, null, "", true);
                }
            }
        }

        // Runs for every request code, after any image handling above.
        ActivityController.onActivityResultEdit(resultCode, requestCode, this, data);
    }

    @Override
    public void onBackPressed() {
        // Leaving by back empties the shared job's image list, so images picked on this screen are
        // not kept in Data.job.
        Data.job.setImages(new ArrayList<Bitmap>());
        super.onBackPressed();
    }

}
