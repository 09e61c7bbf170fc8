// Stand-in for Google Sign-In's GoogleSignInApi. The sign-in screen is the service's own and does not
// exist here: getSignInIntent names it by ACTION_SIGN_IN, and the Intent that comes back to
// onActivityResult carries the chosen account in the EXTRA_* extras below (a test or the start
// builds it). No Intent, or one without EXTRA_ID (a cancelled sign-in), is not a success.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.stub.SIGN_IN";
    public static final String EXTRA_ID = "com.google.android.gms.auth.api.signin.stub.ID";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.stub.EMAIL";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.stub.DISPLAY_NAME";
    public static final String EXTRA_PHOTO_URL = "com.google.android.gms.auth.api.signin.stub.PHOTO_URL";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return new GoogleSignInResult(null);
        }
        String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_DISPLAY_NAME),
                photoUrl != null ? Uri.parse(photoUrl) : null));
    }
}
