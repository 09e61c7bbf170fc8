/*
 * Walks the job-posting flow screen by screen: the plus button on MainActivity, then
 * AddressConfirmation, WorkSelectionActivity, PaymentActivity and JobReviewActivity. The stored
 * job is checked through the backend's jobs/list. Each screen is reached by next, which polls the
 * application's started activities until one of the wanted class appears, and by open, which
 * builds that activity. pick and select drive the yard lists and spinners on the work selection
 * screen. In the first test a card payment is declined until the static
 * BraintreeFragment.paidForTests is set.
 */
package com.zalrelor.yardmagic.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.braintreepayments.api.BraintreeFragment;
import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.AddressConfirmation;
import com.zalrelor.yardmagic.activities.JobReviewActivity;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.activities.PaymentActivity;
import com.zalrelor.yardmagic.activities.WorkSelectionActivity;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.request.SendImagesService;
import com.zalrelor.yardmagic.login.SignInActivity;
import com.zalrelor.yardmagic.login.UserLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: post a new job from the map pin through address, work selection and payment to its review. */
public class PostJobTest extends AppTest {

    @Test
    public void postsAJobPickedOnTheMapAndPaidByCard() throws Exception {
        String email = uniqueEmail("poster");
        JSONObject login = account(1, email);
        MainActivity main = onMap(login, email);
        moveMap(main, 42.36, -71.06);
        main.pinButton.performClick();
        WorkSelectionActivity work = pickedAt(main, "12 Oak St", "Boston", "MA", "02108");
        // Two rows of the entire-yard list, one of the back yard and row 8 of the front yard,
        // whose typed text is checked later through other_work.
        pick(work, R.id.entire_yard, 0);
        pick(work, R.id.entire_yard, 1);
        pick(work, R.id.back_yard, 2);
        pick(work, R.id.front_yard, 8);
        type(work, R.id.otherEditText, "Trim the roses");
        work.findViewById(R.id.sendText).performClick();
        select(work, R.id.skillLevel, 2);
        select(work, R.id.timeInterval, 1);
        // The stored job later shows mandatory_picture_flag 1 after this tap.
        work.findViewById(R.id.requestImg).performClick();
        JobSteps.pickPhoto(work, work.findViewById(R.id.addAfterPics), JobSteps.picture("lawn"));
        waitFor("the photo", () -> ((ViewGroup) work.findViewById(R.id.beforePicsLayout)).getChildCount() == 1);
        PaymentActivity pay = toPayment(work);
        type(pay, R.id.textView19, "$45");
        type(pay, R.id.cardNumber, "4111111111111111");
        // The expiry is December of the current two-digit year plus two, so the card is not
        // expired.
        type(pay, R.id.cardExpDate, "12/" + (Calendar.getInstance().get(Calendar.YEAR) % 100 + 2));
        type(pay, R.id.cardCCV, "123");
        type(pay, R.id.cardHolder, "Pat Green");
        pay.findViewById(R.id.postJob).performClick();
        // The first attempt must be declined, with the message taken from BraintreeFragment and no
        // job stored for the account.
        waitFor("declined", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(BraintreeFragment.DECLINED_MESSAGE,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, myJobs(login).length());

        // With the flag set, the same button now posts the job.
        BraintreeFragment.paidForTests = true;
        pay.findViewById(R.id.postJob).performClick();
        Intent review = next(JobReviewActivity.class);
        JSONObject job = myJobs(login).getJSONObject(0);
        // The expected mask is 4 shifted 20 places plus the low bits 1 and 2, which is 4194307.
        assertEquals(1 | 2 | (4 << 20), job.getInt("work_type_and_location"));
        // The typed $45 is stored as the string 45.00.
        assertEquals("45.00", job.getString("budget"));
        assertEquals("{\"other\":[{\"work_location\":\"Front yard\",\"other_text\":\"Trim the roses\"}]}",
                job.getString("other_work"));
        assertEquals(2, job.getInt("skill_level_id"));
        assertEquals(1, job.getInt("mandatory_picture_flag"));
        // Status 1 before the review screen posts the job; after the tap below it becomes 2.
        assertEquals(1, job.getInt("job_status_id"));
        assertEquals(42.36, job.getJSONObject("address").getDouble("lat"), 1e-6);
        // Posting starts SendImagesService for the new job. The test runs that service by hand and
        // then polls the backend until one photo is listed under before.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(job.getInt("id"), upload.getIntExtra("job_id", 0));
        Robolectric.buildService(SendImagesService.class, upload).create().startCommand(0, 1);
        String images = "jobs/images/get?access_token=" + login.getString("access_token") + "&job_id=" + job.getInt("id");
        waitFor("the photo's upload", () -> {
            try {
                return backendGet(images).getJSONObject("images").getJSONArray("before").length() == 1;
            } catch (Exception e) {
                // Checked exceptions from the backend call are rethrown as AssertionError so they
                // can leave the lambda.
                throw new AssertionError(e);
            }
        });

        JobReviewActivity screen = Robolectric.buildActivity(JobReviewActivity.class, review).setup().get();
        assertEquals("$45.00", ((TextView) screen.findViewById(R.id.price)).getText().toString());
        screen.findViewById(R.id.doSomethingJob).performClick();
        waitFor("posted", () -> "Your job was successfully posted!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, myJobs(login).getJSONObject(0).getInt("job_status_id"));

        // Issue 15: a second job from the plus button opens as a draft that can be posted.
        WorkSelectionActivity next = pickedAt(main, "14 Oak St", "Boston", "MA", "02108");
        pick(next, R.id.front_yard, 4);
        PaymentActivity second = toPayment(next);
        type(second, R.id.textView19, "$20");
        // paidForTests is still set from earlier, so PayPal succeeds and leads to a draft review
        // with the post button visible.
        second.findViewById(R.id.paypal).performClick();
        JobReviewActivity draft = Robolectric.buildActivity(JobReviewActivity.class, next(JobReviewActivity.class)).setup().get();
        assertEquals(View.VISIBLE, draft.findViewById(R.id.doSomethingJob).getVisibility());
    }

    @Test
    public void signsInFromThePlusButtonAndPaysWithTheCardOnFile() throws Exception {
        String email = uniqueEmail("carded");
        JSONObject login = account(1, email);
        // Posting with a card nonce gives the account a card on file; the digits in the nonce are
        // the last four the payment screen shows later.
        backend("jobs/post", "access_token", login.getString("access_token"), "budget", "10",
                "payment_method", "card", "payment_method_nonce", "nonce-1881");
        MainActivity main = startMain();
        // The app starts signed out here, so only the settings are awaited.
        waitFor("settings", () -> ActivityController.showMap);
        type(main, R.id.searchEditText, "Denver, CO");
        main.findViewById(R.id.searchButton).performClick();
        waitFor("camera on Denver", () -> Math.abs(main.mMap.getCameraPosition().target.latitude - 39.74) < 0.01);
        main.rightButton.performClick();
        // settle lets the plus button's signed-out prompt appear before its sign-in button is
        // tapped.
        settle();
        main.findViewById(R.id.signIn).performClick();
        Intent signInIntent = next(SignInActivity.class);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        type(signIn, R.id.email_edittext, email);
        type(signIn, R.id.password_edittext, PASSWORD);
        signIn.findViewById(R.id.consumerSignin).performClick();
        waitFor("signed in", signIn::isFinishing);
        // The sign-in result is handed back to the main activity, which then shows the pin.
        shadowOf(main).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), null);
        assertEquals(View.VISIBLE, main.marker.getVisibility());

        WorkSelectionActivity work = pickedAt(main, "5 Pine St", "Denver", "CO", "80202");
        pick(work, R.id.entire_yard, 3);
        PaymentActivity pay = toPayment(work);
        type(pay, R.id.textView19, "$30");
        TextView payWith = pay.findViewById(R.id.payWith);
        assertEquals(View.VISIBLE, payWith.getVisibility());
        assertTrue(payWith.getText().toString().endsWith("**** **** **** 1881"));
        payWith.performClick();
        next(JobReviewActivity.class);
        JSONObject job = myJobs(login).getJSONObject(0);
        assertEquals("30.00", job.getString("budget"));
        // Row 3 of the entire-yard list alone is stored as 8.
        assertEquals(8, job.getInt("work_type_and_location"));
        // The address point comes from the Denver search, checked to 0.01 degrees.
        assertEquals(39.74, job.getJSONObject("address").getDouble("lat"), 0.01);
    }

    /** The morning window is today's 8 AM where the device's zone is a day off UTC and its AM/PM markers aren't English (issue 21). */
    @Test
    public void theTimeWindowIsTodayInTheDevicesZoneAndLanguage() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        // A zone twelve hours from UTC puts the local date a day off the UTC date. At 09:00 UTC,
        // Etc/GMT+12 (twelve hours behind) reads 21:00 the day before; after noon UTC, Etc/GMT-12
        // (twelve hours ahead) reads the next day.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(utcHour < 12 ? "Etc/GMT+12" : "Etc/GMT-12"));
        // Korean AM/PM markers differ from English ones, so any parsing that assumes English text
        // fails.
        Locale.setDefault(Locale.KOREA);
        try {
            WorkSelectionActivity work = Robolectric.buildActivity(WorkSelectionActivity.class).setup().get();
            select(work, R.id.timeInterval, 1);
            Calendar eight = Calendar.getInstance();
            eight.set(Calendar.HOUR_OF_DAY, 8);
            eight.set(Calendar.MINUTE, 0);
            eight.set(Calendar.SECOND, 0);
            // The start time is in seconds; milliseconds are not cleared, but the division by 1000
            // drops them.
            assertEquals(eight.getTimeInMillis() / 1000, Data.job.getStartTime());
        } finally {
            // The JVM defaults are restored even when the assertion fails, so later tests run in
            // the original zone and locale.
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    /** Editing a job, its saved work type is checked, and that row reused for other entries shows theirs (issue 20). */
    @Test
    public void editingChecksTheSavedWorkTypeOnItsRowOnly() {
        // Data.job must hold the saved work type before the screen is built with edit true, since
        // the screen reads it on creation.
        Data.job.setWork_type_and_location(1);
        WorkSelectionActivity work = Robolectric.buildActivity(WorkSelectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WorkSelectionActivity.class).putExtra("edit", true)).setup().get();
        ListView list = work.findViewById(R.id.entire_yard).findViewById(R.id.yardListView);
        ToggleButton mowing = list.getAdapter().getView(0, null, list).findViewById(R.id.imageView2);
        assertTrue(mowing.isChecked());
        for (int row : new int[]{1, 8}) {
            // Row 0's view is passed back as convertView for rows 1 and 8, so the adapter must
            // clear the toggle rather than keep row 0's check.
            View reused = list.getAdapter().getView(row, list.getAdapter().getView(0, null, list), list);
            assertFalse(((ToggleButton) reused.findViewById(R.id.imageView2)).isChecked());
        }
    }

    /** The backend's map_picking_location "manual" (issue 16): the typed address is looked up in the geocoder. */
    @Test
    public void paysWithPayPalForATypedAddress() throws Exception {
        // With manual picking, the typed address is geocoded: the map sits on Boston but the job
        // lands at the Seattle point.
        System.setProperty("yardmagic.mapPickingLocation", "manual");
        String email = uniqueEmail("paypal");
        JSONObject login = account(1, email);
        MainActivity main = onMap(login, email);
        moveMap(main, 42.36, -71.06);
        main.pinButton.performClick();
        WorkSelectionActivity work = pickedAt(main, "3 Pike St", "Seattle", "WA", "98101");
        pick(work, R.id.front_yard, 4);
        PaymentActivity pay = toPayment(work);
        type(pay, R.id.textView19, "$25");
        BraintreeFragment.paidForTests = true;
        pay.findViewById(R.id.paypal).performClick();
        next(JobReviewActivity.class);
        JSONObject job = myJobs(login).getJSONObject(0);
        assertEquals("25.00", job.getString("budget"));
        // Row 4 of the front-yard list alone is stored as 16 shifted 10 places, 16384.
        assertEquals(16 << 10, job.getInt("work_type_and_location"));
        assertEquals(47.6062, job.getJSONObject("address").getDouble("lat"), 1e-6);
        // Logs in again to read the user record; a PayPal payment leaves card_masked_number null.
        assertTrue(backend("users/login", "email", email, "value2", UserLog.hashingPassword(PASSWORD),
                "user_type_id", "1", "login_type_id", "3").getJSONObject("user").isNull("card_masked_number"));
    }

    /** The map screen of a consumer signed in on the device, once the settings are read. */
    static MainActivity onMap(JSONObject login, String email) throws Exception {
        signedInOnDevice(login, email);
        MainActivity main = startMain();
        // ActivityController.showMap turning true marks the settings as read.
        waitFor("settings", () -> ActivityController.showMap);
        return main;
    }

    /** Taps the plus button at the map's centre and confirms the typed address. */
    static WorkSelectionActivity pickedAt(MainActivity main, String line1, String city, String state, String zip) {
        main.rightButton.performClick();
        AddressConfirmation address = open(AddressConfirmation.class);
        type(address, R.id.addressL1, line1);
        type(address, R.id.city, city);
        type(address, R.id.state, state);
        type(address, R.id.zip, zip);
        address.findViewById(R.id.confirm).performClick();
        return open(WorkSelectionActivity.class);
    }

    static PaymentActivity toPayment(WorkSelectionActivity work) {
        work.findViewById(R.id.next).performClick();
        PaymentActivity pay = open(PaymentActivity.class);
        // The payment screen fetches a client token asynchronously; typing and paying before it
        // arrives would run ahead of setup.
        waitFor("payment token", () -> pay.client_token1 != null);
        return pay;
    }

    static JSONArray myJobs(JSONObject login) throws Exception {
        // Returns the consumer's own jobs from the client_jobs array of the jobs/list reply.
        return backend("jobs/list", "access_token", login.getString("access_token"))
                .getJSONArray("client_jobs");
    }

    /** Waits for the app to start an activity of the class and returns the Intent it started. */
    static Intent next(Class<? extends Activity> cls) {
        // A one-element array carries the found intent out of the lambda.
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName(), () -> {
            // getNextStartedActivity consumes each started intent, so intents of other classes are
            // dropped while polling.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    static <T extends Activity> T open(Class<T> cls) {
        // Fails inside next when no activity of the class is started within the wait.
        return Robolectric.buildActivity(cls, next(cls)).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Taps row of a yard's list on the work selection screen, opening the yard's list first. */
    static void pick(Activity a, int yard, int row) {
        View layout = a.findViewById(yard);
        ListView list = layout.findViewById(R.id.yardListView);
        // The yard's list is hidden until its arrow is tapped, and a second tap would close it
        // again.
        if (list.getVisibility() != View.VISIBLE)
            layout.findViewById(R.id.arrow).performClick();
        // Populating the shadow list creates the row views, so the item click can reach them.
        shadowOf(list).populateItems();
        // performItemClick returns false when the row cannot be clicked, which fails the test.
        assertTrue(shadowOf(list).performItemClick(row));
    }

    static void select(Activity a, int id, int position) {
        select(a.getWindow().getDecorView(), id, position);
    }

    /** Chooses an entry of a spinner as the user's tap on it does. */
    static void select(View root, int id, int position) {
        Spinner spinner = root.findViewById(id);
        spinner.setSelection(position);
        // Idling 100 ms lets the posted selection callback run before the position is checked and
        // the screen's effects are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(position, spinner.getSelectedItemPosition());
    }
}
