/*
 * Shows one job held in the shared Data.job and builds its buttons, labels and photo sections from
 * the intent's "type" status and from whether the signed-in user is a consumer. onCreate reads the
 * intent and sets up the common views, then setScreen branches on type. onClick turns the same
 * type into an action number that posts a request through JobReviewController, opens another
 * screen or releases payment. Picking an image stores layoutId before the picker starts, and
 * onActivityResult reads it when the result returns. A broadcast receiver, registered in onResume
 * and unregistered in onPause, restarts the screen when a notification brings a new status.
 */
package com.zalrelor.yardmagic.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.core.controllers.AddImagesController;
import com.zalrelor.yardmagic.core.controllers.CreditCardM;
import com.zalrelor.yardmagic.core.controllers.JobReviewController;
import com.zalrelor.yardmagic.core.controllers.JobViewsController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.data.Share;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.request.GetImagesAsync;
import com.zalrelor.yardmagic.core.request.RequestHandler;
import com.zalrelor.yardmagic.core.request.YMFirebaseMessagingService;

import java.util.ArrayList;
import java.util.HashMap;

public class JobReviewActivity extends AppCompatActivity implements View.OnClickListener
{
  /**
   * Created in onCreate and used both to lay out status-specific sections and to send job
   * requests.
   */
  private JobReviewController jobReviewController;
  /**
   * Request map reused across clicks; actions 1 and 2 clear it before filling it, while actions 3
   * and 6 add to it without clearing.
   */
  private HashMap<String, String> params = new HashMap<>();
  private TextView edit;
  /**
   * isClient is true when the user type matches the consumer type. mainActivity comes from the
   * intent and decides whether edit launches AddressConfirmation or returns a result, and whether
   * draft images load from Data.job or through GetImagesAsync.
   */
  private boolean isClient, mainActivity;
  private int green, orange;
  /**
   * Holds the launching intent at first; onRequestPermissionsResult later replaces it with the
   * pick-image intent.
   */
  private Intent intent;

  public LayoutInflater inflater;
  public TextView label;
  public RelativeLayout layout;
  public Button variableButton;
  /**
   * Whichever GetImagesAsync setScreen started; the back paths cancel it so it stops after the
   * screen closes.
   */
  public AsyncTask getImagesAsyncTask;
  /**
   * Status string that drives both setScreen and onClick; the broadcast receiver overwrites it
   * before restarting the activity.
   */
  public String type;
  /**
   * Created only by addShareBtn; onActivityResult forwards results to it whenever it is non-null.
   */
  public CallbackManager callbackManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.job_review);
    getWindow().setBackgroundDrawableResource(R.drawable.bg_grass_image_small);

    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    jobReviewController = new JobReviewController();

    intent = getIntent();
    // A missing extra leaves type null, and setScreen's switch on a null String throws
    // NullPointerException.
    type = intent.getStringExtra("type");
    mainActivity = intent.getBooleanExtra("mainActivity", false);
    ((TextView) findViewById(R.id.menu_text)).setText(getString(R.string.TITLE_JOB_REVIEW));

    variableButton = (Button) findViewById(R.id.doSomethingJob);
    variableButton.setOnClickListener(this);

    // Picked image files survive only when the screen reopens after payment; otherwise earlier
    // picks are discarded.
    if (!getIntent().getBooleanExtra("isFromPayment", false)) {
      Data.imageFiles.clear();
    }
    ActivityController.changeColor(findViewById(R.id.textView13), ActivityController.getColor(this, R.color.grey));
    orange = ActivityController.getColor(this, R.color.orange);
    green = ActivityController.getColor(this, R.color.green);

    label = (TextView) findViewById(R.id.label);

    // Consumers are treated as clients; every other user type takes the provider branches in
    // setScreen and onClick.
    isClient = ActivityController.user_type_id == DataSettings.userTypes.get(Constants.consumer);

    JobViewsController.setBgImgIfCharity(this);

    View backView = findViewById(R.id.backButton);
    backView.setVisibility(View.VISIBLE);
    // The on-screen back arrow cancels the image fetch and resets Data.job before handing
    // navigation to ActivityController, without the jobs-list step used by backButton.
    backView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        if (getImagesAsyncTask != null) {
          getImagesAsyncTask.cancel(true);
        }
        Data.job = new Job();
        ActivityController.menuListenerFromOthersActivities(JobReviewActivity.this, true);
      }
    });
    layout = (RelativeLayout) findViewById(R.id.mLayout);
    edit = (TextView) findViewById(R.id.edit);
    // addBeforePhotos must be assigned before setScreen, because the draft branch attaches its
    // listener and the provider active branch hides it.
    addBeforePhotos = (Button) findViewById(R.id.addBeforePics);
    ActivityController.changeMarginColor(addBeforePhotos, orange);
    // Each opening starts with an empty shared map; the draft and cancelled post actions add their
    // fields to it.
    Data.paramsJobs = new HashMap<>();
    setScreen();
    // The screen is built first and the activity closes only afterwards, when Data.job holds no
    // job id.
    if (Data.job.getJobID() == 0) {
      finish();
    }
  }

  /**
   * Lays out the screen for the current type and user role. Each status branch sets the action
   * button's text, colour and visibility and the repost section. Most branches also start a
   * GetImagesAsync: "before" for accepted, active, pending and cancelled, "both" for payment
   * requested, finished and paid, and either one for draft opened from the main activity. A draft
   * opened elsewhere adds the images already held by Data.job. Closed starts no fetch. After the
   * switch, the shared label, detail views, list view and address fields are filled for every
   * status.
   */
  private void setScreen() {

    TextView cancel = (TextView) findViewById(R.id.cancel);
    View repostJobView = findViewById(R.id.repostJob);
    View repostLineView = findViewById(R.id.repostLine);

    ActivityController.changeMarginColor(findViewById(R.id.addAfterPics),orange);

    // A charity flag of 1 inserts the charity details view and repositions neighbouring views
    // relative to it.
    if (Data.job.getCharity_flag() == 1) {
      View charityView = inflater.inflate(R.layout.charity_details, null);
      JobViewsController.addViewProgrammatically(R.id.view2, charityView, true);
      layout.addView(charityView);
      JobViewsController.addViewProgrammatically(R.id.charityDetails, findViewById(R.id.textView9), true);
      jobReviewController.setCharityDetails(charityView, orange);
    }

    // There is no default branch, so an unrecognised type gets only the shared setup after the
    // switch.
    switch (type) {

      case "draft":
        ActivityController.changeColor(label, Color.GRAY);
        jobReviewController.setRepostVisibility(repostJobView, repostLineView, View.VISIBLE);
        variableButton.setText(getString(R.string.variable_button_value_post_job));
        ActivityController.changeMarginColor(variableButton, orange);
        variableButton.setOnClickListener(this);
        JobViewsController.setButton(this, R.id.edit, orange, this,getString(R.string.dialog_options_edit));
        JobViewsController.setButton(this, R.id.cancel, Color.LTGRAY, this,getString(R.string.dialog_options_delete));
        addBeforePhotos.setOnClickListener(this);

        // A draft opened from outside the main activity already has its images in memory; one
        // opened from the main activity fetches them.
        if (!mainActivity) {
          if (!Data.job.getImages().isEmpty()) {
            for (int i = 0; i < Data.job.getImages().size(); i++) {
              AddImagesController.addPic(this, Data.job.getImages().get(i), R.id.beforePicsLayout, false, null, "", false);
            }
          }
        } else {
          getImagesAsyncTask = new GetImagesAsync(this, "before").execute();
        }
        break;
      case "accepted":
        if (isClient) {
          jobReviewController.setClientRepostLayout(getString(R.string.TITLE_JOB_REPOST), false, null, false, this, orange);
          JobViewsController.addJobProviderDetailsView(this, R.id.repostDetails);
        } else {
          jobReviewController.setClientRepostLayout(getString(R.string.TITLE_JOB_RECURRING), true, variableButton, false, this, orange);
          variableButton.setText(getString(R.string.variable_button_value_start_job));
          ActivityController.changeMarginColor(variableButton, green);
        }
        getImagesAsyncTask = new GetImagesAsync(this, "before").execute();
        JobViewsController.setButton(this, R.id.edit, Color.LTGRAY, this, getString(R.string.cancel));

        break;
      case "active":
        if (isClient) {
          JobViewsController.setButton(this, R.id.edit, orange, this,getString(R.string.dialog_options_edit));
          JobViewsController.setButton(this, R.id.cancel, Color.LTGRAY, this, getString(R.string.dialog_options_cancel));

          // For a charity job, addShareBtn replaces the action button with share buttons.
          if (Data.job.getCharity_flag() == 1) {
            addShareBtn(R.id.repostDetails);
          }
          jobReviewController.setClientRepostLayout(getString(R.string.TITLE_JOB_REPOST), false, null, false, this, orange);
        }else{
          jobReviewController.setClientRepostLayout(getString(R.string.TITLE_JOB_RECURRING), true, variableButton, false, this, orange);
          variableButton.setText(getString(R.string.variable_button_value_accept_job));
          ActivityController.changeMarginColor(variableButton, green);
          addBeforePhotos.setVisibility(View.GONE);
        }
        getImagesAsyncTask = new GetImagesAsync(this, "before").execute();
        break;
      case "pending":

        if (isClient) {
          jobReviewController.setClientRepostLayout(getString(R.string.TITLE_JOB_REPOST), false, null, false, this, orange);
          JobViewsController.addJobProviderDetailsView(this, R.id.repostDetails);
        } else {
          variableButton.setText(getString(R.string.variable_button_value_finish_job));
          jobReviewController.setClientRepostLayout(getString(R.string.TITLE_JOB_RECURRING), true, variableButton, true, this, orange);
          ActivityController.changeMarginColor(variableButton, green);
          // Only a provider on a pending job can add after photos; onActivityResult stores those
          // picks as temporary files.
          findViewById(R.id.addAfterPics).setOnClickListener(this);
        }
        getImagesAsyncTask = new GetImagesAsync(this, "before").execute();
        break;
      case "payment requested":
        // In payment requested and finished, the cancel control is hidden for both roles.
        cancel.setVisibility(View.GONE);

        if (isClient) {
          variableButton.setText(getString(R.string.releasePayment));
          jobReviewController.setClientRepostLayout(getString(R.string.TITLE_JOB_REPOST), false, null, true, this, orange);
          variableButton.setVisibility(View.VISIBLE);
          JobViewsController.addJobProviderDetailsView(this, R.id.repostDetails);
          JobViewsController.addViewProgrammatically(R.id.providerD, variableButton, true);
          ActivityController.changeMarginColor(variableButton, green);
          variableButton.setOnClickListener(this);
        } else {
          jobReviewController.setClientRepostLayout(getString(R.string.TITLE_JOB_RECURRING), false, null, true, this, orange);

        }
        getImagesAsyncTask = new GetImagesAsync(this, "both").execute();

        break;
      case "finished":
        cancel.setVisibility(View.GONE);

        if (isClient) {
          variableButton.setText(getString(R.string.releasePayment));
          jobReviewController.setClientRepostLayout(getString(R.string.TITLE_JOB_REPOST), false, null, true, this, orange);
          variableButton.setVisibility(View.VISIBLE);
          JobViewsController.addJobProviderDetailsView(this, R.id.repostDetails);
          JobViewsController.addViewProgrammatically(R.id.providerD, variableButton, true);
          ActivityController.changeMarginColor(variableButton, green);
          variableButton.setOnClickListener(this);
        } else {
          // For a charity job the share buttons take the action button's place, so the button is
          // passed to the repost layout as not visible.
          boolean buttonVisible = true;
          if (Data.job.getCharity_flag() == 1) {
            addShareBtn(R.id.repostDetails);
            buttonVisible = false;
          } else {
            variableButton.setText(getString(R.string.variable_button_value_request_payment));
            ActivityController.changeMarginColor(variableButton, green);
          }
          jobReviewController.setClientRepostLayout(getString(R.string.TITLE_JOB_RECURRING), buttonVisible, variableButton, true, this, orange);

        }
        getImagesAsyncTask = new GetImagesAsync(this, "both").execute();

        break;
      case "cancelled":
        if (isClient) {
          jobReviewController.setClientRepostLayout(getString(R.string.TITLE_JOB_RECURRING), true, variableButton, false, this, orange);
          variableButton.setText(getString(R.string.variable_button_value_post_job));
          ActivityController.changeMarginColor(variableButton, green);
        }else{
          jobReviewController.setClientRepostLayout(getString(R.string.TITLE_JOB_REPOST), false, null, false, this, orange);
        }
        getImagesAsyncTask = new GetImagesAsync(this, "before").execute();

        break;
      // Only a client gets a layout here, and no image fetch starts, so getImagesAsyncTask stays
      // null for this status.
      case "closed":
        if (isClient) {
          variableButton.setText(getString(R.string.variable_button_value_repost_job));
          jobReviewController.setRepostVisibility(repostJobView, repostLineView, View.VISIBLE);
          jobReviewController.addAfterPics(this);
          JobViewsController.addJobProviderDetailsView(this, R.id.repostJob);
          JobViewsController.addViewProgrammatically(R.id.providerD, variableButton, true);
          ActivityController.changeMarginColor(variableButton, orange);
        }
        break;
      case "paid":
        jobReviewController.addAfterPics(this);
        if (isClient) {
          variableButton.setText(getString(R.string.variable_button_value_repost_job));
          jobReviewController.setRepostVisibility(repostJobView, repostLineView, View.VISIBLE);
          JobViewsController.addJobProviderDetailsView(this, R.id.repostJob);
          JobViewsController.addViewProgrammatically(R.id.providerD, variableButton, true);
          ActivityController.changeMarginColor(variableButton, orange);
        } else {
          jobReviewController.setClientRepostLayout(getString(R.string.TITLE_JOB_RECURRING),false, null, true, this, orange);
        }
        getImagesAsyncTask = new GetImagesAsync(this, "both").execute();
        break;
    }
    // Runs for every status, after the branch-specific layout.
    JobViewsController.setLabelTitleAndColor(label, type, this);
    jobReviewController.setViews(this, green);
    jobReviewController.setListView(this);
    ((TextView) findViewById(R.id.address)).setText(Data.job.getAddress().getAddress1());
    ((TextView) findViewById(R.id.MI)).setText(Data.job.getAddress().getState() + " " + Data.job.getAddress().getZip());
  }

  /**
   * Declared after setScreen but assigned in onCreate before setScreen runs.
   */
  private Button addBeforePhotos;
  /**
   * Target container for picked images. onClick sets it before the picker opens, and
   * onActivityResult reads it for image results and for request 119.
   */
  private int layoutId;

  @Override
  public void onClick(View v) {
    // The single listener serves the photo buttons, cancel, edit and the action button.
    switch (v.getId()) {
      case R.id.addBeforePics:
        layoutId = R.id.beforePicsLayout;
        AddImagesController.startPickImageIntent(this);
        break;
      case R.id.addAfterPics:
        layoutId = R.id.afterPicsLayout;
        AddImagesController.startPickImageIntent(this);
        break;
      case R.id.cancel:
        // A draft is deleted after a confirmation dialog. Any other status opens CancelActivity
        // with request code 333, which onActivityResult handles.
        if (type.equals("draft")) {
          final AlertDialog dialog = ActivityController.createAlertDialog(getString(R.string.DIALOG_JOB_DELETE_CONFIRMATION), this, true);
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.dismiss();
              jobReviewController.setDeleteJobButtonListener(JobReviewActivity.this, mainActivity);
            }
          });
        } else {
          Intent intent = new Intent(JobReviewActivity.this, CancelActivity.class);
          intent.putExtra("cancelled", true);
          startActivityForResult(intent, 333);
        }
        break;
      case R.id.edit:
        // The branch depends on the label passed to setButton in setScreen: the edit label in
        // draft and client active, the cancel label in accepted.
        if (edit.getText().toString().equals(getString(R.string.dialog_options_edit))) {
          if (mainActivity) {
            Intent intent = new Intent(JobReviewActivity.this, AddressConfirmation.class);
            intent.putExtra("edit", true);
            startActivity(intent);
          } else {
            Intent intent = new Intent();
            intent.putExtra("edit", true);
            // When opened from outside the main activity, the edit request goes back to the caller
            // as a result instead of starting a new screen.
            setResult(RESULT_OK, intent);
            finish();
          }

        } else {
          Intent intent = new Intent(this, CancelActivity.class);
          intent.putExtra("edit", true);
          startActivityForResult(intent, 333);
        }
        break;
      case R.id.doSomethingJob:

        if (ActivityController.isNetworkAvailable(this)) {
          // Maps the status to an action code; for example "pending" gives 3, which posts
          // jobs/finish. An unrecognised type leaves -1, which matches no case, and with no
          // network the tap does nothing.
          int action = -1;
          switch (type) {
            case "active":
              action = 1;
              break;
            case "pending":
              action = 3;
              break;
            case "payment requested":
              action = 7;
              break;
            case "finished":
              action = 6;
              break;
            case "paid":
              action = 4;
              break;
            case "draft":
              action = 0;
              break;
            case "cancelled":
              action = 5;
              break;
            case "accepted":
              action = 2;
              break;
          }
          switch (action) {

            case 0:
              // Draft posting adds job_id and the job's own fields through putParams(false), then
              // sets published to "1" before posting to jobs/post.
              Data.paramsJobs.put("job_id", Data.job.getJobID() + "");
              Data.job.putParams(false);
              Data.paramsJobs.put("published","1");
              jobReviewController.postRequestJob(this, type, "jobs/post", Data.paramsJobs);
              break;

            case 1:

              (new Thread(new Runnable() {
                @Override
                public void run() {

                  // The user's and the job's skill positions index providerSkillsTitle, and the
                  // titles map to comparable levels. If the user's level is 1 and the job's is 2,
                  // the message is shown and no request is sent. Any exception, such as a title
                  // missing from skillLevels, leaves isLessThem false, and the request goes ahead.
                  String userSkill = Constants.providerSkillsTitle[ActivityController.user.getSkillLevel()];
                  String jobSkill = Constants.providerSkillsTitle[Data.job.getPrefSkillPos()];
                  boolean isLessThem = false;
                  try {

                    isLessThem = DataSettings.skillLevels.get(userSkill) < DataSettings.skillLevels.get(jobSkill);
                  } catch (Exception e) {
                  }
                  if (isLessThem) {
                    RequestHandler.showMessage(getString(R.string.DIALOG_SKILL_LEVEL_NOT_HIGH_ENOUGH), JobReviewActivity.this);
                  } else {
                    params.clear();
                    JobViewsController.putProviderIDAndJobId(params, Data.job.getJobID());
                    jobReviewController.postRequestJob(JobReviewActivity.this, type, "jobs/request", params);

                  }
                }
              })).start();
              break;

            case 2:
              params.clear();
              JobViewsController.putProviderIDAndJobId(params, Data.job.getJobID());
              jobReviewController.postRequestJob(this, type, "jobs/start", params);

              break;

            case 3:
              // When the job requires images (requestImg 1), finishing is blocked until at least
              // one image file has been picked.
              if (Data.job.getRequestImg() == 1 && Data.imageFiles.isEmpty()) {
                ActivityController.createAlertDialog(getString(R.string.DIALOG_IMAGE_REQUEST), this, false);
              } else {
                JobViewsController.putProviderIDAndJobId(params, Data.job.getJobID());
                jobReviewController.postRequestJob(this, type, "jobs/finish", params);
              }

              break;

            case 4:
              // A paid job's action only opens the repost dialog; nothing is posted directly.
              JobViewsController.setRepostDialogFromHistory(Data.job, this);
              break;

            case 5:
              // Reposting a cancelled job calls putParams(true) and sets published to "1". Unlike
              // the draft path, it adds no job_id here.
              Data.paramsJobs.put("published","1");
              Data.job.putParams(true);
              jobReviewController.postRequestJob(this, type, "jobs/post", Data.paramsJobs);
              break;
            case 6:

              // On a finished job the provider requests payment and the client releases it.
              if (!isClient) {
                JobViewsController.putProviderIDAndJobId(params, Data.job.getJobID());
                jobReviewController.postRequestJob(this, type, "jobs/request-payment", params);
              } else {
                CreditCardM.getInstance().releasePayment(Data.job, this);
              }

              break;
            case 7:
              // For payment requested, only the client has an action; a provider's tap does
              // nothing.
              if (isClient) {
                CreditCardM.getInstance().releasePayment(Data.job, this);
              }

              break;
          }
        }
        break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 112:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // Permission request 112 was made to pick an image. IMAGE_REQUEST_CODE sends the result
          // to the picture handler, which uses layoutId.
          intent = AddImagesController.getPickImageIntent(JobReviewActivity.this);
          // The result returns to onActivityResult under IMAGE_REQUEST_CODE, where the picture
          // handler uses layoutId.
          startActivityForResult(intent, AddImagesController.IMAGE_REQUEST_CODE);

        } else {
          // Denial, or an empty result from a cancelled request, shows a toast and opens no
          // picker.
          ActivityController.showToastMessage(this, getString(R.string.DIALOG_ACCESS_DENIED));
        }
        return;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Forwards results to the share SDK only when addShareBtn has created a manager.
    if (callbackManager != null) {
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    if (requestCode == AddImagesController.IMAGE_REQUEST_CODE) {
      // Pictures count as temporary files only for a provider on a pending job, the single case
      // where after photos are added.
      boolean isTempFile = !isClient && type.equals("pending");
      ActivityController.onActivityResultPics(JobReviewActivity.this, data, layoutId, isTempFile);
    } else if (requestCode == 333) {
      // CancelActivity succeeding closes this screen too, passing RESULT_OK back to the caller.
      if (resultCode == RESULT_OK) {
        setResult(RESULT_OK);
        finish();
      }
    } else if (requestCode == 119) {
      // On request 119, the picture container chosen by layoutId is rebuilt from the job's stored
      // bitmaps once the result asks for a reset.
      if (resultCode == RESULT_OK && data.hasExtra("resetImagesView")) {
        ((LinearLayout) findViewById(layoutId)).removeAllViews();
        ArrayList<Bitmap> bitmapList = new ArrayList<>();
        // The after-photos container reloads after images; any other container reloads before
        // images.
        if (layoutId == R.id.afterPicsLayout) {
          bitmapList.addAll(Data.job.getAfterImages());
        } else {
          bitmapList.addAll(Data.job.getImages());
        }
        for (int i = 0; i < bitmapList.size(); i++) {
          AddImagesController.addPic(JobReviewActivity.this, bitmapList.get(i), layoutId, false, null, "", true);
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    backButton();
  }

  /**
   * Cancels the image fetch and resets Data.job unless ActivityController reports a job review
   * open. For a draft or active job not opened from the main activity it also opens the jobs list.
   * Exceptions in these steps are ignored, so finish always runs.
   */
  private void backButton() {
    if (getImagesAsyncTask != null) {
      getImagesAsyncTask.cancel(true);
    }

    try {
      if (!ActivityController.isJobReviewOpen) {
        Data.job = new Job();
      }
      if ((type.equals("draft") || type.equals("active")) && !mainActivity)
        ActivityController.setJobsIntent(getString(R.string.TITLE_JOBS), JobReviewActivity.this, false);
    } catch (Exception e) {
    }
    finish();
  }

  /**
   * Replaces the action button with the spread-the-word layout, placed relative to idGone, and
   * wires its share buttons to this job's id. The callback manager is created first so
   * onActivityResult can forward share results.
   */
  private void addShareBtn(int idGone) {
    callbackManager = CallbackManager.Factory.create();
    variableButton.setVisibility(View.GONE);
    View includeLayout = inflater.inflate(R.layout.spread_the_word, null);
    JobViewsController.addViewProgrammatically(idGone, includeLayout, true);
    layout.addView(includeLayout);
    Share.addShareButtonsListeners(includeLayout, this, Data.job.getJobID());
  }

  @Override
  public void onResume() {
    super.onResume();
    // Receives only this app's "unique_name" broadcasts; onPause unregisters it.
    ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter("unique_name"), ContextCompat.RECEIVER_NOT_EXPORTED); // register receiver for notifications
    // A pending notification flag triggers one reload of the job whose id the messaging service
    // stored, then clears the flag.
    if (Data.isNotificationOn) {
      Data.isNotificationOn = false;
      Data.requestGetJob(YMFirebaseMessagingService.job_id, JobReviewActivity.this);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Paired with the registration in onResume, so broadcasts are handled only while the screen is
    // in the foreground.
    unregisterReceiver(mMessageReceiver); // unregister receiver for notification
  }

  /**
   * When a broadcast carries a type, the launching intent is reused with the new type and a
   * refresh flag, and the activity finishes and starts again, so setScreen rebuilds the screen
   * from scratch. Either way the notification flag is cleared, and a status change is recorded
   * while a job review is open.
   */
  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      // Get extra data included in the intent
      if (intent.getStringExtra("type") != null) {
        type = intent.getStringExtra("type");
        Intent intent1 = getIntent();
        intent1.putExtra("type", type);
        intent1.putExtra("refresh", true);
        finish();
        startActivity(intent1);
      }

      Data.isNotificationOn = false;
      if (ActivityController.isJobReviewOpen) ActivityController.statusHasChanged = true;

    }
  };
}
