/*
 * Runs one GET of the settings endpoint off the UI thread and keeps the parsed reply and its
 * status in fields that onPostExecute reads afterwards on the UI thread. Only an "ok" status lets
 * the reply be merged into the shared DataSettings tables. The layout step runs after every fetch,
 * whatever its outcome.
 */
package com.zalrelor.yardmagic.core.request;

import android.os.AsyncTask;

import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.core.controllers.MainActivityController;
import com.zalrelor.yardmagic.core.data.DataSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the backend's settings into DataSettings, then shows the map or, when the map is off, the
 * sign-up or menu panel. When the backend cannot be reached the defaults stand.
 */
public class Settings extends AsyncTask<Void, Void, Void> {

    private MainActivity activity;
    private JSONObject json;
    /**
     * Starts empty, so a failed fetch or a reply without "status" never equals "ok" and the merge
     * is skipped.
     */
    private String status = "";

    public Settings(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String url = RequestHandler.Get("settings", new HashMap<String, String>());
        try {
            // A failed read, or a reply without a "status" key, is swallowed here; json may then
            // be null and status stays "".
            json = JsonReader.readJsonFromUrl(url);
            status = json.getString("status");
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The tables are replaced on the UI thread, where the screens read them.
        if (status.equals("ok")) {
            try {
                // putInts merges rather than replaces: keys in the reply overwrite or add entries,
                // while keys the reply leaves out keep their earlier values.
                putInts(json.optJSONObject("user_types"), DataSettings.userTypes);
                putInts(json.optJSONObject("login_types"), DataSettings.login_credential_types);
                putInts(json.optJSONObject("skill_levels"), DataSettings.skillLevels);
                putInts(json.optJSONObject("work_types"), DataSettings.workTypes);
                JSONObject questions = json.optJSONObject("rate_questions");
                if (questions != null) {
                    Iterator<String> keys = questions.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        DataSettings.rateQuestions.put(key, questions.getString(key));
                    }
                }
                if (json.has("map_picking_location")) {
                    DataSettings.map_picking_location = json.getString("map_picking_location");
                }
                if (json.has("show_map")) {
                    DataSettings.show_map = json.getInt("show_map");
                }
                JSONArray reasons = json.optJSONArray("cancel_reasons");
                // A missing array, or one with zero or one entry, leaves cancelMotives as it was;
                // an array of two reasons replaces the whole list with those two.
                if (reasons != null && reasons.length() > 1) {
                    // The list is built before clearing, so a JSONException inside the loop leaves
                    // the old motives untouched.
                    ArrayList<String> motives = new ArrayList<>();
                    for (int i = 0; i < reasons.length(); i++) {
                        motives.add(reasons.getString(i));
                    }
                    DataSettings.cancelMotives.clear();
                    DataSettings.cancelMotives.addAll(motives);
                }
            } catch (JSONException e) {

            }
        }
        // Reached after every fetch, so the screen is laid out even after a failure, then from the
        // default tables.
        ActivityController.setShowMap();
        MainActivityController.getInstance().setMainActivityLayout(activity);
    }

    /**
     * A value that is not a number makes getInt throw. The exception reaches onPostExecute's
     * catch, which skips the rest of the merge, but keys written before it stay written.
     */
    private static void putInts(JSONObject from, HashMap<String, Integer> to) throws JSONException {
        if (from == null)
            return;
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.getInt(key));
        }
    }
}
