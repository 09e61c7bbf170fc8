/*
 * Loads either jobs or service providers from the server in the background and draws them on the
 * main activity's map on the UI thread. The request URL is built from the path and parameters, and
 * the path chooses the branch: "jobs/get" fills the job maps, and any other path fills the
 * provider list. The results are written into shared static state: Data.jobsFromMap,
 * Data.providers and the logged-in user's job map. The jobs path clears the map and
 * Data.providers, so a providers run should follow it, not precede it, or its markers are removed.
 * In provider-details mode nothing is drawn, and only the first parsed provider is shown in the
 * given view.
 */
package com.zalrelor.yardmagic.core.request;

import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.core.controllers.JobViewsController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.CoreLocation;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.data.MapAdjust;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostJobsOnMapAsync extends AsyncTask<Void, Void, Void> {

    private MainActivity context;
    /**
     * Stays "" unless the response carried a status, so a failed fetch or parse makes
     * onPostExecute skip all drawing.
     */
    private String status = "";
    private String path;
    private HashMap<String, String> requestParams;
    /**
     * Jobs to draw for everyone except a logged-in client. Jobs in status "cancelled" are never
     * added here.
     */
    private HashMap<Integer, Job> jobsList = new HashMap<>();
    /**
     * The logged-in client's own jobs. They replace jobsList in onPostExecute when the user is a
     * client.
     */
    private HashMap<Integer, Job> clientJobs = new HashMap<>();
    private ArrayList<User> providers = new ArrayList<>();
    /**
     * When true, onPostExecute only fills providerView and leaves the map and the shared maps
     * untouched.
     */
    private boolean isProviderDetailsRequest = false;
    private View providerView;

    public PostJobsOnMapAsync(HashMap<String, String> requestParams, MainActivity context, String path, boolean isProviderDetailsRequest, View providerView)  {
        this.requestParams = requestParams;
        this.context = context;
        this.path = path;
        this.isProviderDetailsRequest = isProviderDetailsRequest;
        this.providerView = providerView;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String url = RequestHandler.Get(path, requestParams);
        try {
            JSONObject json = JsonReader.readJsonFromUrl(url);
            status = json.getString("status");
            // The check uses exact string equality, so any path other than "jobs/get" is parsed as
            // a provider response.
            if (path.equals("jobs/get")) {
                JSONArray jsonArray = json.getJSONArray("jobs");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Job job = new Job();

                    if (job.loadFromJson(jsonArray.getJSONObject(i))) {

                        // A job goes to clientJobs only when the logged-in client owns it. Every
                        // other job, including other users' jobs seen by a client, goes to
                        // jobsList.
                        if (ActivityController.login && ActivityController.user_type_id == 1 && job.getOwning_user_id() == ActivityController.user.getUser_id()) {                        //if login and is client
                            if (job.getJobStatusId() != Constants.jobStatusIds.get("cancelled").intValue()) {
                                clientJobs.put(job.getJobID(), job);
                            }
                        } else {
                            if (job.getJobStatusId() != Constants.jobStatusIds.get("cancelled").intValue()) {
                                jobsList.put(job.getJobID(), job);
                            }
                        }
                    }

                    if (isCancelled())  // if the task is cancelled we returns here
                        return null;
                }
            } else {

                // providers are only loaded when logged out or logged in as a client
                if (ActivityController.login && ActivityController.user_type_id != 1)
                    return null;

                // Reaching this line means the user is logged out or is a client. For a logged-in
                // provider the early return leaves the list empty.
                JSONArray jsonArray = json.getJSONArray("providers");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each entry must hold a "business" object. A missing one throws
                    // JSONException, which ends the loop but keeps the providers parsed so far,
                    // and status is already set. For example, if entry 3 of 5 lacks it, two
                    // providers are drawn.
                    JSONObject business = jsonArray.getJSONObject(i).getJSONObject("business");
                    User user = new User();
                    if (user.getProviderFromJson(jsonArray.getJSONObject(i), business)) {
                        providers.add(user);
                    }

                    if (isCancelled())  // if the task is cancelled we returns here
                        return null;
                }
            }

        } catch (IOException | JSONException e) {

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // These keep null and 0 when logged out. They are only read inside the logged-in branch
        // below.
        LatLng userLocation = null;
        int user_id = 0;
        if (status.equals("ok")) {

            if (!isProviderDetailsRequest) {
                /////connection line for user
                if (path.equals("jobs/get")) {

                    // Clearing the map, the marker-to-job map and the providers together keeps the
                    // stored marker ids in step with the markers actually on the map.
                    Data.jobsFromMap.clear();
                    context.mMap.clear();
                    Data.providers.clear();

                    if (ActivityController.login) {
                        if (ActivityController.user.getLocation() != null) { // the user may not have set a location
                            userLocation = new LatLng(ActivityController.user.getLocation().getLatitude(), ActivityController.user.getLocation().getLongitude());
                        }
                        user_id = ActivityController.user.getUser_id();
                        CoreLocation.setProviderOnMap(context, ActivityController.user.getLocation(), false);

                        if (ActivityController.login && ActivityController.user_type_id == 1) {
                            // For a client, the jobs of other users from the response are dropped.
                            // The client's own jobs are stored on the user, where the providers
                            // path later reads them.
                            jobsList = clientJobs;

                            ActivityController.user.setJobs(jobsList);
                        }
                    }

                    for(Map.Entry<Integer, Job> entry : jobsList.entrySet()) {
                        Job job = entry.getValue();
                        if (job.getJobStatusId() == Constants.jobStatusIds.get("cancelled").intValue() || job.getJobStatusId() == Constants.jobStatusIds.get("paid").intValue()) { // cancelled and paid jobs are not shown on the map
                            continue;
                        }

                        Marker marker = null;
                        // Logged-in users get a marker for every remaining job. A connection line
                        // and an addJob call are made only for jobs whose provider is this user,
                        // and only when the user has a location.
                        if (ActivityController.login) {
                            marker = job.addMarkerOnMap(context);
                            if (job.getProviderId() == user_id && userLocation != null) {
                                MapAdjust.setConnectionsLines(userLocation, job, context);
                                ActivityController.user.addJob(job);
                            }
                        } else if (job.getJobStatusId() == Constants.jobStatusIds.get("active").intValue()) {
                            marker = job.addMarkerOnMap(context);
                            ActivityController.user.addJob(job);
                        }

                        // Only jobs that received a marker are recorded, keyed by the marker's id.
                        if (marker != null)
                            Data.jobsFromMap.put(marker.getId(), job);
                    }
                }

                else {
                    // When logged out, Data.providers is not cleared here, so it relies on the
                    // earlier jobs run having cleared it.
                    if (ActivityController.login) {
                        Data.providers.clear();
                    }

                    // Maps a provider's user id to that provider's marker, so a line can be drawn
                    // from the marker to each of the client's jobs, which the jobs path kept on the
                    // user.
                    HashMap<Integer, Marker> marker_list = new HashMap<>();
                    for (int i = 0; i < providers.size(); i++) {
                        // Each provider's address object places the marker. The marker id keys the
                        // provider in Data.providers.
                        Marker marker = (providers.get(i).getAddress()).addMarkerOnMap(context);
                        Data.providers.put(marker.getId(), providers.get(i));
                        marker_list.put(providers.get(i).getUser_id(), marker);
                    }

                    for(Map.Entry<Integer, Job> entry : ActivityController.user.getJobs().entrySet()) {
                        Job job = entry.getValue();
                        // A line is drawn only for jobs this user owns whose provider got a marker
                        // in this response. It starts at that provider marker's position.
                        if (job.getOwning_user_id() == ActivityController.user.getUser_id() && marker_list.containsKey(job.getProviderId()))
                            MapAdjust.setConnectionsLines(marker_list.get(job.getProviderId()).getPosition(), job, context);
                    }
                }
            } else {        // Only provider details request

                // Only the first provider is used. An empty list shows nothing.
                if (!providers.isEmpty())
                    JobViewsController.setProvideDetailsOnMarkerClick(providers.get(0), providerView, true);
            }
        }
    }
}
