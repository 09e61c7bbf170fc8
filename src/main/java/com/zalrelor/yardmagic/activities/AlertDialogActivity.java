/*
 * Shows a message passed in the "message" extra, with an OK button that closes the screen, but
 * only when the user is logged in. Otherwise it opens MainActivity with the received "job_id"
 * extra and finishes at once, so nothing is shown.
 */
package com.zalrelor.yardmagic.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrelor.yardmagic.R;

public class AlertDialogActivity extends  AppCompatActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // The no-title feature is requested before either branch calls setContentView or
            // startActivity.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (ActivityController.login) {
                setContentView(R.layout.alert_dialog_from_notifications);
                final Button okButton = (Button)findViewById(R.id.okButton);
                ActivityController.changeMarginColor(okButton,ActivityController.getColor(this,R.color.green));
                ((TextView)findViewById(R.id.message)).setText(getIntent().getStringExtra("message"));

                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });
            } else {
                Intent toLogin = new Intent(this, MainActivity.class);
                // The job id is read as a String extra and forwarded unchanged; it is null when
                // the extra is absent.
                toLogin.putExtra("job_id",getIntent().getStringExtra("job_id"));
                startActivity(toLogin);
                finish();
            }
        }
    }
