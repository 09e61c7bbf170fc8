package com.zalrelor.yardmagic.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.core.controllers.AddImagesController;
import com.zalrelor.yardmagic.core.controllers.FragmentController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.fragment.UserMenuFragment;
import com.zalrelor.yardmagic.core.model.User;
import com.zalrelor.yardmagic.core.utils.BitmapUtility;
import com.zalrelor.yardmagic.core.utils.MultipartUtility;
import com.zalrelor.yardmagic.login.SignInActivity;
import com.zalrelor.yardmagic.login.UserLog;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityController {
    public static User user;
    public static int user_type_id;
    public static boolean login = false;
    public static boolean isProvider;
    public static final int REQUEST_PERMISSION = 111;
    public static boolean statusHasChanged=false;

    static {
        user = new User();
        user_type_id = 1;
    }

public static boolean isAppOpen=false;


    /**adds the right body view in the main activity
     * @param container
     * @param layoutId
     * @param activity
     */
    public static void addSigninViewType(RelativeLayout container, int layoutId, Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root the layout's own layout_* attributes are dropped, and the view gets the
        // container's default params.
        container.addView(inflater.inflate(layoutId, null));
    }


    /**sends a sign up intent
     * @param intentType
     * @param activity
     */
    public static void sendSignUpIntent(String intentType, Activity activity) {
        Intent intent = new Intent(activity, SignInActivity.class);
        intent.putExtra("sign type", intentType);
        // 195 is the request code the caller must match in onActivityResult. The "sign type" key
        // contains a space.
        activity.startActivityForResult(intent, 195);
    }


    /**changes the border color of the received shape
     * @param shape
     * @param color
     */
    public static void changeMarginColor(View shape, int color) {
        // The view's background must already be a GradientDrawable, or the cast throws. Only the 2
        // px stroke changes, and the fill is kept.
        GradientDrawable gradientDrawable = (GradientDrawable) shape.getBackground();
        gradientDrawable.setStroke(2, color);
    }


    /**creates a dialog to show an alert message
     * @param message
     * @param context
     * @param hasNegativeButton
     * @return
     */
    public static AlertDialog createAlertDialog(String message, Context context, boolean hasNegativeButton) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.alert));
        // A message containing "{" is treated as a JSON object, and each value becomes one line.
        // For example, {"email":"taken","zip":"bad"} yields "taken \nbad \n" in the order keys()
        // returns. Text that only looks like JSON falls back to the generic message. message must
        // not be null.
        if (message.contains("{")) {
            String msg1 = "";
            try {
                JSONObject o = new JSONObject(message);
                Iterator<String> it = o.keys();
                while (it.hasNext()) {
                    msg1 += o.getString(it.next()) + " \n";
                }
                message = msg1;
            } catch (JSONException e) {
                message = "Something went wrong.Please try again.";
            }
        } else if (message.contains("[")) {
            // Array-style text loses only its brackets, so "[a, b]" becomes "a, b".
            message = message.replace("[", "").replace("]", "");
        }
        alert.setMessage(message);
        alert.setCancelable(true);
        if (hasNegativeButton) {
            alert.setNegativeButton(context.getString(R.string.dialog_options_no), null);
            alert.setPositiveButton(context.getString(R.string.dialog_options_yes), null);
        } else {
            alert.setPositiveButton(context.getString(R.string.dialog_options_ok), null);
        }
        AlertDialog dialog=alert.create();
        try{
        // show() throws BadTokenException when the context's window is gone. The dialog is then
        // returned without being shown.
        dialog.show();}catch (WindowManager.BadTokenException e){}

        return dialog;
    }


    /**sets the left layout menu view
     * @param activity
     * @param isMainActivity
     */
    public static void setMenuLayout(AppCompatActivity activity, boolean isMainActivity) {
        FragmentController.getInstance().setFragment(activity, new UserMenuFragment(), R.id.content_frame, isMainActivity);
    }


    /**changes the color for the received shape
     * @param shape
     * @param color
     */
    public static void changeColor(View shape, int color) {
        // Replaces any existing background with a fresh shape whose fill and 2 px stroke share the
        // color, with a 10 px corner radius.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(10);
        gradientDrawable.setStroke(2, color);
        shape.setBackground(gradientDrawable);
    }


    /**sets the action bar title for the received activity and title
     * @param activity
     * @param title
     */
    public static void setActionBarT(Activity activity, String title) {
        TextView menu_text = (TextView) activity.findViewById(R.id.menu_text);
        menu_text.setText(title);
    }


    /**adds the picture received from the camera or the gallery
     * @param activity
     * @param data
     * @param layoutId
     * @param isTempFile
     */
    static void onActivityResultPics(Activity activity, Intent data, int layoutId, boolean isTempFile) {
        File fpic;
        if (data != null) {
            // A result with no URI is read as a camera capture stored at Data.photoFromCameraPath.
            if (data.getData() == null) {
                fpic = new File(Data.photoFromCameraPath);
                AddImagesController.addPic(activity, AddImagesController.getBitmapFromCamera(null, null, false), layoutId, true, fpic, fpic.getPath(), isTempFile);
            } else {
                try {
                    String path = AddImagesController.getPathFromCursor(activity, data);
                    // When the cursor gives no path, the raw URI path is used as the fallback for
                    // decoding.
                    if (path == null) {
                        path = data.getData().getPath();
                    }
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), data.getData());
                    if (bitmap == null) {
                        bitmap = BitmapUtility.getBitmap(path);
                    }
                    fpic =MultipartUtility.createFileFromBitmap(bitmap, activity);
                    AddImagesController.addPic(activity, bitmap, layoutId, true, fpic, "", isTempFile);
                } catch (IOException e) {
                    showToastMessage(activity, "Something went wrong.Please try again.");
                }
            }
        } else {
            //from camera
            File f = new File(Data.photoFromCameraPath);
            Bitmap bitmap = AddImagesController.getBitmapFromCamera( null,  null, false);
            if (bitmap != null) {
                AddImagesController.addPic(activity, bitmap, layoutId, true, f, f.getPath(), isTempFile);
            }
        }
    }


    /**goes to de main activity, do requests and whatever happends in your others activities
     * @param activity
     * @param menu
     */
    public static void menuListenerFromOthersActivities(Activity activity, boolean menu) {
        hideKeyboard(activity, null);

        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP finishes the activities above an existing MainActivity. Adding SINGLE_TOP
        // delivers the intent to that instance through onNewIntent instead of recreating it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (menu) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.putExtra("menu", menu);
        activity.startActivity(intent);
    }


    /**starts the countdown timer to refresh the token when the received expiry time (in seconds) is reached
     * @param expiry
     * @param activity
     */
    public static void setCountDownTimer(long expiry, Activity activity) {
        long now = System.currentTimeMillis() / 1000;
        // expiry is an absolute time in epoch seconds. For example, expiry = 1,000,600 at now =
        // 1,000,000 leaves 600 s, which runs a 600,000 ms timer.
        final long secondsLeft = expiry - now;
        if (secondsLeft>0) {
            // CountDownTimer posts to the Looper of the thread that creates it, so it is built on
            // the UI thread to be sure it has one.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    new CountDownTimer(1000 * secondsLeft, 1000) {

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            UserLog.userRefreshToken(activity);
                        }
                    }.start();
                }
            });
        } else {
            // An expiry already reached, or reached exactly now, refreshes at once instead of
            // starting a timer.
            UserLog.userRefreshToken(activity);
        }
    }


    /**creates a custom progress bar
     * @param activity
     * @param layoutId
     * @return the created progress bar
     */
    public static ProgressBar setProgressBar(final Activity activity, final int layoutId ) {
        final ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.VISIBLE);
        // Size is 100×100 px, centered in the parent.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The bar is attached asynchronously and returned right away. If layoutId is not found in
        // the activity, the NPE is caught and the bar is never attached.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((RelativeLayout) activity.findViewById(layoutId)).addView(progressBar, params);
                } catch (NullPointerException npe) {
                }
            }
        });

        return progressBar;
    }


    /**sets the layouts views and params after a successful login.
     * this is used from the main activity.
     * @param activity
     * @param addlayout
     */
    static void setLoginViewsAndParams(final MainActivity activity, final RelativeLayout addlayout) {
        activity.signUp.setVisibility(View.GONE);
        // Later requests read the token and user id from Data.requestParams, so these must be set
        // before any of them run.
        Data.requestParams.put("access_token", user.getAccessToken());
        Data.requestParams.put("user_id", "" + user.getUser_id());
        // isProvider is recomputed on every login from user_type_id. A user that is neither
        // provider nor consumer keeps the previous activity.path.
        isProvider = user_type_id == DataSettings.userTypes.get(Constants.provider);
        if (isProvider) {
            activity.findViewById(R.id.menu_layout).setBackgroundResource(R.color.orange);
            activity.rightButton.setVisibility(View.GONE);
            activity.pinButton.setVisibility(View.GONE);
            activity.path = "jobs/get";
            addlayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            addlayout.addView(inflater.inflate(R.layout.marker_layout_details, null));
            addlayout.setClickable(true);
        } else  if (user_type_id == DataSettings.userTypes.get(Constants.consumer)) {
            activity.path = "users/providers";
        }
        // login is set only after the views are switched. AlertDialogActivity reads this flag.
        login = true;
        activity.menuButton.setVisibility(View.VISIBLE);
        activity.menuButton.setOnClickListener(activity);
    }


    /**hides the keyboard
     * @param activity
     * @param view
     */
    public static void hideKeyboard(Activity activity, View view) {
        // With no view given, the focused view is used. If nothing has focus, the call does
        // nothing.
        if (view == null) {
            view = activity.getCurrentFocus();
        }
        if (view != null  ) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        }
    }


    /**shows the keyboard when has a text field
     * @param context
     */
    public static void showKeyBoard(Context context) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    /**returns an edit result to the caller and finishes the activity when the jobs history reports an edit
     * @param resultCode
     * @param requestCode
     * @param activity
     * @param data
     */
    static void onActivityResultEdit(int resultCode, int requestCode, Activity activity, Intent data) {
        // 333 is the request code used by setJobsIntent. data must be non-null when the result is
        // RESULT_OK.
        if (requestCode == 333 && resultCode == Activity.RESULT_OK) {
            if (data.getBooleanExtra("edit", false)) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("edit", true);
                activity.setResult(Activity.RESULT_OK, returnIntent);
                // Passes an edit result one level further up and closes this screen.
                activity.finish();
            }
        }
    }


    /**sets an intent to the jobs history activity.
     * @param screen
     * @param activity
     * @param menu
     */
    public static void setJobsIntent(String screen, Activity activity, boolean menu) {
        boolean isClient = user_type_id == 1;
        Intent jobs = new Intent(activity.getApplicationContext(), JobHistoryActivity.class);
        jobs.putExtra("isClient", isClient);
        jobs.putExtra("screen", screen);
        // When menu is true the "isMenu" extra is left out entirely.
        if (!menu) {
            jobs.putExtra("isMenu", false);
        }
        activity.startActivityForResult(jobs, 333);
    }


    /**shows a toast message
     * @param context
     * @param message
     */
    public static void showToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }


    /**used to show the google maps
     */
    public static boolean showMap=false;
    public static void setShowMap(){
        // The map is shown for providers, or for anyone when the settings flag equals 1.
        showMap=user_type_id==DataSettings.userTypes.get(Constants.provider) || DataSettings.show_map==1;
    }


    /**set autocomplete view for state
     * @param autoCompleteTextView
     * @param context
     */
    public static void setAutocompleteViewForState(AutoCompleteTextView autoCompleteTextView, final Activity context) {
        // Suggestions appear from the first typed character.
        autoCompleteTextView.setThreshold(1);
        String[] stateList = context.getResources().getStringArray(R.array.states);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_dropdown_item_1line, stateList);
        autoCompleteTextView.setAdapter(adapter);
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard(context,null);
            }
        });
    }


    /** check the Internet connection
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected=activeNetworkInfo != null;
        // Besides returning false, this shows an alert, so context must be able to host a dialog.
        if (!isConnected) {
            createAlertDialog(  "Something went wrong. Please check your internet connection.",context,false);
        }
        return isConnected;
    }

    public static boolean isJobReviewOpen=false;
    /**Send a broadcast to update the job review activity
     */
    public static void updateMyActivity(Context context,String type,int jobId) {
        // Receivers must register for the action "unique_name". job_id is always sent.
        Intent intent = new Intent("unique_name");
        if (type!=null && !type.isEmpty() ) {
            //send data to activity
            intent.putExtra("type", type);
            // Reached only with a non-empty type. Data.job must then be non-null, and
            // fromNotification is added only when the job's status is finished.
            if(Data.job.getJobStatusId() == Constants.jobStatusIds.get("finished").intValue()){
                intent.putExtra("fromNotification",true);
            }
        }
        //send data to activity
        intent.putExtra("job_id", jobId);
        context.sendBroadcast(intent);
    }

    public static int getColor(Context mContext,int color){
        // API 23 and above go through ContextCompat, while older versions use Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(mContext, color);
        } else {
           return  mContext.getResources().getColor(color);
        }
    }

}
