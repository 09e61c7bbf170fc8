package com.zalrelor.yardmagic.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.core.controllers.JobViewsController;
import com.zalrelor.yardmagic.core.controllers.MainActivityController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.model.Address;
import com.zalrelor.yardmagic.core.request.GetLocationAsync;
import com.zalrelor.yardmagic.core.utils.Utility;

public class AddressConfirmation  extends AppCompatActivity {
    /**
     * True when this flow edits an existing job. It is read from the "edit" extra (default false),
     * can be replaced in onActivityResult, and is passed on to whichever next step confirm starts.
     */
    private boolean edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_confirmation1);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_image);
        JobViewsController.setBgImgIfCharity(this);
        ActivityController.setActionBarT(this,getString(R.string.TITLE_ADDRESS_CONFIRMATION));
        final View back=findViewById(R.id.backButton);
        back.setVisibility(View.VISIBLE);

        edit=getIntent().getBooleanExtra("edit",false);

         back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true adds the single-top flag and the "menu" extra, so MainActivity is
                // reused with everything above it cleared.
                ActivityController.menuListenerFromOthersActivities(AddressConfirmation.this,true);
            }
        });
        final EditText addressL1=(EditText)findViewById(R.id.addressL1);
        final EditText addressL2=(EditText)findViewById(R.id.addressL2);
        final EditText city=(EditText)findViewById(R.id.city);
        final AutoCompleteTextView state=(AutoCompleteTextView)findViewById(R.id.state);
        ActivityController.setAutocompleteViewForState(state,this);
        final EditText zip=(EditText)findViewById(R.id.zip);
        //set fields
        Address add= Data.job.getAddress();
        addressL1.setText(add.getAddress1());
        addressL2.setText(add.getAddress2());
        city.setText(add.getCity());
        state.setText(add.getState());
        zip.setText(add.getZip());
        // The pattern accepts five digits, optionally followed by a dash or space and four more
        // digits, e.g. "12345" or "12345-6789".
        Utility.checkField(zip,"^\\d{5}(?:[-\\s]\\d{4})?$");
        final View confirm=findViewById(R.id.confirm);
        ActivityController.changeMarginColor(confirm,ActivityController.getColor(this,R.color.green));
        confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String mcity = city.getText().toString();
                String mstate = state.getText().toString();
                String mzip = zip.getText().toString();
                String maddress1= addressL1.getText().toString();
                String maddress2 = addressL2.getText().toString();
                if ((mcity.isEmpty()) || (mstate.isEmpty()) || (mzip.isEmpty()) || (maddress1.isEmpty())) {
                    Toast.makeText(AddressConfirmation.this, "Please complete all fields!", Toast.LENGTH_SHORT).show();
                } else if ((Utility.zipAndStateAreCorrect(mstate, mzip,getApplicationContext())))

                {
                    Address address = new Address(maddress1, maddress2, mcity, mzip, mstate,AddressConfirmation.this);
                    // The job's address is replaced only when the entered one is not equal to it
                    // by Address.equals.
                    if(!Data.job.getAddress().equals(address)) {
                        Data.job.setAddress(address);
                    }
                    Data.paramsJobs.clear();

                    // A location lookup runs when map picking is manual or the map is hidden;
                    // showMap is set by setShowMap, true for providers or when
                    // DataSettings.show_map is 1.
                    if(DataSettings.map_picking_location.equals(Constants.manual) || !ActivityController.showMap) {
                        new GetLocationAsync(address, false, AddressConfirmation.this,edit  ).execute();
                    } else {
                        MainActivityController.getInstance().setWorkSelectionIntent(AddressConfirmation.this,edit);
                    }
                    // This runs after the next step has been started, and it uses Data.job's
                    // address, which holds the address entered above.
                    Data.putAddressParams(Data.paramsJobs,Data.job.getAddress(),"");
                }
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 333 is the one setJobsIntent uses for the jobs history screen; a missing
        // "edit" extra resets the flag to false.
        if(requestCode == 333 && resultCode==RESULT_OK) {
            edit=data.getBooleanExtra("edit",false);
        }
    }
}
