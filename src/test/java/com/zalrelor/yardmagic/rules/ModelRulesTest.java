/*
 * Exercises five rules of the app's model and utility code, each test standing alone: a job
 * fetched through the backend's jobs/get route and read by Job.loadFromJson, the message text
 * ActivityController.createAlertDialog builds from JSON, bracketed and plain input, the toasts of
 * Utility.zipAndStateAreCorrect, the output of UserLog.hashingPassword, and content equality of
 * Address. Only the first test talks to the backend, through activeJob, account, uniqueEmail and
 * backendGet inherited from AppTest. The others need just a Robolectric activity or the
 * application context. Loops over tables of inputs pass the input as the assertion message, so a
 * failure names the row that broke.
 */
package com.zalrelor.yardmagic.rules;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.model.Address;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.utils.Utility;
import com.zalrelor.yardmagic.login.UserLog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the models and checks that the jobs rest on: job JSON, dialogs, address checks, hashing. */
public class ModelRulesTest extends AppTest {

    @Test
    public void jobIsReadFromTheBackendAnswerAndDroppedWhenAFieldIsMissing() throws Exception {
        // After the latitude and longitude the arguments are key and value pairs. other_work is
        // itself JSON whose other array ties a work_location to its other_text, which
        // getOtherWorkMAp later returns keyed by location.
        int id = activeJob(42.36, -71.06, "charity_flag", "1", "charity_text", "Help Ann", "charity_name", "Ann",
                "charity_phone", "555-111-2222", "repost_type_id", "5", "repetitions", "9", "line2", "Apt 2",
                "other_work", "{\"other\":[{\"work_location\":\"Back yard\",\"other_text\":\"Fence\"}]}");
        // The job is read back with the access token of the account created on this line.
        String token = account(2, uniqueEmail("reader")).getString("access_token");
        JSONObject answer = backendGet("jobs/get?job_id=" + id + "&access_token=" + token).getJSONObject("job");
        Job job = new Job();
        assertTrue(job.loadFromJson(answer));
        assertEquals(id, job.getJobID());
        // Fifteen getters are joined by spaces into one string, so a mismatch shows which position
        // moved. Values not passed above, such as the leading 3, the 8 and 12 times and the 40
        // total, come from activeJob itself. charity_name and charity_phone are expected back
        // through getName and getPhone.
        assertEquals("3 1 1 8 12 40 0 2 0 5 9 Help Ann Ann 555-111-2222 Fence",
                job.getWork_type_and_location() + " " + job.getCharity_flag() + " " + job.getPrefSkillPos() + " "
                        + job.getStartTime() + " " + job.getEndTime() + " " + job.getTotal() + " " + job.getRequestImg()
                        + " " + job.getJobStatusId() + " " + job.getProviderId() + " " + job.getRepost() + " "
                        + job.getRepetitions() + " " + job.getCharityText() + " " + job.getName() + " "
                        + job.getPhone() + " " + job.getOtherWorkMAp().get("Back yard"));
        Address a = job.getAddress();
        // Both getState and getStateCod are expected to give the two-letter code, and address2 to
        // carry the line2 pair passed to activeJob.
        assertEquals("1 Main St|Apt 2|Boston|MA|MA|02108", a.getAddress1() + "|" + a.getAddress2() + "|" + a.getCity()
                + "|" + a.getState() + "|" + a.getStateCod() + "|" + a.getZip());
        assertEquals(42.36, job.getLat(), 1e-9);
        assertEquals(-71.06, job.getLng(), 1e-9);

        // Each of these fields, when absent, must make loadFromJson return false. A name starting
        // with address. points into the nested address object.
        String[] required = {"work_type_and_location", "mandatory_picture_flag", "charity_flag", "start_time",
                "end_time", "budget", "skill_level_id", "job_status_id", "provider_id", "repost_type_id", "repetitions",
                "address", "updated_at", "owning_user_id", "charity_text", "charity_name", "charity_phone", "other_work",
                "address.line1", "address.line2", "address.city", "address.state", "address.zip", "address.lat",
                "address.lng"};
        for (String key : required) {
            // Each round copies the full answer through toString, so only that round's key is
            // missing and earlier removals do not carry over.
            JSONObject lacking = new JSONObject(answer.toString());
            // substring(8) drops the eight characters of address., turning address.lat into lat
            // inside the nested object.
            if (key.startsWith("address."))
                lacking.getJSONObject("address").remove(key.substring(8));
            else
                lacking.remove(key);
            // The key is the assertion message, so a field that still loads is named in the
            // failure.
            assertFalse(key, new Job().loadFromJson(lacking));
        }
    }

    @Test
    public void alertDialogShowsJsonValuesAndArraysAsPlainText() {
        // setup() drives the activity through create, start and resume, so a dialog can be shown
        // over it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These are input and expected message pairs. A JSON object's values are listed, each
        // followed by a space and a newline, and the brackets around a list are dropped. Text that
        // starts with a brace but does not parse gives the generic message, and plain text is
        // shown unchanged.
        String[][] cases = {
                {"{\"email\":\"This email is taken.\",\"zip\":\"Bad zip.\"}", "This email is taken. \nBad zip. \n"},
                {"[The card was declined., Try again.]", "The card was declined., Try again."},
                {"{not json}", "Something went wrong.Please try again."},
                {"Incorrect e-mail or password.", "Incorrect e-mail or password."}};
        for (String[] c : cases) {
            AlertDialog dialog = ActivityController.createAlertDialog(c[0], activity, false);
            // The dialog is expected to be showing already once createAlertDialog returns, without
            // a separate show() call.
            assertTrue(dialog.isShowing());
            assertEquals(c[1], shadowOf(dialog).getMessage().toString());
        }
    }

    @Test
    public void zipAndStateMustBeAStateNameOrCodeAndAFiveDigitZip() {
        Context context = RuntimeEnvironment.getApplication();
        // A full state name and a two-letter code are both accepted, and a zip may carry a
        // four-digit suffix after a hyphen.
        assertTrue(Utility.zipAndStateAreCorrect("Massachusetts", "02108", context));
        assertTrue(Utility.zipAndStateAreCorrect("MA", "02108-1234", context));
        // Neither valid call may raise a toast, so the latest toast is still null here.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Each row holds a state, a zip and the expected toast. The rows are an unknown state, a
        // four-digit zip, a zip with a trailing letter, and both empty, which gets one message
        // naming both fields.
        String[][] wrong = {{"Atlantis", "02108", "Please enter a valid state."},
                {"MA", "2108", "Please enter a valid zip code."},
                {"Massachusetts", "02108x", "Please enter a valid zip code."},
                {"", "", "Please enter a valid state and zip code."}};
        for (String[] w : wrong) {
            assertFalse(w[0] + " " + w[1], Utility.zipAndStateAreCorrect(w[0], w[1], context));
            // Only the latest toast is read, so every row must raise its own.
            assertEquals(w[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void passwordHashIsTheSameForTheSameTextAndEmptyStaysEmpty() throws Exception {
        String hash = UserLog.hashingPassword(PASSWORD);
        // A String built anew from the characters is a distinct object with equal content, so
        // equal hashes show the result depends on the text alone.
        assertEquals(hash, UserLog.hashingPassword(new String(PASSWORD.toCharArray())));
        // The hash must be 64 lowercase hex digits, that is 32 bytes written out, and it is passed
        // as the message so a wrong form is shown.
        assertTrue(hash, hash.matches("[0-9a-f]{64}"));
        assertNotEquals(hash, UserLog.hashingPassword(PASSWORD + "3"));
        // Empty input is expected to give an empty string rather than a hash of no text.
        assertEquals("", UserLog.hashingPassword(""));
    }

    @Test
    public void addressesAreEqualByContentSoAnUnchangedAddressIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        // The arguments run line1, line2, city, zip, state, then the context, so zip comes before
        // state.
        Address typed = new Address("1 Main St", "Apt 2", "Boston", "02108", "Massachusetts", context);
        Address again = new Address("1 Main St", "Apt 2", "Boston", "02108", "Massachusetts", context);
        // The constructor is expected to turn the full state name into its code.
        assertEquals("MA", typed.getStateCod());
        assertEquals(typed, again);
        // Equal objects must share a hash code, as the Object contract requires, or hash-based
        // collections would treat them as different.
        assertEquals(typed.hashCode(), again.hashCode());
        // Each row differs from typed in exactly one field, in constructor order. An empty line2
        // counts as a change, and the last row changes only the state.
        String[][] changed = {{"2 Main St", "Apt 2", "Boston", "02108", "Massachusetts"},
                {"1 Main St", "", "Boston", "02108", "Massachusetts"},
                {"1 Main St", "Apt 2", "Salem", "02108", "Massachusetts"},
                {"1 Main St", "Apt 2", "Boston", "02109", "Massachusetts"},
                {"1 Main St", "Apt 2", "Boston", "02108", "Maine"}};
        for (String[] c : changed)
            assertNotEquals(String.join(",", c), typed, new Address(c[0], c[1], c[2], c[3], c[4], context));
    }
}
