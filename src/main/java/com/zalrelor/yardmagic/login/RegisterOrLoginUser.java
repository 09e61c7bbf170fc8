/*
 * Sends a register or login POST and, for a login, copies the server's answer into the shared app
 * state. The background step posts either plain params or params with a file. On status "ok" for a
 * login it saves the access token and copies the user's id, names and type from the "user" object
 * into ActivityController.user. It then writes those values to the local database and checks the
 * profile image. When the task finishes, a login closes the calling screen with RESULT_OK unless
 * that screen is titled "mainActivity", and a registration is followed by a sign-in with the same
 * user.
 */
package com.zalrelor.yardmagic.login;

import android.app.Activity;
import android.graphics.Bitmap;

import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.request.DBHandler;
import com.zalrelor.yardmagic.core.request.GetJob;
import com.zalrelor.yardmagic.core.request.PostRequestAsync;
import com.zalrelor.yardmagic.core.utils.BitmapUtility;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterOrLoginUser extends PostRequestAsync {
    /**
     * Stays null with the second constructor, so that one always sends a plain post.
     */
    private File file;
    /**
     * isMainActivity is set only by the second constructor and stays false with the first.
     */
    private boolean isLogin,isMainActivity;

    RegisterOrLoginUser(Activity context, String url, HashMap<String, String> paramsRequest, File file, boolean isLogin) {
        super(context, url, paramsRequest);
        this.file = file;
        this.isLogin = isLogin;
    }

    RegisterOrLoginUser(Activity context, String url, HashMap<String, String> paramsRequest,boolean isMainActivity,boolean isLogin) {
        super(context, url, paramsRequest);
        this.isMainActivity = isMainActivity;
        this.isLogin= isLogin;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (file == null) {
            super.doInBackground(voids);
        } else {
            // The file path skips super.doInBackground, so readStatus is called here to set status
            // before the check below.
            this.response = UserLog.getResponseWithFile(getContext(), path, getParamsRequest(), file);
            readStatus();
        }
        if (this.status.equals("ok") && isLogin) {
            // The token and the user fields sit in separate try blocks, so a missing token does
            // not stop the user fields being copied. Inside the second block, a missing key skips
            // every step after it.
            try {
                UserLog.saveAccessToken(response,getContext());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                JSONObject userJson = this.response.getJSONObject("user");
                ActivityController.user.setUser_id(userJson.getInt("id"));
                ActivityController.user.setFirstName(userJson.getString("first_name"));
                ActivityController.user.setLastName(userJson.getString("last_name"));
                ActivityController.user_type_id = userJson.getInt("user_type_id");
                UserLog.setProviderAdrDetailsOnLogin(this.response, userJson);
                DBHandler.getInstance(getContext()).updateIntColumn("user_type", ActivityController.user_type_id, "users");
                DBHandler.getInstance(getContext()).updateUserColumn("first_name", ActivityController.user.getFirstName());
                DBHandler.getInstance(getContext()).updateUserColumn("last_name", ActivityController.user.getLastName());
                DBHandler.getInstance(getContext()).updateIntColumn("id_userDB", ActivityController.user.getUser_id(), "users");
                // Only social logins write the token column; email logins leave it as it was.
                if (ActivityController.user.getLogin_type() != DataSettings.login_credential_types.get("email")) {
                    DBHandler.getInstance(getContext()).updateUserColumn("token", ActivityController.user.getToken());
                }
                ActivityController.setShowMap();
                int imageId = userJson.getInt("image_id");
                Bitmap bitmap = null;
                // Decodes any locally stored profile image bytes and hands them, with the server's
                // image_id, to checkImage. The bitmap stays null when nothing is stored.
                if(ActivityController.user.getProfileImg()!=null){
                     bitmap = BitmapUtility.getImage(ActivityController.user.getProfileImg());
                }
                UserLog.checkImage(bitmap, getContext(), imageId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (this.status.equals("ok")) {
            if (isLogin) {
                if (status.equals("ok")) {
                    //if is called from push notification-will check for message and move to job details
                    if (isMainActivity) {
                        String message = getContext().getIntent().getStringExtra("job_id");
                        if (message != null) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("access_token", ActivityController.user.getAccessToken());
                            params.put("user_id", ActivityController.user.getUser_id() + "");
                            params.put("job_id", message);
                            new GetJob(params, getContext(), "pushNotification").execute();
                        }
                    }
                    // A screen titled "mainActivity" stays open. Any other caller stores the user
                    // in the database, returns RESULT_OK and closes.
                    if (!getContext().getTitle().toString().equals("mainActivity")) {
                        ActivityController.hideKeyboard(getContext(), null);
                        DBHandler.getInstance(getContext()).addUser(ActivityController.user);
                        getContext().setResult(Activity.RESULT_OK);
                        getContext().finish();
                        ActivityController.showToastMessage(getContext(), "You are now logged in.");
                        ActivityController.hideKeyboard(getContext(), null);
                    }
                }
            } else {
                registerUser();
            }
        }
    }


    /**
     * Registration is followed by a sign-in. Email users sign in with their stored password and
     * type id, and social users go through registerToFBOrG with the same request params.
     */
    private void registerUser() {
        if (ActivityController.user.getLogin_type() == DataSettings.login_credential_types.get("email")) {
            UserLog.signIn(ActivityController.user, ActivityController.user.getPassword(), ActivityController.user_type_id, getContext(), false);
        } else {
            UserLog.registerToFBOrG("Sign in screen", getParamsRequest(), ActivityController.user,getContext(), null,null);
        }

    }


}
