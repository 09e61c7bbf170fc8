/*
 * Shared fixtures of the job tests, of three kinds. The first is backend calls made as other
 * devices (post, step, job, held). The second is the signed-in session written straight into
 * ActivityController's static fields. The third is screens built as the app builds them, with
 * helpers that read started intents, texts and dialogs. Backend writes go through ok, which puts
 * the caller's key/value pairs after a fixed base and fails the test unless the answer's status is
 * ok. offline swaps the default ProxySelector for the body's run and puts the old one back.
 */
package com.zalrelor.yardmagic.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.zalrelor.yardmagic.activities.*;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.model.User;
import com.zalrelor.yardmagic.stub.BackendServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import static com.zalrelor.yardmagic.AppTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fixtures of the job tests: other devices' backend calls, the signed-in session, screens opened as the app opens them. */
public final class JobSteps {

    /**
     * base and more are flat key, value, key, value arrays joined in that order; the whole answer
     * is the assertion message, so a failing call shows what the backend said.
     */
    private static JSONObject ok(String path, String[] base, String[] more) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(base));
        all.addAll(Arrays.asList(more));
        JSONObject answer = backend(path, all.toArray(new String[0]));
        assertEquals(answer.toString(), "ok", answer.getString("status"));
        return answer;
    }

    /** A job of the consumer of this login answer ("published","0" leaves a draft); answers its id. */
    public static int post(JSONObject login, String... more) throws Exception {
        // The defaults describe a published job with budget 40 at 1 Main St, Boston; pairs in
        // more, such as published 0 or line1, come after them. The new id is read from the
        // answer's job object.
        return ok("jobs/post", new String[]{"access_token", login.getString("access_token"), "published", "1",
                "charity_flag", "0", "mandatory_picture_flag", "0", "budget", "40", "start_time", "8", "end_time", "12",
                "work_type_and_location", "3", "repost_type_id", "0", "skill_level_id", "1", "line1", "1 Main St",
                "line2", "", "city", "Boston", "state", "MA", "zip", "02108", "lat", "42.36", "lng", "-71.06",
                "other_work", ""}, more).getJSONObject("job").getInt("id");
    }

    /** jobs/request, jobs/start, ... by that user's device. */
    public static void step(JSONObject login, int jobId, String path, String... more) throws Exception {
        // Only the token and the job id are fixed; extra pairs such as reason_id or rating follow
        // them.
        ok(path, new String[]{"access_token", login.getString("access_token"), "job_id", "" + jobId}, more);
    }

    public static JSONObject job(JSONObject login, int jobId) throws Exception {
        // Reads the job as that user's device would; getJSONObject throws when the answer has no
        // job object, as after a delete.
        return backendGet("jobs/get?access_token=" + login.getString("access_token") + "&job_id=" + jobId).getJSONObject("job");
    }

    /** A field the backend keeps with the job but never sends back (cancel reason, rate answer). */
    public static String held(int jobId, String key) throws Exception {
        // Reflection reaches the stub's static jobs map, keyed by job id, then the per-job map in
        // its field f; an unknown id gives null here and the next line then throws.
        Field table = BackendServer.class.getDeclaredField("jobs");
        table.setAccessible(true);
        Object job = ((Map<?, ?>) table.get(null)).get(jobId);
        Field fields = job.getClass().getDeclaredField("f");
        fields.setAccessible(true);
        return (String) ((Map<?, ?>) fields.get(job)).get(key);
    }

    /** The session as the app holds it once a sign-in answer was read. */
    public static void session(JSONObject login) throws Exception {
        // Only the id, names and token are copied into a new User, then the static flags are set,
        // with user_type_id 2 marking a provider.
        JSONObject u = login.getJSONObject("user");
        User user = new User();
        user.setUser_id(u.getInt("id"));
        user.setFirstName(u.getString("first_name"));
        user.setLastName(u.getString("last_name"));
        user.setAccessToken(login.getString("access_token"));
        ActivityController.user = user;
        ActivityController.user_type_id = u.getInt("user_type_id");
        ActivityController.isProvider = u.getInt("user_type_id") == 2;
        ActivityController.login = true;
    }

    /** The job review opened as the job lists open it: Data.job read from the backend, its status name as "type". */
    public static JobReviewActivity review(JSONObject login, int jobId, boolean mainActivity) throws Exception {
        // loadFromJson must succeed or the test fails; the status id is turned into the type name
        // through Constants.jobStatus.
        Job job = new Job();
        assertTrue(job.loadFromJson(job(login, jobId)));
        Data.job = job;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobReviewActivity.class)
                .putExtra("type", Constants.jobStatus.get(job.getJobStatusId())).putExtra("mainActivity", mainActivity);
        return Robolectric.buildActivity(JobReviewActivity.class, intent).setup().get();
    }

    public static JobHistoryActivity list(Intent intent) {
        // The adapter is set only after the jobs arrive, so this waits for it before callers read
        // list.jobs or rows.
        JobHistoryActivity list = Robolectric.buildActivity(JobHistoryActivity.class, intent).setup().get();
        waitFor("the job list", () -> list.listAdapter != null);
        return list;
    }

    public static List<Integer> ids(JobHistoryActivity list) {
        // Job ids in the order of list.jobs, the order that row relies on.
        return list.jobs.stream().map(Job::getJobID).collect(Collectors.toList());
    }

    /** The next screen of that class the app started. */
    public static Intent started(Class<?> screen) {
        // Started intents are taken from the application's queue one at a time. Those of other
        // classes are dropped and cannot be found by a later call, and an emptied queue fails the
        // test.
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (i.getComponent().getClassName().equals(screen.getName()))
                return i;
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        // Searching from the decor view covers the whole window.
        return text(a.getWindow().getDecorView(), id);
    }

    public static String dialogMessage() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With no dialog shown the answer is an empty string, so waitFor conditions can call
        // equals on it without a null check.
        return d == null ? "" : shadowOf(d).getMessage().toString();
    }

    /** Taps the add-photo button, the storage permission granted, and answers the picker with the photo file. */
    public static void pickPhoto(Activity activity, View addButton, File photo) {
        // Storage permission is granted before the click. The picker must have been started with
        // request code 10, and it is answered with the photo file's Uri.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addButton.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    public static File picture(String name) throws Exception {
        // Writes a 40 by 30 PNG into the cache directory, replacing any file of that name.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /** Runs the body while the device cannot reach the backend (every connection goes to a closed port); answers its result. */
    public static <T> T offline(Callable<T> body) throws Exception {
        int closed;
        // Binding to port 0 takes a free port, and closing the socket leaves nothing listening
        // there, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        ProxySelector before = ProxySelector.getDefault();
        // ProxySelector.of sends every connection that consults the default selector to that
        // address; the earlier selector is restored in finally, even when the body throws.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", closed)));
        try {
            return body.call();
        } finally {
            ProxySelector.setDefault(before);
        }
    }
}
