package com.zalrelor.yardmagic.core.data;

import android.content.Context;

import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.model.Address;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.model.User;
import com.zalrelor.yardmagic.core.request.GetJob;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The state shared by the screens during one run.
 */
public class Data {

    // the job being posted or shown
    public static Job job = new Job();
    // params of the job request being built
    public static HashMap<String, String> paramsJobs = new HashMap<>();
    // params of the map requests (visible region, user id and token)
    public static HashMap<String, String> requestParams = new HashMap<>();
    // image files waiting to be uploaded with the job
    public static ArrayList<File> imageFiles = new ArrayList<>();
    public static String photoFromCameraPath = "";
    // the job whose details box is open on the map, 0 for none
    public static int jobId;
    // marker id -> job / provider shown by that marker
    public static HashMap<String, Job> jobsFromMap = new HashMap<>();
    public static HashMap<String, User> providers = new HashMap<>();
    // a push message about a job arrived
    public static boolean isNotificationOn = false;
    public static String device_token = "";

    /**
     * The address fields under prefix + line1, line2, city, state (the two-letter code) and zip.
     */
    public static void putAddressParams(HashMap<String, String> params, Address address, String prefix) {
        params.put(prefix + "line1", address.getAddress1());
        params.put(prefix + "line2", address.getAddress2());
        params.put(prefix + "city", address.getCity());
        params.put(prefix + "state", address.getStateCod());
        params.put(prefix + "zip", address.getZip());
    }

    /**
     * A provider's address: its own address (with lat and lng when located), or else the bank
     * account's address under "payment_"; for a business also the business fields.
     */
    public static void putProviderAddressParams(HashMap<String, String> params, Address address,
                                                boolean isBusiness, boolean isProviderAddress) {
        if (isProviderAddress) {
            putAddressParams(params, address, "");
            if (address.getLat() != 0 || address.getLng() != 0) {
                params.put("lat", "" + address.getLat());
                params.put("lng", "" + address.getLng());
            }
        } else {
            putAddressParams(params, address, "payment_");
        }
        // The second line is optional: an empty one is left out, as the payment form refuses
        // empty values.
        if (address.getAddress2().isEmpty()) {
            params.remove(isProviderAddress ? "line2" : "payment_line2");
        }
        if (isBusiness) {
            params.put("business_name", address.getBusinessName());
            params.put("business_license", address.getBusinessLicense());
            params.put("federal_number", address.getBusinessFederalNumber());
            params.put("is_business", "1");
        }
    }

    /**
     * Fetches the job, so that the open screens refresh with it.
     */
    public static void requestGetJob(String jobId, Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put(Constants.accessToken, ActivityController.user.getAccessToken());
        params.put("user_id", ActivityController.user.getUser_id() + "");
        params.put("job_id", jobId);
        new GetJob(params, context, "appIsOpen").execute();
    }
}
