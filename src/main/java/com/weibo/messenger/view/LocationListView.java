/*
 * Shows a list of locations passed in the launching intent, loads their rows through
 * WeiyouService.mTabCollection, and returns the picked one to the caller. The adapter caches each
 * row's id, location text and type in mItemMap keyed by id, and writes the id into the row view's
 * content description. The click listener reads that description back, looks up the cached entry,
 * and puts its three values into the result intent before finishing.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;

import java.util.HashMap;

public class LocationListView extends AbstractView {
	private static final String TAG = "GetLocationListView";

	private LocationListView mContext;
	private ImageView mBackButton;
	private ListView mListView;
	private LocationListAdapter mAdapter;
	private ActionReceiver mRefreshRec = null;

	private String[] locationArray;
	private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();
	private HashMap<String, Object> mSelectedItem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The caller must supply the "location_list" extra, because its length is read on the next
		// line.
		locationArray = getIntent().getStringArrayExtra("location_list");
		MyLog.d(TAG, "locationNumber" + locationArray.length);
		showWholeView();
		setupListView();
	}

	private void showWholeView() {
		setContentView(R.layout.list_location);
		mBackButton = (ImageView) findViewById(R.id.bt_left);
		mListView = (ListView) findViewById(R.id.lv_content);

		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	public void setupListView() {
		// The cursor's rows must expose the "_id", "location" and "type" columns that bindView
		// reads.
		Cursor cur = WeiyouService.mTabCollection
				.getLocationList(locationArray);
		mAdapter = new LocationListAdapter(mContext, R.layout.item_location,
				cur);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only rows already bound by bindView carry a content description, and it is the
				// row's id, which keys into mItemMap.
				if (view.getContentDescription() != null) {
					mSelectedItem = mItemMap.get(view.getContentDescription());
					String mLocationId = (String) mSelectedItem
							.get("LocationId");
					String mLocation = (String) mSelectedItem.get("Location");
					// bindView stored the type as a boxed Integer, so this cast and unboxing match
					// it.
					int mLocationType = (Integer) mSelectedItem
							.get("LocationType");
					Intent result = new Intent();
					result.putExtra("LocationId", mLocationId);
					result.putExtra("Location", mLocation);
					result.putExtra("LocationType", mLocationType);
					// The extras keys match the map keys, so the caller reads "LocationId",
					// "Location" and "LocationType".
					mContext.setResult(Activity.RESULT_OK, result);
					mContext.finish();
				}
			}
		});
	}

	class LocationListAdapter extends ResourceCursorAdapter {

		public LocationListAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);

		}

		@Override
		@SuppressLint({ "NewApi", "NewApi" })
		public void bindView(View view, Context innerContext, Cursor cur) {
			String LocationId = StringUtil.parseNull(cur.getString(cur
					.getColumnIndex("_id")));
			// Entries are cached by id, so a recycled view rebound to the same row reuses the
			// first parsed values instead of reading the columns again.
			HashMap<String, Object> item = mItemMap.get(LocationId);
			if (item == null) {
				String Location = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("location")));
				int LocationType = cur.getInt(cur.getColumnIndex("type"));
				item = new HashMap<String, Object>();
				item.put("LocationId", LocationId);
				item.put("Location", Location);
				item.put("LocationType", LocationType);
				mItemMap.put(LocationId, item);
			}
			String Location = (String) item.get("Location");
			int LocationType = (Integer) item.get("LocationType");
			// This holds the view last bound for the id; because list views are recycled, that
			// view may later show another row.
			item.put("View", view);
			// The click listener uses this description as the key to find the entry.
			view.setContentDescription(LocationId);
			TextView mLocationTV = (TextView) view.findViewById(R.id.tv_location);
			mLocationTV.setText(Location);
		}
	}
}
