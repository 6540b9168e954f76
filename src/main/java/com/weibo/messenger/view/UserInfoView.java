/*
 * Shows one other user's profile and runs the actions that can be taken on that user: following
 * changes, blacklisting, removing, editing a remark, add requests, invitations and opening a chat.
 * onCreate reads the target id and a table choice from the launching Intent, broadcasts a query,
 * and then fills the screen from local tables through showWholeView. Each action broadcasts an
 * Intent to the "weiyouUserLogInAndOut" action with a numeric ActionType and shows a progress
 * dialog. The public methods that take a result code (changeRelationShip, addblackafterserver,
 * parseAddBuddyResult and the rest) close that dialog, show a toast and mostly call refreshView to
 * re-read the tables. Fields such as isBlack, isFriend, relation and remark are shared by the
 * loader, the button and menu logic and the dialog callbacks, so acquireUserData must run before
 * the display methods read them.
 */
package com.weibo.messenger.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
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
import com.weibo.messenger.table.FavoritesTable;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 此类显示了 微博消息管家用户的信息
 * 
 * 此类提供了 发起修改备注，删除好友，添加到黑名单，从黑名单里取消，发起好友验证，发送消息，起聊天页面等 功能及页面跳转功能。
 */
public class UserInfoView extends AbstractView {
	private static final String TAG = "UserInfoView";

	/**
	 * 添加到收藏夹对话框
	 */
	private static final int ADD_BUDDY_DIALOG = 1;

	/**
	 * 变更好友关注状态对话框
	 */
	private static final int CHANGE_RELATION = 2;

	/**
	 * 加入黑名单等待对话框
	 */
	private static final int ADD_BLACKLIST = 3;

	/**
	 * 取消黑名单对话框
	 */
	private static final int REMOVE_BLACKLIST = 4;

	/**
	 * 修改备注对话框
	 */
	private static final int DIALOG_MODIFY_REMARK = 5;

	/**
	 * 删除好友对话框
	 */
	private static final int DELETE_BUDDY_DIALOG = 6;

	/**
	 * 添加收藏时填写好友认证消息的对话框
	 */
	private static final int ADD_FAVS_CONFIRM_DIALOG = 7;

	/**
	 * 发送好友认证消息的对话框
	 */
	private static final int SEND_CONFIRM_DIALOG = 8;

	/**
	 * 认证添加好友对话框
	 */
	private static final int ADD_BUDDY_APPROVED_DIALOG = 9;

	/**
	 * 拉入黑名单确认对话框
	 */
	private static final int WHETHER_ADD_BLOCKLIST_DIALOG = 10;

	/**
	 * 取消黑名单确认对话框
	 */
	private static final int WHETHER_REMOVE_BLOCKLIST_DIALOG = 11;

	/**
	 * 删除好友确认对话框
	 */
	private static final int WHETHER_DELETE_BUDDY_DIALOG = 12;

	/**
	 * 取消关注确认对话框
	 */
	private static final int WHETHER_CANCEL_RELATION = 13;

	/**
	 * 邀请用户使用微友的等待对话框
	 */
	private static final int INVITE_FRIEND_DIALOG = 14;

	/**
	 * 初始化等待对话框
	 */
	private static final int INIT_USERINFO_DIALOG = 15;

	/**
	 * Width in pixels of each uploaded-picture cell, set once in onCreate from the screen width.
	 * It is static, so every instance shares the value most recently computed.
	 */
	private static int imageWidth;
	private TextView mWishesTV;// 鲜花或巧克力数
	/**
	 * Number of picture slots: two rows of four ImageViews, built in initImages and filled in
	 * showUploadImages.
	 */
	private static final int MAX_GROUP_PICTURE_SHOW = 8;
	private UserInfoView mContext = null;

	/**
	 * Parallel arrays filled row by row from the same cursor in acquireUserData, so index i of the
	 * thumbnail array and index i of the full-size array describe the same picture. Both are empty
	 * rather than null once a load has found the user.
	 */
	private String[] mUploadImageThumbUrls;
	private String[] mUploadImageUrls;
	private LinearLayout line1; // 第一行
	private LinearLayout line2; // 第二行
	/**
	 * Slots 0–3 sit in line1 and slots 4–7 in line2; showUploadImages and refreshUploadImage
	 * address them by that index.
	 */
	private ImageView[] imageViews = new ImageView[MAX_GROUP_PICTURE_SHOW];

	private String avatarpath;
	private SharedPreferences mPrefs;
	private SharedPreferences mUserInfo;
	private SharedPreferences mRunnings;
	private ActionReceiver mRefreshReceiver = null;
	private ImageView avatarIV = null;
	private LinearLayout mSendSmsButton = null;
	private LinearLayout mAddFriendButton = null;
	private LinearLayout mInviteUserToGroupButton = null;
	private TextView mBlackPromptTextView = null;
	private ImageView mSendSmsIV = null;
	private TextView mSendSmsTV = null;
	private ImageView mInviteUserToGroupIV = null;
	private TextView mInviteUserToGroupTV = null;
	private RelativeLayout mProgressRelativeLayout;

	private String name;
	private int gender = 0;
	private String phonenumber;
	private String signature;
	private String city;
	private String intro;
	private String remark;
	private String interests = null;// 兴趣
	private String career = null;// 职业
	private String company = null;// 公司
	private String school = null;// 学校
	private String birthday = null;// 生日
	private int wishes;
	private int year;// 出生的年份
	private int month;// 出生的月份
	private int day;// 出生的日期
	private TextView weiboPhotoTextView; // 微博照片label
	private RelativeLayout weiboPhotorl;
	private TextView mRemakeLabelTextView; // 备注label
	private TextView mTitleTV;// 头标题头
	private TextView mAgeTV; // 年龄
	private TextView constellationTV; // 显示星座

	private LinearLayout mBtnRightLL; // 标题框右侧的菜单选项
	private TextView remakeTextView; // 备注
	private String weiboid;
	/**
	 * Following state read from the "friend" column. Values 0–3 select a background and label in
	 * getRelationResource and getRelationTextResource, and 3 is also the value written after a
	 * successful blacklist add.
	 */
	private int relation = 0;
	/**
	 * Set by the relation button's click listener just before changeRelation: 0 for relation 0 or
	 * 2, 1 for relation 1 or 3. It is sent as the "changerelation" extra.
	 */
	private int relationchange;
	private int verified;
	private int verifiedtype;
	private String verifiedreason;
	/**
	 * Chooses the backing table and query type: 3 selects the nick-search table and ActionType 83,
	 * any other value the favorites table and ActionType 20.
	 */
	private int userType = 1;
	private boolean isWeiyou = false; // 是否是微友用户
	private boolean isFriend = false;
	private boolean isBlack = false;
	/**
	 * True when the launching Intent's "type" extra is 3; showButtons then offers the approve
	 * action instead of chat.
	 */
	private boolean checkfriend = false;
	private boolean mDeleteShow = false;
	private boolean mRemarkShow = false;
	private boolean mInviteShow = false;

	private ProgressDialog mIngDialog = null;
	private RelativeLayout relationRL; // 关注按钮
	private ProgressDialog mChangeRelation = null;
	private ProgressDialog mAddBlockProgreeDialog = null;
	private ProgressDialog mRemoveBlackProgreeDialog = null;
	private ProgressDialog mModifyRemarkProgressDialog = null;
	private ProgressDialog mDeleteBuddyProgressDialog = null;
	private ProgressDialog mInviteProgressDialog = null;
	private ProgressDialog mInitProgressDialog = null;
	private ProgressDialog mSendConfirmProgressDialog = null;
	private ProgressDialog mAddBuddyApprovedProgressDialog = null;
	private AlertDialog setConfirmMessageDialog = null;
	/**
	 * Reused by several confirm dialogs; each case in onCreateDialog replaces it before building.
	 */
	private AlertDialog.Builder mBuilder;
	private AlertDialog mWhetherAddBlocklistAlertDialog = null;
	private AlertDialog mWhetherRemoveBlockListAlertDialog = null;
	private AlertDialog mWhetherDeleteBuddyAlertDialog = null;
	private AlertDialog mWhetherCancelRelationArletDialog = null;
	/**
	 * A single Toast is kept and re-texted, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast mToast = null;
	/**
	 * Table the profile row is read from, chosen in initUserInfo. When it stays null,
	 * acquireUserData loads nothing.
	 */
	private FavoritesTable mTable = null;

	/**
	 * 发起好友认证时填写消息的输入框
	 */
	protected EditText setConfirmMessageEditText = null;
	/**
	 * Text typed in the add-request dialog, sent as the "confirm_message" extra with ActionType
	 * 75.
	 */
	protected String mConfirmMessage = null;

	/**
	 * Mirrors the last value passed to setProgressBarShow. setRelationShipLayout hides the
	 * relation button while it is true.
	 */
	private Boolean mIsQueryFromServer = true; // 确定是否从服务器取user info

	/**
	 * Starts from the service's current state and is updated by changeOnLine. While false,
	 * setProgressBarShow never shows the spinner.
	 */
	private boolean mOnLine = true;
	/**
	 * True only when the launching Intent has both a non-empty "mobile_number" and a non-empty
	 * "UserContactName". It is one of the conditions for showing the phone row.
	 */
	private Boolean isFromMobileFavsView = false;
	/**
	 * Comes from the "isShowRelation" extra (default true). When false, the relation button is
	 * never made visible by setRelationShipLayout.
	 */
	private boolean mIsShowRelation = true;
	/**
	 * Starts true, so onPrepareOptionsMenu shows no menu until setLoadingLock(false) is called.
	 */
	private boolean mIsLoading = true;
	private LinearLayout mGroupListLL; // 显示微用户所在群

	private LinearLayout mGroupsInTV = null; // 所在群表示框
	private LinearLayout mUserPictureTV = null; // 用户上传的微图

	private LinearLayout mGroupsInLL = null; // 显示用户所在的群

	private static final long QUERY_TIME_EXCEED = 10 * 1000;

	/**
	 * Groups the user belongs to, keyed by group id string. Each value holds the keys Location,
	 * Subject, AvatarUrl, GroupId, type and OwnerId. Entries are added by composeGroupHashMap and
	 * never removed here.
	 */
	private HashMap<String, HashMap<String, Object>> mGroupMap = new HashMap<String, HashMap<String, Object>>(); // 此用户所在的群或者组

	private LayoutInflater mInflater; // 布局解释员
	private LayoutInflater mLayoutInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Prepares mMemoryCache, which showImage reads, before any image is drawn.
		initMemoryCache();
		MyLog.d(TAG, "onCreate()!");
		mContext = this;
		mPrefs = mContext.getSharedPreferences("PerfStatus", 0);
		mUserInfo = getSharedPreferences("PerfUserInfo", 0);
		mRunnings = getSharedPreferences("PerfRunningInfo", 0);
		mInflater = getLayoutInflater();
		registerReceivers();
		// Read before any progress call: setProgressBarShow consults mOnLine to decide whether the
		// spinner may appear.
		mOnLine = WeiyouService.isOnline();
		// Must run before queryFromServer and showWholeView, which both depend on weiboid,
		// userType and mTable set here.
		initUserInfo(getIntent()); // 初始Intent里获取的值

		// 初始化设置发起好友认证验证信息的对话框的edittext限制字长
		setConfirmMessageEditText = new EditText(mContext);
		setConfirmMessageEditText.setSingleLine(true);
		// The input for the add-request message is created once and reused each time
		// ADD_FAVS_CONFIRM_DIALOG is shown. The watcher is given 40 as its limit, and the prompt
		// text is formatted with 20 and 40.
		setConfirmMessageEditText
				.addTextChangedListener(new MyMaxLengthTextWatcher(mContext,
						40,
						String.format(
								mContext.getString(R.string.friend_check_length_limit),
								Integer.valueOf(20),
								Integer.valueOf(40))));
		// On failure to inflate the layout, the error is logged and the activity is asked to
		// finish.
		try {
			setContentView(R.layout.user_info);
		} catch (Exception e) {
			MyLog.e(TAG, "OOM", e);
			finish();
		}

		mProgressRelativeLayout = (RelativeLayout) findViewById(R.id.spinner_layout); // 开始旋转的蒙版层

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// Four cells share the width left after UIUtil.getPixel(42) is subtracted. For example,
		// with a width of 480 and a conversion of 63, each cell is (480 - 63) / 4 = 104 pixels,
		// using integer division.
		imageWidth = (width - UIUtil.getPixel(42.0F, mContext)) / 4; // 每张用户上传图片的宽度相同

		// Needs imageWidth from the line above, and must run before showWholeView, whose
		// showUploadImages uses line1, line2 and the slots.
		initImages();
		// Runs before showWholeView so mIsQueryFromServer is already true when
		// setRelationShipLayout first runs, which keeps the relation button hidden during the
		// query.
		queryFromServer(); // 个人信息页面首先查询服务器
		// Draws the screen from local tables right away, without waiting for the server reply.
		showWholeView();

		// RESULT_OK is the default result; relation, add and delete outcomes later overwrite it
		// with 14.
		setResult(RESULT_OK);
	}

	// 初始化用户上传图片的显示位置
	private void initImages() {

		// Row one holds slots 0–3. The first three get a right margin from UIUtil.getPixel(6) and
		// the fourth has none, so the row ends flush.
		line1 = (LinearLayout) findViewById(R.id.image_line1);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				imageWidth, imageWidth);
		lp.setMargins(0, 0, UIUtil.getPixel(6.0F, mContext), 0);
		for (int i = 0; i < 3; i++) {
			imageViews[i] = new ImageView(mContext);
			line1.addView(imageViews[i], lp);
			imageViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
		}
		// Fresh LayoutParams without margins for the last cell of the row.
		imageViews[3] = new ImageView(mContext);
		lp = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		line1.addView(imageViews[3], lp);
		imageViews[3].setScaleType(ImageView.ScaleType.FIT_XY);

		line2 = (LinearLayout) findViewById(R.id.image_line2);
		lp = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		lp.setMargins(0, 0, UIUtil.getPixel(6.0F, mContext), 0);
		// Row two repeats the layout of row one with slots 4–6 margined and slot 7 flush.
		for (int i = 4; i < 7; i++) {
			imageViews[i] = new ImageView(mContext);
			line2.addView(imageViews[i], lp);
			imageViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
		}
		imageViews[7] = new ImageView(mContext);
		lp = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		line2.addView(imageViews[7], lp);
		imageViews[7].setScaleType(ImageView.ScaleType.FIT_XY);
	}

	/**
	 * Hides the title-bar menu button and disables the options menu while a request is pending.
	 * mBtnRightLL is first set in showUserInfoView, so this must not be called before
	 * showWholeView has run.
	 */
	public void setLoadingLock(boolean isLocking) {
		if (isLocking) {
			mBtnRightLL.setVisibility(View.INVISIBLE);
			mIsLoading = true; // 正在加载，不能点
		} else {
			mBtnRightLL.setVisibility(View.VISIBLE);
			mIsLoading = false;
		}
	}

	/**
	 * 初始Intent里获取的值
	 * 
	 * @param intent
	 */
	private void initUserInfo(Intent intent) {

		MyLog.d(TAG, "Init UserInfoView intent isNull " + (null == intent));
		if (null != intent) {
			// Every later query, table lookup and broadcast keys on this id.
			weiboid = intent.getStringExtra("UserWeiboId");
			int usertype = intent.getIntExtra("type", 1);
			// The "type" extra and the "UserType" extra below are separate: this one only marks an
			// add request awaiting approval, while UserType picks the table.
			checkfriend = usertype == 3; // 是否是好友验证的用户
			mIsShowRelation = intent.getBooleanExtra("isShowRelation", true);
			MyLog.d(TAG, "initUserInfo " + weiboid);
			userType = intent.getIntExtra("UserType", 1);
			/**
			 * 根据用户类型，选择底层的数据表格
			 */
			switch (userType) {
			// Nick-search users are read from their own table; queryFromServer also switches to
			// ActionType 83 for this case.
			case 3: // 微博昵称搜索
				mTable = WeiyouService.mTabCollection.weiNickSearchTable;
				MyLog.d(TAG, "nick search userinfo");
				break;
			// Any UserType other than 3, including the default of 1, reads and writes the
			// favorites table.
			default: // 其他类型，操作收藏表
				mTable = WeiyouService.mTabCollection.weiFavsTable;
				MyLog.d(TAG, "default userinfo ");
				break;
			}

			// Reads getIntent() rather than the intent parameter; in onCreate they are the same
			// Intent.
			if (!TextUtils.isEmpty(getIntent().getStringExtra("mobile_number"))
					&& !TextUtils.isEmpty(getIntent().getStringExtra(
							"UserContactName")))
				isFromMobileFavsView = true;
		}
	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "onDestroy()!");
		// Unregisters before super.onDestroy so the receiver does not outlive the activity.
		unregisterReceivers();
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// Dialogs made by showDialog are cached by the activity, so the shared EditText keeps old
		// text; it is cleared here each time the add-request dialog reappears.
		case ADD_FAVS_CONFIRM_DIALOG:
			setConfirmMessageEditText.setText("");
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Most ids get a ProgressDialog stored in a matching field, so the result handlers can
		// check isShowing before calling removeDialog. The WHETHER_* ids and
		// ADD_FAVS_CONFIRM_DIALOG build AlertDialogs whose OK button broadcasts the request.
		Dialog dialog = null;
		switch (id) {

		/**
		 * 添加好友或添加收藏等待对话框
		 */
		case ADD_BUDDY_DIALOG:
			// Used both by addFavorites and by the add-request dialog's OK button;
			// parseAddBuddyResult removes it.
			mIngDialog = new ProgressDialog(mContext);
			mIngDialog.setMessage(mContext.getText(R.string.adding_buddy));
			dialog = mIngDialog;
			break;
		/**
		 * 不关注好友或对方等待对话框
		 */
		case CHANGE_RELATION:
			mChangeRelation = new ProgressDialog(mContext);
			mChangeRelation
					.setMessage(mContext.getText(R.string.waitserver));
			dialog = mChangeRelation;
			break;
		/**
		 * 拉入黑名单等待对话框
		 */
		case ADD_BLACKLIST:
			mAddBlockProgreeDialog = new ProgressDialog(mContext);
			mAddBlockProgreeDialog.setMessage(mContext
					.getText(R.string.addblack));
			dialog = mAddBlockProgreeDialog;
			break;
		/**
		 * 取消黑名单等待对话框
		 */
		case REMOVE_BLACKLIST:
			mRemoveBlackProgreeDialog = new ProgressDialog(mContext);
			mRemoveBlackProgreeDialog.setMessage(mContext
					.getText(R.string.remove_black));
			dialog = mRemoveBlackProgreeDialog;
			break;
		/**
		 * 修改备注等待对话框
		 */
		case DIALOG_MODIFY_REMARK:
			mModifyRemarkProgressDialog = new ProgressDialog(mContext);
			mModifyRemarkProgressDialog.setMessage(mContext
					.getText(R.string.waitserver));
			dialog = mModifyRemarkProgressDialog;
			break;
		/**
		 * 删除好友等待对话框
		 */
		case DELETE_BUDDY_DIALOG:
			mDeleteBuddyProgressDialog = new ProgressDialog(mContext);
			mDeleteBuddyProgressDialog.setMessage(mContext
					.getText(R.string.waitserver));
			dialog = mDeleteBuddyProgressDialog;
			break;

		/**
		 * 添加好友需要验证
		 */
		case ADD_FAVS_CONFIRM_DIALOG:
			// setView attaches the single shared EditText. removeDialog is never called for this
			// id in this class, so the cached dialog and its view are reused.
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.set_confirm_message)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// The message may be empty; it is sent as typed, without a
									// length check here beyond the watcher attached in onCreate.
									String txt = setConfirmMessageEditText
											.getEditableText().toString();
									mConfirmMessage = txt;
									MyLog.d(TAG, "confirm message " + mConfirmMessage);
									// 发广播通知发送添加好友消息
									Intent intent = new Intent(
											"weiyouUserLogInAndOut");
									// Sends the same ActionType 75 as addFavorites, plus the
									// confirm message, so the reply comes back through
									// parseAddBuddyResult.
									intent.putExtra("ActionType", 75);
									intent.putExtra("UserWeiboId",
											weiboid);
									intent.putExtra(
											"confirm_message",
											mConfirmMessage);
									mContext.sendBroadcast(intent);

									// 弹出等待框
									showDialog(ADD_BUDDY_DIALOG);
									// 加锁以等待对服务器的添加好友请求
									setLoadingLock(true);
									return;
								}
							}).setView(setConfirmMessageEditText);
			// The dialog must exist before the focus listener below, which refers to
			// setConfirmMessageDialog.
			setConfirmMessageDialog = mBuilder.create();
			// Forces the soft keyboard open whenever the input gains focus, in addition to the
			// window-level setting below.
			setConfirmMessageEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								setConfirmMessageDialog.getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});
			setConfirmMessageDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog = setConfirmMessageDialog;
			break;

		/**
		 * 确认添加好友等待对话框
		 */
		case ADD_BUDDY_APPROVED_DIALOG:
			mAddBuddyApprovedProgressDialog = new ProgressDialog(mContext);
			mAddBuddyApprovedProgressDialog.setMessage(mContext
					.getText(R.string.waitserver));
			dialog = mAddBuddyApprovedProgressDialog;
			break;

		/**
		 * 拉入黑名单确认对话框
		 */
		case WHETHER_ADD_BLOCKLIST_DIALOG:
			// Add and remove share ActionType 78 and differ only in the "add_blocklist" extra: 1
			// adds here, 0 removes in the next case.
			mBuilder = new AlertDialog.Builder(mContext);
			mBuilder.setNegativeButton(R.string.button_cancel, null)
					.setIcon(R.drawable.alertdialog_icon)
					.setTitle(R.string.whether_add_to_blacklist)
					.setMessage(R.string.add_blacklist_dialog_message)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent myIntent = new Intent(
											"weiyouUserLogInAndOut");
									myIntent.putExtra("ActionType", 78);
									myIntent.putExtra("UserWeiboId",
											weiboid);
									// Sends the current isBlack as well; addblackafterserver flips
									// the local flag only when the reply code is 0.
									myIntent.putExtra("is_black",
											isBlack);
									myIntent.putExtra(
											"add_blocklist", 1);
									// The progress dialog is shown before the broadcast, so a fast
									// reply can find it showing in addblackafterserver.
									showDialog(ADD_BLACKLIST);
									mContext.sendBroadcast(myIntent);
									setLoadingLock(true);
								}
							});
			mWhetherAddBlocklistAlertDialog = mBuilder.create();
			dialog = mWhetherAddBlocklistAlertDialog;
			break;

		/**
		 * 取消黑名单确定对话框
		 */
		case WHETHER_REMOVE_BLOCKLIST_DIALOG:
			// Built only when isBlack is true, because addBlackList picks between the two
			// WHETHER_* ids by that flag.
			mBuilder = new AlertDialog.Builder(mContext);
			mBuilder.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.whether_remove_to_blacklist)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent myIntent = new Intent(
											"weiyouUserLogInAndOut");
									myIntent.putExtra("ActionType", 78);
									myIntent.putExtra("UserWeiboId",
											weiboid);
									myIntent.putExtra("is_black",
											isBlack);
									// 0 asks for removal; the matching progress dialog is
									// REMOVE_BLACKLIST.
									myIntent.putExtra(
											"add_blocklist", 0);
									showDialog(REMOVE_BLACKLIST);
									mContext.sendBroadcast(myIntent);
									setLoadingLock(true);
								}
							});
			mWhetherRemoveBlockListAlertDialog = mBuilder.create();
			dialog = mWhetherRemoveBlockListAlertDialog;
			break;

		/**
		 * 删除好友确认对话框
		 */
		case WHETHER_DELETE_BUDDY_DIALOG:
			// The message embeds remark, or name when remark is blank, when the dialog is first
			// created. The activity caches it afterwards, so a later change of remark does not
			// reach the text.
			mBuilder = new AlertDialog.Builder(mContext);
			mBuilder.setNegativeButton(R.string.button_cancel, null)
					.setIcon(R.drawable.alertdialog_icon)
					.setTitle(R.string.whether_delete_buddy)
					.setMessage(
							getResources().getText(R.string.delete_buddy_dialog_message1).toString()
									+ (StringUtil.isBlank(remark) ? name : remark)
									+ getResources()
											.getText(R.string.delete_buddy_dialog_message2)
											.toString())
					.setPositiveButton(
					R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// ActionType 88 with only the user id; parseDelBuddyResult handles the
							// outcome and finishes the activity on success.
							Intent intent = new Intent("weiyouUserLogInAndOut");
							intent.putExtra("UserWeiboId", weiboid);
							intent.putExtra("ActionType", 88);
							sendBroadcast(intent);
							showDialog(DELETE_BUDDY_DIALOG);
							setLoadingLock(true);
						}
					});
			mWhetherDeleteBuddyAlertDialog = mBuilder.create();
			dialog = mWhetherDeleteBuddyAlertDialog;
			break;

		/**
		 * 取消关注确认对话框
		 */
		case WHETHER_CANCEL_RELATION:
			// Reached only from changeRelation when relation is 0 or 2. The OK button sends the
			// same request that changeRelation sends directly for 1 or 3.
			mBuilder = new AlertDialog.Builder(mContext);
			mBuilder.setNegativeButton(R.string.button_cancel, null)
					.setIcon(R.drawable.alertdialog_icon)
					.setTitle(R.string.whether_cancal_attention)
					.setMessage(R.string.cancel_attention_dialog_message)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent myIntent = new Intent(
											"weiyouUserLogInAndOut");
									// relationchange and relation are read when OK is tapped, not
									// when the dialog was built. They hold the values set by the
									// relation button's listener.
									myIntent.putExtra("ActionType", 73);
									myIntent.putExtra(
											"changerelation",
											relationchange);
									myIntent.putExtra("UserWeiboId",
											weiboid);
									myIntent.putExtra(
											"UserRelation", relation);
									sendBroadcast(myIntent);
									showDialog(CHANGE_RELATION);
								}
							});
			mWhetherCancelRelationArletDialog = mBuilder.create();
			dialog = mWhetherCancelRelationArletDialog;
			break;

		/**
		 * 邀请好友
		 */
		case INVITE_FRIEND_DIALOG:
			// Removed by inviteToWeiyouResult whatever the result code is.
			mInviteProgressDialog = new ProgressDialog(mContext);
			mInviteProgressDialog.setMessage(mContext
					.getText(R.string.invite_to_weiyou));
			dialog = mInviteProgressDialog;
			break;
		// Has no message; setProgressBarShow removes it when progress is switched off.
		case INIT_USERINFO_DIALOG:
			mInitProgressDialog = new ProgressDialog(mContext);
			dialog = mInitProgressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns false while mIsLoading is true, so no menu appears during a pending request.
		boolean result = false;
		if (!mIsLoading) {
			// Rebuilt on every open, so items follow the current mRemarkShow, mDeleteShow and
			// isBlack.
			menu.clear();
			if (mRemarkShow) {
				// Item 2001 (edit remark) and item 2007 (delete) only appear when ifShowButtons
				// found the user to be a friend.
				menu.add(0, 2001, 0, R.string.edit_remark).setIcon(
						R.drawable.user_info_button_01);
			}
			menu.add(0, 2008, 0, R.string.view_sbs_weibopage)
					.setIcon(R.drawable.user_info_button_weibo);
			if (mDeleteShow) {
				menu.add(0, 2007, 0, R.string.delete).setIcon(
						R.drawable.user_info_button_02);
			}
			// Exactly one of 2005 or 2006 is added, chosen by isBlack; both end in addBlackList,
			// which picks the dialog again from the same flag.
			if (isBlack) {
				menu.add(0, 2006, 0, R.string.remove_black).setIcon(
						R.drawable.user_info_button_03);
			} else {
				menu.add(0, 2005, 0, R.string.addto_black).setIcon(
						R.drawable.user_info_button_03);
			}

			// The menu only appears if the superclass also returns true.
			result = super.onPrepareOptionsMenu(menu);
		}
		return result;
	}

	/**
	 * 决定用户信息显示界面上标题框菜单选项被点击时的回调函数
	 * 
	 * @param item
	 *            菜单项，被点击的按钮
	 * @return 是否响应了item的点击
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids match those added in onPrepareOptionsMenu: 2001 edit remark, 2005/2006 blacklist,
		// 2007 delete, 2008 web profile.
		switch (item.getItemId()) {
		case 2001:
			editRemarks();
			break;

		// refreshView runs right after the confirm dialog is shown, before any server reply, so it
		// only redraws from the current tables.
		case 2005:
			addBlackList();
			refreshView();
			break;
		case 2006:
			addBlackList();
			refreshView();
			break;

		case 2007:
			deleteFavs();
			break;

		// Opens the user's mobile web profile page in WebPageView, as the signature row also does.
		case 2008:
			Intent it = new Intent(mContext, WebPageView.class);
			String m_sina_com_url = "http://m.weibo.cn/u/" + weiboid + "?wm=3002";
			it.putExtra("target_url", m_sina_com_url);
			startActivity(it);
			break;
		}
		// Every id is still passed to the superclass, whether or not it was handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 获取本地保存的 用户信息
	 * 
	 * 更新用户类型 收藏/好友，是否是备注，生日等数据
	 * 
	 * 关注关系，星座，年龄，籍贯等数据
	 * 
	 * @return
	 */
	private boolean acquireUserData() {
		// Returns true only when a row for weiboid exists in mTable. On false no field is touched,
		// so earlier values stay on screen.
		boolean isAcquired = false;
		MyLog.d(TAG, "acquireUserData " + weiboid);
		if (mTable == null) {
			MyLog.d(TAG, "mTable is null");
		} else {
			// Only the first row is read when several rows match.
			Cursor cur = mTable.getWeiUserInfo(weiboid);
			if (!cur.moveToFirst()) {
				cur.close();
			} else {
				int flag = cur.getInt(cur.getColumnIndex("flag"));
				MyLog.d(TAG, "flag " + flag);
				// Bit 0x40 of flag triggers a background request for the size "180" avatar.
				if ((flag & 0x40) == 0x40) {
					MyLog.d(TAG, "download big avatar");
					UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboid,
							"180", userType);
				}
				name = StringUtil.parseNull(cur.getString(cur.getColumnIndex("name")));
				// Both isfriend and isweibo count as true when the column holds 0, while isblack
				// is true only at 1.
				isFriend = cur.getInt(cur.getColumnIndex("isfriend")) == 0;
				isWeiyou = cur.getInt(cur.getColumnIndex("isweibo")) == 0;
				isBlack = cur.getInt(cur.getColumnIndex("isblack")) == 1;
				MyLog.d(TAG, "column_count " + cur.getColumnCount() + " name " + name);
				signature = StringUtil.parseNull(cur.getString(cur.getColumnIndex("signature")));
				// signature becomes "" instead of null so it can be passed to setText later.
				if (signature == null) {
					signature = "";
				}
				city = cur.getString(cur.getColumnIndex("address"));
				gender = cur.getInt(cur.getColumnIndex("gender"));
				intro = StringUtil.parseNull(cur.getString(cur.getColumnIndex("intro")));
				avatarpath = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarlocalfile")));
				verified = cur.getInt(cur.getColumnIndex("verified"));
				verifiedtype = cur.getInt(cur.getColumnIndex("verifiedtype"));
				verifiedreason = StringUtil.parseNull(cur.getString(cur.getColumnIndex("verifiedreason")));
				phonenumber = StringUtil.parseNull(cur.getString(cur.getColumnIndex("phoneno")));
				remark = StringUtil.parseNull(cur.getString(cur.getColumnIndex("remark")));
				relation = cur.getInt(cur.getColumnIndex("friend"));
				cur.close();
				// Extended fields are optional: when no extended row exists, interests, career,
				// company, school, birthday and wishes keep their previous values.
				cur = WeiyouService.mTabCollection.weiFavsExtendsTable
						.getExtendsWeiUserInfo(weiboid);
				if (cur.moveToFirst()) {
					interests = cur.getString(cur
							.getColumnIndex("interests"));
					career = cur.getString(cur
							.getColumnIndex("career"));
					company = cur.getString(cur
							.getColumnIndex("company"));
					school = cur.getString(cur
							.getColumnIndex("school"));
					birthday = cur.getString(cur
							.getColumnIndex("birthday"));
					wishes = cur
							.getInt(cur
									.getColumnIndex("wishes"));
					/**
					 * 生日信息，按照 yyyyMMdd 格式解析
					 */
					if (!TextUtils.isEmpty(birthday) && birthday.length() == 8) {
						// Digits 0–3 are the year, 4–5 the month, 6–7 the day. Non-digit
						// characters here throw NumberFormatException, and year, month and day are
						// not reset when the check fails.
						year = Integer.valueOf(birthday.substring(0, 4));
						month = Integer.valueOf(birthday.substring(4, 6));
						day = Integer.valueOf(birthday.substring(6, 8));
					}
				}
				cur.close();
				MyLog.d(TAG, "intro " + intro + " phonenuber " + phonenumber
						+ " gender " + gender + " signature " + signature
						+ " city " + city + " isfriend " + isFriend
						+ " remark" + remark + " interests " + interests
						+ " career " + career + " company " + company
						+ " school " + school);
				isAcquired = true;
				// Picture URL arrays are rebuilt on every load, sized to the cursor count; an
				// empty result gives zero-length arrays.
				cur = WeiyouService.mTabCollection.picturesUserUploadTable
						.getImagesURL(weiboid);
				int count = 0;
				// count runs in step with the cursor, so both arrays share one index per row.
				if (cur.moveToFirst()) {
					mUploadImageThumbUrls = new String[cur.getCount()];
					mUploadImageUrls = new String[cur.getCount()];
					do {
						mUploadImageUrls[count] = StringUtil.parseNull(cur
								.getString(cur
										.getColumnIndex("avatarurl")));
						mUploadImageThumbUrls[count] = StringUtil.parseNull(cur
								.getString(cur
										.getColumnIndex("thumb_url")));
						MyLog.d(TAG, "index " + count + " thumburl "
								+ mUploadImageThumbUrls[count] + " url "
								+ mUploadImageUrls[count]);
						count++;
					} while (cur.moveToNext());
				} else {
					// showUploadImages treats a zero-length array as "no pictures" and hides the
					// whole section.
					mUploadImageThumbUrls = new String[0];
					mUploadImageUrls = new String[0];
				}
				cur.close();

				/**
				 * 读取 该微博用户所在的群或者组
				 */
				MyLog.d(TAG, "weiboid:" + weiboid);
				// Group rows are merged into mGroupMap, which is not cleared first, so groups seen
				// on an earlier load stay listed.
				cur = WeiyouService.mTabCollection.getUserInGroups(weiboid);
				composeGroupHashMap(cur);
				cur.close();
			}
		}
		return isAcquired;
	}

	/**
	 * 编制 用户所在组的信息组
	 * 
	 * @param cur
	 */
	private void composeGroupHashMap(Cursor cur) {
		// Each row yields one map entry keyed by its group id. A row whose id is already present
		// is skipped, so the first row for an id wins.
		if (cur.moveToFirst()) {
			do {
				String location = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("location")));
				String subject = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("subject")));
				String avatarurl = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("avatarurl")));
				String groupid = StringUtil.parseNull(String.valueOf(cur
						.getInt(cur.getColumnIndex("groupid"))));
				String poiid = StringUtil.parseNull(String.valueOf(cur
						.getInt(cur.getColumnIndex("poigroupid"))));
				// type is 1 when the groupid column equals the poigroupid column, else 0.
				// showGroupsView and showGroupInfoView branch on it; for example, groupid 12 with
				// poigroupid 12 gives type 1.
				int type = groupid.equals(poiid) ? 1 : 0;
				String ownerid = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("owner_id")));
				MyLog.d(TAG, "ownerid:" + ownerid);
				MyLog.d(TAG, "composeGroupMap location " + location
						+ " subject " + subject + " avatarurl " + avatarurl
						+ " id " + groupid + type + " type ");
				// Keys are the string form of an int column, so two rows with the same numeric id
				// collapse into one entry.
				HashMap<String, Object> map = mGroupMap.get(groupid);
				if (map == null) { // 是否已经有这个Hashmap 如果没有的话初始化它
					HashMap<String, Object> map1 = new HashMap<String, Object>();
					map1.put("Location", location);
					map1.put("Subject", subject);
					map1.put("AvatarUrl", avatarurl);
					map1.put("GroupId", groupid);
					map1.put("type", type);
					map1.put("OwnerId", ownerid);
					mGroupMap.put(groupid, map1);
				}
			} while (cur.moveToNext());
		}
	}

	/**
	 * 向服务器查询用户信息，昵称搜索类型的用户按昵称搜索方式查询
	 */
	public void queryFromServer() {

		// Shows the spinner first; it only appears if mOnLine is true.
		MyLog.d(TAG, "queryFromServer id: " + weiboid);
		// 进度框显示，服务器返回时。隐藏改进度框，更新界面
		setProgressBarShow(true);

		// 20 is the default query type; nick-search users (userType 3) use 83 instead.
		int actionType = 20; // 查询的类型
		if (userType == 3) {
			actionType = 83;
		}

		// 查询用户信息
		Intent queryIntent = new Intent("weiyouUserLogInAndOut");
		queryIntent.putExtra("ActionType", actionType);
		queryIntent.putExtra("UserWeiboId", weiboid);
		// The contact extras from the launching Intent are forwarded, and they may be null.
		queryIntent.putExtra("mobile_number",getIntent().getStringExtra("mobile_number"));
		queryIntent.putExtra("UserContactName",getIntent().getStringExtra("UserContactName"));
		mContext.sendBroadcast(queryIntent);
	}

	/**
	 * 显示完整的用户信息
	 */
	public void showUserInfoView() {
		// 返回按钮的响应
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mContext.finish();
			}
		});

		// 菜单按钮的响应
		ImageView menuButton = (ImageView) findViewById(R.id.bt_right);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openOptionsMenu(); // 显示菜单
			}
		});
		// mBtnRightLL is first assigned here, which is why setLoadingLock needs this method to
		// have run.
		mBtnRightLL = (LinearLayout) findViewById(R.id.ll_bt_right);
		// Uses the relation just loaded. The visibility inside depends on mIsQueryFromServer,
		// isBlack and mIsShowRelation as they are now.
		setRelationShipLayout(relation);

		RelativeLayout signRL = (RelativeLayout) findViewById(R.id.rl_signature);
		RelativeLayout cityRL = (RelativeLayout) findViewById(R.id.rl_address);
		RelativeLayout introRL = (RelativeLayout) findViewById(R.id.rl_introduction);
		RelativeLayout phoneRL = (RelativeLayout) findViewById(R.id.rl_phone);
		RelativeLayout interestsRL = (RelativeLayout) findViewById(R.id.rl_interests);
		RelativeLayout careerRL = (RelativeLayout) findViewById(R.id.rl_career);
		RelativeLayout companyRL = (RelativeLayout) findViewById(R.id.rl_company);
		RelativeLayout schoolRL = (RelativeLayout) findViewById(R.id.rl_school);

		// Seven separators for eight rows: separator i belongs to row i, and the last row
		// (signature) has none.
		RelativeLayout[] rl_straightLine = new RelativeLayout[7]; // 用于shownlistitem的分割线
		rl_straightLine[0] = (RelativeLayout) findViewById(R.id.rl_01);
		rl_straightLine[1] = (RelativeLayout) findViewById(R.id.rl_23);
		rl_straightLine[2] = (RelativeLayout) findViewById(R.id.rl_34);
		rl_straightLine[3] = (RelativeLayout) findViewById(R.id.rl_45);
		rl_straightLine[4] = (RelativeLayout) findViewById(R.id.rl_56);
		rl_straightLine[5] = (RelativeLayout) findViewById(R.id.rl_67);
		rl_straightLine[6] = (RelativeLayout) findViewById(R.id.rl_78);

		// Computed but not read later in this method.
		boolean isverifiedreasonvalid = (StringUtil
				.isNotBlank(verifiedreason) || verifiedtype == 200 || verifiedtype == 220);

		// The phone row is shown only when all four hold: the number is not blank, the screen came
		// from the mobile favorites path, the local "user_phone_number" preference is set, and
		// "user_addlist" is 1 (its default). Otherwise isPhoneHide is true.
		boolean isPhoneHide = StringUtil.isNotBlank(phonenumber)
				&& isFromMobileFavsView
				&& !TextUtils.isEmpty(mUserInfo.getString("user_phone_number", ""))
				&& mUserInfo.getInt("user_addlist", 1) == 1 ? false: true;
		boolean isIntroHide = StringUtil.isNotBlank(intro) ? false : true;
		boolean isCityHide = StringUtil.isNotBlank(city) ? false : true;
		boolean isSignatureHide = StringUtil.isNotBlank(signature) ? false: true;
		boolean isInterestsHide = StringUtil.isBlank(interests);
		boolean isCareerHide = StringUtil.isBlank(career);
		boolean isCompanyHide = StringUtil.isBlank(company);
		boolean isSchoolHide = StringUtil.isBlank(school);

		// Same order as listItem below: intro, phone, city, interests, career, company, school,
		// signature. Index i of one array describes row i of the other.
		boolean[] isGone = new boolean[] { isIntroHide, isPhoneHide,
				isCityHide, isInterestsHide, isCareerHide, isCompanyHide,
				isSchoolHide, isSignatureHide };

		RelativeLayout[] listItem = new RelativeLayout[] { introRL, phoneRL,
				cityRL, interestsRL, careerRL, companyRL, schoolRL, signRL };
		int itemCount = 0;
		int padleft = getResources().getDimensionPixelSize(
				R.dimen.user_label_padding_left);
		int padright = getResources().getDimensionPixelSize(
				R.dimen.user_label_padding_right2);

		// 0 means "no visible row yet". The first visible row stores i+1, so a visible row at
		// index 0 still moves it away from 0.
		int firstItemIndex = 0; // 模块首列的不显示line_1
		int lastItemIndex = -1; // 模块最后一列不显示line_2
		// Example: only city and school visible. City (2) gets table_top, school (6) gets
		// table_left_right and is recorded as lastItemIndex 6, and itemCount ends at 2.
		for (int i = 0; i < listItem.length; i++) {
			if (isGone[i]) {
				listItem[i].setVisibility(View.GONE);
				// The guard skips the separator for index 7, the signature row.
				if (i < rl_straightLine.length)
					rl_straightLine[i].setVisibility(View.GONE);
			} else {
				listItem[i].setVisibility(View.VISIBLE);
				if (i < rl_straightLine.length)
					rl_straightLine[i].setVisibility(View.VISIBLE);
				// Row 0 uses the custom_setting_* set of backgrounds and other rows the table_*
				// set.
				if (firstItemIndex == 0) {
					firstItemIndex = i + 1;
					listItem[i].setBackgroundResource((i == 0) ? R.drawable.custom_setting_bg_top
									: R.drawable.table_top);
				} else {
					listItem[i].setBackgroundResource((i == 0) ? R.drawable.custom_setting_bg_mid
									: R.drawable.table_left_right);
				}
				listItem[i].setPadding(padleft, UIUtil.getPixel(10.0F, mContext), padright, UIUtil.getPixel(10.0F, mContext));
				// Ends as the index of the last visible row, or -1 when every row is hidden.
				lastItemIndex = i;
				itemCount++;
			}
		}

		// The click listener is set only when the signature is shown; a listener from an earlier
		// draw stays attached.
		if (!isSignatureHide) {
			signRL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent it = new Intent(mContext, WebPageView.class);
					String m_sina_com_url = "http://m.weibo.cn/u/" + weiboid + "?wm=3002";
					it.putExtra("target_url", m_sina_com_url);
					startActivity(it);
				}
			});
		}

		MyLog.d(TAG, "for listItem----itemCount " + itemCount
				+ " lastItemIndex " + lastItemIndex);
		// A single visible row hides every separator and later gets a stand-alone background.
		boolean isOnlyOneItem = (itemCount == 1) ? true : false;
		// 只有一项时分割线都不显示
		if (isOnlyOneItem) {
			for (int i = 0; i < rl_straightLine.length; i++) {
				rl_straightLine[i].setVisibility(View.GONE);
			}
		}
		// 第一个line_1和最后一个line_2不显示，作个判断
		if (lastItemIndex == -1) {
			// No visible rows: all separators are hidden as well.
			for (int i = 0; i < rl_straightLine.length; i++) {
				rl_straightLine[i].setVisibility(View.GONE);
			}
		} else if(lastItemIndex == 0) {
			// Only row 0 is visible here. It gets custom_setting_bg when alone, otherwise
			// custom_setting_bg_bottom.
			listItem[lastItemIndex]
					.setBackgroundResource(isOnlyOneItem ? R.drawable.custom_setting_bg
							: R.drawable.custom_setting_bg_bottom);
			listItem[lastItemIndex].setPadding(padleft, UIUtil.getPixel(10.0F, mContext),
					padright, UIUtil.getPixel(10.0F, mContext));
			
		} else {
			// Last visible row after index 0: table_background when it is the only row, otherwise
			// custom_setting_bg_bottom. Padding is set again because a background change can reset
			// it.
			listItem[lastItemIndex]
					.setBackgroundResource(isOnlyOneItem ? R.drawable.table_background
							: R.drawable.custom_setting_bg_bottom);
			listItem[lastItemIndex].setPadding(padleft, UIUtil.getPixel(10.0F, mContext),
					padright, UIUtil.getPixel(10.0F, mContext));
		}

		 mAgeTV = (TextView) findViewById(R.id.tv_age);
		remakeTextView = (TextView) findViewById(R.id.tv_remark_value);

		weiboPhotorl = (RelativeLayout) findViewById(R.id.rl_weibo_photo);

		// 显示微博照片
		weiboPhotorl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext.getApplicationContext(),
						WeiboPhotoView.class);
				intent.putExtra("UserWeiboId2", weiboid);
				startActivity(intent);
			}
		});

		constellationTV = (TextView) findViewById(R.id.tv_constellation);
		mWishesTV = (TextView) findViewById(R.id.tv_rose);

		// Only genders 1 and 2 get an icon. The view is filled but left INVISIBLE either way.
		if (wishes > 0 && mWishesTV != null) {
			if (gender == 1) {
				mWishesTV.setVisibility(View.INVISIBLE);
				mWishesTV.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_rose2, 0, 0, 0);
				mWishesTV.setText("X" + wishes);
			} else if (gender == 2) {
				mWishesTV.setVisibility(View.INVISIBLE);
				mWishesTV.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_chocolate2, 0, 0, 0);
				mWishesTV.setText("X" + wishes);
			}
		}

		// year stays 0 when no birthday was parsed, so 2020 - 0 fails the check and age and
		// constellation are left unset. Birth years 1901 to 2019 pass.
		if ((2020 - year < 120 && 2020 - year > 0)) {
			String newage;
			Calendar car = Calendar.getInstance();
			int dnian = car.get(Calendar.YEAR);
			int dyue = car.get(Calendar.MONTH) + 1;// 获取的月份是从0开始计数的。
			int drili = car.get(Calendar.DATE);// 获取当前的日期

			// The current month is 0-based from Calendar, hence the +1 above. For birth month 5
			// day 20: on month 5 day 19 the else branch subtracts one more year; from month 5 day
			// 20 or any later month it does not.
			if (dnian > 2010) {
				// 今年生日已过则不减一岁
				if (dyue >= month && (dyue != month || drili >= day)) {
					// The birthday for this year has come: age is the plain year difference.
					newage = Integer.toString(dnian - year);
				} else {
					newage = Integer.toString(dnian - year - 1);
				}
				mAgeTV.setText(newage + "岁 ");
			} else {
				newage = Integer.toString(2013 - year);
				mAgeTV.setText(newage + "岁 ");
			}
			// Uses the month and day parsed with the year.
			String myConstellation = StringUtil.getConstellation(month, day);
			constellationTV.setText(myConstellation);
		}

		mRemakeLabelTextView = (TextView) findViewById(R.id.tv_remark_label);
		// The label and value are hidden together when remark is blank, so no empty "remark" row
		// shows.
		if (StringUtil.isBlank(remark)) {
			mRemakeLabelTextView.setVisibility(View.GONE);
			remakeTextView.setVisibility(View.GONE);
		} else {
			mRemakeLabelTextView.setVisibility(View.VISIBLE);
			remakeTextView.setVisibility(View.VISIBLE);
			remakeTextView.setText(remark);
		}

		// mTitleTV is found in showWholeView, which runs before this method in both showWholeView
		// and refreshView.
		mTitleTV.setText(name);

		TextView phoneTV = (TextView) findViewById(R.id.tv_phone_number);
		phoneTV.setText(phonenumber);
		TextView signatureTV = (TextView) findViewById(R.id.tv_signature_value);
		signatureTV.setText(signature);
		TextView cityTV = (TextView) findViewById(R.id.tv_city_value);
		cityTV.setText(city);
		TextView introTV = (TextView) findViewById(R.id.tv_introduction_value);
		introTV.setText(intro);

		TextView interestTV = (TextView) findViewById(R.id.tv_interests_value);
		interestTV.setText(interests);

		TextView careerTV = (TextView) findViewById(R.id.tv_career_value);
		careerTV.setText(career);

		TextView companyTV = (TextView) findViewById(R.id.tv_company_value);
		companyTV.setText(company);

		TextView schoolTV = (TextView) findViewById(R.id.tv_school_value);
		schoolTV.setText(school);

		ImageView genderIV = (ImageView) findViewById(R.id.iv_gendar);
		UIUtil.setGenderView(gender, genderIV);
		avatarIV = (ImageView) findViewById(R.id.iv_avatar);
		// Draws from the avatarpath field loaded by acquireUserData; changeAvatar draws a new path
		// without storing it here.
		avatarIV.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarpath, mContext, gender));
		// The viewer receives weiboid under the "phoneno" key, together with userType.
		avatarIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext.getApplicationContext(),HeadImageViewer.class);
				intent.putExtra("phoneno", weiboid);
				intent.putExtra("UserType", userType);
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_left_top, R.anim.zoom_back_left_top); // 图像拉伸放大的特效
			}
		});
	}

	/**
	 * 设置标题栏中的进度条ProgressBar
	 * 
	 * @param isShow
	 */
	public void setProgressBarShow(Boolean isShow) {
		// When offline, a request to show is forced to hide, so the spinner never waits for a
		// reply that cannot arrive.
		if (!mOnLine) {
			isShow = false;
		}
		// Stored before the views change, so setRelationShipLayout sees the same state.
		mIsQueryFromServer = isShow;
		MyLog.d(TAG, "set Progress is Show " + isShow);
		if (isShow) {
			mProgressRelativeLayout.setVisibility(View.VISIBLE);
		} else {
			// Also drops any cached INIT_USERINFO_DIALOG.
			removeDialog(INIT_USERINFO_DIALOG);
			mProgressRelativeLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void showButtons() {
		// The checks run in order and the first match wins: own profile, blacklisted, friend
		// (mRemarkShow), pending approval (checkfriend), then everyone else.
		if (weiboid.equals(XmsConn.getWeiboId(mContext))) {
			mProgressRelativeLayout.setVisibility(View.GONE);
			mAddFriendButton.setVisibility(View.GONE);
			mSendSmsButton.setVisibility(View.GONE);
			mInviteUserToGroupButton.setVisibility(View.GONE);
		} else if (isBlack) {
			// While blacklisted, the chat button is reused as "remove from blacklist" and the
			// other two buttons are hidden.
			mSendSmsButton.setVisibility(View.VISIBLE);
			mInviteUserToGroupButton.setVisibility(View.GONE);
			mAddFriendButton.setVisibility(View.GONE);
			mSendSmsTV.setText(R.string.remove_black);
			mSendSmsIV.setBackgroundResource(R.drawable.icon_info_free);
			mSendSmsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addBlackList();
					refreshView();
				}
			});
		} else if (mRemarkShow) {
			// Friends get chat and invite-to-group. mAddFriendButton's visibility is left as it
			// was.
			mSendSmsButton.setVisibility(View.VISIBLE);
			mSendSmsTV.setText(R.string.send_sms);
			mSendSmsIV.setBackgroundResource(R.drawable.icon_info_chat);
			mSendSmsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openWholeThreadView(name, weiboid, 0);
				}
			});
			mInviteUserToGroupButton.setVisibility(View.VISIBLE);
			mInviteUserToGroupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							InviteUserToGroupView.class);
					intent.putExtra("UserWeiboId", weiboid);
					startActivity(intent);
				}
			});
		} else if (checkfriend) {
			// The chat button becomes "approve"; the other buttons keep their current visibility.
			mSendSmsButton.setVisibility(View.VISIBLE);
			mSendSmsTV.setText(R.string.pass_confirm_add);
			mSendSmsIV.setBackgroundResource(R.drawable.icon_info_confirm);
			mSendSmsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addBuddyApproved();
				}
			});
		} else {
			// All three buttons show for any other user.
			mAddFriendButton.setVisibility(View.VISIBLE);
			mSendSmsButton.setVisibility(View.VISIBLE);
			mSendSmsTV.setText(R.string.send_sms);
			mSendSmsIV.setBackgroundResource(R.drawable.icon_info_chat);
			mInviteUserToGroupButton.setVisibility(View.VISIBLE);
			mSendSmsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openWholeThreadView(name, weiboid, 0);
				}
			});
			mInviteUserToGroupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							InviteUserToGroupView.class);
					intent.putExtra("UserWeiboId", weiboid);
					startActivity(intent);
				}
			});
			// A user with relation other than 0 whose isWeiyou is false gets an invitation
			// (ActionType 100); otherwise the button sends an add request.
			if ((relation != 0) && !isWeiyou) {
				mAddFriendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						inviteToWeiyou();
					}
				});

			} else {
				mAddFriendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addFavorites();
					}
				});
			}
		}
	}

	/**
	 * 显示整个用户信息界面的框架
	 */
	public void showWholeView() {
		// Views are looked up here before acquireUserData, because ifShowButtons and showButtons
		// write to them.
		mUserPictureTV = (LinearLayout) findViewById(R.id.ll_user_picture);

		mBlackPromptTextView = (TextView) findViewById(R.id.tv_blacktoast);
		mSendSmsButton = (LinearLayout) findViewById(R.id.bt_send_sms);
		mAddFriendButton = (LinearLayout) findViewById(R.id.bt_addfriend);
		mTitleTV = (TextView) findViewById(R.id.tv_header);
		mSendSmsButton.setVisibility(View.GONE);
		mAddFriendButton.setVisibility(View.GONE);
		mSendSmsIV = (ImageView) findViewById(R.id.iv_send_sms);
		mSendSmsTV = (TextView) findViewById(R.id.tv_send_sms);
		mInviteUserToGroupButton = (LinearLayout) findViewById(R.id.bt_invitetogroup);
		mInviteUserToGroupButton.setVisibility(View.GONE);
		mInviteUserToGroupIV = (ImageView) findViewById(R.id.iv_invitetogroup);
		mInviteUserToGroupTV = (TextView) findViewById(R.id.tv_invitetogroup);
		mGroupListLL = (LinearLayout) findViewById(R.id.ll_groups_list);

		// 初始化本地存储的值到view上
		acquireUserData();
		// Must follow acquireUserData, since the flags it sets come from isBlack and isFriend.
		ifShowButtons(); // 分析此用户消息哪些项目能够更新
		showUploadImages(); // 显示用户上传的图片

		// Button logic needs mRemarkShow from ifShowButtons above.
		showButtons();
		showUserInfoView();
		showGroupsView();
	}

	/**
	 * 显示用户所在的微聊天群，微电台群等
	 */
	private void showGroupsView() {
		// mGroupListLL and mGroupsInLL are both found by R.id.ll_groups_list, so this clears the
		// rows that are added to mGroupsInLL below.
		mGroupListLL.removeAllViews(); // 清理原先布局
		// Only showWholeView calls this method; refreshView does not rebuild the group list.
		mGroupsInLL = (LinearLayout) findViewById(R.id.ll_groups_list);
		mGroupsInTV = (LinearLayout) findViewById(R.id.ll_show_groups);
		if (mGroupMap.size() > 0) {
			mGroupsInLL.setVisibility(View.VISIBLE); // 显示出来微用户的群
			mGroupsInTV.setVisibility(View.VISIBLE);
			int num = mGroupMap.size();
			int index = 0;
			// HashMap values come in no fixed order, so the row order can differ from the cursor
			// order.
			for (HashMap<String, Object> map : mGroupMap.values()) {
				RelativeLayout rl = (RelativeLayout) mInflater.inflate(R.layout.item_user_in_group, null);
				RelativeLayout rl_straightline = (RelativeLayout) mInflater.inflate(R.layout.straightline, null);
				ImageView groupAvatarIV = (ImageView) rl.findViewById(R.id.iv_avatar);
				TextView tv = (TextView) rl.findViewById(R.id.tv_subject);
				TextView groupstatus = (TextView) rl.findViewById(R.id.tv_group_status);

				// First row gets the top background and the last row the bottom one, with the
				// middle rows in between; a single group gets custom_setting_bg.
				if (index == 0) {
					rl.setBackgroundResource((num == 1) ? R.drawable.custom_setting_bg : R.drawable.custom_setting_bg_top);
				} else if (index == num - 1) {
					rl.setBackgroundResource((num == 1) ? R.drawable.custom_setting_bg: R.drawable.custom_setting_bg_bottom);
				} else {
					rl.setBackgroundResource(R.drawable.custom_setting_bg_mid);
				}

				// 选定以什么样式显示群主状态
				String ownerid = (String) map.get("OwnerId");
				// The owner marker appears only when this user owns the group.
				if (ownerid.equals(weiboid)) {
					groupstatus.setVisibility(View.VISIBLE);
				} else {
					groupstatus.setVisibility(View.GONE);
				}

				String location = (String) map.get("Location");
				String subject = (String) map.get("Subject");

				// For type 1 groups only the subject is shown. Others show "location|subject" when
				// location is not blank, for example "Park|Chat".
				if (1 == (Integer) map.get("type")) {
					tv.setText(subject);
				} else {
					subject = StringUtil.isBlank(location) ? subject : (location + "|" + subject);
					tv.setText(subject);
				}
				showImage(groupAvatarIV, (String) map.get("AvatarUrl"));

				// A separator follows every row except the last; both go into the same container.
				mGroupsInLL.addView(rl);
				if (!(index == num - 1)) {
					mGroupListLL.addView(rl_straightline); // 添加分割线
				}
				// The group id is kept in the content description so the shared click listener can
				// find the map entry.
				rl.setContentDescription((String) map.get("GroupId"));
				rl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showGroupInfoView((String) v.getContentDescription());
					}
				});
				index++;
			}
		} else {
			mGroupsInLL.setVisibility(View.GONE);
			mGroupsInTV.setVisibility(View.GONE);
		}
	}

	/**
	 * 根据微群的id进入到微群的详细页面
	 * 
	 * @param groupid
	 */
	protected void showGroupInfoView(String groupid) {
		// A group id missing from mGroupMap does nothing.
		HashMap<String, Object> map = mGroupMap.get(groupid);
		if (map != null) {
			int type = (Integer) map.get("type");
			// type 0 opens the topic page; type 1 opens POIIntroduceView with the id as "MucId".
			switch (type) {
			case 0:
				UIUtil.goIntoTopicPage(groupid, mContext);
				break;
			case 1: 
				Intent intent = new Intent(mContext, POIIntroduceView.class);
				intent.putExtra("MucId", groupid);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sets the flags read by showButtons and onPrepareOptionsMenu, and the blacklist prompt text.
	 */
	private void ifShowButtons() {
		// mDeleteShow 和 mRemarkShow 默认值为false
		mRemarkShow = false;
		mDeleteShow = false;

		// A blacklisted friend gets a visible prompt; a blacklisted non-friend gets its prompt
		// text set but hidden.
		if (isBlack) {
			// 拉入黑名单时，判断是否是好友
			if (isFriend) {
				mBlackPromptTextView.setText(R.string.friendinblacklist);
				mBlackPromptTextView.setVisibility(View.VISIBLE);
			} else {
				mBlackPromptTextView.setText(R.string.notfriendinblacklist);
				mBlackPromptTextView.setVisibility(View.INVISIBLE);
			}
		} else {
			mBlackPromptTextView.setVisibility(View.GONE);
		}

		// Only friends get remark and delete actions.
		if (isFriend) { // 是好友时能删除和备注对方
			mRemarkShow = true;
			mDeleteShow = true;
		} else {
			// mInviteShow is only ever set to true here and is not reset by this method.
			switch (userType) {
			case 3:
				if (!isWeiyou) {
					mInviteShow = true;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Maps relation 0–3 to the button background; any other value returns -1.
	 */
	private int getRelationResource(int relation) {
		int resource;
		switch (relation) {
		case 0:
			resource = R.drawable.relation_friends_selector;
			break;
		case 1:
			resource = R.drawable.relation_fans_selector;
			break;
		case 2:
			resource = R.drawable.relation_fellows_selector;
			break;
		case 3:
			resource = R.drawable.relation_stranger_selector;
			break;
		default:
			resource = -1;
			break;
		}
		return resource;
	}

	/**
	 * Returns -1 for relation 0. setRelationShipLayout only calls it for non-zero relations, since
	 * relation 0 shows an icon instead of text.
	 */
	private int getRelationTextResource(int relation) {
		int resource = -1;
		switch (relation) {
		case 1:
			resource = R.string.relation_fan;
			break;
		case 2:
			resource = R.string.relation_fellow;
			break;
		case 3:
			resource = R.string.relation_stranger;
			break;
		default:
			break;
		}
		return resource;
	}

	/**
	 * Relation 0 or 2 asks for confirmation first through WHETHER_CANCEL_RELATION. Relation 1 or 3
	 * sends ActionType 73 at once.
	 */
	private void changeRelation(int relation) {
		MyLog.d(TAG, "好友关注更改");
		if ((relation == 0)
				|| (relation == 2)) {
			showDialog(WHETHER_CANCEL_RELATION);
		} else {
			Intent myIntent = new Intent("weiyouUserLogInAndOut");
			myIntent.putExtra("ActionType", 73);
			myIntent.putExtra("changerelation", relationchange);
			myIntent.putExtra("UserWeiboId", weiboid);
			myIntent.putExtra("UserRelation", relation);
			sendBroadcast(myIntent);
			showDialog(CHANGE_RELATION);
		}
	}

	/**
	 * 收到服务器的返回，更改界面的关系按钮的样式
	 * 
	 * @param relation
	 * @param code
	 */
	public void changeRelationShip(int relation, int code) {
		if (code == 0) {
			// 服务器返回后改变关注类型，variable，界面的相关改变
			this.relation = relation;
			setRelationShipLayout(relation);
			removeDialog(CHANGE_RELATION);
			showToast(R.string.relationchangesuccess);
		} else if (code == -3) {
			removeDialog(CHANGE_RELATION);
			showToast(R.string.relationoffline);
		} else {
			MyLog.e(TAG, "test");
			removeDialog(CHANGE_RELATION);
			showToast(R.string.relationchangefalse);
		}

		// Result 14 is set after every relation reply, success or not.
		setResult(14);
	}

	/**
	 * The click listener captures the relation value passed in, not the field, so it is re-set on
	 * every call to stay current.
	 */
	private void setRelationShipLayout(int relation) {
		relationRL = (RelativeLayout) findViewById(R.id.rl_relation);
		int resource = getRelationResource(relation);

		// Visible only when no server query is pending, the user is not blacklisted and the caller
		// allowed it.
		relationRL.setVisibility((!mIsQueryFromServer && !isBlack && mIsShowRelation) ? View.VISIBLE
						: View.INVISIBLE); // 查询服务器期间隐藏，避免太闪烁
		relationRL.setBackgroundResource(resource);
		ImageView relationIV = (ImageView) findViewById(R.id.iv_relation);
		TextView relationTV = (TextView) findViewById(R.id.tv_relation);

		// Relation 0 shows the icon only; other values show the text label from
		// getRelationTextResource.
		if (relation == 0) {
			relationIV.setVisibility(View.VISIBLE);
			relationTV.setVisibility(View.GONE);
		} else {
			relationIV.setVisibility(View.GONE);
			relationTV.setVisibility(View.VISIBLE);
			relationTV.setText(getRelationTextResource(relation));
		}
		relationRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values outside 0–3 leave relationchange unchanged.
				switch (relation) {
				case 0:
				case 2:
					relationchange = 0;
					break;
				case 1:
				case 3:
					relationchange = 1;
					break;
				}
				changeRelation(relation);
			}
		});
	}

	/**
	 * 打开与联系人的聊天界面
	 * 
	 * @param name
	 *            联系人名字
	 * @param phoneNo
	 *            微博id
	 * @param protocol
	 */
	public void openWholeThreadView(String name, String phoneNo, int protocol) {
		MyLog.d(TAG, "openWholeThreadView " + name + " " + phoneNo);
		Intent intent = new Intent(mContext.getApplicationContext(),
				SingleChatsBox.class);
		// setFlags replaces any flags and addFlags then adds NEW_TASK and CLEAR_TOP, so all three
		// are set.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("name", name);
		intent.putExtra("phoneno", phoneNo);
		intent.putExtra("remark", remark);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// The profile closes once the chat screen is started.
		mContext.finish();
	}

	/**
	 * 注册广播接收器，接收搜索结果、头像变更、关注关系、黑名单、添加/删除好友、备注修改、邀请结果、在线状态及自定义微图刷新等通知
	 */
	private void registerReceivers() {
		// The receiver is created once from ReceiverFactory with id 39 and kept until
		// unregisterReceivers clears it.
		if (null == mRefreshReceiver) {
			mRefreshReceiver = ReceiverFactory.create(39);
		}

		// One filter covers every reply action this screen listens for: search results, avatar,
		// relation, blacklist, add, remark, delete, invite, online state, approval and uploaded
		// images.
		IntentFilter intentFilter = new IntentFilter("weiyouActionSearchResultsShow");
		intentFilter.addAction("weiyouChangeAvatar");
		intentFilter.addAction("weiyouActionChangeRelation");
		intentFilter.addAction("weiyouActionAddBlackList");
		intentFilter.addAction("weiyouActionAddBuddy");
		intentFilter.addAction("weiyouActionModifyRemark");
		intentFilter.addAction("weiyouActionDelBuddy");
		intentFilter.addAction("weiyouActionInviteBuddyResult");
		intentFilter.addAction("weiyouActionOnLine");
		intentFilter.addAction("weiyouActionAddBuddyApproved");
		intentFilter.addAction("weiyouActionChangeRelationFalse");
		intentFilter.addAction("weiyouChangeCustomImage"); // 通知列表刷新用户自定义上传的微图

		registerReceiver(mRefreshReceiver, intentFilter);
	}

	/**
	 * Going offline always hides the spinner. Any change in state, in either direction, triggers a
	 * full refreshView.
	 */
	public void changeOnLine(Intent intent) {
		boolean isOnLine = intent.getBooleanExtra("IsOnLine", true);
		if (!isOnLine) {
			setProgressBarShow(false);
		}
		if (isOnLine != mOnLine) {
			mOnLine = isOnLine;
			refreshView();
		}
	}

	/**
	 * The null check and reset keep a second call from unregistering twice.
	 */
	private void unregisterReceivers() {
		if (mRefreshReceiver != null) {
			mContext.unregisterReceiver(mRefreshReceiver);
			mRefreshReceiver = null;
		}
	}

	/**
	 * The new path is drawn only when the id matches this profile and the avatar view exists. The
	 * avatarpath field is not updated, so a later refreshView draws the path stored in the table.
	 */
	public void changeAvatar(Intent intent) {
		String wbid = intent.getStringExtra("UserWeiboId");
		String avatarpath = intent
				.getStringExtra("UserAvatarId");
		if (weiboid.equals(wbid) && avatarIV != null)
			avatarIV.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarpath, mContext, gender));
	}

	/**
	 * Sends ActionType 75 without a message. If the reply code is 2, parseAddBuddyResult opens the
	 * message dialog, which resends with one.
	 */
	private void addFavorites() {
		MyLog.d(TAG, "addFavorites");
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 75);
		intent.putExtra("UserWeiboId", weiboid);
		mContext.sendBroadcast(intent);
		// 弹出等待框
		showDialog(ADD_BUDDY_DIALOG);
		// 加锁以等待对服务器的添加好友请求
		setLoadingLock(true);
	}

	/**
	 * 如果isBlack为true,显示确定取消黑名单 如果isBlack为false,显示确认加入黑名单
	 */
	public void addBlackList() {
		// Only opens a confirm dialog; the request is sent from that dialog's OK button.
		MyLog.d(TAG, "changeBlackList");
		if (!isBlack) {
			showDialog(WHETHER_ADD_BLOCKLIST_DIALOG);
		} else {
			showDialog(WHETHER_REMOVE_BLOCKLIST_DIALOG);
		}
	}

	/**
	 * Closes whichever blacklist progress dialog is showing, then acts on code: 0 is success,
	 * anything else shows the failure toast.
	 */
	public void addblackafterserver(int code) {
		if (mAddBlockProgreeDialog != null && mAddBlockProgreeDialog.isShowing()) {
			removeDialog(ADD_BLACKLIST); // 移出 加入黑名单等待框
		}
		if (mRemoveBlackProgreeDialog != null && mRemoveBlackProgreeDialog.isShowing()) {
			removeDialog(REMOVE_BLACKLIST);
		}
		// The branch reads isBlack before the flip below. For example, isBlack false and code 0
		// means an add succeeded: relation becomes 3 and the flag then turns true.
		if (code == 0) {
			// A successful removal shows the relation button again right away.
			if (isBlack) {
				relationRL.setVisibility(View.VISIBLE);
				showToast(R.string.removesuccess);
			} else {
				// 加入黑名单成功后，将好友关系改为 陌生人
				changeRelationWhenAddBlacklist();
				showToast(R.string.addblacksuccess);
			}
			// The refreshView at the end re-reads isblack from the table, which then decides the
			// final state.
			isBlack = !isBlack;
			if (isBlack) {
				if (isFriend) {
					mBlackPromptTextView.setText(R.string.friendinblacklist);
					mBlackPromptTextView.setVisibility(View.VISIBLE);
				} else {
					mBlackPromptTextView.setText(R.string.notfriendinblacklist);
					mBlackPromptTextView.setVisibility(View.VISIBLE);
				}
			} else {
				mBlackPromptTextView.setVisibility(View.GONE);
			}
		} else {
			showToast(R.string.addblackflase);
		}
		// Runs on failure too, so the screen always redraws from the tables.
		refreshView();
	}

	/**
	 * 加入黑名单后，关注关系改为陌生人
	 */
	private void changeRelationWhenAddBlacklist() {
		// Writes relation 3 to the favorites table row for this user, whichever table mTable
		// points to.
		relation = 3;
		ContentValues cv = new ContentValues();
		cv.put("friend", relation);
		MyLog.d(TAG, "add blacklist lead to  relation database"
				+ " parameter "+ "~~~~~relation" + relation);
		int index = WeiyouService.mTabCollection.weiFavsTable.update(cv,
				"weiboid=?", new String[] { weiboid });
		MyLog.d(TAG, "add black lead to  change relation -----------database result"
				+ index);
		setRelationShipLayout(relation);
		// Hidden after the layout call, since setRelationShipLayout may have set it to INVISIBLE
		// or VISIBLE.
		relationRL.setVisibility(View.GONE);
	}

	/**
	 * Builds a new dialog on every call instead of going through showDialog, so its state is not
	 * cached between edits.
	 */
	private void editRemarks() {
		MyLog.d(TAG, "editRemarks");
		mLayoutInflater = LayoutInflater.from(mContext);
		// 加载xml界面
		View view = mLayoutInflater.inflate(R.layout.prompt_layout, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.modifyremake);
		// 把该布局自定到 对话框
		builder.setView(view);
		// The listener keeps the inflated view, so modifyRemark can read the EditText from it when
		// OK is tapped.
		PromptRemarkListener remarkListener = new PromptRemarkListener(view);
		builder.setPositiveButton(R.string.confirm, remarkListener);
		builder.setNegativeButton(R.string.cancel, remarkListener);
		final AlertDialog ad = builder.create();
		ad.show();
		EditText remarkEditText = (EditText) view.findViewById(R.id.et_prompt);
		remarkEditText.setText(remark);
		remarkEditText.selectAll();
		remarkEditText.setHint(R.string.please_set_remark);
		remarkEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// 5 is WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE, the mode
					// also used for the add-request dialog.
					ad.getWindow().setSoftInputMode(5);
				}
			}
		});
	}

	/**
	 * Inner listener shared by both dialog buttons; only the positive button triggers a save.
	 */
	class PromptRemarkListener implements DialogInterface.OnClickListener {
		private View promptView = null; // 输入更改的备注内容

		public PromptRemarkListener(View viewInDialog) {
			this.promptView = viewInDialog;
			EditText remarkEditText = (EditText) promptView.findViewById(R.id.et_prompt);
			remarkEditText.setText(remark);
			remarkEditText.selectAll();
			remarkEditText.setHint(R.string.please_set_remark);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// -1 is DialogInterface.BUTTON_POSITIVE; cancel does nothing beyond closing the
			// dialog.
			if (which == -1) {
				modifyRemark(promptView);
			}
		}
	}

	/**
	 * The remark field is overwritten before the server answers, so after a failed reply it still
	 * holds the new text.
	 */
	public void modifyRemark(View promptView) {
		EditText remarkEditText = (EditText) promptView.findViewById(R.id.et_prompt);
		remark = remarkEditText.getText().toString();
		// i ends as the number of characters kept. If the loop finishes without breaking, i equals
		// the length and the whole string is kept.
		int i, rlen = 0;
		// 中文字符按2个长度计算，超出30则截断
		for (i = 0; i < remark.length(); i++) {
			rlen += (StringUtil.isChinese(remark.charAt(i))) ? 2 : 1;
			if (rlen > 30) {
				break;
			}
		}
		// The character that pushed the count past 30 is dropped. For example, 16 Chinese
		// characters reach 30 at the 15th, 32 at the 16th, so 15 characters (30 units) remain; 31
		// ASCII characters become 30.
		remark = remark.substring(0, i);
		// ActionType 82 carries the trimmed remark and the nickname; the reply is handled by
		// modifyRemark(int).
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 82);
		intent.putExtra("remark", remark);
		intent.putExtra("UserWeiboId", weiboid);
		intent.putExtra("UserNick", name);
		sendBroadcast(intent);
		setLoadingLock(true);
		showDialog(DIALOG_MODIFY_REMARK);
	}

	/**
	 * 编辑备注结束 服务器返回
	 * 
	 * @param code
	 *            0 表示服务返回成功确定
	 */
	public void modifyRemark(int code) {
		// Uses the remark set by modifyRemark(View). An empty remark hides the label and value
		// rows.
		if (code == 0) {
			if (remark.equals("")) {
				mRemakeLabelTextView.setVisibility(View.GONE);
				remakeTextView.setVisibility(View.GONE);
			} else {
				mRemakeLabelTextView.setVisibility(View.VISIBLE);
				remakeTextView.setVisibility(View.VISIBLE);
				remakeTextView.setText(remark);
			}
			removeDialog(DIALOG_MODIFY_REMARK);
			showToast(R.string.modifyremark_success);
		} else {
			removeDialog(DIALOG_MODIFY_REMARK);
			showToast(R.string.modifyremark_false);
		}
	}

	/**
	 * Re-reads the tables and redraws pictures, buttons and fields, in the same order as
	 * showWholeView except that group rows are not rebuilt.
	 */
	public void refreshView() {
		acquireUserData();
		showUploadImages(); // 显示用户上传的微图
		ifShowButtons(); // 更改底部按钮可见性
		showButtons();
		showUserInfoView();
	}

	/**
	 * Only asks for confirmation; the request goes out from WHETHER_DELETE_BUDDY_DIALOG.
	 */
	private void deleteFavs() {
		MyLog.d(TAG, "delteFavs");
		showDialog(WHETHER_DELETE_BUDDY_DIALOG);
	}

	/**
	 * The dialog is shown before the broadcast with ActionType 100; inviteToWeiyouResult removes
	 * it.
	 */
	private void inviteToWeiyou() {
		MyLog.d(TAG, "inviteToWeiyou");
		showDialog(INVITE_FRIEND_DIALOG);
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("UserWeiboId", weiboid);
		intent.putExtra("ActionType", 100);
		sendBroadcast(intent);
		setLoadingLock(true);
	}

	/**
	 * Code 0 is success; any other value shows the failure toast.
	 */
	public void inviteToWeiyouResult(int code) {
		removeDialog(INVITE_FRIEND_DIALOG);
		if (code == 0) {
			showToast(R.string.invite_to_weiyou_successful);
		} else {
			showToast(R.string.invite_to_weiyou_faild);
		}
	}

	private void sendSms() {
		MyLog.d(TAG, "sendSms");
	}

	/**
	 * ActionType 90 approves this user's request; parseAddBuddyApprovedResult handles the reply.
	 */
	public void addBuddyApproved() {
		MyLog.d(TAG, "addBuddyApproved");
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("UserWeiboId", weiboid);
		intent.putExtra("ActionType", 90);
		intent.putExtra("UserNick", name);
		sendBroadcast(intent);
		setLoadingLock(true);
		showDialog(ADD_BUDDY_APPROVED_DIALOG);
	}

	/**
	 * @param resultCode
	 *            代表着添加好友返回的结果
	 * @param again
	 *            代表着服务器是否返回再次输入添加信息
	 */
	public void parseAddBuddyResult(int resultCode, boolean again) {
		// The dialog is removed only while it is showing, so a reply after the user dismissed it
		// does nothing here.
		if (mIngDialog != null && mIngDialog.isShowing()) { // 移除添加好友等待框
			removeDialog(ADD_BUDDY_DIALOG);
		}
		// Code 0 means added. Code 2 means a message is required: with again true the request
		// counts as sent, otherwise the message dialog opens. Any other code is a failure.
		if (resultCode != 0
				&& resultCode != 2) {
			showToast(R.string.add_buddy_fails);
		} else if (resultCode == 2) {
			if (again) {
				showToast(R.string.verification_sent);
			} else {
				// The dialog's OK button sends ActionType 75 again, this time with the typed
				// message.
				showDialog(ADD_FAVS_CONFIRM_DIALOG);
			}
		} else {
			showToast(R.string.already_add_to_favs_list);
			// 添加成功后不再显示添加按钮
			mAddFriendButton.setVisibility(View.GONE);
		}
		// Result 14 is set for every outcome, before the refresh.
		setResult(14);
		// Runs after the add button is hidden, and showButtons may set that button's visibility
		// again from the reloaded data.
		refreshView();// 根据服务器返回的结果，刷新界面
	}

	/**
	 * 删除好友的服务器返回 结果
	 * 
	 * @param resultCode
	 *            = 0 表示删除好友成功，否则提示 删除好友失败
	 */
	public void parseDelBuddyResult(int resultCode) {
		// Success sets result 14 and finishes; failure shows a toast. refreshView runs in both
		// cases.
		if (mDeleteBuddyProgressDialog != null && mDeleteBuddyProgressDialog.isShowing()) { // 删除好友进度框
			removeDialog(DELETE_BUDDY_DIALOG);
		}
		if (resultCode != 0) {
			showToast(R.string.del_buddy_fails);
		} else {
			mDeleteShow = false;
			setResult(14);
			finish();
		}
		refreshView();
	}

	/**
	 * Replaces the text of the single cached Toast and shows it again.
	 */
	public void showToast(int resourceID) {
		if (mToast == null) {
			mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		}
		mToast.setText(resourceID);
		mToast.show();
	}

	/**
	 * On success the screen refreshes first and the add button is hidden afterwards, so the hide
	 * is not overwritten by showButtons.
	 */
	public void parseAddBuddyApprovedResult(int result) {
		if (mAddBuddyApprovedProgressDialog != null && mAddBuddyApprovedProgressDialog.isShowing()) { // 确认添加好友进度框
			removeDialog(ADD_BUDDY_APPROVED_DIALOG);
		}
		if (result == 0) {
			showToast(R.string.already_add_to_favs_list);
			refreshView();
			mAddFriendButton.setVisibility(View.GONE);
		} else {
			showToast(R.string.add_buddy_fails);
		}
	}

	/**
	 * Returning false stops the search key from opening a search on this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * 显示用户上传的图片，若没有图片，则显示的label和局部的图片列表都不展示
	 */
	private void showUploadImages() {
		// No pictures: both rows and the section label are hidden, and the slots keep their old
		// images.
		if (mUploadImageThumbUrls == null
				|| mUploadImageThumbUrls.length == 0) {
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
			mUserPictureTV.setVisibility(View.GONE);
			return;
		} else {
			line1.setVisibility(View.VISIBLE);
			line2.setVisibility(View.VISIBLE);
			mUserPictureTV.setVisibility(View.VISIBLE);
			// Four or fewer pictures fit in one row, and row two is then hidden.
			boolean isOneLine = mUploadImageThumbUrls.length <= MAX_GROUP_PICTURE_SHOW / 2;
			// index is 1-based here; slot index-1 is the ImageView and URL position. Pictures
			// beyond eight are not shown.
			for (int index = 1; index <= MAX_GROUP_PICTURE_SHOW; index++) {
				ImageView image = imageViews[index - 1];
				// The full-size URL is logged, so mUploadImageUrls must be at least as long as the
				// thumbnail array; both come from the same cursor.
				if (index <= mUploadImageThumbUrls.length) {
					MyLog.d(TAG, "index " + index + " url " + mUploadImageUrls[index - 1]);
					showImage(image, mUploadImageThumbUrls[index - 1]);
					image.setVisibility(View.VISIBLE);
					// The 1-based position is stored in the content description and read back on
					// click to pick the starting picture.
					image.setContentDescription(String.valueOf(index));
					image.setOnClickListener(new View.OnClickListener() {
						@SuppressWarnings("boxing")
						@Override
						public void onClick(View v) {
							String index = v.getContentDescription().toString();
							MyLog.d(TAG, "on click image " + index);
							Intent mIntent = new Intent(mContext, PictureSlideView.class);
							mIntent.putExtras(mIntent);
							// Converts back to 0-based, so slot "3" opens picture 2 of the arrays
							// passed along.
							mIntent.putExtra("CurrentSelected", Integer.valueOf(index) - 1);
							mIntent.putExtra("ImageThumbUrls", mUploadImageThumbUrls);
							mIntent.putExtra("ImageUrls", mUploadImageUrls);
							mContext.startActivity(mIntent);
						}
					});
				} else {
					// Empty slots in a one-row layout are GONE only in row two; in row one, and in
					// every empty slot of a two-row layout, they stay INVISIBLE to keep the grid
					// spacing. For example, with 5 pictures slots 6–8 are INVISIBLE and both rows
					// show.
					image.setVisibility(isOneLine && index > MAX_GROUP_PICTURE_SHOW / 2 ? View.GONE : View.INVISIBLE); // 1*4/2*4显示
					if (isOneLine) {
						line2.setVisibility(View.GONE);
					} else {
						line2.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * 在图片缓存中显示图片
	 * 
	 * @param image
	 * @param imageUrl
	 */
	public void showImage(ImageView image, String imageUrl) {
		// A cached file on disk is decoded through mMemoryCache, keyed by URL. A missing file
		// shows a placeholder and asks for a download with ActionType 131.
		File file = BitmapUtil.getImageFile(imageUrl);
		if (file.exists()) {
			// The bitmap is decoded again when the cache has none or the cached one was recycled.
			Bitmap imageSoftRef = mMemoryCache.get(imageUrl);
			if (imageSoftRef == null || imageSoftRef.isRecycled()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				MyLog.d(TAG, "imageUrl:" + imageUrl + "imagefile:" + file.getAbsolutePath());
				MyLog.d(TAG, "bitmap :" + (null == bitmap));
				// A failed decode or null URL caches nothing, so the get below returns null and
				// the view is cleared.
				if (null != imageUrl && null != bitmap) {
					mMemoryCache.put(imageUrl, bitmap);
				}
			}
			// Always reads from the cache, whether the bitmap was cached before or just decoded.
			image.setImageBitmap(mMemoryCache.get(imageUrl));
		} else {
			image.setImageResource(R.drawable.default_group_avatar);
			// 如果图片不存在，则请求下载这张图片
			Intent intent = new Intent("weiyouUserLogInAndOut");
			// The download request carries only the URL; refreshUploadImage redraws the matching
			// slots once the image arrives.
			intent.putExtra("ActionType", 131);
			intent.putExtra("image_url", imageUrl);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * 刷新用户自定义上传的图片列表中对应的图片
	 * 
	 * @param imageurl
	 */
	public void refreshUploadImage(String imageurl) {
		// Does nothing before the first successful load, when the array is still null.
		if (mUploadImageThumbUrls != null) {
			// Checks at most eight slots. Every slot whose thumbnail URL equals imageurl is
			// redrawn, so a URL listed twice updates both slots.
			for (int index = 1; index <= mUploadImageThumbUrls.length && index <= MAX_GROUP_PICTURE_SHOW; index++) {
				if (imageurl.equals(mUploadImageThumbUrls[index - 1])) {
					ImageView image = imageViews[index - 1];
					showImage(image, mUploadImageThumbUrls[index - 1]); // refresh
				}
			}
		}
	}
}
