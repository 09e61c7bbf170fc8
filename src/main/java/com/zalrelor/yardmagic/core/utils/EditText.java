/*
 * Text field that closes a caller-supplied parent view when the back key is pressed, and also
 * hides the soft keyboard through ActivityController. setParentView has to be called before any
 * key reaches onKeyPreIme, because both branches use parentView and activity directly.
 */
package com.zalrelor.yardmagic.core.utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.zalrelor.yardmagic.activities.ActivityController;

public class EditText extends AppCompatEditText {
    private View parentView;
    private Activity activity;

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParentView(View v, Activity activity) {
        parentView = v;
        this.activity = activity;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // onKeyPreIme sees the key before the input method does, so returning true consumes the
        // back press instead of letting the keyboard close on its own; only the down event is
        // handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            parentView.setVisibility(View.GONE);
            ActivityController.hideKeyboard(activity, this);
            return true;

        } else if (event.getAction() == 6) {
            parentView.setVisibility(View.GONE);
        }

        // Every key other than the handled back-down, including the branch above, still goes to
        // the default handling.
        return super.onKeyPreIme(keyCode, event);
    }

}
