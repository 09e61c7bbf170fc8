/*
 * Checks the slide-out menu of MainActivity for consumers and providers, and logging out from
 * ProfileActivity, against the live backend. signedInMain signs an account in on the device and
 * waits for the map layout to show, which the tests treat as the settings being loaded. openMenu
 * then taps the menu button and returns the menu_list ListView. rows and tap read each row by
 * building it through the list's adapter and reading android.R.id.text1, so they do not depend on
 * layout. Started activities are taken from the shadows and built by hand, and the backend is
 * called directly to confirm effects on the server.
 */
package com.zalrelor.yardmagic.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.AddressConfirmation;
import com.zalrelor.yardmagic.activities.JobHistoryActivity;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.activities.ProfileActivity;
import com.zalrelor.yardmagic.core.request.DBHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 21: the menu of each user type, and logging out from the profile. */
public class MenuTest extends AppTest {

    @Test
    public void consumerMenuHasItsEntriesFeedbackAndVersionAndOpenMapClosesIt() throws Exception {
        // User type 1 is the consumer; its list has two more rows than the provider's.
        MainActivity activity = signedInMain(1);
        ListView list = openMenu(activity);
        assertEquals(Arrays.asList("Open map", "Post new job", "Job management", "Job history",
                "Make a difference", "Manage profile", "Refer a friend"), rows(list));
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());

        activity.findViewById(R.id.provideFeedback).performClick();
        // Feedback opens a chooser around a SENDTO intent; the wrapped intent is pulled from
        // EXTRA_INTENT to check its action and mail address.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@appmaker.example", mail.getDataString());

        // Issue 8: "Open map" closes the menu and the map shows again.
        tap(list, "Open map");
        // Idling lets the fragment transaction commit before the content frame is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        assertEquals(View.VISIBLE, activity.mapLayout.getVisibility());
    }

    /** Issue 14: back on the map through another screen's menu button, one "Open map" shows the map; after
     *  "Post new job" removed the menu, the next screen's menu button opens it again. */
    @Test
    public void menuButtonOfAnotherScreenOpensOneMenu() throws Exception {
        String email = uniqueEmail("menu");
        signedInOnDevice(account(1, email), email);
        // Built with the Robolectric controller rather than startMain because
        // backThroughMenuButton later pauses this same activity and delivers a new intent to it.
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        waitFor("the settings", () -> activity.mapLayout.getVisibility() == View.VISIBLE);
        tap(openMenu(activity), "Job history");
        backThroughMenuButton(screen, JobHistoryActivity.class);
        // The menu is still attached after coming back, so the row is tapped without opening the
        // menu again, and that one tap must clear the content frame.
        tap(activity.findViewById(R.id.menu_list), "Open map");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));

        tap(openMenu(activity), "Post new job");
        shadowOf(Looper.getMainLooper()).idle();
        // With the menu removed by Post new job, the plus button starts AddressConfirmation, whose
        // back button returns to this activity.
        activity.rightButton.performClick();
        backThroughMenuButton(screen, AddressConfirmation.class);
        // The menu list is back in the hierarchy after that second return.
        assertNotNull(activity.findViewById(R.id.menu_list));
    }

    private static void backThroughMenuButton(org.robolectric.android.controller.ActivityController<MainActivity> screen,
                                              Class<? extends Activity> other) {
        // Builds the screen the main activity started and taps its back button. It then delivers
        // the MainActivity intent that button started to the existing activity through pause,
        // newIntent and resume, as when a running activity is brought to the front.
        PostJobTest.open(other).findViewById(R.id.backButton).performClick();
        screen.pause().newIntent(PostJobTest.next(MainActivity.class)).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void providerMenuHasTheProvidersEntries() throws Exception {
        MainActivity activity = signedInMain(2);
        assertEquals(Arrays.asList("Open map", "Job management", "Job history", "Manage profile", "Refer a friend"),
                rows(openMenu(activity)));
    }

    @Test
    public void logOutClearsTheLocalUserAndTheBackendTokenStopsWorking() throws Exception {
        MainActivity activity = signedInMain(1);
        // Token and user id are read before log-out, because the old session is needed afterwards
        // to call the backend.
        String token = ActivityController.user.getAccessToken();
        String userId = "" + ActivityController.user.getUser_id();
        tap(openMenu(activity), "Manage profile");
        Intent profileIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();

        profile.findViewById(R.id.logout).performClick();
        // Log-out completes asynchronously; ActivityController.login turning false marks it done.
        waitFor("the log-out", () -> !ActivityController.login);
        assertNull(DBHandler.getInstance(profile).selectUser());
        Intent main = shadowOf(profile).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The intent the profile started is built into a fresh MainActivity to check the
        // signed-out layout: sign-up shown, menu button gone.
        MainActivity signedOut = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(View.VISIBLE, signedOut.signUp.getVisibility());
        assertEquals(View.GONE, signedOut.menuButton.getVisibility());

        // The old token is sent to an authenticated endpoint, payment-token, which must now refuse
        // it with the session-expired message.
        JSONObject answer = backend("payment-token", "access_token", token, "user_id", userId);
        assertEquals("Your session has expired. Please sign in again.", answer.getString("message"));
    }

    /** A session already ended elsewhere: the backend's message reaches the user, who stays signed in. */
    @Test
    public void logOutWithAnEndedSessionShowsTheBackendsMessage() throws Exception {
        MainActivity activity = signedInMain(1);
        // Ends the session on the backend directly, so the app still holds a token the backend no
        // longer accepts.
        backend("users/logout", "access_token", ActivityController.user.getAccessToken(),
                "user_id", "" + ActivityController.user.getUser_id());
        tap(openMenu(activity), "Manage profile");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        profile.findViewById(R.id.logout).performClick();
        waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your session has expired. Please sign in again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed log-out leaves both the in-memory flag and the stored user row in place.
        assertTrue(ActivityController.login);
        assertNotNull(DBHandler.getInstance(profile).selectUser());
    }

    /** The map screen of a user of the type signed in on the device, once the settings are in. */
    static MainActivity signedInMain(int userType) throws Exception {
        String email = uniqueEmail("menu");
        // skill_level_id is passed for every type; it only matters for providers.
        signedInOnDevice(account(userType, email, "skill_level_id", "1"), email);
        MainActivity activity = startMain();
        waitFor("the settings", () -> activity.mapLayout.getVisibility() == View.VISIBLE);
        return activity;
    }

    private static ListView openMenu(MainActivity activity) {
        // The menu is shown through work posted to the main looper, so the looper is idled before
        // the list is looked up.
        activity.menuButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.menu_list);
        // Fails with the message "the menu" when the button did not attach the list.
        assertNotNull("the menu", list);
        return list;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        return rows;
    }

    static void tap(ListView list, String row) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, list);
            if (((TextView) view.findViewById(android.R.id.text1)).getText().toString().equals(row)) {
                // Passing the built view, its position and the adapter's id runs the list's item
                // click listener as a real tap would.
                list.performItemClick(view, i, adapter.getItemId(i));
                return;
            }
        }
        // No row with that exact text: the test fails here, not later with a confusing null.
        throw new AssertionError("no menu row " + row);
    }
}
