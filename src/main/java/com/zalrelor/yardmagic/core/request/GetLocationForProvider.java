/*
 * Finds coordinates for a provider's address and hands them to PaymentDetailsFragment.
 * doInBackground queries the JSON address search and falls back to Geocoder when the first result
 * has no location. onPostExecute reads the status and addresses fields that doInBackground filled:
 * it passes a Location built from x and y to saveDataFromTextFields, or shows an error toast.
 */
package com.zalrelor.yardmagic.core.request;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.fragment.PaymentDetailsFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous task to get location for a provider
 */

public class GetLocationForProvider extends AsyncTask<Void, Void, String> {

    private PaymentDetailsFragment fragment;
    private com.zalrelor.yardmagic.core.model.Address addressProvider;
    private double x, y;
    private List<Address> addresses = new ArrayList<>();
    private Activity activity;
    private ProgressBar progressBar;
    /**
     * Stays "" when the request or parsing fails, which leads onPostExecute to the generic error
     * toast.
     */
    private String status = "";


    public GetLocationForProvider(Activity activity, PaymentDetailsFragment fragment,
            com.zalrelor.yardmagic.core.model.Address addressProvider) {
        this.addressProvider = addressProvider;
        this.activity = activity;
        this.fragment = fragment;
    }


    @Override
    protected void onPreExecute() {
        progressBar = ActivityController.setProgressBar(activity, R.id.provider_payment_details);
    }

    @Override
    protected String doInBackground(Void... voids) {

        // The parts are joined without separators and then all spaces are removed, e.g. "12 Main
        // St" + "Springfield" gives "12MainStSpringfield", which is then encoded for the URL.
        String find_address = addressProvider.getAddress1();
        if ((addressProvider.getAddress2() != null) && (
                !addressProvider.getAddress2().isEmpty())) {
            find_address += addressProvider.getAddress2();

        }
        find_address += addressProvider.getCity();
        // Spaces are removed before Uri.encode, so only the other special characters are escaped.
        find_address = Uri.encode(find_address.replace(" ", ""));

        String url = RequestHandler.searchAddressURL + find_address + "&key=YOUR_API_KEY";
        try {
            JSONObject json = JsonReader.readJsonFromUrl(url);
            status = json.getString("status");
            if (status.equals("OK")) {
                JSONArray resultsArray = json.getJSONArray("results");
                JSONObject resultObject = resultsArray.getJSONObject(0);
                JSONObject geometry = resultObject.getJSONObject("geometry");
                if (geometry.has("location")) {
                    JSONObject location = geometry.getJSONObject("location");
                    x = location.getDouble("lat");
                    y = location.getDouble("lng");
                    // The placeholder only makes addresses non-empty, which onPostExecute treats
                    // as found.
                    addresses.add(new Address(null));

                } else {
                    Geocoder geo = new Geocoder(activity, Locale.US);
                    // Searches by address1 and city with at most two matches; only the first one
                    // is used.
                    addresses = geo.getFromLocationName
                            (addressProvider.getAddress1() + " " + addressProvider.getCity(), 2);
                    if (addresses == null) {
                        // A null list reaches onPostExecute, where the null check shows "No
                        // address has been found."
                        return null;
                    }
                    if (!addresses.isEmpty()) {
                        Address ad = addresses.get(0);
                        x = ad.getLatitude();
                        y = ad.getLongitude();
                    }

                }
            }
        } catch (IOException | JSONException e) {
            // Only the progress bar is hidden here; status keeps its last value, so a failure
            // after status was read as "OK" still takes the OK branch.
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
        if (status.equals("OK")) {
            // With status "OK", the list is empty when the Geocoder fallback found nothing, and
            // x/y are then unusable.
            if (addresses != null && !addresses.isEmpty()) {
                Location location = new Location("");
                location.setLatitude(x);
                location.setLongitude(y);
                fragment.saveDataFromTextFields(location, addressProvider);
            } else {
                ActivityController.showToastMessage(activity, "No address has been found.");
            }
        } else if (status.equals("ZERO_RESULTS")) {
            ActivityController.showToastMessage(activity, "No address has been found.");
        } else {
            ActivityController.showToastMessage(activity, "Something went wrong.Please try again.");
        }
    }

}
