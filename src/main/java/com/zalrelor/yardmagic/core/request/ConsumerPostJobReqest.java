/*
 * Posts the job parameters through the inherited background request, then records the returned job
 * id on the shared Data.job and, for drafts, adds the job to the logged-in user's list. After a
 * successful post it starts the image upload for that id and opens the review screen, telling it
 * whether the job went out as draft or active.
 */
package com.zalrelor.yardmagic.core.request;

import android.app.Activity;
import android.content.Intent;

import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.JobReviewActivity;
import com.zalrelor.yardmagic.core.controllers.AddImagesController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumerPostJobReqest extends PostRequestAsync {
	private String type;

	public ConsumerPostJobReqest(Activity con, String url,
            HashMap<String, String> params) {
		super(con, url, params);
		type = "draft";
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		super.doInBackground(arg0);
		// Checked after the base request returns: status id 2 marks the post as active, and any
		// other id keeps it a draft.
		if(Data.job.getJobStatusId() == 2){
			type = "active";
		}
		if(status.equals("ok")){
			try {
				JSONObject job = response.getJSONObject("job");
				int jobID = job.getInt("id");
				Data.job.setJobID(jobID);
				if(type.equals("draft")){
					Data.job.setJobStatusId(Constants.jobStatusIds.get("draft"));
					ActivityController.user.addJob(Data.job);
				}
				
				// A missing payment_data object throws after the job id is already stored, so the
				// id survives the caught error.
				JSONObject payment_data = response.getJSONObject("payment_data");
				if(!payment_data.isNull("card_masked_number")){
					ActivityController.user.setCard_masked_number(payment_data.getString("card_masked_number"));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (status.equals("ok")) {
			AddImagesController.addPicturesOnServerIntent(getContext(), Data.job.getJobID(), 1);
			Intent intent = new Intent(getContext(), JobReviewActivity.class);
			intent.putExtra("isFromPayment", true);
			intent.putExtra("type", type);
			getContext().startActivityForResult(intent, 333);
		}
	}
}
