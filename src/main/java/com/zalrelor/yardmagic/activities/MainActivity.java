/*
 * Shows a map of jobs and providers for the region in view, and is the hub for login, menu,
 * sign-up and new-job entry. onCreate wires the views, restores the saved login through DBHandler,
 * starts the Settings task and stores the Firebase token; the map itself arrives later in
 * onMapReady, which registers the listeners and starts location updates. Each time the camera
 * settles with the details panel hidden, the visible bounds go into the shared Data.requestParams
 * and two PostJobsOnMapAsync requests run, and any new camera move cancels them. A marker tap
 * looks up its id in Data.jobsFromMap or Data.providers to fill jobDetailsView. Most state is
 * static in Data and ActivityController, and the broadcast receiver is registered in onResume and
 * unregistered in onPause.
 */
package com.zalrelor.yardmagic.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.core.controllers.FragmentController;
import com.zalrelor.yardmagic.core.controllers.JobViewsController;
import com.zalrelor.yardmagic.core.controllers.MainActivityController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.CoreLocation;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.data.MapAdjust;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.request.DBHandler;
import com.zalrelor.yardmagic.core.request.GetLocationAsync;
import com.zalrelor.yardmagic.core.request.PostJobsOnMapAsync;
import com.zalrelor.yardmagic.core.request.Settings;
import com.zalrelor.yardmagic.core.request.YMFirebaseMessagingService;
import com.zalrelor.yardmagic.login.UserLog;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener, OnMapReadyCallback {
    /**
     * Null until onMapReady runs, so every method that reads it either checks for null or is only
     * reachable from a map callback.
     */
    public GoogleMap mMap;
    /**
     * Handles to the latest marker requests, kept so a camera move or the plus button can cancel
     * them before they finish.
     */
    private AsyncTask jobsRequestTask, providersRequestTask;
    /**
     * Updated to the camera target on every onCameraIdle and read by the plus button to start
     * GetLocationAsync at that point.
     */
    private LatLng center;
    public ImageView rightButton, pinButton, marker;
    public View menuButton;
    public TextView signUp;
    /**
     * When false, the plus button only shows a toast instead of starting the location lookup.
     */
    public boolean addMarker;
    public String back = "", path = "users/providers";
    public RelativeLayout mapLayout;
    /**
     * Request code checked in onActivityResult, where RESULT_OK restarts location updates.
     */
    public static final int REQUEST_LOCATION_SETTINGS = 0x14f;
    /**
     * Set when a logged-out user taps the plus button; a successful result for request 195 then
     * starts a new job for non-providers, and the sign-up button clears it.
     */
    private boolean isLoginFromPlusButton;
    private EditText searchEditText;
    private RelativeLayout jobDetailsView;

    /**
     * Handles the "unique_name" broadcast: resets the details panel from the current Data.jobId to
     * the intent's job_id (0 when the extra is absent), reloads the markers and clears the
     * pending-notification flag.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int job_id = intent.getIntExtra("job_id", 0);
            MainActivityController.getInstance().resetJobDetails(MainActivity.this, jobDetailsView, Data.jobId, job_id, 0);
            getJobsFromServer(mMap);
            Data.isNotificationOn = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setTitle(getString(R.string.TITLE_MAIN_ACTIVITY));
        rightButton = (ImageView) findViewById(R.id.plusButton);
        pinButton = (ImageView) findViewById(R.id.map_pin);
        marker = (ImageView) findViewById(R.id.marker);
        mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
        ActivityController.changeColor(findViewById(R.id.searchLayout), Color.WHITE);
        signUp = findViewById(R.id.signUpButton);
        menuButton = findViewById(R.id.menuButton);
        jobDetailsView = (RelativeLayout) findViewById(R.id.markerDetailsView);
        signUp.setOnClickListener(this);
        // Returns mMap unchanged, which is still null here; the usable map is assigned in
        // onMapReady.
        mMap = setUpMapIfNeeded(mMap, R.id.map);
        findViewById(R.id.searchButton).setOnClickListener(this);
        searchEditText = (EditText) findViewById(R.id.searchEditText);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action triggers a search; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    MapAdjust.searchAddress(searchEditText, MainActivity.this, mMap);
                    return true;
                }
                return false;
            }
        });

        rightButton.setOnClickListener(this);
        pinButton.setOnClickListener(this);

        ActivityController.login = DBHandler.getInstance(this).isUserLogin();
        if (ActivityController.login) {
            ActivityController.user = DBHandler.getInstance(this).selectUser();
            // Provider status comes from comparing ActivityController.user_type_id with the
            // provider id held in DataSettings.userTypes.
            ActivityController.isProvider = ActivityController.user_type_id == DataSettings.userTypes.get(Constants.provider);
            ActivityController.setLoginViewsAndParams(this, jobDetailsView);
            // The stored token may have expired while the app was closed: sign in again, which
            // renews it, restarts its timer and opens a job named by a tapped push.
            UserLog.userRefreshToken(this);
        }
        // The Settings task runs on every creation, whether or not a user is logged in.
        new Settings(this).execute();

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure Data.device_token is left as it was.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        Data.device_token = task.getResult().getToken();
                    }
                });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Listeners are attached here rather than in onCreate because the map only exists once
        // this callback runs.
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveStartedListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setPadding(0, 200, 0, 0);

        // Location updates start only after the map is ready; onRequestPermissionsResult relies on
        // this by skipping the start while mMap is null.
        CoreLocation.startLocationUpdates(this, true);
    }

    private GoogleMap setUpMapIfNeeded(GoogleMap googleMap, int mapId) {
        if (googleMap == null) {
            MapFragment mapFragment = ((MapFragment) getFragmentManager().findFragmentById(mapId));
            mapFragment.getMapAsync(this);
        }
        return googleMap;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.plusButton:
                if (ActivityController.login) {
                    if (addMarker) {
                        // The lookup uses the camera center recorded at the last onCameraIdle;
                        // only the jobs request is cancelled before it runs.
                        final GetLocationAsync ga = new GetLocationAsync(center.latitude, center.longitude, this);
                        if (jobsRequestTask != null) {
                            jobsRequestTask.cancel(true);
                        }
                        ga.execute();
                    } else {
                        Toast toast = Toast.makeText(this, "In order to add a new job please select a location using the search (top) and location picker (bottom left) features.", Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    isLoginFromPlusButton = true;
                    // Remembers that login started here so onActivityResult can continue into
                    // new-job pickup.
                    MainActivityController.getInstance().setSignUpLayout(false, this);
                }
                break;
            case R.id.signUpButton:
                MainActivityController.getInstance().setSignUpLayout(true, this);
                MainActivityController.getInstance().hideJobDetailsView(jobDetailsView);
                // Clearing the flag means a login through the sign-up button does not go on to
                // start a new job.
                if (isLoginFromPlusButton) {
                    isLoginFromPlusButton = false;
                }
                break;
            case R.id.map_pin:
                if (ActivityController.login) {
                    // The pin button toggles the center marker: shown when it is gone, hidden
                    // otherwise; logged-out users get the sign-up layout instead.
                    if (marker.getVisibility() == View.GONE) {
                        MapAdjust.setPinOnMap(this, View.VISIBLE, true);
                    } else {
                        MapAdjust.setPinOnMap(this, View.GONE, false);
                    }
                } else {
                    MainActivityController.getInstance().setSignUpLayout(true, this);
                }
                break;

            case R.id.searchButton:
                MapAdjust.searchAddress(searchEditText, this, mMap);
                break;
            case R.id.menuButton:
                ActivityController.hideKeyboard(this, null);
                ActivityController.setMenuLayout(this, true);
                MainActivityController.getInstance().hideJobDetailsView(jobDetailsView);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                CoreLocation.startLocationUpdates(this, true);
            }
        } else if (requestCode == 195) {
            if (resultCode == Activity.RESULT_OK) {
                FragmentController.getInstance().removeFragment(getSupportFragmentManager(), R.id.content_frame);
                ActivityController.setMenuLayout(this, false);
                ActivityController.setLoginViewsAndParams(this, jobDetailsView);
                if (isLoginFromPlusButton && !ActivityController.isProvider) {
                    isLoginFromPlusButton = false;
                    Data.job = new Job();
                    JobViewsController.pickUpLocation(this, true);
                }
            }
        } else if (requestCode == 333) {
            if (resultCode == Activity.RESULT_OK) {
                MainActivityController.getInstance().hideJobDetailsView(jobDetailsView);
            }
        } else if (requestCode == 73) {
            if (resultCode == Activity.RESULT_OK) {
                MainActivityController.getInstance().pickLocationFromMap(this);
            }
        }
    }

    /**
     * Writes the visible bounds as strings into the shared request map, e.g. southwest (40.1,
     * -74.2) and northeast (40.3, -73.9) give left "-74.2", right "-73.9", bottom "40.1", top
     * "40.3". Entries are overwritten but never removed here, and both requests receive the same
     * map. A null map makes the call do nothing.
     */
    public void getJobsFromServer(GoogleMap map) {
        if (map != null) {
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            Data.requestParams.put("left", "" + bounds.southwest.longitude);
            Data.requestParams.put("right", "" + bounds.northeast.longitude);
            Data.requestParams.put("bottom", "" + bounds.southwest.latitude);
            Data.requestParams.put("top", "" + bounds.northeast.latitude);
            // The user id and access token are added only while a user is logged in.
            if (ActivityController.login) {
                Data.requestParams.put("user_id", "" + ActivityController.user.getUser_id());
                Data.requestParams.put("access_token", ActivityController.user.getAccessToken());
            }
            // Both requests are assigned together, which onCameraMoveStarted depends on.
            jobsRequestTask = new PostJobsOnMapAsync(Data.requestParams, this, "jobs/get", false, null).execute();
            providersRequestTask = new PostJobsOnMapAsync(Data.requestParams, this, "users/providers", false, null).execute();
        }
    }

    @Override
    public void onCameraIdle() {
        // The center is recorded even while the panel is open, so the plus button always uses the
        // latest camera target.
        center = mMap.getCameraPosition().target;
        // Marker refresh is skipped while the details panel is visible.
        if (jobDetailsView.getVisibility() == View.GONE) {
            getJobsFromServer(mMap);
        }
    }


    /**
     * Replaces whatever the panel held with a freshly inflated layout; inflating with a null
     * parent leaves attaching it to addView.
     */
    private void setMarkerView(int layoutId) {
        jobDetailsView.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View markerLayout = inflater.inflate(layoutId, null);
        jobDetailsView.addView(markerLayout);
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // Job markers are checked before provider markers, and an id found in neither map leaves
        // the panel unchanged.
        if (Data.jobsFromMap.containsKey(marker.getId())) {
            Job job = Data.jobsFromMap.get(marker.getId());
            setMarkerView(R.layout.marker_layout_details);
            jobDetailsView.setVisibility(View.VISIBLE);
            ActivityController.isJobReviewOpen = true;
            Data.jobId = job.getJobID();
            JobViewsController.setJobDetailsOnMarkerClick(job, jobDetailsView, this);
        } else if (Data.providers.containsKey(marker.getId())) {
            setMarkerView(R.layout.provider_box_details);
            jobDetailsView.setVisibility(View.VISIBLE);
            ActivityController.isJobReviewOpen = true;
            JobViewsController.setProvideDetailsOnMarkerClick(Data.providers.get(marker.getId()), jobDetailsView, false);
            // A provider tap resets Data.jobId to 0 so no job is considered selected.
            if (Data.jobId != 0) {
                Data.jobId = 0;
            }

        }
        // Returning false keeps the Maps default behaviour of moving the camera to the marker;
        // that move cancels the pending requests, and the following onCameraIdle skips the refresh
        // because the panel is now visible.
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        MainActivityController.getInstance().hideJobDetailsView(jobDetailsView);
    }

    /**
     * Handles the location permission result
     *
     * @param requestCode  - 111
     * @param permissions  - String Array
     * @param grantResults - grantType
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only REQUEST_PERMISSION is handled, and only its first result is checked.
        if (requestCode == ActivityController.REQUEST_PERMISSION && grantResults.length > 0) {
            // Updates start here only if the map is already ready; otherwise onMapReady starts
            // them.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mMap != null) {
                    CoreLocation.startLocationUpdates(this, true);
                }
            } else {
                ActivityController.showToastMessage(this, getString(R.string.DIALOG_ACCESS_DENIED));
            }
        }
    }

    @Override
    public void onResume() {
        // Updates restart on resume when a listener already exists or a user is logged in, with
        // false as the second argument where onMapReady passes true.
        if (CoreLocation.locationListener != null || ActivityController.login) {
            CoreLocation.startLocationUpdates(this, false);
        }
        super.onResume();
        ActivityController.hideKeyboard(this, null);
        // Reloads the markers on every resume; before the map is ready this does nothing.
        getJobsFromServer(mMap);
        // Registration here is paired with unregisterReceiver in onPause; unregistering a receiver
        // that was never registered throws IllegalArgumentException, so the two must stay
        // balanced.
        registerReceiver(mMessageReceiver, new IntentFilter("unique_name"));
        // A notification flagged while the activity was away is handled by fetching the job stored
        // in YMFirebaseMessagingService.job_id.
        if (Data.isNotificationOn) {
            Data.isNotificationOn = false;
            Data.requestGetJob(YMFirebaseMessagingService.job_id, this);
        }
        // When a job's status changed while its review was open, the panel is rebuilt from
        // Data.job, after which the flags are cleared and Data.job is replaced with an empty Job.
        if (ActivityController.isJobReviewOpen && ActivityController.statusHasChanged && ActivityController.login && Data.job != null) {
            MainActivityController.getInstance().resetJobDetails(this, jobDetailsView, Data.job.getJobID(), Data.job.getJobID(), Data.job.getJobStatusId());
            ActivityController.statusHasChanged = false;
            Data.isNotificationOn = false;
            Data.job = new Job();
        }
        ActivityController.isAppOpen = true;

    }

    @Override
    protected void onPause() {
        // Location updates are stopped only if a listener exists.
        if (CoreLocation.locationListener != null) {
            CoreLocation.disableLocation(this);
        }
        super.onPause();
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onCameraMoveStarted(int i) {
        // Any camera gesture or animation stops the in-flight marker requests; new ones start at
        // the next onCameraIdle.
        if (jobsRequestTask != null) {
            jobsRequestTask.cancel(true);
            providersRequestTask.cancel(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The menu or sign-up layout opens only when no panel of the support fragment manager is
        // added to content_frame ("Post new job" removes the menu but leaves it on the back stack).
        boolean menu = intent.getBooleanExtra("menu", false);
        if (menu) {
            Fragment panel = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (panel == null || !panel.isAdded()) {
                if (ActivityController.login) {
                    ActivityController.setMenuLayout(this, false);
                } else {
                    MainActivityController.getInstance().setSignUpLayout(false, this);
                }
            }
        }
    }
}
