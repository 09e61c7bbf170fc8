package com.zalrelor.yardmagic;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.braintreepayments.api.BraintreeFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.model.User;
import com.zalrelor.yardmagic.core.request.DBHandler;
import com.zalrelor.yardmagic.core.request.YMFirebaseMessagingService;
import com.zalrelor.yardmagic.login.UserLog;
import com.zalrelor.yardmagic.stub.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests: the backend stand-in on this machine, the app's static state reset
 * before each test, a wait that runs the main looper while AsyncTasks work, and fixtures that act
 * as other users of the backend (through its HTTP API) or as a user already signed in on the device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PASSWORD = "secret12";
    private static int counter;

    @Before
    public void resetApp() throws Exception {
        BackendServer.start();
        System.clearProperty("yardmagic.showMap");
        System.clearProperty("yardmagic.mapPickingLocation");
        DataSettings.show_map = 1;
        DataSettings.map_picking_location = "map";
        ActivityController.user = new User();
        ActivityController.user_type_id = 1;
        ActivityController.login = false;
        ActivityController.isProvider = false;
        ActivityController.statusHasChanged = false;
        ActivityController.isAppOpen = false;
        ActivityController.showMap = false;
        ActivityController.isJobReviewOpen = false;
        Data.job = new Job();
        Data.paramsJobs = new HashMap<>();
        Data.requestParams.clear();
        Data.imageFiles.clear();
        Data.jobId = 0;
        Data.jobsFromMap.clear();
        Data.providers.clear();
        Data.isNotificationOn = false;
        YMFirebaseMessagingService.job_id = "";
        BraintreeFragment.paidForTests = false;
        clearSingleton(DBHandler.class);
        clearSingleton(com.zalrelor.yardmagic.core.controllers.CreditCardM.class);
    }

    private static void clearSingleton(Class<?> c) throws Exception {
        Field f = c.getDeclaredField("singleton");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds (background tasks go on meanwhile). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the queued work and the running requests finish (for checks that something did not happen). */
    public static void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String uniqueEmail(String name) {
        return name + (++counter) + "." + System.nanoTime() + "@example.com";
    }

    /** A POST form to the backend stand-in, as another device would send it. */
    public static JSONObject backend(String path, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.start() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(read(c.getInputStream()));
    }

    /** A GET to the backend stand-in; pathAndQuery is relative to the base URL. */
    public static JSONObject backendGet(String pathAndQuery) throws Exception {
        return new JSONObject(read(new URL(BackendServer.start() + pathAndQuery).openStream()));
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString("UTF-8");
    }

    /** Registers an e-mail account (user type 1 consumer, 2 provider) and answers its login answer. */
    public static JSONObject account(int userType, String email, String... more) throws Exception {
        String[] base = {"first_name", "Pat", "last_name", "Green", "email", email,
                "value2", UserLog.hashingPassword(PASSWORD), "user_type_id", "" + userType, "login_type_id", "3"};
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        JSONObject answer = backend("users/register", all);
        if (!"ok".equals(answer.getString("status")))
            throw new AssertionError(answer.toString());
        return answer;
    }

    /** Keeps the account on the device as the app does after a sign-in, so the app starts signed in. */
    public static void signedInOnDevice(JSONObject login, String email) throws Exception {
        JSONObject u = login.getJSONObject("user");
        User user = new User();
        user.setFirstName(u.getString("first_name"));
        user.setLastName(u.getString("last_name"));
        user.setEmail(email);
        user.setPassword(UserLog.hashingPassword(PASSWORD));
        user.setUser_id(u.getInt("id"));
        user.setLogin_type(3);
        user.setAccessToken(login.getString("access_token"));
        user.setRefreshToken(login.getString("refresh_token"));
        ActivityController.user_type_id = u.getInt("user_type_id");
        DBHandler.getInstance(RuntimeEnvironment.getApplication()).addUser(user);
    }

    /** An active job posted by another consumer at the given place; answers its id. */
    public static int activeJob(double lat, double lng, String... more) throws Exception {
        JSONObject owner = account(1, uniqueEmail("owner"));
        String[] base = {"access_token", owner.getString("access_token"), "user_id", "" + owner.getJSONObject("user").getInt("id"),
                "published", "1", "charity_flag", "0", "mandatory_picture_flag", "0", "budget", "40",
                "start_time", "8", "end_time", "12", "work_type_and_location", "3", "repost_type_id", "0",
                "skill_level_id", "1", "line1", "1 Main St", "line2", "", "city", "Boston", "state", "MA", "zip", "02108",
                "lat", "" + lat, "lng", "" + lng, "other_work", ""};
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        JSONObject answer = backend("jobs/post", all);
        if (!"ok".equals(answer.getString("status")))
            throw new AssertionError(answer.toString());
        return answer.getJSONObject("job").getInt("id");
    }

    /** Starts the map screen as the launcher does and waits until the map is ready. */
    public static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the map", () -> activity.mMap != null);
        return activity;
    }

    /** Moves the map's camera as the user's drag would; the app reloads the region when it settles. */
    public static void moveMap(MainActivity activity, double lat, double lng) {
        activity.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 12));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
