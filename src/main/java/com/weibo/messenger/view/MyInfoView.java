/*
 * Builds the current user's profile card: a header with the nickname, avatar, gender, age and star
 * sign, a grid of up to eight uploaded pictures, a list of profile fields, and a list of the
 * discussion groups the user belongs to. Profile values come from the "PerfUserInfo" preferences,
 * and pictures and groups come from cursors on WeiyouService.mTabCollection. showMyInfoView
 * rebuilds the whole screen from scratch: it sets the layout, creates the picture cells, reloads
 * the picture lists and group map, and then fills the widgets. onResume runs that rebuild and then
 * broadcasts a refresh request while a progress dialog is shown. A broadcast receiver registered
 * in onCreate and removed in onDestroy listens for profile and relation change actions.
 */
package com.weibo.messenger.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.DateUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MyInfoView extends AbstractView {
	private static final String TAG = "MyInfoView";
	/**
	 * Two rows of four picture cells; initImages fills exactly this many slots and
	 * showUploadImages walks them 1..8.
	 */
	private static final int MAX_GROUP_PICTURE_SHOW = 8;
	private static final int DOWNLOADING_QUN_INFO = 0;
	/**
	 * Static, so it is shared by all instances; showMyInfoView recomputes it before initImages
	 * sizes the cells with it.
	 */
	private static int imageWidth;
	/**
	 * year, month and day are parsed from the birthday string and never reset, so when a later
	 * birthday is not 8 characters the old values stay in use; while no birthday has been parsed
	 * year is 0, which fails the age range check.
	 */
	private int year;
	private int wishes;
	private int month;
	private int day;
	private int industry;
	private int wish;

	private MyInfoView mContext;
	private Toast mToast;
	private SharedPreferences mPrefs ;
	private LayoutInflater mInflater;
	private LinearLayout line1;
	private LinearLayout line2;
	private SharedPreferences mUserInfo;
	private String nick = "";
	private String introduction = "";
	private String address = "";
	private String interest = "";
	private String occupation = "";
	private String company = "";
	private String school = "";
	private String birthday = "";
	private String weibo = "";
	/**
	 * Filled by initImages and read by index in showUploadImages; slots 0-3 sit in line1 and 4-7
	 * in line2.
	 */
	private ImageView[] imageViews = new ImageView[MAX_GROUP_PICTURE_SHOW];
	/**
	 * Parallel to mUploadImageThumbUrls: entry i of each comes from the same cursor row, and the
	 * click handler passes both lists whole to the slide viewer.
	 */
	private ArrayList<String> mUploadImageUrls = new ArrayList<String>();
	private ArrayList<String> mUploadImageThumbUrls = new ArrayList<String>();
	/**
	 * Keyed by group id; each value holds the keys Location, Subject, AvatarUrl, GroupId, type
	 * (Integer) and OwnerId, which showGroupsView and showGroupInfoView read back.
	 */
	private HashMap<String, HashMap<String, Object>> mGroupMap = new HashMap<String, HashMap<String, Object>>();
	private LinearLayout mGroupsInTV = null;
	private ActionReceiver mRefreshReceiver = null;
	private TextView mWishesTV;
	private TextView mTitleTV;
	private LinearLayout mUserPictureTV = null;
	private LinearLayout mGroupListLL;
	private LinearLayout mGroupsInLL = null;
	/**
	 * Created on demand by onCreateDialog the first time queryFromServer shows
	 * DOWNLOADING_QUN_INFO, and cancelled only through clearDialog.
	 */
	private ProgressDialog mDownloadingQunInfoDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The memory cache must exist before any showImage call, and onResume (which calls
		// showImage through showMyInfoView) always runs after onCreate.
		super.onCreate(savedInstanceState);
		// 初始化gallery缓存
		initMemoryCache();
		registerReceivers();
		MyLog.d(TAG, "MyInfoView - onCreate()!");
		mContext = this;
		mPrefs = mContext.getSharedPreferences("PerfStatus", MODE_PRIVATE);
		mUserInfo = getSharedPreferences("PerfUserInfo", MODE_PRIVATE);
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		mInflater = getLayoutInflater();
	}
	//注册broadcast接收者
	private void registerReceivers() {
		// Init the refresh receiver and intentFilter
		if (mRefreshReceiver == null) {
	        // The receiver is reused if one already exists, so only the first call builds it.
	        mRefreshReceiver = ReceiverFactory.create(203);
		}
		// All twelve actions go to the same receiver; registration stays in force until onDestroy
		// unregisters it.
		IntentFilter filter = new IntentFilter("weiyouActionRefreshSelfInfo");
	    filter.addAction("weiyouChangeAvatar");
	    filter.addAction("weiyouActionChangeRelation");
	    filter.addAction("weiyouActionAddBlackList");
	    filter.addAction("weiyouActionAddBuddy");
	    filter.addAction("weiyouActionModifyRemark");
	    filter.addAction("weiyouActionDelBuddy");
	    filter.addAction("weiyouActionInviteBuddyResult");
	    filter.addAction("weiyouActionOnLine");
	    filter.addAction("weiyouActionAddBuddyApproved");
	    filter.addAction("weiyouActionChangeRelationFalse");
	    filter.addAction("weiyouChangeCustomImage");
	    registerReceiver(mRefreshReceiver, filter);
    }
	//解除广播接收者注册
	private void unregisterReceivers() {
		// Nulling the field makes a second call do nothing instead of unregistering twice.
		if (mRefreshReceiver != null) {
			mContext.unregisterReceiver(mRefreshReceiver);
			mRefreshReceiver = null;
		}
	}
	@Override
	public Dialog onCreateDialog(int id) {
		// The Activity calls this only on the first showDialog for an id and reuses the returned
		// dialog after that, so the field holds the same instance across refreshes.
		Dialog dialog = null;
		switch (id) {
		case DOWNLOADING_QUN_INFO:
			mDownloadingQunInfoDialog = new ProgressDialog(mContext);
			mDownloadingQunInfoDialog.setMessage(mContext.getText(R.string.is_updating_info));
			dialog = mDownloadingQunInfoDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * Cancels only if the dialog was ever created and is on screen, so calling it before
	 * queryFromServer has no effect.
	 */
	public void clearDialog() {
		if ((mDownloadingQunInfoDialog != null) && mDownloadingQunInfoDialog.isShowing()) {
			mDownloadingQunInfoDialog.cancel();
		}
	}
	/**
	 * Rebuilds mGroupMap from a cursor of the user's groups; groupid and poigroupid are read as
	 * ints, so a group whose id equals its poi group id is typed 1 and any other is typed 0.
	 */
	private void composeGroupHashMap(Cursor cur) {
		mGroupMap.clear();
		if (cur.moveToFirst()) {
			do {
				String location = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("location")));
				String subject = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("subject")));
				String avatarurl = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("avatarurl")));
				String ownerid = StringUtil.parseNull(cur.getString(cur.getColumnIndex("owner_id")));
				String groupid = StringUtil.parseNull(String.valueOf(cur
						.getInt(cur
								.getColumnIndex("groupid"))));
				String poiid = StringUtil.parseNull(String.valueOf(cur
						.getInt(cur
								.getColumnIndex("poigroupid"))));
				// 1: poi group, 0: topic group
				int type = groupid.equals(poiid) ? 1
						: 0;
				MyLog.d(TAG, "composeGroupMap " + "location " + location
						+ " subject " + subject + " avatarurl " + avatarurl
						+ " id " + groupid);
				// Only the first row seen for a groupid is kept, and later duplicates are ignored.
				// The map is cleared at the start of each call, so it lists only the groups in
				// this cursor.
				HashMap<String, Object> item = mGroupMap.get(groupid);
				if (item == null) {
					item = new HashMap<String, Object>();
					item.put("Location", location);
					item.put("Subject", subject);
					item.put("AvatarUrl", avatarurl);
					item.put("GroupId", groupid);
					item.put("type", type);
					item.put("OwnerId", ownerid);
					mGroupMap.put(groupid, item);
				}
			} while (cur.moveToNext());
		}

	}
	public void queryFromServer() {
		// The dialog stays up after the broadcast until clearDialog is called; the request carries
		// the current user's id and empty mobile and contact fields.
		showDialog(DOWNLOADING_QUN_INFO);
		final int actionType = 20;
		Intent it = new Intent("weiyouUserLogInAndOut");
		it.putExtra("ActionType", actionType);
		it.putExtra("UserWeiboId", XmsConn
				.getWeiboId(mContext));
		it.putExtra("mobile_number", "");
		it.putExtra("UserContactName", "");
		mContext.sendBroadcast(it);
	}
	//显示我的名片页面
	public void showMyInfoView() {
		// If inflating the layout runs out of memory, the error is only logged and the
		// findViewById calls below will find no views.
		try {
			setContentView(R.layout.my_info);
		} catch (OutOfMemoryError e) {
			MyLog.e(TAG, "OOM", e);
		}

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// Four cells fit in the screen width after a reserved strip: for a 1080-pixel screen where
		// getPixel(42) returns 126, each cell is (1080 - 126) / 4 = 238 pixels square. This must
		// come before initImages, which reads imageWidth.
		imageWidth = (width - UIUtil.getPixel(42, mContext)) / 4;

		// 添加上传图片视图
		initImages();
		// 上传图片（组图）
		mUserPictureTV = (LinearLayout) findViewById(R.id.ll_user_picture);
		mTitleTV = (TextView) findViewById(R.id.tv_header);
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		Button rightButton = (Button) findViewById(R.id.bt_right);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext,
						SecondarySettingView.class);
				intent.putExtra("Title",
						R.string.setting_edit);
				mContext.startActivity(intent);
			}
		});

		// The picture lists have to be reloaded before showUploadImages reads them, and the group
		// map before showGroupsView.
		refreshGalleryData();
		showUploadImages();
		// 或者群列表合集，创建群列表视图
		Cursor cur = WeiyouService.mTabCollection.getUserInGroups(
				XmsConn.getWeiboId(mContext));
		// The cursor is closed right after the map is built, so nothing below may read from it.
		composeGroupHashMap(cur);
		cur.close();

		// 填充用户个人信息
		String avatarfile = mUserInfo.getString("UserAvatarPath", "");
		int gender = mUserInfo.getInt("UserGender", 0);
		nick = mUserInfo.getString("UserNick", "");
		
		address = mUserInfo.getString("UserCity", "");
		introduction = mUserInfo.getString("UserNote", "");
		birthday = mUserInfo.getString("UserBirthday", "");
		// The birthday is split 4/2/2 into year, month and day; a string of any other length
		// leaves the previous values in place.
		if (!TextUtils.isEmpty(birthday) && birthday.length() == 8) {
			year = Integer.valueOf(birthday.substring(0, 4));
			month = Integer.valueOf(birthday.substring(4, 6));
			day = Integer.valueOf(birthday.substring(6, 8));
		}
		interest = mUserInfo.getString("UserInterest", "");
		industry = mUserInfo.getInt("UserIndustry", 0);
		occupation = mUserInfo.getString("UserOccupation",
				"");
		company = mUserInfo.getString("UserCompany", "");
		school = mUserInfo.getString("UserSchool", "");
		weibo = mUserInfo.getString("UserSignature", "");
		if(weibo == null) {
			weibo = "";
		}
		wish = mUserInfo.getInt("UserWishes", 0);
		int verified = mUserInfo.getInt("UserVerified", 0);
		int verified_type = mUserInfo.getInt("UserVerifiedType", -1);

		/* 添加UI控件 */
		// 描述
		RelativeLayout signRL = (RelativeLayout) findViewById(R.id.rl_signature);
		// 地址
		RelativeLayout cityRL = (RelativeLayout) findViewById(R.id.rl_address);
		// 简介
		RelativeLayout introRL = (RelativeLayout) findViewById(R.id.rl_introduction);
		// 兴趣爱好
		RelativeLayout interestsRL = (RelativeLayout) findViewById(R.id.rl_interests);
		// 职业
		RelativeLayout careerRL = (RelativeLayout) findViewById(R.id.rl_career);
		// 公司
		RelativeLayout companyRL = (RelativeLayout) findViewById(R.id.rl_company);
		// 学校
		RelativeLayout schoolRL = (RelativeLayout) findViewById(R.id.rl_school);
		//加入直线的区域数量
		RelativeLayout[] rl_straightLine = new RelativeLayout[6];
		// Each separator at index i belongs to item i (introduction through school); the signature
		// item at index 6 has no separator.
		rl_straightLine[0] = (RelativeLayout) findViewById(R.id.rl_01);
		rl_straightLine[1] = (RelativeLayout) findViewById(R.id.rl_34);
		rl_straightLine[2] = (RelativeLayout) findViewById(R.id.rl_45);
		rl_straightLine[3] = (RelativeLayout) findViewById(R.id.rl_56);
		rl_straightLine[4] = (RelativeLayout) findViewById(R.id.rl_67);
		rl_straightLine[5] = (RelativeLayout) findViewById(R.id.rl_78);
		// Index order is introduction, city, interests, career, company, school, signature,
		// matching itemRL below; an item is hidden when its text is blank.
		boolean[] itemHide = new boolean[7];
		itemHide[1] = StringUtil.isNotBlank(address)?false:true;
		itemHide[0] = StringUtil.isNotBlank(introduction)?false:true;
		itemHide[2] = StringUtil.isBlank(interest);
		itemHide[6] = StringUtil.isNotBlank(weibo)?false:true;
		itemHide[3] = StringUtil.isBlank(occupation);
		itemHide[4] = StringUtil.isBlank(company);
		itemHide[5] = StringUtil.isBlank(school);
		RelativeLayout[] itemRL = new RelativeLayout[7];
		itemRL[0] = introRL;
    	itemRL[1] = cityRL;
    	itemRL[2] = interestsRL;
    	itemRL[3] = careerRL;
    	itemRL[4] = companyRL;
    	itemRL[5] = schoolRL;
    	itemRL[6] = signRL;
    	
    	int itemCount = 0;
		// firstItemIndex stays 0 until a visible item is found and is then set to i + 1, so
		// finding index 0 still marks it as found; lastItemIndex stays -1 if every item is hidden.
		int firstItemIndex = 0;
		int lastItemIndex = -1;
		final int padleft = getResources().getDimensionPixelSize(R.dimen.user_label_padding_left);
		final int padright = getResources().getDimensionPixelSize(R.dimen.user_label_padding_right2);
		
		// The first visible item gets a top background and later ones a middle background; the
		// last visible item is restyled after the loop. For example, with only city and school
		// filled, city (1) gets table_top, and school (5) gets table_left_right here and then
		// custom_setting_bg_bottom.
		for(int i = 0; i < itemRL.length; i++){
			if(itemHide[i] == true){
				itemRL[i].setVisibility(View.GONE);
				if(i < rl_straightLine.length){
					rl_straightLine[i].setVisibility(View.GONE);
				}
			}else{
				itemRL[i].setVisibility(View.VISIBLE);
				if(i < rl_straightLine.length){
					rl_straightLine[i].setVisibility(View.VISIBLE);
				}
				if(firstItemIndex == 0){
					firstItemIndex = i + 1;
					itemRL[i].setBackgroundResource(i==0?R.drawable.custom_setting_bg_top : R.drawable.table_top);//换背景
				}else{
					itemRL[i].setBackgroundResource(i==0?R.drawable.custom_setting_bg_mid : R.drawable.table_left_right);//换背景
				}
				itemRL[i].setPadding(padleft, UIUtil.getPixel(10.0f, mContext), padright, UIUtil.getPixel(10, mContext));
				lastItemIndex = i;
				itemCount++;
			}
		}
		MyLog.d(TAG,new StringBuilder("for listItem----").
				append("itemCount ").append(itemCount).
				append(" lastItemIndex ").append(lastItemIndex).toString());
		// With a single visible item, every separator is hidden so nothing lines up with the lone
		// entry.
		final boolean isOnlyOneItem = itemCount ==1? true : false;
		if(isOnlyOneItem){
			for(int i = 0; i < rl_straightLine.length; i++){
				rl_straightLine[i].setVisibility(View.GONE);
			}
		}
		// The last visible item's background is chosen again, with a separate single-item drawable
		// depending on whether that item is the introduction (index 0) or another entry.
		if(lastItemIndex == -1){
			for(int i = 0; i < rl_straightLine.length; i++){
				rl_straightLine[i].setVisibility(View.GONE);
			}
		}else{
			if(lastItemIndex == 0){//只有一项时
				itemRL[lastItemIndex].setBackgroundResource(
						isOnlyOneItem  ? R.drawable.custom_setting_bg :R.drawable.custom_setting_bg_bottom);//换背景
				itemRL[lastItemIndex].setPadding(
						padleft, UIUtil.getPixel(10, mContext), 
						padright, UIUtil.getPixel(10, mContext));
			}else{
				itemRL[lastItemIndex].setBackgroundResource(
						isOnlyOneItem  ? R.drawable.table_background :R.drawable.custom_setting_bg_bottom);//换背景
				itemRL[lastItemIndex].setPadding(
						padleft, UIUtil.getPixel(10, mContext), 
						padright, UIUtil.getPixel(10, mContext));
			}
		}
		
		
		 //备注 
		TextView remarkTV = (TextView) findViewById(R.id.tv_remark_value);
		//年龄
		TextView mAgeTV = (TextView) findViewById(R.id.tv_age);
		//星座
		TextView constellationTV = (TextView) findViewById(R.id.tv_constellation);
		//花间道样式
		mWishesTV = (TextView) findViewById(R.id.tv_rose);
		// The count is shown only for gender 1 (rose icon) or 2 (chocolate icon); for any other
		// gender the view keeps the visibility set by the layout.
		if(wish > 0) {
			if(gender == 1) {
				mWishesTV.setVisibility(View.VISIBLE);
				mWishesTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_rose2, 0, 0, 0);
				mWishesTV.setText("X" + wish);
			}else if(gender == 2){
				mWishesTV.setVisibility(View.VISIBLE);
				mWishesTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_chocolate2, 0, 0, 0);
				mWishesTV.setText("X" + wish);
			}
		}
		// 年龄
		int nowYear = Calendar.getInstance().get(Calendar.YEAR);
		// Age and star sign are shown only when the birth year is 1 to 119 years back, which also
		// skips the case where no birthday was ever parsed (year 0).
		if ((nowYear - year) < 120 && (nowYear - year) > 0) {
			Calendar calendar = Calendar.getInstance();
			String currentDate = DateUtil.getCurrentDate();

			int currentYear = calendar.get(Calendar.YEAR);
			int currentMonth = calendar.get(Calendar.MONTH) + 1;
			int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
			MyLog.d(TAG, "currentYear Month Day =" + currentYear + " "
			        + currentMonth + " " + currentDay + " " +currentDate);
			//按当前日期计算年龄
			if(currentYear > year){
				// The full year difference counts only once the birthday has passed this year. For
				// example, with a month equal to the birth month, a current day of 10 and a birth
				// day of 15, the shown age is currentYear - year - 1.
				if(!(currentMonth < month || (currentMonth == month && currentDay < day))){
					mAgeTV.setText(Integer.toString(currentYear - year)+"岁 ");
				}else{
					mAgeTV.setText(Integer.toString(currentYear - year - 1)+"岁 ");
				}
			}else{
					int ageInt = 2013 - year;
					mAgeTV.setText(Integer.toString(ageInt)+"岁 ");
			}
			//星座
			constellationTV.setText(StringUtil.getConstellation(month, day));
		}

		// 昵称
		mTitleTV.setText(nick);
		// 地址
		TextView cityTV = (TextView) findViewById(R.id.tv_city_value);
		cityTV.setText(address);
		// 简介
		TextView introTV = (TextView) findViewById(R.id.tv_introduction_value);
		introTV.setText(introduction);
		// 兴趣爱好
		TextView interestTV = (TextView) findViewById(R.id.tv_interests_value);
		interestTV.setText(interest);
		// 职业
		TextView careerTV = (TextView) findViewById(R.id.tv_career_value);
		careerTV.setText(occupation);
		// 公司
		TextView companyTV = (TextView) findViewById(R.id.tv_company_value);
		companyTV.setText(company);
		// 学校
		TextView schoolTV = (TextView) findViewById(R.id.tv_school_value);
		schoolTV.setText(school);
		// 性别
		ImageView genderIV = (ImageView) findViewById(R.id.iv_gendar);
		UIUtil.setGenderView(gender, genderIV);
		//描述
		TextView weiboTV = (TextView)findViewById(R.id.tv_signature_value);
		weiboTV.setText(weibo);
		// The click handler is attached only when a signature is shown; it opens WebPageView on a
		// profile page built from the user's id.
		if(!itemHide[6]){
			signRL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(mContext,WebPageView.class);
					it.putExtra("target_url", "http://m.weibo.cn/u/"+ XmsConn.getWeiboId(mContext)+"?wm=3002");
					startActivity(it);
				}
			});
		}
		// The avatar bitmap comes from the stored file path, and gender is also passed to
		// BitmapUtil.getAvatarBitmap.
		ImageView avatarIV = (ImageView) findViewById(R.id.iv_avatar);
		avatarIV.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarfile, mContext,
                gender));
		avatarIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext.getApplicationContext(),
						HeadImageViewer.class);
				intent.putExtra("phoneno",
						XmsConn.getWeiboId(mContext));
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_left_top,	R.anim.zoom_back_left_top);
			}

		});

		// 创建所在讨论组
		/**
		 * 视图布局内容
		 */
		mGroupListLL = (LinearLayout) findViewById(R.id.ll_groups_list);
		// mGroupListLL and mGroupsInLL refer to the same view, so showGroupsView clears and fills
		// one container with both group rows and separators.
		mGroupsInLL = (LinearLayout) findViewById(R.id.ll_groups_list);
		mGroupsInTV = (LinearLayout) findViewById(R.id.ll_show_groups);
		MyLog.d(TAG, "mPrefs.contains(Key.OPEN_GROUP):"+ mPrefs.contains("OpenGroup") + "mPrefs.getBoolean"+mPrefs.getBoolean("OpenGroup", true));
		// The groups section is hidden only when the OpenGroup key exists and is false; a missing
		// key shows the groups.
		if(mPrefs.contains("OpenGroup") && !mPrefs.getBoolean("OpenGroup", true)) {
			MyLog.d(TAG, "gone");
			mGroupsInLL.setVisibility(View.GONE);
			mGroupsInTV.setVisibility(View.GONE);
		}else{
			MyLog.d(TAG, "visible");
			showGroupsView();
		}
	}
	/**
	 * 查看所在的讨论组页面
	 */
	private void showGroupsView() {
		// Clearing first matters because showMyInfoView runs on every resume; the rows are built
		// from mGroupMap.values(), whose HashMap order is not fixed.
		mGroupListLL.removeAllViews();
		MyLog.d(TAG, "mGroupMap.size()"+mGroupMap.size());
		if (mGroupMap.size() > 0) {
			mGroupsInLL
					.setVisibility(View.VISIBLE);
			mGroupsInTV.setVisibility(View.VISIBLE);
			int num = mGroupMap.size();
			int index = 0;
			for (HashMap<String, Object> item : mGroupMap
					.values()) {
				RelativeLayout groupItemRL = (RelativeLayout) mInflater
						.inflate(R.layout.item_user_in_group, null);
				RelativeLayout straightLineRL = (RelativeLayout) mInflater
						.inflate(R.layout.straightline, null);
				ImageView avatarIV = (ImageView) groupItemRL
						.findViewById(R.id.iv_avatar);
				TextView subjectTV = (TextView) groupItemRL
						.findViewById(R.id.tv_subject);
				TextView groupstatus = (TextView) groupItemRL
						.findViewById(R.id.tv_group_status);
				// The first row gets a top background, the last a bottom background and the rest a
				// middle one; a single group (num 1) always takes the else-free first branch with
				// custom_setting_bg.
				if (index == 0) {
					groupItemRL
							.setBackgroundResource(num == 1? R.drawable.custom_setting_bg: R.drawable.custom_setting_bg_top);
				} else if (index == (num - 1)) {
					groupItemRL
							.setBackgroundResource(num == 1? R.drawable.custom_setting_bg: R.drawable.custom_setting_bg_bottom);
				} else {
					groupItemRL
							.setBackgroundResource(R.drawable.custom_setting_bg_mid);
				}

				String location = (String) item
						.get("Location");
				String subject = (String) item
						.get("Subject");
				String ownerid = (String) item.get("OwnerId");
				// The status label is shown only on groups whose stored owner id equals the
				// current user's id.
				if(ownerid.equals(XmsConn.getWeiboId(mContext))){
					groupstatus.setVisibility(View.VISIBLE);
				}else{
					groupstatus.setVisibility(View.GONE);
				}
				// Poi groups (type 1) show the subject alone; topic groups show
				// "location|subject", or the subject alone when the location is blank.
				if ((Integer) item.get("type") == 1) {
					subjectTV.setText(subject);
				} else {
					if (StringUtil.isBlank(location)) {
						subjectTV
								.setText(subject);
					} else {
						subjectTV
								.setText(location + "|"
										+ subject);
					}
				}
				showImage(avatarIV,
						(String) item.get("AvatarUrl"));
				mGroupsInLL
						.addView(groupItemRL);
				// A separator goes after every row except the last, so three groups give row,
				// line, row, line, row.
				if (index != (num - 1)) {
					mGroupListLL.addView(straightLineRL);
				}
				// The group id is kept in the content description so the shared click handler can
				// look the group up in mGroupMap.
				groupItemRL
						.setContentDescription((String) item
								.get("GroupId"));
				groupItemRL
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showGroupInfoView((String) v
										.getContentDescription());
							}

						});
				index++;
			}
		} else {
			mGroupsInLL
					.setVisibility(View.GONE);
			mGroupsInTV.setVisibility(View.GONE);
		}
	}
	//跳转到讨论组/poi页面
	protected void showGroupInfoView(String groupId) {
		// An id missing from the map, or a type other than 0 or 1, does nothing.
		HashMap<String, Object> item = mGroupMap.get(groupId);
		if (item != null) {
			int type = (Integer) item.get("type");
			switch (type) {
			case 1:
				UIUtil.goIntoPoiPage(groupId, mContext);
				break;
			case 0:
				UIUtil.goIntoTopicPage(groupId, mContext);
				break;
			}
		}
	}
	//显示上传图片
	private void showUploadImages() {
		// With no thumbnails, both picture rows and the whole section are hidden and no cell is
		// touched.
		if (mUploadImageThumbUrls == null || mUploadImageThumbUrls.size() == 0) {
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
			mUserPictureTV.setVisibility(View.GONE);
			return;
		}
		//根据图片数量显示几行图片
		boolean hideSecondLine = false;
		// Four or fewer pictures fit in the first row, so the second row can be collapsed.
		if (mUploadImageThumbUrls.size() <= 4) {
			hideSecondLine = true;
		}
		// Slots count from 1 so the number stored in the content description is the picture's
		// position; only the first eight thumbnails get cells, but a click passes the full lists.
		for (int index = 1; index <= MAX_GROUP_PICTURE_SHOW; ++index) {
			final ImageView image = imageViews[index - 1];
			if (index <= mUploadImageThumbUrls.size()) {
				MyLog.d(TAG, "index " + index + " url " + mUploadImageUrls.get(index-1));
				showImage(image,mUploadImageThumbUrls.get(index - 1));
				image.setVisibility(View.VISIBLE);
				image.setContentDescription(String.valueOf(index));
				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String index = v.getContentDescription()
								.toString();
						MyLog.d(TAG, "on click image " + index);
						Intent mIntent = new Intent(
								mContext, PictureSlideView.class);
						mIntent.putExtras(mIntent);
						// The stored 1-based number is turned back into the 0-based list index the
						// viewer expects.
						mIntent.putExtra("CurrentSelected", Integer.valueOf(index) - 1);
						mIntent.putExtra("flag", true);
						mIntent.putExtra(
								"ImageThumbUrls",
								mUploadImageThumbUrls);
						mIntent.putExtra(
								"ImageUrls",
								mUploadImageUrls);
						mContext.startActivity(mIntent);
					}

				});
			} else {
				// Empty slots in the first row stay INVISIBLE to keep the cell spacing, while
				// empty second-row slots become GONE when that row is collapsed. For example, 3
				// thumbnails leave slot 4 invisible, slots 5-8 gone and line2 gone; 6 thumbnails
				// leave slots 7 and 8 invisible with line2 shown.
				image.setVisibility(hideSecondLine ? (index > 4 ? View.GONE
						: View.INVISIBLE) : View.INVISIBLE);
				if (hideSecondLine) {
					line2.setVisibility(View.GONE);
				} else {
					line2.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	public void showImage(ImageView imageView, String imageUrl) {
		// The URL maps to a local file: if the file is missing, a placeholder is shown and a
		// download is requested by broadcast with the URL; otherwise the bitmap is taken from the
		// memory cache keyed by URL, and decoded and cached on a miss.
		File imageFile = BitmapUtil.getImageFile(imageUrl);
		if (imageFile.exists() == false) {
			imageView.setImageResource(R.drawable.default_group_avatar);
			// 下载缺失头像文件
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType",
					131);
			intent.putExtra("image_url", imageUrl);
			mContext.sendBroadcast(intent);
		} else {
			// A recycled cached bitmap counts as a miss and is decoded again from the file.
			Bitmap imageSoftRef = mMemoryCache.get(imageUrl);
			if ((imageSoftRef == null) || imageSoftRef.isRecycled()) {
				Bitmap bitmap = BitmapFactory.decodeFile(imageFile
						.getAbsolutePath());
				if (bitmap != null) {
					mMemoryCache.put(imageUrl, bitmap);
				} else {
					imageView.setImageResource(R.drawable.default_group_avatar);
					// 下载坏缺失文件
					// 下载缺失头像文件
					Intent intent = new Intent("weiyouUserLogInAndOut");
					intent.putExtra("ActionType",
							131);
					intent.putExtra("image_url", imageUrl);
					mContext.sendBroadcast(intent);
				}
			}
			// The view is always set from the cache, so it shows whatever the cache holds for this
			// URL after the steps above.
			imageView.setImageBitmap(mMemoryCache.get(imageUrl));
		}

	}
	private void refreshGalleryData() {
		// New lists replace the old ones on every call, so rows from an earlier resume do not pile
		// up; an empty cursor leaves both lists empty.
		Cursor cur = WeiyouService.mTabCollection.picturesUserUploadTable
				.getImagesURL(XmsConn.getWeiboId(mContext));
		mUploadImageThumbUrls = new ArrayList<String>();
		mUploadImageUrls = new ArrayList<String>();
		if (cur.moveToFirst()) {
			do {
				mUploadImageUrls
						.add(StringUtil.parseNull(cur.getString(cur
								.getColumnIndex("avatarurl"))));
				mUploadImageThumbUrls
						.add(StringUtil.parseNull(cur.getString(cur
								.getColumnIndex("thumb_url"))));
			} while (cur.moveToNext());
		}
		cur.close();
	}
	//初始化图片占位格（缩略图）
	private void initImages() {
		// Cells are created fresh on each call, which fits because setContentView has just
		// inflated new, empty rows. Each row holds three cells with a right margin and a fourth
		// without one.
		line1 = (LinearLayout) findViewById(R.id.image_line1);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				imageWidth, imageWidth);
				layoutParams.setMargins(0, 0, UIUtil.getPixel(6f, mContext), 0);
				for (int index = 0; index < 3; ++index) {
					imageViews[index] = new ImageView(mContext);
					line1.addView(imageViews[index], layoutParams);
					imageViews[index].setScaleType(ImageView.ScaleType.FIT_XY);
				}
				imageViews[3] = new ImageView(mContext);
				LinearLayout.LayoutParams lastOne = new LinearLayout.LayoutParams(
				imageWidth, imageWidth);
				line1.addView(imageViews[3], lastOne);
				imageViews[3].setScaleType(ImageView.ScaleType.FIT_XY);

				line2 = (LinearLayout) findViewById(R.id.image_line2);
				layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
				layoutParams.setMargins(0, 0, UIUtil.getPixel(6f, mContext), 0);
				for (int index = 4; index < 7; ++index) {
					imageViews[index] = new ImageView(mContext);
					line2.addView(imageViews[index], layoutParams);
					imageViews[index].setScaleType(ImageView.ScaleType.FIT_XY);
				}
				imageViews[7] = new ImageView(mContext);
				layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
				line2.addView(imageViews[7], layoutParams);
				imageViews[7].setScaleType(ImageView.ScaleType.FIT_XY);
	}
	
	@Override
	public void onDestroy() {
		// Unregistering before super.onDestroy keeps the receiver from outliving the activity.
		unregisterReceivers();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		MyLog.d(TAG, "onStart()");
		super.onStart();
	}

	@Override
	public void onStop() {
		MyLog.d(TAG, "onStop()");
		super.onStop();
	}

	@Override
	public void onPause() {
		MyLog.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onResume() {
		MyLog.d(TAG, "onResume()");
		// The screen is rebuilt on every resume so changes made in the settings screen show up,
		// and the server refresh with its progress dialog is started afterwards.
		showMyInfoView();
		queryFromServer();
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		MyLog.d(TAG, "onBackPressed()");
		super.onBackPressed();
	}

	public void showToast(int resId) {
		// A single Toast is reused, so a new message replaces the text of one still on screen
		// instead of queuing a second toast.
		mToast.setText(resId);
		mToast.show();
	}
}
