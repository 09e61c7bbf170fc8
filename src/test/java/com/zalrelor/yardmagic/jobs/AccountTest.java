package com.zalrelor.yardmagic.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.login.UserLog;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the sign-up, sign-in and profile tests, done as the user does them. */
abstract class AccountTest extends AppTest {

    /** The map screen once its settings have arrived (the map is shown). */
    static MainActivity startReady() {
        MainActivity main = startMain();
        waitFor("settings", () -> main.mapLayout.getVisibility() == View.VISIBLE);
        return main;
    }

    /** Taps "Sign up" on the map screen, then the panel's option; answers the screen started for result. */
    static ShadowActivity.IntentForResult chooseOnSignUpPanel(MainActivity main, int option) {
        click(main, R.id.signUpButton);
        click(main, option);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view that picks a photo, allows storage and returns a gallery picture to the screen. */
    static void pickPhoto(Activity a, int viewId) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(a, viewId);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // A photos app's picture (its provider gives no file path, so the picture is taken as it is).
        Uri uri = Uri.parse("content://com.zalrelor.yardmagic.test.photos/" + System.nanoTime());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The device as after a log-out: the app's state and its local database cleared. */
    void signedOut() throws Exception {
        resetApp();
        RuntimeEnvironment.getApplication().deleteDatabase("YardMagic.db");
    }

    /** The backend's e-mail login answer for the account (as another device signing in). */
    static JSONObject login(String email, String password, int userType) throws Exception {
        return backend("users/login", "email", email, "value2", UserLog.hashingPassword(password),
                "user_type_id", "" + userType, "login_type_id", "3");
    }
}
