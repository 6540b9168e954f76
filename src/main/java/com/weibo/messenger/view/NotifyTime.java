/*
 * Two number pickers over the whole hours 0 to 24, seeded from PerfStatus. Save returns the pair,
 * and Back finishes without setting a result. The stored values are only read here.
 */
package com.weibo.messenger.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.weibo.messenger.R;

/**
 * Picks the hours in which notifications are shown, from NotifyTimeStart to NotifyTimeEnd (whole
 * hours 0 to 24; an end before the start runs past midnight, equal hours mean never). Returns
 * result code SecondaryFlingSettingView.GET_TIME with [start, end] in notifyTimeArrayReturn; the
 * caller stores them.
 */
public class NotifyTime extends AbstractView {

	private NumberPicker mStartNP, mEndNP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notify_time);

		SharedPreferences prefs = getSharedPreferences("PerfStatus", Activity.MODE_PRIVATE);
		mStartNP = (NumberPicker) findViewById(R.id.np_start);
		mEndNP = (NumberPicker) findViewById(R.id.np_end);
		// Missing preferences give 0 to 24, which is the whole day.
		setupHours(mStartNP, prefs.getInt("NotifyTimeStart", 0));
		setupHours(mEndNP, prefs.getInt("NotifyTimeEnd", 24));

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("notifyTimeArrayReturn",
						new int[] { mStartNP.getValue(), mEndNP.getValue() });
				// Uses the caller's own result code instead of RESULT_OK, so the caller must check
				// for GET_TIME.
				setResult(SecondaryFlingSettingView.GET_TIME, data);
				finish();
			}
		});
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setupHours(NumberPicker picker, int hour) {
		// The range is set before the value so that a stored hour from 0 to 24 is accepted;
		// NumberPicker clamps values outside the range.
		picker.setMinValue(0);
		picker.setMaxValue(24);
		picker.setValue(hour);
	}
}
