// Stand-in for the Facebook SDK's LoginManager (the login screen is Facebook's and does not exist
// here). logInWithReadPermissions starts ACTION_LOGIN for result under REQUEST_CODE (the account
// gives what the screen's Intent holds, whatever permissions were asked); the Intent that
// comes back to the activity's onActivityResult, and from there to the CallbackManager, carries the
// Facebook account in the EXTRA_* extras below (a test or the start builds it). RESULT_OK with
// EXTRA_ID is a login; anything else is a cancelled one.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    public static final int REQUEST_CODE = 0xFB10;
    public static final String ACTION_LOGIN = "com.facebook.login.stub.LOGIN";
    public static final String EXTRA_ID = "com.facebook.login.stub.ID";
    public static final String EXTRA_NAME = "com.facebook.login.stub.NAME";
    public static final String EXTRA_EMAIL = "com.facebook.login.stub.EMAIL";
    public static final String EXTRA_PICTURE_URL = "com.facebook.login.stub.PICTURE_URL";

    private static LoginManager instance;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_ID) != null) {
                    callback.onSuccess(new LoginResult(new AccessToken(data.getExtras())));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    /** The stand-in keeps no Facebook session, so there is nothing to forget. */
    public void logOut() {
    }
}
