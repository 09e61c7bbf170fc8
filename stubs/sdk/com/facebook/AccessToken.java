// Stand-in for the Facebook SDK's AccessToken. It holds the Facebook account it was given for, which
// the stand-in Graph API answers from (see GraphRequest).
package com.facebook;

import android.os.Bundle;

public final class AccessToken {

    final Bundle account;

    /** account: the profile fields under the LoginManager.EXTRA_* names. */
    public AccessToken(Bundle account) {
        this.account = account;
    }
}
