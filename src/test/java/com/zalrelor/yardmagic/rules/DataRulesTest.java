/*
 * Checks three things the data layer must keep. First, a yard and work-type selection survives
 * packing into an int and unpacking. Second, settings from the backend replace DataSettings'
 * tables, while an answer lacking a table leaves it as it was. Third, DBHandler gives back a
 * stored user and stored jobs field for field. The settings test changes DataSettings' static
 * tables, so each test's starting tables are copied when the instance is made and put back
 * afterwards.
 */
package com.zalrelor.yardmagic.rules;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;

import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.model.User;
import com.zalrelor.yardmagic.core.request.DBHandler;
import com.zalrelor.yardmagic.core.request.Settings;
import com.zalrelor.yardmagic.core.utils.BitmapUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules of the settings, the packed work selection and the local database that the jobs rest on. */
public class DataRulesTest extends AppTest {
    /**
     * JUnit makes a new instance for each test, so these copies hold the tables as they were just
     * before that test.
     */
    private final HashMap<String, Integer> workTypes = new HashMap<>(DataSettings.workTypes);
    private final HashMap<String, String> questions = new HashMap<>(DataSettings.rateQuestions);
    private final ArrayList<String> motives = new ArrayList<>(DataSettings.cancelMotives);
    private final int showMap = DataSettings.show_map;

    @After
    public void restoreSettings() {
        // Clearing and refilling, rather than assigning new maps, keeps the same static objects
        // that other code may already hold.
        DataSettings.workTypes.clear();
        DataSettings.workTypes.putAll(workTypes);
        DataSettings.rateQuestions.clear();
        DataSettings.rateQuestions.putAll(questions);
        DataSettings.cancelMotives.clear();
        DataSettings.cancelMotives.addAll(motives);
        DataSettings.show_map = showMap;
    }

    /** The selection as WorkSelectionActivity builds it: yard -> chosen work type -> its value. */
    private static HashMap<String, HashMap<String, Integer>> selection(long pattern) {
        // Bit y*8+t of the pattern selects work type t for yard y, so each yard reads its own
        // 8-bit group; for example, bit 18 is yard 2, work type 2. The last entry of
        // Constants.yard is never selected, and a yard with no selected work gets no entry at all.
        HashMap<String, HashMap<String, Integer>> s = new HashMap<>();
        for (int y = 0; y < Constants.yardTypes.size(); y++)
            for (int t = 0; t < Constants.yard.size() - 1; t++)
                if ((pattern >> (y * 8 + t) & 1) != 0)
                    s.computeIfAbsent(Constants.yardTypes.get(y), k -> new HashMap<>())
                            .put(Constants.yard.get(t), DataSettings.workTypes.get(Constants.yard.get(t)));
        return s;
    }

    @Test
    public void packingWorkTypesAndYardsLosesNothingForAnySelection() {
        // An empty selection packs to 0.
        assertEquals(0, DataSettings.PackWorkTypeAndLocation(selection(0)));
        // The pattern picks work types 0 and 1 in yard 0 and work type 2 in yard 2. The expected
        // int is 3 plus 1<<22, which is 4194307.
        assertEquals(4194307, DataSettings.PackWorkTypeAndLocation(selection(1 | 2 | (4L << 16))));
        // Besides the empty and the full 24-bit patterns, 0x80 and 0x800000 set the top bit of the
        // first and the third group. Seed 11 keeps the 40 random patterns the same on every run.
        List<Long> patterns = new ArrayList<>(List.of(0L, (1L << 24) - 1, 0x80L, 0x800000L));
        Random random = new Random(11);
        for (int i = 0; i < 40; i++)
            patterns.add(random.nextLong() & ((1L << 24) - 1));
        for (long pattern : patterns) {
            HashMap<String, HashMap<String, Integer>> chosen = selection(pattern);
            int packed = DataSettings.PackWorkTypeAndLocation(chosen);
            // Unpacking must list every yard, and under each yard every selectable work type in
            // Constants order, with 0 for work not chosen. The check therefore compares whole key
            // lists and then each value.
            HashMap<String, HashMap<String, Integer>> back = DataSettings.UnpackWorkTypeAndLocation(packed);
            assertEquals(Constants.yardTypes, new ArrayList<>(back.keySet()));
            for (String yard : Constants.yardTypes) {
                assertEquals(Constants.yard.subList(0, Constants.yard.size() - 1), new ArrayList<>(back.get(yard).keySet()));
                for (String work : back.get(yard).keySet()) {
                    Integer want = chosen.getOrDefault(yard, new HashMap<>()).getOrDefault(work, 0);
                    assertEquals(pattern + " " + yard + " " + work, want, back.get(yard).get(work));
                }
            }
            // editing a job packs the unpacked selection again
            assertEquals(packed, DataSettings.PackWorkTypeAndLocation(back));
        }
    }

    @Test
    public void settingsFromTheBackendReplaceTheDefaultsAndMissingTablesKeepThem() throws Exception {
        // The served settings are read straight from the backend, so the expectations follow
        // whatever it answers.
        JSONObject served = backendGet("settings");
        JSONArray reasons = served.getJSONArray("cancel_reasons");
        MainActivity activity = startMain();
        // Starting the main screen loads the settings asynchronously. The wait ends once the
        // cancel reasons match the served list in size and in their first entry.
        waitFor("the settings", () -> DataSettings.cancelMotives.size() == reasons.length()
                && DataSettings.cancelMotives.get(0).equals(reasons.optString(0)));
        assertEquals(reasons.getString(reasons.length() - 1), DataSettings.cancelMotives.get(reasons.length() - 1));
        assertEquals(served.getJSONObject("rate_questions").getString("consumer"),
                DataSettings.rateQuestions.get(Constants.consumer));
        assertEquals(1, DataSettings.show_map);

        // an answer without work types or cancel reasons, and show_map as a JSON int
        served.remove("work_types");
        served.remove("cancel_reasons");
        served.put("show_map", 0);
        // Instead of sending another request, the test sets the task's json and status fields
        // directly and calls onPostExecute through reflection, so the edited answer is applied as
        // if the backend had sent it.
        Settings settings = new Settings(activity);
        for (String[] f : new String[][]{{"json", null}, {"status", "ok"}}) {
            Field field = Settings.class.getDeclaredField(f[0]);
            field.setAccessible(true);
            field.set(settings, f[1] == null ? served : f[1]);
        }
        Method post = Settings.class.getDeclaredMethod("onPostExecute", Void.class);
        post.setAccessible(true);
        post.invoke(settings, (Void) null);
        // A show_map of 0 must reach both DataSettings and ActivityController. The cancel reasons
        // keep the length they had after the first load.
        assertEquals(0, DataSettings.show_map);
        assertFalse(ActivityController.showMap);
        assertEquals(reasons.length(), DataSettings.cancelMotives.size());
        // The work types keep one bit per type; for example, the third type holds 4.
        for (int i = 0; i < Constants.yard.size() - 1; i++)
            assertEquals(Integer.valueOf(1 << i), DataSettings.workTypes.get(Constants.yard.get(i)));
    }

    @Test
    public void localDatabaseGivesBackTheSignedInUserAndTheStoredJobs() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        // A 3 by 2 bitmap with six distinct pixels lets the round trip through bytes be checked
        // pixel by pixel.
        Bitmap photo = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, 0xFF336699};
        photo.setPixels(colors, 0, 3, 0, 0, 3, 2);
        User user = new User();
        user.setFirstName("Ann");
        user.setLastName("Lee");
        user.setEmail("ann@example.com");
        user.setPassword("hash");
        user.setUser_id(41);
        user.setLogin_type(2);
        user.setToken("fb-77");
        user.setAccessToken("at-1");
        user.setRefreshToken("rt-1");
        user.setProfileImg(BitmapUtility.getBytes(photo));
        Location place = new Location("");
        place.setLatitude(42.36);
        place.setLongitude(-71.06);
        user.setLocation(place);
        // The user type is 2 while saving and is set to 1 afterwards. Reading the user back must
        // restore 2, which shows the type was stored with the user.
        ActivityController.user_type_id = 2;
        // Nothing counts as signed in before the user is added.
        assertFalse(db.isUserLogin());
        db.addUser(user);
        ActivityController.user_type_id = 1;

        User back = db.selectUser();
        assertTrue(db.isUserLogin());
        assertEquals(2, ActivityController.user_type_id);
        assertEquals("Ann Lee ann@example.com hash 41 2 fb-77 at-1 rt-1",
                back.getFirstName() + " " + back.getLastName() + " " + back.getEmail() + " " + back.getPassword() + " "
                        + back.getUser_id() + " " + back.getLogin_type() + " " + back.getToken() + " "
                        + back.getAccessToken() + " " + back.getRefreshToken());
        assertEquals(42.36, back.getLocation().getLatitude(), 1e-9);
        assertEquals(-71.06, back.getLocation().getLongitude(), 1e-9);
        Bitmap picture = BitmapUtility.getImage(back.getProfileImg());
        assertEquals("3x2", picture.getWidth() + "x" + picture.getHeight());
        // The pixels were set row by row with a stride of 3, so index i sits at column i%3, row
        // i/3; for example, i=4 is column 1, row 1, which is black.
        for (int i = 0; i < colors.length; i++)
            assertEquals(colors[i], picture.getPixel(i % 3, i / 3));

        // jobs as GetUserJobsAsync stores them (added, or updated when present), read back as the offline list reads them
        String token = account(2, uniqueEmail("reader")).getString("access_token");
        // The two jobs differ in their charity, budget, repetition and repost values, so those
        // columns are checked with values that are not the defaults.
        int[] ids = {activeJob(42.36, -71.06, "charity_flag", "1", "charity_text", "Help Ann", "budget", "0",
                "repost_type_id", "1", "timestamp", "1900000000"),
                activeJob(42.36, -71.06, "repost_type_id", "5", "repetitions", "9", "mandatory_picture_flag", "1")};
        List<Job> jobs = new ArrayList<>();
        for (int id : ids) {
            Job job = new Job();
            assertTrue(job.loadFromJson(backendGet("jobs/get?job_id=" + id + "&access_token=" + token).getJSONObject("job")));
            jobs.add(job);
            // Each job must be absent before it is added, which gives the later presence check its
            // meaning.
            assertEquals(false, db("isJobInDB", long.class, (long) job.getJobID()));
            db("addJob", Job.class, job);
        }
        // Changing the status and the provider and then updating checks that updateJob overwrites
        // the row that isJobInDB finds.
        jobs.get(0).setJobStatusId(3);
        jobs.get(0).setProviderId(5);
        assertEquals(true, db("isJobInDB", long.class, (long) jobs.get(0).getJobID()));
        db("updateJob", Job.class, jobs.get(0));
        @SuppressWarnings("unchecked")
        List<Job> stored = (List<Job>) db("selectJobs", null, null);
        // Exactly two jobs come back, and each is matched by id, so the stored order does not
        // matter.
        assertEquals(2, stored.size());
        for (Job want : jobs) {
            Job got = stored.stream().filter(j -> j.getJobID() == want.getJobID()).findFirst().get();
            assertEquals(describe(want), describe(got));
        }
    }

    /** The jobs table's calls are the app's own (package core.request), reached as GetUserJobsAsync calls them. */
    private static Object db(String name, Class<?> type, Object arg) throws Exception {
        // A null type means a method with no parameter, called without an argument; setAccessible
        // lets the test call methods that are not public.
        Method m = type == null ? DBHandler.class.getDeclaredMethod(name) : DBHandler.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        return type == null ? m.invoke(db) : m.invoke(db, arg);
    }

    /** Every field the jobs table keeps, as the offline list and the job review read them. */
    private static String describe(Job j) {
        // Joining the fields with "|" turns the comparison into one string, so a failing assertion
        // shows every field of both jobs side by side.
        return j.getJobID() + "|" + j.getJobStatusId() + "|" + j.getProviderId() + "|" + j.getCharity_flag() + "|"
                + j.getCharityText() + "|" + j.getWork_type_and_location() + "|" + j.getRequestImg() + "|"
                + j.getPrefSkillPos() + "|" + j.getStartTime() + "|" + j.getEndTime() + "|" + j.getRating() + "|"
                + j.getTotal() + "|" + j.getAddress().getAddress1() + "|" + j.getAddress().getZip() + "|"
                + j.getTimeRepost() + "|" + j.getRepetitions() + "|" + j.getRepost() + "|" + j.getLastChangeTime() + "|"
                + j.getOwning_user_id() + "|" + j.getOtherWork();
    }
}
