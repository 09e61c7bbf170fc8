/*
 * Geocodes in one of two directions and stores the result in the shared Data state. The coordinate
 * constructor turns latitude/longitude into an address on Data.job and then opens
 * AddressConfirmation. The address constructor looks up coordinates through a JSON web search,
 * with Geocoder as a fallback, and then moves on to work selection. The x, y and addresses fields
 * carry the result from doInBackground to onPostExecute. onPostExecute always writes x and y into
 * Data.job and Data.paramsJobs, whether or not a lookup succeeded.
 */
package com.zalrelor.yardmagic.core.request;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.AddressConfirmation;
import com.zalrelor.yardmagic.core.controllers.MainActivityController;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.model.Job;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous task to get current Location
 */
public class GetLocationAsync extends AsyncTask<String, Void, String> {

    private com.zalrelor.yardmagic.core.model.Address ad;
    /**
     * x is latitude and y is longitude. With the address constructor both start at 0 and change
     * only when a lookup returns coordinates.
     */
    private double x, y;
    /**
     * onPostExecute treats a non-empty list as a found address. The JSON path therefore adds a
     * placeholder Address(null) only to mark success.
     */
    private List<Address> addresses = new ArrayList<>();
    private Activity activity;
    private ProgressBar progressBar;
    /**
     * isMapVisible picks the mode: true means reverse geocoding of x/y, false means a search by
     * address. edit is only passed on to the work selection step.
     */
    private boolean isMapVisible = true, edit = false;


    public GetLocationAsync(double x, double y, Activity activity) {
        this.x = x;
        this.y = y;
        this.activity = activity;
    }

    /**
     * Sets no coordinates; getLocationFromAddress fills x and y in the background.
     */
    public GetLocationAsync(com.zalrelor.yardmagic.core.model.Address ad, boolean isMapVisible,
            AddressConfirmation activity, boolean edit) {
        this.ad = ad;
        this.isMapVisible = isMapVisible;
        this.activity = activity;
        this.edit = edit;
    }

    @Override
    protected void onPreExecute() {
        progressBar = ActivityController.setProgressBar(activity, R.id.rL);
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            if (isMapVisible) {
                Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
                // Asks for at most one result, so only addresses.get(0) is ever read.
                addresses = geocoder.getFromLocation(x, y, 1);
                if (Geocoder.isPresent()) {
                    if (!addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        String city = address.getLocality();
                        String state = address.getAdminArea();
                        String zip = address.getPostalCode();
                        String streetAndNumber = address.getAddressLine(0);
                        String address2 = address.getAddressLine(1);
                        ad = new com.zalrelor.yardmagic.core.model.Address(streetAndNumber, address2, city,
                                zip, state, activity);
                        // A job whose charity flag is 1 keeps its existing data; any other job is
                        // replaced by a fresh Job before the address is set.
                        if (Data.job.getCharity_flag() != 1) {
                            Data.job = new Job();
                        }
                        Data.job.setAddress(ad);
                    }
                }
            } else {
                getLocationFromAddress();
            }
        } catch (Exception e) {
            // Failures only hide the progress bar here. onPostExecute still runs afterwards with
            // whatever x, y and addresses hold at that point.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {

        progressBar.setVisibility(View.GONE);
        // Clears the parameters first, so only lat and lng are left in them, e.g. "40.5" and
        // "-73.9".
        Data.paramsJobs.clear();
        Data.job.setLat(x);
        Data.job.setLng(y);
        Data.paramsJobs.put("lat", x + "");
        Data.paramsJobs.put("lng", y + "");

        if (isMapVisible) {
            Intent intent = new Intent(activity, AddressConfirmation.class);
            activity.startActivity(intent);
        } else {
            // Work selection opens only if a lookup filled addresses; otherwise isAddressFound
            // shows a toast.
            if (isAddressFound()) {
                MainActivityController.getInstance().setWorkSelectionIntent(activity, edit);
            }
        }

    }

    private boolean isAddressFound() {
        // A null list comes from the Geocoder fallback in getLocationFromAddress returning null.
        if (addresses != null && !addresses.isEmpty()) {
            return true;
        } else {
            ActivityController.showToastMessage(activity, "No address has been found.");
            return false;
        }
    }

    private void getLocationFromAddress() throws IOException, JSONException {
        // The parts are joined with single spaces, e.g. "12 Main St Springfield 12345 IL".
        String addressToBeEncoded = ad.getAddress1() + " " + ad.getCity() + " " + ad.getZip() + " " + ad.getState();
        String find_address = URLEncoder.encode(addressToBeEncoded, "UTF-8").replace(" ", "");

        String url = RequestHandler.searchAddressURL + find_address + "&key=YOUR_API_KEY";
        JSONObject json = JsonReader.readJsonFromUrl(url);
        String checkStatus = json.getString("status");
        // On any status other than "OK", x, y and addresses stay unchanged, and onPostExecute then
        // reports no address.
        if (checkStatus.equals("OK")) {
            JSONArray resultsArray = json.getJSONArray("results");
            // Only the first result is used; an empty results array throws a JSONException, which
            // doInBackground catches.
            JSONObject resultObject = resultsArray.getJSONObject(0);
            JSONObject geometry = resultObject.getJSONObject("geometry");
            if (geometry.has("location")) {
                JSONObject location = geometry.getJSONObject("location");
                x = location.getDouble("lat");
                y = location.getDouble("lng");
                addresses.add(new Address(null));
            } else {
                // Used when the result has no location. It searches by street and city only, asks
                // for two matches and uses the first.
                Geocoder geo = new Geocoder(activity, Locale.US);
                addresses = geo.getFromLocationName
                        (ad.getAddress1() + " " + ad.getCity(), 2);
                if (addresses == null) {
                    return;
                }
                if (!addresses.isEmpty()) {
                    Address found = addresses.get(0);
                    x = found.getLatitude();
                    y = found.getLongitude();
                }
            }
        }
    }


}
