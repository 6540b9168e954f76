/*
 * Shows one location's screen: a header with the location's avatar, name, up to seven check-in
 * avatars and a topic-group count, then a list of that location's topic groups. onCreate reads the
 * MucId extra and registers a broadcast receiver. It then builds the header through showWholeView,
 * fills it and the list from WeiyouService.mTabCollection through setListView, and broadcasts a
 * request with ActionType 134. The public methods that take an Intent redraw or react to later
 * results. Examples are getInfoFinished, applyFinished, changeAvatar and showCheckInImage. The
 * TopicListAdapter and changeAvatar share mItemMap, which maps each subject id to its cached row
 * data and currently bound view.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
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
import com.weibo.messenger.view.favs.MembersView;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

@SuppressLint("ParserError")
public class POIIntroduceView extends AbstractView {

	private final static String TAG = "PoiIntroduce";
	/**
	 * Holds this activity itself; it serves as the Context for views, intents and broadcasts, and
	 * as the target of finish().
	 */
	private POIIntroduceView mContext = null;

	/**
	 * Dialog id passed to showDialog and removeDialog; onCreateDialog builds a cancelable "wait
	 * for server" progress dialog for it.
	 */
	private static final int APPLY_ENTER_GROUP = 0;

	private ProgressDialog mApplyProgressDialog;
	private ActionReceiver mReceiver = null;
	/**
	 * One Toast reused by both showToast overloads, so a new message replaces the text of the
	 * current one.
	 */
	private Toast mToast = null;

	private ListView mListView;
	private TextView mCountTextView;
	private TextView mTitleView;
	private ImageView poiImageView;
	private RelativeLayout mCheckInRL;
	private LayoutInflater mInflater;
	private LinearLayout mListHeadLL;
	private LinearLayout bottomTab;
	private LinearLayout line1;
	private TopicListAdapter mAdapter;
	private HashMap<String, Object> mSelectedItem = null;

	private String poiId;
	private String poiName;

	/**
	 * Read from the location's info cursor: 0 makes the enter button open the group page directly,
	 * any other value sends a join request instead.
	 */
	private int me_in;
	/**
	 * Side length in pixels of each square header avatar, computed in showWholeView before
	 * initImages uses it.
	 */
	private static int imageWidth;

	private String locationId;
	private int locationType;

	/**
	 * Number of rows from the check-in query; it bounds the loop in showCheckInImage and the sizes
	 * of weiboIds and avatarFiles.
	 */
	private int maxCount;

	/**
	 * Slots 0 to 6 hold check-in avatars; slot 7 always shows the arrow image.
	 */
	private ImageView imageViews[] = new ImageView[8];

	/**
	 * Parallel arrays indexed like imageViews: entry i holds the weibo id and local avatar file
	 * shown in imageViews[i].
	 */
	private String weiboIds[];
	private String avatarFiles[];

	/** Maps subject id to its data (HashMap) */
	private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any showImage call, since showImage reads and fills mMemoryCache.
		initMemoryCache();
		MyLog.d(TAG, "onCreate()!");

		mContext = this;
		mInflater = getLayoutInflater();
		// Created with empty text; the showToast overloads set the text before each show.
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

		Intent intent= getIntent();
		poiId = intent.getStringExtra("MucId");


		registerReceivers();

		setContentView(R.layout.poi_introduce);

		// Must precede setListView, which writes into the title, count view, list and image slots
		// that showWholeView looks up and creates.
		showWholeView();

		setListView();

		// Requests fresh info for this location; getInfoFinished reloads the screen when a reply
		// with code 0 arrives.
		Intent changeIntent = new Intent("weiyouUserLogInAndOut");
		changeIntent.putExtra("ActionType", 134);
		changeIntent.putExtra("MucId", poiId);
		this.mContext.sendBroadcast(changeIntent);

	}




	/**
	 * Creates the receiver only once (type 149) and subscribes it to avatar, custom image,
	 * group-info, apply-finished and network-failure actions.
	 */
	private void registerReceivers() {
		if (this.mReceiver == null) {
			this.mReceiver = ReceiverFactory.create(149);
		}

		IntentFilter intent = new IntentFilter("weiyouChangeCustomImage");
		intent.addAction("weiyouChangeAvatar");
		intent.addAction("weiyouActionGetQunInfo");
		intent.addAction("weiyouActionGroupMemberApplyFinish");
		intent.addAction("weiyouActionNetworkFail");

		this.mContext.registerReceiver(this.mReceiver, intent);
	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "onDestroy()!");
		unregisterReceivers();
		super.onDestroy();
	}

	/**
	 * Reacts only to failures of command 162; it removes the progress dialog so the next
	 * showDialog builds a fresh one, then passes a string id that onCreateDialog hands to the
	 * default branch.
	 */
	public void networdFail(Intent intent) {
		int cmd_num = intent.getIntExtra("CmdNum", -1);
		if (cmd_num == 162) {
			removeDialog(APPLY_ENTER_GROUP);
			showDialog(R.string.toast_net_error);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
		case APPLY_ENTER_GROUP:
			mApplyProgressDialog = new ProgressDialog(mContext);
			mApplyProgressDialog.setCancelable(true);
			mApplyProgressDialog.setMessage(mContext
					.getText(R.string.waitserver));
			dlg = mApplyProgressDialog;
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

    @Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.d(TAG, "onResume");
		UIUtil.serviceStopped(this.mContext);
	}

	/**
	 * Matches UserWeiboId against the first maxCount entries of weiboIds and decodes the given
	 * avatar file into every slot with that id, making the slot visible.
	 */
	public void showCheckInImage(Intent data){
		String weiboid = data.getStringExtra("UserWeiboId");
		String avatarfile = data.getStringExtra("UserAvatarId");

		MyLog.d("weiboid", ":" + weiboid + "  avatarfile:" + avatarfile);

		for(int i=0; i<maxCount; i++){
			if(weiboid.equals(weiboIds[i])){
				ImageView image = imageViews[i];
				image.setVisibility(View.VISIBLE);
				image.setImageBitmap(BitmapFactory.decodeFile(avatarfile));
			}
		}

	}

	private void unregisterReceivers() {
		if (this.mReceiver != null) {
			this.mContext.unregisterReceiver(this.mReceiver);
			// Cleared after unregistering, so a second call does nothing.
			this.mReceiver = null;
		}
	}

	/**
	 * Adds seven square slots, each with a right margin of getPixel(6.0F) pixels, then an eighth
	 * slot with no margin that shows the arrow; line1 must already be found.
	 */
	private void initImages(){

		LinearLayout.LayoutParams pLayoutParams = new LinearLayout.LayoutParams(
				imageWidth, imageWidth);
		pLayoutParams.setMargins(0, 0, UIUtil.getPixel(6.0F, mContext),
				0);

		for(int i=0; i<7; i++){
			imageViews[i] = new ImageView(mContext);
			line1.addView(imageViews[i], pLayoutParams);
			imageViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
		}

		imageViews[7] = new ImageView(mContext);
		pLayoutParams = new LinearLayout.LayoutParams(
				imageWidth, imageWidth);
		line1.addView(imageViews[7], pLayoutParams);
		imageViews[7].setScaleType(ImageView.ScaleType.FIT_XY);
		imageViews[7].setImageResource(R.drawable.poi_info_arrow);

	}

	public void showWholeView(){
		MyLog.d(TAG, "showWholeView");
		mTitleView = (TextView)findViewById(R.id.tv_header);
		mListView = (ListView)findViewById(R.id.list_topic_groups);
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		Button mEnterButton = (Button) findViewById(R.id.bt_enter_group);
		LinearLayout mCreateButton = (LinearLayout) findViewById(R.id.bt_create_group);
		TextView tvCreateGroup = (TextView)findViewById(R.id.tv_create_group);
		ImageView ivCreateGroup = (ImageView)findViewById(R.id.iv_create_group);

		// locationType stays at its default of 0 when the location cursor is empty, which makes
		// the create button show a toast instead of opening the create screen.
		locationId = WeiyouService.mTabCollection.getLocationId(poiId);
		Cursor cur = WeiyouService.mTabCollection.getLocationInfo(locationId);
		if(cur.moveToFirst()){
			locationType = cur.getInt(cur.getColumnIndex("type"));
		}
		cur.close();


		mListHeadLL = (LinearLayout) mInflater.inflate(R.layout.head_topic_list, null);
		bottomTab = (LinearLayout) mInflater.inflate(R.layout.bottom_tab_list_invisible, null);
		line1 =  (LinearLayout)mListHeadLL.findViewById(R.id.image_line1);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();

		// Splits the screen width, minus getPixel(66.0F) pixels of padding, over eight slots; e.g.
		// width 720 with a padding of 99 pixels gives (720 - 99) / 8 = 77.
		imageWidth = (width - UIUtil.getPixel(66.0F, mContext))/8;
		initImages();
		// Header and footer are added here, before setListView calls setAdapter, as older ListView
		// versions require.
		mListView.addHeaderView(mListHeadLL);
		mListView.addFooterView(bottomTab);
		poiImageView = (ImageView)mListHeadLL.findViewById(R.id.iv_image);
		mCheckInRL = (RelativeLayout)mListHeadLL.findViewById(R.id.rl_check_in_mumber);
		mCountTextView = (TextView)mListHeadLL.findViewById(R.id.tv_members);

		mCheckInRL.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, MembersView.class);
				// poiId is sent as a long, so it must be numeric; otherwise Long.parseLong throws.
				intent.putExtra("MucId", Long.parseLong(poiId));
				intent.putExtra("type", 2);
				mContext.startActivity(intent);
			}

		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mContext.finish();
			}
		});

		mEnterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MyLog.d(TAG, "me_in" + me_in);
				// When me_in is not 0, the progress dialog stays up until applyFinished or
				// networdFail dismisses or removes it.
				if (me_in == 0) {
					// to group page
					Intent intent = new Intent(mContext, MultiChatsPoiTopicBox.class);
					intent.putExtra("phoneno", poiId);
					intent.putExtra("name", poiName);
					mContext.startActivity(intent);
				} else {
					showDialog(APPLY_ENTER_GROUP);
					Intent intent = new Intent(
							"weiyouUserLogInAndOut");
					intent.putExtra("ActionType",
							136);
					intent.putExtra("type", 1);
					intent.putExtra("MucId", Long.valueOf(poiId));
					intent.putExtra("note", "");
					mContext.sendBroadcast(intent);
				}
			}
		});

		mCreateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only location types 1 to 4 allow creating a topic group; any other type shows a
				// toast saying a topic group can't be created at this location.
				if (locationType == 1 || locationType == 2
						|| locationType == 3 || locationType == 4) {

					Intent intent = new Intent(mContext, CreateTopicGroupView.class);
					intent.putExtra("LocationId", locationId);
					mContext.startActivity(intent);
				}else{
					showToast("不能在此位置创建主题群");
				}

			}
		});

	}

	/**
	 * Closes the progress dialog, then branches on RespCode: 0 opens the group page, 9 shows the
	 * server's errmsg, and any other code (including -1 when absent) shows the message from
	 * StringUtil.getGroupErrToastId.
	 */
	public void applyFinished(Intent intent){

		MyLog.d(TAG, "applyFinished");
		if (mApplyProgressDialog != null && mApplyProgressDialog.isShowing()) {
			mApplyProgressDialog.dismiss();
		}

		int code = intent.getIntExtra("RespCode",
				-1);
		MyLog.d(TAG, "applycode:" + code);
		if (code == 0) {
			// to group page
			Intent irntent = new Intent(
					mContext,
					MultiChatsPoiTopicBox.class);
			irntent.putExtra("phoneno",poiId);
			irntent.putExtra("name",poiName);
			mContext.startActivity(irntent);
		} else if (code == 9) {
			String errmsg = intent.getStringExtra("errmsg");
			showToast(errmsg);
		} else {
			showToast(StringUtil.getGroupErrToastId(code));
		}
	}

	private void showToast(String msg) {
		mToast.setText(msg);
		mToast.show();
	}




	/** 通过收到网络事件，通知头像的更新 */
	public void changeAvatar(Intent data) {
		String url = data.getStringExtra("image_url");

		// Linear scan for the first entry whose AvatarUrl equals the downloaded URL; only that
		// row's icon is redrawn, even if other rows share the URL.
		Iterator<Entry<String, HashMap<String, Object>>> iter = this.mItemMap
				.entrySet().iterator();
		String id_key = null;
		boolean found = false;

		while (iter.hasNext()) {
			Map.Entry<String, HashMap<String, Object>> m = iter.next();
			id_key = m.getKey();
			HashMap<String, Object> lm = m.getValue();
			String avatarurl = (String) lm.get("AvatarUrl");
			if (url.equals(avatarurl)) {
				found = true;
				break;
			}
		}

		if (found) {
			View view = getItemView(id_key);
			if (view != null) {
				ImageView imageIcon = (ImageView) view
						.findViewById(R.id.image_icon);
				showImage(imageIcon, url);
			}
		}
	}

	/** Returns the list row view bound to the given subject id, or null if it is not currently showing it */
	private View getItemView(String gid) {
		View view = null;

		HashMap<String, Object> item = (HashMap<String, Object>) mItemMap.get(gid);
		if (item == null) {
			MyLog.w(TAG, "Cannot find related item!");
		} else {
			view = (View) item.get("View");
			if (view == null) {
				MyLog.w(TAG, "Cannot find responding view");
			} else {
				boolean visiable = gid.equals(view.getContentDescription()
						.toString());
				if (!visiable) {
					MyLog.w(TAG,
							"Cannot find responding view, or view is invisible");
					view = null;
				}
			}
		}
		return view;
	}

	public void setListView(){
		MyLog.d(TAG, "setListView");
		// First query: the location's name, avatar URL and me_in flag; the avatar is only
		// requested when the URL is non-empty.
		Cursor cur = WeiyouService.mTabCollection.getPoiInfo(poiId);
		if(cur.moveToFirst()){
			poiName = cur.getString(cur.getColumnIndex("subject"));


			String avatarURL = cur.getString(cur.getColumnIndex("avatarurl"));
			me_in = cur.getInt(cur.getColumnIndex("me_in"));
			if(!TextUtils.isEmpty(avatarURL)){
				showImage(poiImageView, avatarURL);
			}
			mTitleView.setText(poiName);

		}
		cur.close();

		// Second query: check-ins. A missing local avatar triggers a background download and a
		// placeholder image; e.g. with 3 rows, slots 0 to 2 are filled, 3 to 6 hidden, and slot 7
		// keeps its arrow.
		cur = WeiyouService.mTabCollection.getCheckInImageURL(poiId,7);
		int i=0;
		if(cur.moveToFirst()){
			maxCount = cur.getCount();

			weiboIds = new String[maxCount];
			avatarFiles = new String[maxCount];

			do{
				weiboIds[i] = StringUtil.parseNull(cur.getString(cur.getColumnIndex("weiboid")));
				avatarFiles[i] = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarlocalfile")));
				ImageView image = imageViews[i];
				MyLog.d(TAG, "avatarfile " + avatarFiles[i]);
				image.setVisibility(View.VISIBLE);

				if(!UIUtil.isAvatarBitmapExists(avatarFiles[i])){
					MyLog.d(TAG, "avatarfile " + avatarFiles[i] + " " + UIUtil.isAvatarBitmapExists(avatarFiles[i]));
					UIUtil.notifyBackgroundDownloadAvatar(this.mContext, weiboIds[i], "50", 1);
					image.setImageResource(R.drawable.boy);
				}else{
					image.setImageBitmap(BitmapFactory.decodeFile(avatarFiles[i]));
				}
				i++;
			}while(cur.moveToNext());
		}
		// i now equals the number of filled slots, so only the remaining check-in slots are
		// hidden.
		for(;i<7; i++){
			ImageView image = imageViews[i];
			image.setVisibility(View.INVISIBLE);
		}

		cur.close();
		// This cursor is not closed here because the adapter reads rows from it while the list is
		// shown; its row count is shown as "N topic groups".
		cur = WeiyouService.mTabCollection.getTopicList(poiId);
		int count = cur.getCount();
		MyLog.d(TAG, ":count"+count);
		mCountTextView.setText(String.valueOf(count) + "个主题群");


		mAdapter = new TopicListAdapter(mContext,
				R.layout.item_poi_introduce, cur);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				// Rows bound by the adapter carry their subject id as content description; a
				// clicked view without one is ignored.
				if (view.getContentDescription() == null) {
					return;
				}
				mSelectedItem = mItemMap.get(view.getContentDescription()
						.toString());
				String id = String.valueOf(mSelectedItem.get("SubjectId"));
				UIUtil.goIntoTopicPage(id, mContext);
			}

		});

	}

	/**
	 * Binds each topic-group row: caches its fields in mItemMap under the string form of _id,
	 * stores the row view there, and tags the row and its icon with that id for click handling and
	 * getItemView.
	 */
	class TopicListAdapter extends ResourceCursorAdapter {

		public TopicListAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		@SuppressLint({ "NewApi", "NewApi" })
		public void bindView(View view, Context context, Cursor cur) {
			// _id serves as the subject id used as map key, content description and SubjectId
			// passed to goIntoTopicPage.
			int id = cur.getInt(cur.getColumnIndex("_id"));
			HashMap<String, Object> item = (HashMap<String, Object>) mItemMap
					.get(id);

			String location;
			String subject;
			String avatarUrl;
			int count;
			int maxCount;
			String description;

			if (item == null) {
				// It is a new created row, create a map item.
				location = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("location")));
				subject = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("subject")));
				avatarUrl = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("avatarurl")));
				count = cur.getInt(cur.getColumnIndex("member_count"));
				maxCount = cur.getInt(cur.getColumnIndex("max_member_count"));
				description = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("signature")));
				locationId = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("location_id")));

				item = new HashMap<String, Object>();
				item.put("Location", location);
				item.put("SubjectId", id);
				item.put("LocationId", locationId);
				item.put("Subject", subject);
				item.put("AvatarUrl", avatarUrl);
				item.put("GroupMemberCount", count);
				item.put("MaxGroupCount", maxCount);
				item.put("Description", description);
				mItemMap.put(String.valueOf(id), item);
			} else {
				location = (String) item.get("Location");
				subject = (String) item.get("Subject");
				avatarUrl = (String) item.get("AvatarUrl");
				count = (Integer) item.get("GroupMemberCount");
				maxCount = (Integer) item.get("MaxGroupCount");
				description = (String) item.get("Description");
				locationId = (String) item.get("LocationId");
			}

			// Refreshed on every bind because recycled views move between ids; getItemView relies
			// on this view and tag being current.
			item.put("View", view);
			view.setContentDescription(String.valueOf(id));

			ImageView image_icon = (ImageView) view.findViewById(R.id.image_icon);
			showImage(image_icon, avatarUrl);
			image_icon.setContentDescription(String.valueOf(id));
			image_icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mSelectedItem = mItemMap.get(v.getContentDescription()
							.toString());
					String id = String.valueOf(mSelectedItem.get("SubjectId"));
					UIUtil.goIntoTopicPage(id, POIIntroduceView.this.mContext);
				}
			});
			TextView poiName = (TextView)view.findViewById(R.id.tv_poiName);
			poiName.setText(subject);
			TextView memberCount = (TextView)view.findViewById(R.id.tv_count);
			// Displayed as members over capacity, e.g. "12/50".
			memberCount.setText(String.valueOf(count)+"/"+maxCount);
			TextView summarize = (TextView)view.findViewById(R.id.tv_description);
			summarize.setText(description);
		}
	}

	/**
	 * With the image file present, the bitmap comes from mMemoryCache keyed by URL and is decoded
	 * again when it is absent or recycled. Otherwise a default avatar is shown and a download
	 * request with ActionType 131 is broadcast; changeAvatar later finds the row by this same URL.
	 */
	public void showImage(ImageView imageView, String imageUrl) {
		File imageFile = BitmapUtil.getImageFile(imageUrl);
		if (imageFile.exists()) {
			Bitmap imageSoftRef = mMemoryCache.get(imageUrl);
			if (imageSoftRef == null || imageSoftRef.isRecycled()) {
				Bitmap bitmap = BitmapFactory.decodeFile(imageFile
						.getAbsolutePath());
				mMemoryCache.put(imageUrl, bitmap);
			}
			imageView.setImageBitmap(mMemoryCache.get(imageUrl));
		} else {
			imageView.setImageResource(R.drawable.default_group_avatar);
			Intent intent = new Intent(
					"weiyouUserLogInAndOut");
			intent.putExtra("ActionType",
					131);
			intent.putExtra("image_url", imageUrl);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Reply to the info request from onCreate: code 0 reruns setListView to refresh the header and
	 * list, and any other code, including -1 when absent, shows a failure toast.
	 */
	public void getInfoFinished(Intent intent){
		MyLog.d(TAG, "getInfoFinished");
		int code = intent.getIntExtra("code",-1);
		if(code == 0){
			setListView();
		}else{
			showToast(R.string.get_info_failed);
		}

	}

	private void showToast(int res) {
		mToast.setText(res);
		mToast.show();
	}


}
