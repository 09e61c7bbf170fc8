/*
 * Sends the logout request through PostRequestAsync and, once the superclass has handled the
 * response, resets the local session when status is "ok". It removes stored users and jobs from
 * the database, resets the login flags and user, and drops the token and user id from request
 * parameters. The menu is then rebuilt.
 */
package com.zalrelor.yardmagic.core.request;

import android.app.Activity;

import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.model.User;

import java.util.HashMap;

/**
 * Asynchronous task to log out a client or a provider
 */

public class LogOut extends PostRequestAsync {

    public LogOut(final Activity context, String url, HashMap<String, String> params) {
        super(context, url, params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        super.onPostExecute(aVoid);

        // On any other status the local session is left as it was.
        if (status.equals("ok")) {
            ActivityController.login = false;
            DBHandler.getInstance(getContext()).deleteTable("users");
            DBHandler.getInstance(getContext()).deleteTable("jobs");
            ActivityController.user_type_id = 0;
            ActivityController.hideKeyboard(getContext(), null);
            ActivityController.isProvider = false;
            ActivityController.setShowMap();
            ActivityController.user = new User();
            Data.requestParams.remove(Constants.accessToken);
            Data.requestParams.remove("user_id");

            ActivityController.menuListenerFromOthersActivities(getContext(), false);
        }
    }
}
