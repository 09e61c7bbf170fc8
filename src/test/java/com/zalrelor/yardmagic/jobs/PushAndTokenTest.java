/*
 * Checks how a push about a job reaches the user and how the sign-in token is kept valid. In the
 * push tests, acceptedByAProvider first has a second, provider account accept the job through the
 * backend. push then hands a message map with job_id and message straight to the app's messaging
 * service. With the map open, the push refreshes the marker's box; with no screen open, it posts
 * one notification whose tap goes through AlertDialogActivity to the map screen and on to the
 * job's review. The token test signs in through the screens, moves the main looper past the
 * token's lifetime and checks the renewed token in memory, in the local database and at the
 * backend.
 */
package com.zalrelor.yardmagic.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.AlertDialogActivity;
import com.zalrelor.yardmagic.activities.JobReviewActivity;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.core.request.DBHandler;
import com.zalrelor.yardmagic.core.request.YMFirebaseMessagingService;
import com.zalrelor.yardmagic.login.SignInActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22 and 23: push messages about a job, and the access token renewed when it expires. */
public class PushAndTokenTest extends AppTest {

    @Test
    public void aPushWhileTheMapIsOpenRefreshesTheJobsBox() throws Exception {
        String email = uniqueEmail("owner");
        JSONObject owner = account(1, email);
        signedInOnDevice(owner, email);
        int jobId = MapTest.ownJob(owner);
        MainActivity activity = startMain();
        // The job's marker is waited for only after the map has been moved to the job's area.
        moveMap(activity, 42.36, -71.06);
        waitFor("the job's marker", () -> MapTest.markerOfJob(activity, jobId) != null);
        activity.mMap.performMarkerClick(MapTest.markerOfJob(activity, jobId));
        View box = activity.findViewById(R.id.markerDetailsView);
        assertEquals("active", MapTest.text(box, R.id.label));

        // The backend changes first, so the push only has to make the screen reload.
        acceptedByAProvider(jobId);
        push(jobId, "A provider accepted your job.");
        // The box stays shown, now reading accepted instead of active.
        waitFor("the box to show the new status", () -> MapTest.text(box, R.id.label).equals("accepted"));
        assertEquals(View.VISIBLE, box.getVisibility());
    }

    @Test
    public void aPushWhileTheAppIsClosedPostsANotificationThatOpensTheJob() throws Exception {
        String email = uniqueEmail("owner");
        JSONObject owner = account(1, email);
        signedInOnDevice(owner, email);
        int jobId = MapTest.ownJob(owner);
        acceptedByAProvider(jobId);
        // No activity has been started in this test, so the push can only show up as a
        // notification.
        push(jobId, "A provider accepted your job.");

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("A provider accepted your job.", shadowOf(notification).getContentText().toString());
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent, which is
        // the one a tap would send.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AlertDialogActivity.class.getName(), tapped.getComponent().getClassName());
        // job_id travels as a string extra, which is why it is compared with the id joined to an
        // empty string.
        assertEquals("" + jobId, tapped.getStringExtra("job_id"));

        AlertDialogActivity alert = Robolectric.buildActivity(AlertDialogActivity.class, tapped).setup().get();
        // AlertDialogActivity passes the job id on to the map screen.
        Intent toMain = shadowOf(alert).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("" + jobId, toMain.getStringExtra("job_id"));
        // The map screen opens signed in, signs in again and opens the pushed job's review.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertEquals(View.VISIBLE, main.menuButton.getVisibility());
        // A one-element array lets the lambda hand out the intent it found.
        Intent[] review = new Intent[1];
        // Each poll takes the next started activity, so intents without a component are passed
        // over until the review's intent arrives.
        waitFor("the job review", () -> (review[0] = shadowOf(main).getNextStartedActivity()) != null
                && review[0].getComponent() != null);
        assertEquals(JobReviewActivity.class.getName(), review[0].getComponent().getClassName());
        assertEquals("accepted", review[0].getStringExtra("type"));
    }

    @Test
    public void theAccessTokenIsRenewedWhenItExpires() throws Exception {
        String email = uniqueEmail("token");
        account(1, email);
        MainActivity main = startMain();
        // No account is signed in on the device here, so the map screen starts signed out and
        // offers the sign-up panel.
        waitFor("the settings", () -> main.mapLayout.getVisibility() == View.VISIBLE);
        main.signUp.performClick();
        // Runs the posted work so that the panel's sign-in button can be clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.signIn).performClick();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) signIn.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) signIn.findViewById(R.id.password_edittext)).setText(PASSWORD);
        signIn.findViewById(R.id.consumerSignin).performClick();
        waitFor("the sign-in", signIn::isFinishing);
        String first = ActivityController.user.getAccessToken();
        // The backend's token lasts an hour (expires_in 3600).

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        waitFor("a new access token", () -> !first.equals(ActivityController.user.getAccessToken()));
        // Lets the renewal's remaining work finish before the stored copy is compared.
        settle();
        String renewed = ActivityController.user.getAccessToken();
        // The renewed token is held both in memory and in the local database.
        assertEquals(renewed, DBHandler.getInstance(main).selectUser().getAccessToken());
        // The backend accepts the renewed token, which shows it is one the backend issued.
        JSONObject answer = backend("payment-token", "access_token", renewed,
                "user_id", "" + ActivityController.user.getUser_id());
        assertEquals("ok", answer.getString("status"));
    }

    private static void acceptedByAProvider(int jobId) throws Exception {
        // Creates a new provider account at skill level 3 that requests the job directly through
        // the backend.
        JSONObject provider = account(2, uniqueEmail("prov"), "skill_level_id", "3");
        JSONObject answer = backend("jobs/request", "access_token", provider.getString("access_token"),
                "user_id", "" + provider.getJSONObject("user").getInt("id"), "job_id", "" + jobId);
        // The answer's text is the failure message, so a refusal shows what the backend said.
        assertEquals(answer.toString(), "ok", answer.getString("status"));
    }

    /** The push service hands the message to the app's service. */
    private static void push(int jobId, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("job_id", "" + jobId);
        data.put("message", message);
        // A service created just for this call receives the message as if the push service had
        // delivered it.
        Robolectric.buildService(YMFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }
}
