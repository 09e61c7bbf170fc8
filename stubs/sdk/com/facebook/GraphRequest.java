// Stand-in for the Facebook SDK's GraphRequest (the Graph API is Facebook's server). The "me" request
// answers, from the account the access token was given for, the fields named in its "fields"
// parameter: id, name, email and picture (as picture.data.url); a field the account lacks (an
// account without an e-mail) is left out. The answer comes on the main thread, without error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(answerMe(), new GraphResponse());
            }
        });
    }

    private JSONObject answerMe() {
        Bundle account = accessToken.account;
        JSONObject me = new JSONObject();
        try {
            for (String field : parameters.getString("fields").split(",")) {
                switch (field) {
                    case "id":
                        putIfSet(me, "id", account.getString(LoginManager.EXTRA_ID));
                        break;
                    case "name":
                        putIfSet(me, "name", account.getString(LoginManager.EXTRA_NAME));
                        break;
                    case "email":
                        putIfSet(me, "email", account.getString(LoginManager.EXTRA_EMAIL));
                        break;
                    case "picture":
                        String url = account.getString(LoginManager.EXTRA_PICTURE_URL);
                        if (url != null) {
                            me.put("picture", new JSONObject().put("data", new JSONObject().put("url", url)));
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            // put fails only for a null name or a non-finite number; neither occurs here.
            throw new IllegalStateException(e);
        }
        return me;
    }

    private static void putIfSet(JSONObject object, String name, String value) throws JSONException {
        if (value != null) {
            object.put(name, value);
        }
    }
}
