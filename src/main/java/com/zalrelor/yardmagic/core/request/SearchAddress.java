/*
 * Geocodes an address typed by the user and moves the map to it. The task shows a progress bar,
 * requests the geocoding endpoint in the background and takes the viewport of the first result. On
 * the UI thread it animates the camera to that viewport. A status other than "OK" produces a "no
 * results" alert, and logged-in non-providers also get a pin.
 */
package com.zalrelor.yardmagic.core.request;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.core.data.MapAdjust;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAddress extends AsyncTask<String, Void, Void> {

    /**
     * Both corners stay null when the result has no viewport. The camera then does not move and no
     * alert is shown.
     */
    private LatLng southwest;
    private LatLng northeast;
    private MainActivity context;
    private String address;
    private GoogleMap mMap;
    /**
     * Stays null when the request or parse fails before the status is read, which leads to the "no
     * results" alert.
     */
    private String status;
    private ProgressBar progressBar;

    public SearchAddress(MainActivity context, String address, GoogleMap mMap) {

        this.context = context;
        this.address = address;
        this.mMap = mMap;
    }

    @Override
    protected void onPreExecute() {
        progressBar = ActivityController.setProgressBar(context, R.id.rL);
    }

    @Override
    protected Void doInBackground(String... params) {
        String url = RequestHandler.searchAddressURL + address;
        try {
            JSONObject json = JsonReader.readJsonFromUrl(url);

            status = json.getString("status");
            // The geocoding status is compared case-sensitively with "OK", unlike the app server's
            // "ok".
            if (status.equals("OK")) {

                // Only the first result is used. A missing results entry throws JSONException and
                // leaves the corners null.
                JSONObject geometry = json.getJSONArray("results").getJSONObject(0).getJSONObject("geometry");

                if (geometry.has("viewport")) {  //if geometry has boundary
                    JSONObject viewport = geometry.getJSONObject("viewport");

                    JSONObject northeastJson = viewport.getJSONObject("northeast");
                    JSONObject southwestJson = viewport.getJSONObject("southwest");

                    northeast = new LatLng(northeastJson.getDouble("lat"), northeastJson.getDouble("lng"));
                    southwest = new LatLng(southwestJson.getDouble("lat"), southwestJson.getDouble("lng"));
                }
            }
        } catch (IOException e) {

        } catch (JSONException e) {

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        progressBar.setVisibility(View.GONE);

        if (status != null && status.equals("OK")) {
            if (southwest != null && northeast != null) {
                LatLngBounds bounds = new LatLngBounds(southwest, northeast);
                // The bounds are fitted with 10 pixels of padding.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));

                if (ActivityController.login && !ActivityController.isProvider)
                    MapAdjust.setPinOnMap(context, 0, true);
            }
        } else {
            ActivityController.createAlertDialog("There are no results that match your search", context, false);
        }
    }
}
