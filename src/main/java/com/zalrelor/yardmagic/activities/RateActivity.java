/*
 * Lets the user rate a job with one to five stars plus an answer to a fixed question, then posts
 * the result to "jobs/rate". onCreate reads job_id from the intent, fills the answer and
 * star-label tables through addList and builds a row of tappable answer views. The rating,
 * question and answer fields hold the current choices. The submit button runs clickOnRate, which
 * sends them through the inner RateRequest, and that request closes the activity on an "ok"
 * status.
 */
package com.zalrelor.yardmagic.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.core.controllers.JobViewsController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.request.PostRequestAsync;
import com.zalrelor.yardmagic.core.utils.EditText;

import java.util.ArrayList;
import java.util.HashMap;

public class RateActivity extends AppCompatActivity {

	/**
	 * Answer labels shown as tappable views; addList puts in five, and tapping the last one opens
	 * the free-text field.
	 */
	private ArrayList<String> answers = new ArrayList<String>();

	/**
	 * Maps whole star counts 1 to 5 to their label text.
	 */
	private HashMap<Integer, String> rateStars = new HashMap<Integer, String>();

	private RelativeLayout otherEditText;
	/**
	 * 0 when the intent has no job_id, which clickOnRate treats as an error.
	 */
	private int mJobId;
	/**
	 * Starts at 4, matching the label rateStars.get(4) that onCreate shows first.
	 */
	private int rating = 4;
	private String question = "", answer = "";

	private String getStringResource(int id) {
		return getString(id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.rate_job);

		mJobId = getIntent().getIntExtra("job_id", 0);
		addList();

		final TextView rateText = (TextView) findViewById(R.id.rateText);
		rateText.setText(rateStars.get(4));

		RatingBar rateBar = (RatingBar) findViewById(R.id.ratingBar1);
		rateBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float ratingC,
			                            boolean b) {
				// The float rating is truncated; e.g. 3.5 becomes 3 and shows rateStars.get(3).
				rating = (int) ratingC;
				rateText.setText(rateStars.get(rating));
			}
		});
		View rateLayout = findViewById(R.id.rateLayout);
		TextView rateTitle = (TextView) findViewById(R.id.rateTitle);
		// Consumers get their own title and the consumer question; any other user type gets the
		// provider question.
		if (ActivityController.user_type_id == DataSettings.userTypes
				.get(Constants.consumer)) {
			rateTitle.setText(getString(R.string.rateeConsumer));
			question = DataSettings.rateQuestions.get(Constants.consumer);
		} else {
			question = DataSettings.rateQuestions.get(Constants.provider);
		}
		((TextView) findViewById(R.id.rateQuestion)).setText(question);
		int orange = ActivityController.getColor(this, R.color.orange);
		ActivityController.changeColor(rateLayout, orange);

		final Button submit = (Button) findViewById(R.id.submit);
		ActivityController.changeMarginColor(submit, ActivityController.getColor(this, R.color.green));
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickOnRate();
			}
		});

		otherEditText = (RelativeLayout) findViewById(R.id.sendLayout);
		final EditText yourEditText = JobViewsController.setOtherSelection(otherEditText, this);
		final LinearLayout answersLayout = (LinearLayout) findViewById(R.id.answersLayout);

		final Resources resources = getResources();
		// A one-element array lets the anonymous listeners swap the highlighted answer view. It
		// starts with a placeholder view, which the loop replaces with the third answer.
		final TextView textViews[] = new TextView[1];

		TextView defaultText = new TextView(this);
		textViews[0] = defaultText;
		textViews[0].setBackgroundResource(R.drawable.button_shape);

		final int grey = resources.getColor(R.color.silver);
		// One LayoutParams object of 150 by 150 pixels is shared by every answer view, and each
		// pass of the loop sets the same values on it.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, 150);

		final int size = answers.size();
		for (int i = 0; i < size; i++) {

			final TextView answerText = new TextView(this);
			final int finalI = i;
			params.gravity = Gravity.CENTER;
			params.weight = 1;
			params.setMargins(12, 0, 12, 0);
			answerText.setLayoutParams(params);
			answerText.setText(answers.get(i));
			answerText.setGravity(Gravity.CENTER);
			answerText.setPadding(3, 3, 3, 3);
			answerText.setTextColor(resources.getColor(R.color.white));
			answerText.setBackgroundResource(R.drawable.button_shape);
			ActivityController.changeMarginColor(answerText, grey);
			ActivityController.changeColor(answerText, grey);
			answersLayout.addView(answerText);
			// The third answer (index 2) starts highlighted and is the default answer.
			if (i == 2) {
				textViews[0] = answerText;
				ActivityController.changeColor(answerText, orange);
				this.answer = answers.get(i);
			}
			answerText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ActivityController
							.changeColor(textViews[0], grey);
					ActivityController.changeColor(answerText, orange);
					textViews[0] = answerText;

					// The last answer opens the free-text field instead
					if (finalI < size - 1) {
						// A fixed answer is stored at once, and an open free-text field is closed.
						// Tapping the last answer only opens the field, so answer keeps its
						// previous value until sendText is tapped.
						RateActivity.this.answer = answers.get(finalI);
						if (otherEditText.getVisibility() == View.VISIBLE) {
							ActivityController.hideKeyboard(RateActivity.this, null);
							otherEditText.setVisibility(View.GONE);
						}
					} else {
						if (otherEditText.getVisibility() == View.GONE) {
							otherEditText.setVisibility(View.VISIBLE);
							yourEditText.requestFocus();
							ActivityController.showKeyBoard(RateActivity.this);
						}
					}
				}
			});
		}
		findViewById(R.id.sendText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The typed text replaces answer even when it is empty, but the field closes only
				// for non-empty text.
				answer = yourEditText.getText().toString();
				if (!answer.isEmpty()) {
					ActivityController.hideKeyboard(RateActivity.this, yourEditText);
					otherEditText.setVisibility(View.GONE);
				}
			}
		});
	}

	private void addList() {
		answers.add(getStringResource(R.string.rating_price_1));
		answers.add(getStringResource(R.string.rating_price_2));
		answers.add(getStringResource(R.string.rating_price_3));
		answers.add(getStringResource(R.string.rating_price_4));
		answers.add(getStringResource(R.string.rating_price_other));
		rateStars.put(1, getStringResource(R.string.rating_unsatisfied));
		rateStars.put(2, getStringResource(R.string.rating_poor));
		rateStars.put(3, getStringResource(R.string.rating_decent));
		rateStars.put(4, getStringResource(R.string.rating_good));
		rateStars.put(5, getStringResource(R.string.rating_excellent));
	}

	private void clickOnRate() {

		// Without a network nothing is posted here; a job id of 0 shows an error dialog instead of
		// posting.
		if (ActivityController.isNetworkAvailable(RateActivity.this)) {
			if (mJobId != 0) {
				// Example: job 17 rated 4 sends job_id "17" and rating "4", together with the
				// question text and the chosen answer.
				HashMap<String, String> params = new HashMap<>();
				params.put(Constants.accessToken, ActivityController.user.getAccessToken());
				params.put("user_id", ActivityController.user.getUser_id() + "");
				params.put("job_id", mJobId + "");
				params.put("rating", rating + "");
				params.put("question", question);
				params.put("answer", answer + "");
				new RateRequest(this, "jobs/rate", params).execute();
			} else {
				ActivityController.createAlertDialog("Something went wrong." +
						                                     "Please try again.", this, false);
			}
		}
	}

	/**
	 * On status "ok" it shows the rating message and finishes RateActivity; any other status
	 * leaves the screen open.
	 */
	private class RateRequest extends PostRequestAsync {

		RateRequest(Activity activity, String restapi, HashMap<String, String> params) {
			super(activity, restapi, params);
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			if (status.equals("ok")) {
				ActivityController.showToastMessage(RateActivity.this.getApplicationContext(),
				                                    RateActivity.this.getString(R.string.DIALOG_RATING_MESSAGE));
				RateActivity.this.finish();
			}
		}
	}
}
