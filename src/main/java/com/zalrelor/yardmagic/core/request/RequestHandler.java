/*
 * Static helpers for talking to the app server and the geocoding endpoint. They build GET URLs,
 * send URL-encoded POSTs whose body is parsed as JSON, run multipart uploads on a separate thread
 * that the caller waits for, and post alerts to the UI thread. Both base URLs are read once from
 * system properties, with defaults when the properties are unset.
 */
package com.zalrelor.yardmagic.core.request;

import android.app.Activity;
import android.content.Context;

import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.utils.MultipartUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RequestHandler {

    /**
     * Paths such as "jobs/get" are appended directly, so this value must end with a slash.
     */
    public static final String baseUrl = System.getProperty("yardmagic.baseUrl", "https://api.lawnapp.example/api/v1/");
    public static final String imagePath = "image/get?";

    /**
     * The search address is appended directly after "address=".
     */
    static String searchAddressURL = System.getProperty("yardmagic.geocodeUrl", "https://maps.googleapis.com/maps/api/geocode/json?sensor=true&address=");

    /**
     * Joins the pairs with "&" and puts none after the last, using the counter. For example, {a=1,
     * b=2} with path "jobs/get" gives base + "jobs/get?a=1&b=2", in HashMap iteration order. An
     * empty map leaves a trailing "?".
     */
    static String Get(String path, HashMap<String, String> str_param) {
        int counter = 0;

        String url = baseUrl + path + "?";
        // constructing the url
        for (Map.Entry<String, String> entry : str_param.entrySet()) {
            counter++;

            url +=  entry.getKey() + "=" + entry.getValue();

            if (counter != str_param.size())
                url += "&";
        }

        return url;
    }

    public static JSONObject performPostCall2(String requestURL, HashMap<String, String> postDataParams) {

        // Response lines are concatenated without newlines, which is enough for a JSON body.
        final String[] response = {""};

        URL url;
        JSONObject jsonObj = null;
        try {

            url = new URL(RequestHandler.baseUrl + requestURL);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The connect and read timeouts are each 30,000 ms.
            conn.setConnectTimeout(1000 * 30);
            conn.setReadTimeout(1000 * 30);

            OutputStream os = conn.getOutputStream();

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(getPostDataString(postDataParams));
            writer.flush();
            writer.close();
            os.close();

            int responseCode = conn.getResponseCode();

            // Non-200 replies are still read, from the error stream or else the input stream, so a
            // JSON error body with status and message reaches the caller.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                while ((line = br.readLine()) != null) {
                    response[0] = response[0] + line;
                }
                br.close();

            } else {

                InputStream error = conn.getErrorStream() != null ?
                        conn.getErrorStream()
                        : (conn.getInputStream() != null ?
                        //this block here deals with error strem for logout in which case the error stream is null but the input stream has the result so in order to able to read that result we retrieve it from input stream
                        conn.getInputStream()
                        :
                        null
                );

                if (error != null) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(error));

                    while ((line = br.readLine()) != null) {
                        response[0] = response[0] + line;
                    }
                    br.close();
                }
            }
            conn.disconnect();

            // An empty or non-JSON body throws here. As with any other exception in this method,
            // the result is then null.
            jsonObj = new JSONObject(response[0]);

        } catch (Exception e) {

        }

        return jsonObj;
    }

    /**
     * Can be called from a background thread, because the alert is posted to the activity's UI
     * thread.
     */
    public static void showMessage(final String message, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityController.createAlertDialog(message, activity, false);
            }
        });
    }

    /**
     * Builds an application/x-www-form-urlencoded body in UTF-8, with "&" between entries. For
     * example, {name="a b"} gives "name=a+b". Entries with null values are left out.
     */
    private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            if (entry.getValue() == null)
                continue;

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");

            if (entry.getKey().equals(Constants.value2))        // we just append the value of value 2 because its already encoded
                result.append(entry.getValue());
            else
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }


    /**
     * Runs the multipart upload on a new thread, waits for it and returns the server's answer.
     */
    public static String responsePostUrl(final HashMap<String, String> params, final File file, String path, final Context context) {

        // The one-element array lets the worker thread hand its result back to this method.
        final String url = baseUrl + path;
        final String[] response = {""};
        Thread t =  new Thread(new Runnable() {
            public void run() {

                MultipartUtility multipart;

                try {
                    multipart = new MultipartUtility(url, "UTF-8");

                    multipart.addHeaderField("User-Agent", "CodeJava");
                    multipart.addHeaderField("Test-Header", "Header-Value");

                    for(Map.Entry<String, String> entry : params.entrySet()) {
                            multipart.addFormField(entry.getKey(), entry.getValue());
                    }

                    if (file != null)
                        multipart.addFilePart("image", file);

                    // If any step throws IOException, the result stays "".
                    response[0] = multipart.finish();
                } catch (IOException ex) {

                }
            }
        });
        t.start();
        try {
            // join blocks the calling thread until the upload ends. If the wait is interrupted,
            // whatever the array holds at that moment is returned, possibly "".
            t.join();
        } catch (InterruptedException ignored) {
        }

        return response[0];
    }
}
