/*
 * Collects a name, address and phone number into the shared Data.job and then passes on to
 * location pickup. onCreate styles the screen, clears Data.paramsJobs and attaches the validation
 * to the next button. Both the back button and the system back key discard Data.job by replacing
 * it with an empty Job before finishing.
 */
package com.zalrelor.yardmagic.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.core.controllers.JobViewsController;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.utils.Utility;

public class MakeADifferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.make_a_difference);
        getWindow().setBackgroundDrawableResource(R.drawable.make_a_diff_bg);
        ActivityController.setActionBarT(this, getString(R.string.TITLE_MAKE_A_DIFFERENCE));
        Button button = (Button) findViewById(R.id.next);
        ActivityController.changeMarginColor(button, ActivityController.getColor(this, R.color.green));
        View backButton = findViewById(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton();
            }
        });
        // Leftover job parameters are cleared each time the screen is created.
        Data.paramsJobs.clear();

        final EditText phoneNr = (EditText) findViewById(R.id.phone);
        Utility.changeTextField(phoneNr, false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address1 = ((EditText) findViewById(R.id.line1)).getText().toString();
                String address2 = ((EditText) findViewById(R.id.line2)).getText().toString();
                String name = ((EditText) findViewById(R.id.name)).getText().toString();
                String phone = phoneNr.getText().toString();
                // The second address line is joined with a space, e.g. "12 Oak St" and "Apt 4"
                // become "12 Oak St Apt 4".
                if (!address2.isEmpty()) {
                    address1 += " " + address2;
                }
                if (!address1.isEmpty() && !name.isEmpty() && !phone.isEmpty()) {
                    // Only dashes are removed before the 10-digit check: "555-123-4567" becomes
                    // "5551234567" and passes, "555-1234" fails, and spaces are kept, so "555 123
                    // 4567" has 12 characters and fails.
                    phone = phone.replace("-", "");
                    if (phone.length() == 10) {
                        // The phone is stored as typed, dashes included, not in the stripped form
                        // used for the check.
                        Data.job.setPhone(phoneNr.getText().toString());
                        Data.job.setName(name);
                        Data.job.setCharityText(address1);
                        ActivityController.hideKeyboard(MakeADifferenceActivity.this, null);
                        JobViewsController.pickUpLocation(MakeADifferenceActivity.this, false);
                    } else {
                        ActivityController.showToastMessage(MakeADifferenceActivity.this, getString(R.string.DIALOG_PHONE_NUMBER));
                    }
                } else {
                    ActivityController.createAlertDialog("Please complete all fields!", MakeADifferenceActivity.this, false);
                }
            }
        });
    }

    /**
     * Replacing Data.job throws away any fields set here, so leaving the screen starts the next
     * job empty.
     */
    private void backButton() {
        ActivityController.hideKeyboard(this, null);
        Data.job = new Job();
        finish();
    }

    @Override
    public void onBackPressed() {
        backButton();
    }
}
