/*
 * Shows one list that switches between the provinces and the cities of the chosen province, all
 * parsed from the same string array resource. mProvince is the only mode state: -1 means the
 * province list is showing, any other value is the index of the row whose cities are listed. Both
 * the click listener and the back handling branch on that value. A city click ends the activity
 * with a result built from the row's first entry and the chosen city's entry.
 */
package com.weibo.messenger.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weibo.messenger.R;

import java.util.ArrayList;

/**
 * The city picker of the profile editor: a province, then one of its cities. Returns the text
 * "province city" as the result intent's action and the pair [province code, city code] in
 * arrayReturn, which the caller sends with the profile.
 */
public class CitiesActivity extends AbstractView {

	/** One row of R.array.cities a province: "code name|code city|…". */
	private String[] mRows;
	/**
	 * Set back to -1 by showProvinces. A clicked position is read as a province only while this is
	 * negative.
	 */
	private int mProvince = -1;
	private ListView mListView;
	private TextView mTitleTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cities_layout);
		mRows = getResources().getStringArray(R.array.cities);
		mTitleTV = (TextView) findViewById(R.id.title);
		mListView = (ListView) findViewById(R.id.lv_content);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mProvince < 0) {
					showCities(position);
				} else {
					// The city list starts at entry 1 of the row, so list position 0 maps to part
					// index 1. For example, tapping the third city (position 2) returns parts[3].
					returnCity(position + 1);
				}
			}
		});
		showProvinces();
	}

	@Override
	public void onBackPressed() {
		// Back from the city list goes to the provinces instead of closing the screen.
		if (mProvince >= 0) {
			showProvinces();
		} else {
			super.onBackPressed();
		}
	}

	private void showProvinces() {
		mProvince = -1;
		ArrayList<String> names = new ArrayList<String>();
		for (String row : mRows) {
			// Entry 0 of each row names the province, so only that part is kept. The pipe is
			// escaped because split takes a regular expression.
			names.add(name(row.split("\\|")[0]));
		}
		mTitleTV.setText(R.string.choose_location);
		setItems(names);
	}

	private void showCities(int province) {
		mProvince = province;
		String[] parts = mRows[province].split("\\|");
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 1; i < parts.length; i++) {
			names.add(name(parts[i]));
		}
		mTitleTV.setText(name(parts[0]));
		setItems(names);
	}

	/**
	 * @param index the city's place in its province's row (the province itself is 0)
	 */
	private void returnCity(int index) {
		String[] parts = mRows[mProvince].split("\\|");
		Intent data = new Intent(name(parts[0]) + " " + name(parts[index]));
		data.putExtra("arrayReturn", new int[] { code(parts[0]), code(parts[index]) });
		setResult(RESULT_OK, data);
		finish();
	}

	private void setItems(ArrayList<String> names) {
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				names));
	}

	private static int code(String entry) {
		// Entries are "code name" and the code is the text before the first space, so "12 Foo"
		// gives 12. An entry with no space makes indexOf return -1, and substring then throws.
		return Integer.parseInt(entry.substring(0, entry.indexOf(' ')));
	}

	private static String name(String entry) {
		// Returns everything after the first space. With no space, indexOf gives -1 and the whole
		// entry is returned.
		return entry.substring(entry.indexOf(' ') + 1);
	}
}
