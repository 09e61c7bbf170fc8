// Stand-in for the Facebook SDK's ShareDialog (the share screen is Facebook's and does not exist
// here). show starts ACTION_SHARE for result under REQUEST_CODE, with a link's URL and quote in
// EXTRA_CONTENT_URL and EXTRA_QUOTE; the result that comes back to the activity's onActivityResult,
// and from there to the CallbackManager, is a share when RESULT_OK and a cancelled one otherwise.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public static final int REQUEST_CODE = 0xFB11;
    public static final String ACTION_SHARE = "com.facebook.share.stub.SHARE";
    public static final String EXTRA_CONTENT_URL = "com.facebook.share.stub.CONTENT_URL";
    public static final String EXTRA_QUOTE = "com.facebook.share.stub.QUOTE";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result());
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(ACTION_SHARE);
        intent.putExtra(EXTRA_CONTENT_URL, content.getContentUrl().toString());
        intent.putExtra(EXTRA_QUOTE, content.getQuote());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
