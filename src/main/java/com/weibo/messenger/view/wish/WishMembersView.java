/*
 * Shows a grid of avatars and nicknames for the member ids passed in the launching intent,
 * followed by an add cell that opens a favorites picker so more ids can be appended. onCreate
 * reads the ids and calls showMemberListView, which loads names and avatars into mMemberMap, sizes
 * the grid by its row count and installs ImageAdapter; the adapter reads mMemberIdList and
 * mMemberMap for each cell. Ids picked in the picker come back through onActivityResult, which
 * extends the list and rebuilds the whole view. Back press returns the current list with result
 * code 9, and a broadcast receiver for the refresh action lives from onCreate until onDestroy.
 */
package com.weibo.messenger.view.wish;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.AbstractView;
import com.weibo.messenger.view.OldFavoritesView;
import com.weibo.messenger.view.UserInfoView;

import java.util.ArrayList;
import java.util.HashMap;

public class WishMembersView extends AbstractView {

	private static final String TAG = "WishMembersView";
	private WishMembersView mContext = null;
	private String[] mMemberIdList = null;
	/**
	 * Keyed by member id; each value holds UserWeiboId, UserNick and UserAvatarPath. Entries are
	 * added per cursor row and never removed, so rebuilding after a picker return keeps earlier
	 * entries.
	 */
	private HashMap<String, HashMap<String, Object>> mMemberMap = new HashMap<String, HashMap<String, Object>>();
	private ActionReceiver mReceiver = null;
	private TextView mHeaderTextView = null;
	private Toast mToast = null;
	private static final int MAX_GROUP_LIMIT = 9999;

	private LinearLayout ll_item1, ll_item2, ll_item3, ll_item4;
	private HashMap<String, Object> mSelectedItem;
	private GridView gv_Avatar;
	/**
	 * When true, the adapter count leaves out the add cell, so only members are shown.
	 */
	private Boolean mWishReceived;

	/**
	 * Filled by setPixelSize before the grid is built, then used both to size the grid and to
	 * scale every avatar bitmap.
	 */
	private int AVATAR_HEIGHT;
	private int AVATAR_WIDTH;
	private int GRID_SUB_HEIGHT;
	private int GRID_BOTTOM_MARGIN;

	private ProgressDialog mDeleteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyLog.d(TAG, "ChatMemberList - onCreate()!");
		mContext = this;
		registerReceivers();
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

		mMemberIdList = getIntent()
				.getStringArrayExtra("UserWeiboId");
		mWishReceived = getIntent().getBooleanExtra("WishReceive",
				false);
		// A missing extra becomes an empty array so the later length reads and loops still work;
		// the grid then holds only the add cell.
		if (mMemberIdList == null) {
			MyLog.d(TAG, "MemberIdlist null");
			mMemberIdList = new String[0];
		}
		MyLog.d(TAG, "length " + mMemberIdList.length + "  "
				+ mMemberIdList.toString());
		for (int i = 0; i < mMemberIdList.length; i++) {
			MyLog.d(TAG, "mMemberIdList[" + i + "] " + mMemberIdList[i]);
		}

		showMemberListView();
	}

	@Override
	public void onResume() {
		super.onResume();
		UIUtil.serviceStopped(mContext);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "ChatMemberList - onDestroy()!");
		MyLog.d(TAG, mMemberIdList.length + "  " + mMemberIdList.toString());
		unregisterReceivers();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		MyLog.d(TAG, "onBackPressed");
		Intent intent = new Intent();
		// Hands back the current list, including ids added through the picker, before super
		// finishes the activity.
		intent.putExtra("SmsAddress", mMemberIdList);
		setResult(9, intent);
		super.onBackPressed();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	private void registerReceivers() {
		// The receiver is created on the first call only and then reused, and it is registered for
		// just the refresh action.
		if (mReceiver == null)
			mReceiver = ReceiverFactory
					.create(61);
		IntentFilter intentFilter = new IntentFilter(
				"weiyouActionWishMembersRefresh");

		mContext.registerReceiver(mReceiver, intentFilter);
	}

	private void setPixelSize() {

		// Each dimension is read in pixels from resources and then passed through UIUtil.getPixel
		// with this context.
		AVATAR_HEIGHT = UIUtil.getPixel(
				mContext.getResources().getDimensionPixelSize(
						R.dimen.chat_member_avatar_height), mContext);
		AVATAR_WIDTH = UIUtil.getPixel(
				mContext.getResources().getDimensionPixelSize(
						R.dimen.chat_member_avatar_width), mContext);
		GRID_SUB_HEIGHT = UIUtil.getPixel(
				mContext.getResources().getDimensionPixelSize(
						R.dimen.chat_member_grid_sub_height), mContext);
		GRID_BOTTOM_MARGIN = UIUtil.getPixel(
				mContext.getResources().getDimensionPixelSize(
						R.dimen.chat_member_grid_bottom_margin), mContext);
		MyLog.d(TAG, AVATAR_HEIGHT + "   " + AVATAR_WIDTH + "   "
				+ GRID_SUB_HEIGHT);
	}

	private void showMemberListView() {
		setPixelSize();

		// Runs again after every picker return, so the layout is inflated anew and all views,
		// listeners and the adapter are bound again.
		setContentView(R.layout.main_wish_members);
		mHeaderTextView = (TextView) findViewById(R.id.tv_header);
		mHeaderTextView.setText(R.string.title_send_to);

		ll_item1 = (LinearLayout) findViewById(R.id.ll_item1);
		ll_item2 = (LinearLayout) findViewById(R.id.ll_item2);
		ll_item3 = (LinearLayout) findViewById(R.id.ll_item3);
		ll_item4 = (LinearLayout) findViewById(R.id.ll_item4);
		ll_item1.setVisibility(View.INVISIBLE);
		ll_item2.setVisibility(View.INVISIBLE);
		ll_item3.setVisibility(View.INVISIBLE);
		ll_item4.setVisibility(View.INVISIBLE);
		gv_Avatar = (GridView) findViewById(R.id.gv_list);
		// Must run before the adapter is set, because getView reads names and avatar paths from
		// mMemberMap.
		acquireMembersData();

		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onBackPressed();
			}
		});

		// members plus the add button, four per row
		int idCount = mMemberIdList.length + 1;

		// Rows are rounded up, so 5 ids give idCount 6, 6 % 4 is not 0, hence 2 rows and a height
		// of 2 * GRID_SUB_HEIGHT + GRID_BOTTOM_MARGIN.
		int gridHeight = (idCount % 4 == 0 ? idCount / 4 : idCount / 4 + 1)
				* GRID_SUB_HEIGHT + GRID_BOTTOM_MARGIN;
		MyLog.d(TAG, "idCount " + idCount + " gridHeight " + gridHeight);
		gv_Avatar.getLayoutParams().height = gridHeight;

		gv_Avatar.setAdapter(new ImageAdapter(mContext));

		gv_Avatar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position equal to the list length is the add cell, which the adapter places
				// after all members.
				if (position == mMemberIdList.length) {
					composeNewThreadView();
				} else {
					// Stored in a field because openUserInfoView reads the id from mSelectedItem
					// rather than from a parameter.
					mSelectedItem = mMemberMap.get(mMemberIdList[position]);
					openUserInfoView();
				}

			}
		});

	}

	/**
	 * Depends on mSelectedItem having been set by the grid click handler just before it is called.
	 */
	protected void openUserInfoView() {

		Intent intent = new Intent(mContext, UserInfoView.class);
		String weiboid = (String) mSelectedItem
				.get("UserWeiboId");
		intent.putExtra("UserWeiboId", weiboid);

		mContext.startActivity(intent);
	}

	private void composeNewThreadView() {
		MyLog.d(TAG, mMemberIdList.toString());
		Intent intent = new Intent(mContext, OldFavoritesView.class);
		intent.putExtra("Title", mContext
				.getText(R.string.select_fav));
		// The picker receives the current ids, the group limit and the selection flags, and is
		// started with request code 6.
		intent.putExtra("SmsAddress", mMemberIdList);
		intent.putExtra("WishGroupLimit", MAX_GROUP_LIMIT);
		intent.putExtra("ModeDirectOpen", false);
		intent.putExtra("WishGroupSelect", true);

		mContext.startActivityForResult(intent,
				6);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result that carries data is treated as a picker return, whatever the request or
		// result code; a null data leaves the list unchanged.
		if (data != null) {// return from fav view
			ArrayList<String> list = new ArrayList<String>();
			for (String memberId : mMemberIdList) {
				list.add(memberId);
			}
			// Returned ids are appended after the existing ones with no duplicate check, so [a, b]
			// plus [b, c] becomes [a, b, b, c].
			String[] tmp = data.getStringArrayExtra("SmsAddress");
			for (String memberId : tmp) {
				list.add(memberId);
			}
			mMemberIdList = new String[list.size()];
			list.toArray(mMemberIdList);

			MyLog.d(TAG, "returned num " + mMemberIdList.length);
			showMemberListView();
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	class ImageAdapter extends BaseAdapter {

		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			// With a received wish the count equals the member count, so the add position is never
			// reached.
			return mWishReceived ? mMemberIdList.length
					: mMemberIdList.length + 1;
		}

		public Object getItem(int position) {

			return position;
		}

		public long getItemId(int position) {

			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A new cell is inflated on every call; convertView is not reused.
			View v = LayoutInflater.from(mContext).inflate(
					R.layout.avatar_nickname, null);
			ImageView iv = (ImageView) v.findViewById(R.id.image_item);

			ImageView avatarMask = (ImageView) v
					.findViewById(R.id.image_item_mask);
			avatarMask.setImageResource(R.drawable.mask_info_zhufu);

			TextView tv = (TextView) v.findViewById(R.id.nick_item);

			if (position == mMemberIdList.length) {
				Bitmap bt = BitmapFactory.decodeResource(getResources(),
						R.drawable.btn_add_people);
				// Scaled to AVATAR_WIDTH by AVATAR_HEIGHT; the first scaled copy only feeds the
				// size log, and a second copy is scaled for display.
				Bitmap test = BitmapUtil.scaleImageToFixSize(bt, AVATAR_WIDTH,
						AVATAR_HEIGHT);

				MyLog.d(TAG, "avatar " + test.getWidth() + " " + test.getHeight());
				iv.setImageBitmap(BitmapUtil.scaleImageToFixSize(bt,
						AVATAR_WIDTH, AVATAR_HEIGHT));

			} else {
				MyLog.d(TAG, "position : " + position);
				// The avatar path comes from mMemberMap, looked up by the id at this position.
				Bitmap bt = BitmapUtil.getAvatarBitmap(
						(String) mMemberMap.get(mMemberIdList[position]).get(
								"UserAvatarPath"), mContext);
				Bitmap test = BitmapUtil.scaleImageToFixSize(bt, AVATAR_WIDTH,
						AVATAR_HEIGHT);

				MyLog.d(TAG, "avatar " + test.getWidth() + " " + test.getHeight());
				iv.setImageBitmap(BitmapUtil.scaleImageToFixSize(bt,
						AVATAR_WIDTH, AVATAR_HEIGHT));

				// The nickname is the remark when one was set, otherwise the plain name, as chosen
				// in acquireMembersData.
				tv.setText((String) mMemberMap.get(mMemberIdList[position]).get(
						"UserNick"));
			}

			return v;
		}
	}

	private void acquireMembersData() {

		// Queries rows for all current ids; columns 0, 1, 2 and 4 are read as id, name, avatar
		// file and remark.
		Cursor cur = WeiyouService.mTabCollection
				.getNameAndAvatars(mMemberIdList);

		// Walks from the first row until isAfterLast; an empty cursor adds nothing to the map.
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			String weiboid = cur.getString(0);
			String name = cur.getString(1);
			String avatarfile = cur.getString(2);
			String remark = cur.getString(4);

			HashMap<String, Object> item = new HashMap<String, Object>();

			item.put("UserWeiboId", weiboid);
			// prefer the remark over the name when one is set
			if (TextUtils.isEmpty(remark)) {
				item.put("UserNick",
						StringUtil.parseNull(name));
			} else {
				item.put("UserNick",
						StringUtil.parseNull(remark));
			}
			item.put("UserAvatarPath",
					StringUtil.parseNull(avatarfile));

			// A repeated id overwrites its earlier entry with the same data, so each id keeps one
			// entry.
			mMemberMap.put(weiboid, item);

			MyLog.d(TAG, "mMemberMap" + mMemberMap.toString());
			cur.moveToNext();
		}
		// Closed after the loop so the cursor is released on each rebuild.
		cur.close();
	}

	private void unregisterReceivers() {

		// The null check and reset make a second call do nothing.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	private void showToast(int res) {
		// One Toast is reused, so new text replaces the message already shown.
		mToast.setText(res);
		mToast.show();
	}

	public void networkFail(Intent intent) {
		// Does nothing unless mDeleteDialog exists and is showing; only then is it dismissed and
		// the network error shown.
		if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
			mDeleteDialog.dismiss();
			showToast(R.string.toast_network_fails);
		}
	}
}
