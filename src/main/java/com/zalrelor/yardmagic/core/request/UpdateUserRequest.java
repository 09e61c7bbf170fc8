package com.zalrelor.yardmagic.core.request;

import android.app.Activity;

import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.model.User;
import com.zalrelor.yardmagic.login.ProviderPaymentActivity;
import com.zalrelor.yardmagic.login.UserLog;

import java.io.File;
import java.util.HashMap;

/**
 * Sends the profile changes, as a multipart request when a new profile image is given. On "ok"
 * the user's new values are kept in ActivityController.user and the users table.
 */
public class UpdateUserRequest extends PostRequestAsync {

    private File file;
    private User user;

    public UpdateUserRequest(Activity context, String path, HashMap<String, String> paramsRequest, File file, User user) {
        super(context, path, paramsRequest);
        this.file = file;
        this.user = user;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (file == null) {
            super.doInBackground(voids);
        } else {
            this.response = UserLog.getResponseWithFile(getContext(), path, getParamsRequest(), file);
            readStatus();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (status.equals("ok")) {
            ActivityController.user = user;
            DBHandler.getInstance(getContext()).updateUserColumn(DBHandler.FeedEntry.COLUMN_FIRST_NAME, user.getFirstName());
            DBHandler.getInstance(getContext()).updateUserColumn(DBHandler.FeedEntry.COLUMN_LAST_NAME, user.getLastName());
            // The stored hash is what the token renewal signs in with.
            if (user.getPassword() != null) {
                DBHandler.getInstance(getContext()).updateUserColumn(DBHandler.FeedEntry.COLUMN_PASSWORD, user.getPassword());
            }
            if (ActivityController.user_type_id == DataSettings.userTypes.get(Constants.provider) && user.getLocation() != null) {
                DBHandler.getInstance(getContext()).updateProviderLocation(user.getLocation());
            }
            ActivityController.showToastMessage(getContext(), "Your profile has been updated.");
            // The payment screens opened from the profile close once the change is saved.
            if (getContext() instanceof ProviderPaymentActivity && ((ProviderPaymentActivity) getContext()).isProfile) {
                getContext().finish();
            }
        }
    }
}
