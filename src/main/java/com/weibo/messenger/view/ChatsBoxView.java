/*
 * Abstract chat screen shared by several chat kinds: it lists one conversation's messages from a
 * subclass's sms table and lets the user send text, emoticons, stickers, dice, pictures, doodles,
 * video and push-to-talk audio. A subclass sets the kind fields in onCreate and then calls
 * startChat and showChat; showChat sets the layout, openThread builds the views and list, and
 * onStart runs StartTask for the first load. Requests to the service go out as
 * "weiyouUserLogInAndOut" broadcasts with a numeric ActionType, and the refresh receiver calls
 * back into the public update methods. Per-row state lives in mItemMap, keyed by local id, and
 * binding and those callbacks share it.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.DynamicHorizontalScrollLayout;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;
import com.weibo.messenger.view.holder.MessageItemHolder;
import com.weibo.messenger.view.video.VideoRecorderView;
import com.weibo.messenger.view.wish.WishThreadView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import com.weibo.messenger.handler.runnable.ReceiveMessage;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.utils.DateUtil;
import com.weibo.messenger.view.component.BackgroundView;
import com.weibo.messenger.view.component.MyGestureControl;
import com.weibo.messenger.view.cropimage.PickImageResultTask;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.HashSet;
import com.weibo.messenger.receiver.MessageManager;
import com.weibo.messenger.view.gif.GifView;
import com.weibo.messenger.table.AbstractTable;

/**
 * The class itself listens to the proximity sensor, so playback can switch speaker mode when the
 * phone is held to the ear. It also takes list scroll states through onScrollStateChanged, which
 * only tracks mBusy. setupListView installs a separate anonymous scroll listener on mListView, and
 * that listener does the loading and closes the panels.
 */
@SuppressLint("ParserError")
public abstract class ChatsBoxView extends AbstractView implements SensorEventListener,OnScrollListener{
	/**
	 * Taken from the runtime class, so log lines name the concrete subclass rather than this
	 * abstract base.
	 */
	protected final String TAG = getClass().getSimpleName();
	protected static final int TAKE_CAMERA = 0;
	protected static final int TAKE_PHOTO = 1;
	/**
	 * Dialog ids for showDialog. onCreateDialog matches most of them by literal value: 1 media
	 * picker, 2 delete picture, 3 loading, 4 exit, 5 force exit, 6 logging out, 7 chat invalid, 9
	 * clear records, 10 clearing, 11 camera or video. PICK_IMAGE_RESULT_TASK_DIALOG is matched by
	 * name. OPEN_MEDIASTORE_DIALOG and TAKE_PHOTO share the value 1.
	 */
	protected static final int CONFIRM_DELETE_PICTURE_DIALOG = 2;
	protected static final int LOADING_DIALOG = 3;
	protected static final int OPEN_MEDIASTORE_DIALOG = 1;
	protected static final int SHUTDOWN_SERVICE_DIALOG = 4;
	public static final int FORCE_EXIT_DIALOG = 5;
	protected static final int ING_LOGOUT_DIALOG = 6;
	protected static final int CHAT_INVALID_DIALOG = 7;
	protected static final int DELETE_LOADING_DIALOG = 8;
	protected static final int CLEAR_RECORD_DIALOG = 9;
	protected static final int CLEAR_THREAD_DIALOG = 10;
	protected static final int TAKE_CAMERA_OR_PHOTO = 11;
	protected static final int PHOTO_PICKED_WITH_DATA = 13;
	protected static final int PICK_IMAGE_RESULT_TASK_DIALOG = 20;
	
	/**
	 * Header and banner views. mOuterLayout is the root that showNotifyView adds the offline
	 * banner (mNoticeLayout) to. mHeaderGap is set to 40 dp while the banner is shown and back to
	 * 0 when it goes.
	 */
	protected RelativeLayout mOuterLayout;
	protected ImageView mBackButton;
	protected ImageView mRightButton;
	protected RelativeLayout mNoticeLayout;
	protected TextView mHeaderTextView;
	protected TextView mHeaderGap;
	protected TextView mNoticeTextView;
	
	/**
	 * Shared builder. onCreateDialog and the remove-message confirmation each replace it with a
	 * new builder before building, so no dialog inherits another's title or buttons.
	 */
	protected AlertDialog.Builder builder;
	
	//internal menu
	protected MenuItem item1;
	/**
	 * item1 toggles the earpiece setting, and onOptionsItemSelected swaps its title. item2 to
	 * item4 open the background picker, the clear-records dialog and the exit dialog.
	 */
	protected MenuItem item2;
	protected MenuItem item3;
	protected MenuItem item4;
	
	/**
	 * Holds whichever of the force-exit (5) or chat-invalid (7) dialogs was built last.
	 * showForceExitView checks it so it does not show a second dialog while this one is on screen.
	 */
	protected AlertDialog forceExitDialog;

	/**
	 * The activity itself, set right after super.onCreate. Inner listeners, adapters and tasks use
	 * it as the Context and to reach activity methods such as finish and onBackPressed.
	 */
	private ChatsBoxView mContext;
	
	protected ClipboardManager mClipboard;
	/**
	 * Last connection state seen. onCreate seeds it from the service. changeOnLine compares each
	 * broadcast against it, so the offline banner is toggled only when the state actually changes.
	 */
	protected boolean mOnLine = false;
	
	//reconnection
	private Timer mReloginFrameTimer;
	/**
	 * Index of the next connecting text that setReloginAnimation shows, cycling 0, 1, 2, 3, 0.
	 * showNotifyView shows the first text itself and sets the index to 1, so the first tick shows
	 * the second frame.
	 */
	private int mReloginFrameIndex = 0;
	
	/**
	 * Preference files opened in onCreate. mPrefs holds status and settings (speaker, orientation,
	 * input mode, current chat). mDrafts holds per-chat drafts and list position. mRunnings holds
	 * running data such as the own user id and forwarded text. mUserInfo holds the own avatar path
	 * and gender.
	 */
	protected SharedPreferences mPrefs;
	protected SharedPreferences mDrafts;
	protected SharedPreferences mRunnings;
	protected SharedPreferences mUserInfo;
	protected LayoutInflater mInflater;
	protected InputMethodManager mInputmm;
	protected Toast mToast;
	/**
	 * Display size in pixels, refreshed in onCreate, showChat and onConfigurationChanged. drawItem
	 * derives the bubble, subject and news widths from it.
	 */
	protected float mDisplayWidth;
	protected float mDisplayHeight;
	protected float mMinEdge;
	protected float mMessageTextSize;
	protected Animation mScaleRightAnimation;
	protected int paddingLeft;
	protected int padding;
	protected int paddingTopNoImage;
	protected int paddingBottomNoImage;
	/**
	 * Birthday parts that openUserinfoMenu parses from an eight-character string. They are fields,
	 * so a birthday of any other length leaves the previous user's values in place.
	 */
	protected int day;
	protected int month;
	protected int year;
	/**
	 * Thread category of this chat kind. It is sent as the ThreadCategory extra in most
	 * broadcasts, and StringUtil.encodeId combines it with the chat number for the saved
	 * input-mode key.
	 */
	protected int mCategory;
	/**
	 * Widest bubble in pixels. drawItem resets it to 62% of the display width on every bind, e.g.
	 * 297 px on a 480 px wide screen, and uses it to cap audio bubbles and scale doodle
	 * thumbnails.
	 */
	protected int mMaxBubbleWidth;
	protected int mPreviewMsgCount;
	/**
	 * Date of the last row that received a time header. composeDataItemMap compares each bound
	 * row's date with it. setupListView and LoadMoreTask reset it to 0, so the first row bound
	 * after a reload gets a header.
	 */
	protected long mLastTimeStamp;
	protected Handler mHandler;
	/**
	 * Created in showChat. It receives the message the dice timer in drawItem sends after two
	 * seconds, and on the UI thread it swaps the rolling gif for the still face.
	 */
	protected Handler mDiceHandler;
	/**
	 * Current playback. playAudio releases any previous player before creating a new one.
	 * closeAudioPlayer releases it and sets it to null, and onSensorChanged and onPause test for
	 * that null.
	 */
	protected MediaPlayer mMediaPlayer;
	protected EditText mSendEditText;
	protected Button mSendButton;
	protected ImageView mEmojiImageView;
	protected ImageView mTalkImageView;
	protected ImageView mUploadImageView;
	protected ImageView mNotificationIV;
	protected RelativeLayout mAudioRecorderRL;
	protected RelativeLayout mMoreRecordRL;
	protected LinearLayout mBlockLL;
	protected LinearLayout mSingleBlock;
	protected ImageView mMicCloseImageView;
	protected ImageView mMicInputButton;
	protected RelativeLayout mMicInputRL;
	protected TextView mMicInputTextView;
	protected TextView mMicRemainSecondsTextView;
	protected ImageView mMicVolumnImageView;
	protected RelativeLayout mPopMenu;
	protected RelativeLayout mPopMenuView;
	protected TextView menuAge;
	protected TextView menuAtta;
	protected ImageView menuAvatar;
	protected ImageView menuClose;
	protected TextView menuConstellation;
	protected ImageView menuGender;
	protected TextView menuName;
	protected TextView menuUserinfo;
	/**
	 * Every audio piece that recordCurrentPartAudio reads is also appended here.
	 */
	ByteArrayOutputStream arros = new ByteArrayOutputStream();
	/**
	 * Cursor position the key listener saw at its previous key event, or -1 after a touch on the
	 * box. Together with the current position it decides whether delete at the very start asks to
	 * remove the attached picture.
	 */
	protected int mLastSelectionStart = -1;
	protected ProgressDialog progressDialog = null;
	protected ProgressDialog mResetingDialog = null;
	protected ProgressDialog mClearThreadDialog = null;
	protected ProgressDialog mProgressDialog = null;
	protected long mMaxId = 0;
	/**
	 * Length limiter on the send box. showWholeThreadView creates it with a limit of 600, and
	 * changeToTextInputMode resets it to the same limit.
	 */
	protected MyMaxLengthTextWatcher mSendETTextWatcher = null;
	/**
	 * changeThread sets it and StartTask.onPostExecute clears it. While it is set, StartTask does
	 * not restore the saved text, picture or doodle draft into the newly selected chat.
	 */
	protected boolean mChangeThreadFlag = false;
	/**
	 * Orientation the panels were last built for. onConfigurationChanged rebuilds them only when
	 * the current orientation differs.
	 */
	protected int mLastOrientation = 0;
	/**
	 * Pages of each panel. The first portrait call of setGridViewInScrollLayout builds them, and
	 * later calls only re-add them to their scroll layouts, so their adapters and click listeners
	 * are created once.
	 */
	protected GridView[] mGridAvatar = null;
	protected GridView[] mGridAvatarLandscape = null;
	protected GridView[] mGridGif = null;
	protected GridView[] mGridGifLandscape = null;
	protected GridView[] mGridLxh = null;
	protected GridView[] mGridLxhLandscape = null;
	protected GridView[] mGridFunction = null;
	protected GridView[] mGridFunctionLandscape = null;
	//current brush width step of the doodle pen
	protected int flag = 0;
	/**
	 * Set when a saved background is drawn into the doodle board or the album is opened from the
	 * board. Cleared by the button that calls redo.
	 */
	protected boolean pictureSendFlag = false;
	public int mTotalSmsCount = 0;
	/**
	 * Monitor shared by the recording timer thread and the UI thread. It guards the insert of the
	 * audio row and the reset of mAttachmentId and mAttachmentOffset when a recording is cancelled
	 * or too short.
	 */
	protected byte[] lockForRecorder = new byte[0];
	/**
	 * Picture drawn as the doodle background when the "doodleTag" preference is true.
	 */
	protected String doodlePath = null;
	/**
	 * Whether the screen returns to sensor orientation after the doodle board closes. It is
	 * re-read each time from "SettingCommon4", whose default follows the system auto-rotate
	 * setting: false when auto-rotate is off, true when it is on.
	 */
	protected boolean mSettingCommon4 = false;
	protected long blocklid = 0;
	/**
	 * Width of a sender-less news row as a fraction of the display width, e.g. 364 px on a 480 px
	 * wide screen.
	 */
	protected float mNewsWidthRate = 0.76f;

	// What differs between the kinds of chat screen; each subclass sets these in onCreate.
	// Suffix of the draft and open-chat keys ("_poi", "_grid" or none).
	protected String mDraftSuffix;
	// Suffix of the picture, doodle and protocol draft keys.
	protected String mAttachmentDraftSuffix;
	// The table passed to getLatestChats.
	protected String mSmsTableName;
	// Extras that name the chat ids and local ids of forwarded or dice messages.
	protected String mIdsExtra;
	protected String mLocalsExtra;
	// Action that sends a text message.
	protected int mSendTextActionType;
	// ReceiverFactory number of the screen's refresh receiver.
	protected int mRefreshReceiverNumber;
	// Older messages are fetched from the server when the stored ones run out.
	protected boolean mOlderOnServer = false;

	/**
	 * Every read and write of message rows in this class goes through this table, so a subclass
	 * chooses the store by overriding it.
	 */
	protected abstract AbstractTable getSmsTable();

	// The message's picture is marked as turned.
	private void updateSmsRotate(long lid) {
		ContentValues rotated = new ContentValues();
		rotated.put("rotate", 1);
		// drawItem shows the still dice face instead of the rolling gif for rows with rotate 1, so
		// this write stops the dice from rolling again after a reload.
		getSmsTable().update(rotated, "_id=?", new String[] { Long.toString(lid) });
	}

	/**
	 * Stores a new outgoing row and returns its local id. The send tasks call it off the UI
	 * thread, and the recording timer thread calls it for the first audio piece (protocol 2).
	 */
	protected abstract long insertSms(String number, String body, String subject, int protocol, String thumbnail);

	// The rows below are read from the kind's sms table (getSmsTable), where the id a row has on
	// the server is in this column.
	protected String mRawIdColumn = "global_id";

	// Puts a failed message back into the sending state (type 4) before it is sent again.
	protected void markSending(long lid) {
		ContentValues cv = new ContentValues();
		cv.put("type", 4);
		getSmsTable().update(cv, "_id=?", new String[] { Long.toString(lid) });
	}

	/**
	 * Incoming (type 1), non-audio rows of this chat that are unread (0) or fake read (2).
	 * StartTask reads the columns by position, so this order is fixed: 0 server id, 3 read, 4
	 * local id, 5 sender.
	 */
	protected Cursor getUnReadAndFakeReadSms() {
		return getSmsTable().query(new String[] { mRawIdColumn, "address",
				"protocol", "read", "_id", "sender" },
				"address=? AND type=1 AND protocol<>2 AND (read=0 OR read=2)",
				new String[] { getChatNumber() }, null);
	}

	// Marks the rows with these server ids read.
	protected void setSmsReadState(long[] rawids, boolean played) {
		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		// One update per server id. Each update is also scoped to this chat's address, so a
		// matching id in another chat is left alone.
		for (long rawid : rawids) {
			getSmsTable().update(cv, "address=? AND " + mRawIdColumn + "=?",
					new String[] { getChatNumber(), Long.toString(rawid) });
		}
	}

	/**
	 * Incoming audio rows of this chat, newer than date and unread (read 0 or 4), oldest first.
	 * playAudio's completion listener plays the first one, so unread voice messages play one after
	 * another.
	 */
	protected Cursor getUnreadAudioAfterDate(long date) {
		return getSmsTable().query(new String[] { "_id" },
				"address=? AND type=1 AND protocol=2 AND (read=0 OR read=4) AND date>?",
				new String[] { getChatNumber(), Long.toString(date) }, "date ASC");
	}

	/**
	 * Counts only read 0 rows, of every protocol. StartTask sizes the first page from this count.
	 */
	protected int getUnreadCount() {
		Cursor cur = getSmsTable().query(new String[] { "_id" },
				"address=? AND type=1 AND read=0", new String[] { getChatNumber() }, null);
		int count = cur.getCount();
		cur.close();
		return count;
	}

	// Read receipts of a multi-person message are counted per reader on the row.
	private int getSmsReadCount(long lid) {
		Cursor cur = getSmsTable().query(new String[] { "read_count" },
				"_id=?", new String[] { Long.toString(lid) }, null);
		// A missing row counts as 0 readers.
		int count = cur.moveToFirst() ? cur.getInt(0) : 0;
		cur.close();
		return count;
	}

	// Shows on the mark how many have read the message and returns that count.
	protected int showReadCount(TextView lastmarktv, long id) {
		int smsReadCount = getSmsReadCount(id);
		// Puts the count into the last_read_at format. updateSmsStatus stores the returned count
		// in the item under "readCount".
		lastmarktv.setText(String.format(getString(R.string.last_read_at), Integer.toString(smsReadCount)));
		return smsReadCount;
	}

	// A message row's sender, avatar, read count, nick and remark, as the kind's table holds them.
	protected String rowSender(Cursor cur, int type) {
		// The type argument lets an override pick a different column. This version reads "sender"
		// and ignores type.
		return StringUtil.parseNull(cur.getString(cur.getColumnIndex("sender")));
	}

	protected String rowAvatar(Cursor cur) {
		// The avatar is read by position, from the third column counted from the end, so the
		// table's query must keep the avatar column there.
		return StringUtil.parseNull(cur.getString(cur.getColumnCount() - 3));
	}

	protected int rowReadCount(Cursor cur) {
		return cur.getInt(cur.getColumnIndex("read_count"));
	}

	protected String rowName(Cursor cur) {
		return StringUtil.parseNull(cur.getString(cur.getColumnIndex("nick")));
	}

	protected String rowRemark(Cursor cur) {
		return StringUtil.parseNull(cur.getString(cur.getColumnIndex("remark")));
	}

	// A dice message goes out as action 162, with its chat and local ids as one-element arrays
	// in matching order.
	protected void putDiceExtras(Intent intent, long lid, String smsBody) {
		intent.putExtra("ActionType", 162);
		intent.putExtra(mIdsExtra, new String[] { getChatNumber() });
		intent.putExtra(mLocalsExtra, new String[] { String.valueOf(lid) });
		intent.putExtra("SmsBody", smsBody);
		// Protocol 5 marks a dice message, the same protocol sendDiceSmsTask stores for the row.
		intent.putExtra("SmsProtocol", 5);
	}

	// Names the chat in the request that clears its records: a multi-person chat by its id.
	protected void putClearThreadTarget(Intent intent) {
		intent.putExtra("SingleMode", false);
		intent.putExtra("MucId", mChatNumber);
	}

	// Names the chat in the intent of a forwarded message.
	protected abstract void putChatIdExtra(Intent intent);

	/**
	 * Opened from options menu item 2.
	 */
	protected abstract void openSelectBackground();

	// The header's right button.
	protected abstract void openChatSettings();

	// Actions the refresh receiver also takes, besides those all kinds take.
	protected void addKindActions(IntentFilter filter) {
	}

	/**
	 * Hooks with empty defaults. onResume calls refreshNotificationIcon and refreshSubject, and
	 * StartTask.onPostExecute calls refreshSubject and setMemberCountTextView.
	 */
	protected void refreshNotificationIcon() {
	}

	protected void refreshSubject() {
	}

	protected void setMemberCountTextView() {
	}

	// Registers the refresh receiver and takes the chat the intent names. False when the activity
	// is closing instead.
	protected boolean startChat() {
		// register broadcasts
		registerReceivers();
		
		// The chat comes from the "phoneno" and "name" extras. A missing number makes openThread
		// skip building the views and the list.
		setChatNumber(getIntent().getStringExtra("phoneno"));
		setChatName(getIntent().getStringExtra("name"));
		
		
		// Local id of a message to highlight when the chat is opened from search.
		// composeDataItemMap marks that row, and highLight2SecondsForTargetItem resets the id to
		// 0.
		mTargetId = getIntent().getIntExtra("targetId",
				0);
		
		// Without the service's table collection none of the queries can run. The activity closes,
		// and the false return tells the caller to stop its own setup.
		if(WeiyouService.mTabCollection==null){
			finish();
			return false;
		}		
		return true;
	}

	// Shows the chat in the kind's layout; finishAction closes a chat of the same kind left open.
	protected void showChat(int layoutId, String finishAction) {
		// In search mode composeDataItemMap marks the row whose id is mTargetId. drawItem
		// highlights that row once and then turns search mode off.
		mIsSearchStatus = getIntent().getBooleanExtra(
				"isSearchStatus", false);
		
		MyLog.d(TAG, "searchstatus----mTargetId "+mTargetId+",mIsSearchStatus "+mIsSearchStatus);
		
		// The layout must be set before openThread, which looks up its views.
		setContentView(layoutId);
		sendBroadcast(new Intent(finishAction));   //如果之前未关闭单条别的小组聊天界面
		
		openThread();
		
		// Display size is read again once the window has its layout.
		mDisplayWidth = getWindowManager().getDefaultDisplay().getWidth();
		mDisplayHeight = getWindowManager().getDefaultDisplay().getHeight();	

		// Runs on the UI thread. The dice timer in drawItem fires on a Timer thread and sends the
		// row's local id ("UserWeiboId2"), body and bubble type here. Type 1 selects the left,
		// incoming, bubble.
		mDiceHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				Bundle b = msg.getData();
				Long lid = b.getLong("UserWeiboId2");
				String body = b.getString("body");
				int type = b.getInt("type");
				// Null when the row has scrolled away or its view now shows another message. Then
				// only a log line is written, and the next bind shows the still face because the
				// row and the item were already marked rotated.
				View view = getItemView(lid);
				if (null != view) {
					ViewGroup smsRL = (ViewGroup) view
							.findViewById(type == 1 ? R.id.rl_left
									: R.id.rl_right);					
					MyLog.d(TAG, "type:"+type);
					GifView gifView=(GifView)smsRL.findViewById(R.id.gv_piccontent);
					ImageView iv_dice=(ImageView)smsRL.findViewById(R.id.iv_dice);
					
					gifView.setVisibility(View.GONE);
					iv_dice.setVisibility(View.VISIBLE);
					iv_dice.setBackgroundResource(StringUtil.translateToDice(body,mContext));
					MyLog.d(TAG, " LayoutParams.WRAP_CONTENT2:"+ViewGroup.LayoutParams.WRAP_CONTENT);
				} else {
					MyLog.d(TAG,
							"can not find gif dice view");
				}
			}
		};
	}

	// Blocks the input of a member who is no longer in the chat.
	protected void checkRemovedState() {
	}

	// A member who is no longer in the chat can't write: the input is covered and its panels go.
	protected void blockInput(boolean blocked) {
        // Blocking hides the header's right button and shows the cover view with a click listener
        // that does nothing, so taps on the input area are swallowed.
        if (blocked) {
            mRightButton.setVisibility(View.INVISIBLE);
            
            View talk = findViewById(R.id.talk_block);
            talk.setVisibility(View.VISIBLE);
            // Swallow clicks so the blocked input area cannot be used
            talk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
            
            // The keyboard and both panels are closed too; otherwise a panel opened before the
            // block would still work.
            if (mInputmm != null && mSendEditText != null) {
                mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
            }

            if (mHorizontalScrollLayoutLinerLayout != null) {
                mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
            }

            if (mFunctionHorizontalScrollLayoutLinerLayout != null) {
                mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
            }
        } else {
        	// Unblocking only restores the button and removes the cover. The panels stay closed
        	// until the user opens them again.
        	mRightButton.setVisibility(View.VISIBLE);
            
            View talk = findViewById(R.id.talk_block);
            talk.setVisibility(View.GONE);
        }
	}

	// Where older messages are on the server (mOlderOnServer), they are asked for (action 47),
	// from the oldest one shown.
	protected void loadMoreFromServer(Cursor cur) {
		if (!mOlderOnServer) {
			return;
		}
		// The server id is read from the "global_id" column by name. An empty cursor sends 0.
		long maxId = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("global_id")) : 0;
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 47);
		intent.putExtra("ThreadCategory", mCategory);
		intent.putExtra("SmsAddress", getChatNumber());
		intent.putExtra("MaxId", maxId);
		intent.putExtra("ismore", true);
		mContext.sendBroadcast(intent);
		// The header and spinner show that a server request is pending. setMoreRecordRLProgressing
		// also sets isLoadingMore, so scrolling and flinging do not start another load meanwhile.
		showLoadMore(true);
		setMoreRecordRLProgressing(true, true);
	}

	public void setMoreRecordRLProgressing(boolean progressing, boolean hasMore) {
		// isLoadingMore follows progressing even when the header does not exist yet, so the list
		// triggers stay off while a request is out. A request that ends with more rows available
		// shows the header again.
		if (mMoreRecordRL != null) {
			mMoreRecordRL.findViewById(R.id.more_progress_bar).setVisibility(
					progressing ? View.VISIBLE : View.GONE);
			if (!progressing && hasMore) {
				showLoadMore(true);
			}
		}
		isLoadingMore = progressing;
	}

	/**
	 * Hook that the send box's watcher calls with the new text, before it enables or disables the
	 * send button.
	 */
	protected void onSendTextChanged(Editable text) {
	}

	// Whether a failed forwarded message (type 6) is sent again from here.
	protected boolean resendsForwarded() {
		return true;
	}
	
	/**
	 * Action 20 asks for the profile of one user id. composeDataItemMap calls this for senders
	 * that have neither a remark nor a nick. Empty ids are ignored.
	 */
	public void queryFromServer(String weiboid){
		if (!TextUtils.isEmpty(weiboid))
		{
			MyLog.d(TAG, "queryFromServer id: " + weiboid);
			int actionType = 20;
			Intent intent =  new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", actionType);
			intent.putExtra("UserWeiboId", weiboid);
			mContext.sendBroadcast(intent);
		}

	}
	
	/**
	 * Shows a banner for events from elsewhere: a message from another chat, a friend-assistant
	 * suggestion or a wish. Each variant cancels the pending hide timer and starts a new
	 * four-second one, so a burst of events keeps the banner up until four seconds after the last.
	 */
	public void showMsgPreview(Intent closeintent){ 
		
		//messages of the current chat are not previewed
		if (closeintent == null || closeintent.getStringExtra("phoneno")==null  || closeintent.getStringExtra("phoneno").equals(getChatNumber()))
			return;
		
		final String action = closeintent.getAction();
		
	    final RelativeLayout msg_preview = (RelativeLayout) findViewById(R.id.msg_preview);
	    final ImageView previewIV = (ImageView) findViewById(R.id.image_icon_preview);
	    TextView previewTitleTV = (TextView) findViewById(R.id.tv_name);
	    TextView previewContentTV = (TextView) findViewById(R.id.tv_summary);
	    
	    View closeView = findViewById(R.id.close_v);
	  
	    
	    // A message from another chat. The title is its remark, or its name when there is no
	    // remark, the content is the body, and a tap opens that chat.
	    if (action.equals("weiyouActionMsgPriview"))
	    {
	    	msg_preview.setVisibility(View.VISIBLE);
	    	msg_preview.startAnimation(mFlyInAnimation);
	    	
	    	if(endShowMsgPreviewTimer != null){
				endShowMsgPreviewTimer.cancel();
				endShowMsgPreviewTimer = null;
			}

			endShowMsgPreviewTimer = new Timer();
			endShowMsgPreviewTimer.schedule(new HideMsgPreviewTask(), 4 * 1000);
	    	
	    	
	    	final String number = closeintent.getStringExtra("phoneno");
	    	final String name = closeintent.getStringExtra("name");
	    	final int category = closeintent.getIntExtra("category",0);
	    	// This value is read and not used.
	    	closeintent.getIntExtra("SmsProtocol",0);
	    	final String body = closeintent.getStringExtra("body");
	    	final String remark = closeintent.getStringExtra("remark");
	    	
	    	previewTitleTV.setText(TextUtils.isEmpty(remark)? name:remark);
	    	MyLog.d(TAG ,"body" + body);
	    	previewContentTV.setText(body);
	    
	    	closeView.setOnClickListener(new View.OnClickListener(){
	    		@Override
				public void onClick(View v){
	    			msg_preview.setVisibility(View.GONE);
	    			if(endShowMsgPreviewTimer != null){
	    				endShowMsgPreviewTimer.cancel();
	    				endShowMsgPreviewTimer = null;
	    			}
	    		}
	    	});
	    	
	    	// The category picks the icon: 0 the sender's avatar, 1 an icon composed of the
	    	// members' avatars, 6 the group's avatar, 4 a fixed group icon. Other categories keep
	    	// whatever icon the banner showed before.
	    	if (category == 0){
	    		String avatarfile = WeiyouService.mTabCollection.getAvatarid(number);
	    		Bitmap senderBmp = BitmapUtil.getAvatarBitmap(avatarfile, mContext);
	    		previewIV.setImageBitmap(senderBmp);
	    	}else if (category == 1){
				Drawable avatarDrawable = BitmapUtil.composeMutiChatIcon(
						WeiyouService.mTabCollection.getMultiChatMemberAvatarFileList(Long.parseLong(number)),
						mContext,38f,
						WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(number));
				
				previewIV.setImageDrawable(avatarDrawable);
	    	}else if(category == 6){
				String avatarfile = WeiyouService.mTabCollection.poiTopicMultiChatsTable.getAvatarUrl(number);
				String avatarImagefile = BitmapUtil.getImageFilePath(avatarfile);
				Drawable avatarDrawable = BitmapUtil.getGroupAvatarDrawable(avatarImagefile,38f,mContext);
				previewIV.setImageDrawable(avatarDrawable);
	    	}else if(category == 4){
	    		previewIV.setImageResource(R.drawable.group_type_default);
	    	}
	    	
	    	// A tap hides the keyboard, opens the box that matches the category with CLEAR_TOP and
	    	// finishes this screen. A single chat also gets the remark and a FavoritesId equal to
	    	// the number. Other categories do nothing on tap.
	    	msg_preview.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
					if (category== 0){
						Intent psingleChatsIntent = new Intent(mContext.getApplicationContext(), SingleChatsBox.class);
						psingleChatsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						psingleChatsIntent.putExtra("name", name);
						psingleChatsIntent.putExtra("remark", remark);
						psingleChatsIntent.putExtra("phoneno", number);
						psingleChatsIntent.putExtra("FavoritesId", number);
						startActivity(psingleChatsIntent);
						finish();
					}else if (category == 1){
						Intent pMultiChatsIntent = new Intent(mContext.getApplicationContext(), MultiChatsBox.class);
						pMultiChatsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						pMultiChatsIntent.putExtra("name", name);
						pMultiChatsIntent.putExtra("phoneno", number);
						startActivity(pMultiChatsIntent);
						finish();
					}else if(category == 6){
						Intent pMultiChatsIntent = new Intent(mContext.getApplicationContext(),MultiChatsPoiTopicBox.class);
						pMultiChatsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						pMultiChatsIntent.putExtra("name", name);
						pMultiChatsIntent.putExtra("phoneno", number);
						startActivity(pMultiChatsIntent);
						finish();
					}else if(category == 4){
						Intent pMultiChatsIntent = new Intent(mContext.getApplicationContext(),MultiChatsGridBox.class);
						pMultiChatsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						pMultiChatsIntent.putExtra("name", name);
						pMultiChatsIntent.putExtra("phoneno", number);
						startActivity(pMultiChatsIntent);
						finish();
					}
				}
	    	});
	    }else if (action.equals("weiyouBuddySuggestRefresh"))
	    {
	    	//设置头像和标题
		    previewIV.setImageResource(R.drawable.icon_friend);
		    previewTitleTV.setText(R.string.friendassistant);
		    Cursor c = WeiyouService.mTabCollection.getLastFriendAssistant();
			if(c.moveToFirst()){
		    	msg_preview.setVisibility(View.VISIBLE);
		    	msg_preview.startAnimation(mFlyInAnimation);
		    	
		    	if(endShowMsgPreviewTimer != null){
					endShowMsgPreviewTimer.cancel();
					endShowMsgPreviewTimer = null;
				}

				endShowMsgPreviewTimer = new Timer();
				endShowMsgPreviewTimer.schedule(new HideMsgPreviewTask(), 4 * 1000);
				
				int type_num = c.getInt(c.getColumnIndex("type"));
				String name1 = c.getString(c.getColumnIndex("name"));
				switch (type_num) {
				case 3:
				    previewContentTV.setText( String.format(getString(R.string.suggest_type_checkfriend_threadview), name1));
				    break;
				case 2:
					previewContentTV.setText( String.format(getString(R.string.suggest_type_mayknown_threadview), name1));
					break;
				case 0:
					previewContentTV.setText( String.format(getString(R.string.suggest_type_mobile_threadview), name1));
					break;
				case 1:
					previewContentTV.setText( String.format(getString(R.string.suggest_type_weibo_threadview), name1));
					break;
				default:
					break;
				}
					
		    	
		    	msg_preview.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
						startActivity(new Intent(mContext, BuddySuggestView.class));
						
					}
		    	});
			}
		
	    	// The close button is wired even when no suggestion row was found.
	    	closeView.setOnClickListener(new View.OnClickListener(){
	    		@Override
				public void onClick(View v){
	    			msg_preview.setVisibility(View.GONE);
	    			if(endShowMsgPreviewTimer != null){
	    				endShowMsgPreviewTimer.cancel();
	    				endShowMsgPreviewTimer = null;
	    			}
	    		}
	    	});	
		    c.close();
	    }else if (action.equals("weiyouWishRefresh")){
	    	//设置头像和标题
	    	previewIV.setImageResource(R.drawable.icon_vzhufu);
	    	previewTitleTV.setText(R.string.weizhufu);
	    	// Wish. Columns are read by position, 2 for the body and 9 for the protocol. Text
	    	// protocols are rendered with emoticons inside the width left beside the icon, dice
	    	// shows a fixed label, and anything else is shown as plain text.
	    	Cursor c = WeiyouService.mTabCollection.getLastWish();
	    	if(c.moveToFirst()){
				msg_preview.setVisibility(View.VISIBLE);
				msg_preview.startAnimation(mFlyInAnimation);

				if (endShowMsgPreviewTimer != null){
					endShowMsgPreviewTimer.cancel();
					endShowMsgPreviewTimer = null;
				}

				endShowMsgPreviewTimer = new Timer();
				endShowMsgPreviewTimer.schedule(new HideMsgPreviewTask(), 4 * 1000);
	    		String body = c.getString(2);
	    		final int protocol = c.getInt(9);
	    		if (Sms.isAbsoluteTextProtocol(protocol))
	    		{
		    		Editable editable = StringUtil.translateToEditableWithMaxWidth(body, mContext, 15f, mDisplayWidth - UIUtil.getPixel(UIUtil.REST_LENGTH_DP, mContext), previewContentTV);
		    		previewContentTV.setText(editable);
	    		}
	    		else if (protocol == 5)
	    		{
	    			previewContentTV.setText(R.string.attachment_dice);
	    		}
	    		else
	    		{
		    		Editable editable = Editable.Factory.getInstance().newEditable(body);
		    		previewContentTV.setText(editable);
	    		}
	    		msg_preview.setOnClickListener(new View.OnClickListener()
	    		{
					@Override
					public void onClick(View v) 
					{
						mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
						startActivity(new Intent(mContext, WishThreadView.class));
					}
	    		});
	    	}
	    	//设置关闭监听器
	    	closeView.setOnClickListener(new View.OnClickListener()
	    	{
	    		@Override
				public void onClick(View v)
	    		{
	    			msg_preview.setVisibility(View.GONE);
	    			if (endShowMsgPreviewTimer != null){
	    				endShowMsgPreviewTimer.cancel();
	    				endShowMsgPreviewTimer = null;
	    			}
	    		}
	    	});	
		    c.close();
	    }
	    
		
	}
		
	//关闭预览消息的任务
	protected class HideMsgPreviewTask extends TimerTask{
		/**
		 * Runs on the Timer thread, so the view change is posted to the UI thread.
		 */
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RelativeLayout msg_preview = (RelativeLayout) findViewById(R.id.msg_preview);
					msg_preview.setVisibility(View.GONE);
			    	msg_preview.startAnimation(mFlyOutAnimation);
				}
			});
		}
	}
	
	
	/**
	 * 120 dp in pixels. drawItem scales picture and video thumbnails so that their longer side
	 * comes near this length.
	 */
	protected float maxEdge;
	
	/**
	 * Size of the cropped picture once onActivityResult has scaled it to the doodle board's
	 * height.
	 */
	protected static float scaleW;
	protected static float scaleH;
	
	/**
	 * Size in dp of an emoticon image inserted into the send box.
	 */
	protected static float EDITTEXT_EMOTICON_WIDTH = 20;
	
	/**
	 * Prepares the services, preferences, sizes and animations that do not need the layout. The
	 * views are looked up later, once a subclass calls showChat.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMemoryCache();
		mContext = this;
		maxEdge = UIUtil.getPixel(120, mContext);
		// The no-title feature has to be requested before setContentView, which runs later in
		// showChat.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		builder = new AlertDialog.Builder(mContext);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null on a device without a proximity sensor.
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		mInflater = mContext.getLayoutInflater();
		mInputmm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		
		mOnLine = WeiyouService.isOnline();
	
		mDisplayWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		mDisplayHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		mMinEdge = mDisplayWidth < mDisplayHeight ? mDisplayWidth : mDisplayHeight;
		
		// Stickers are drawn at 160 px on screens wider than 240 px and at 80 px otherwise.
		originGifSize  = mDisplayWidth >240? 160:80;
		
		mPrefs = getSharedPreferences("PerfStatus", 0);
		mDrafts = getSharedPreferences("PerfChatDrafts", 0);
		mRunnings = getSharedPreferences("PerfRunningInfo", 0);
		mUserInfo = getSharedPreferences("PerfUserInfo", 0);
		mFirstLogins = this.getSharedPreferences("PerfFirstLogin", 0);
	
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		mMessageTextSize = UIUtil.getMessagePixelTextSize(mContext);
		
		//for animation
		mScaleRightAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scaleanim_right);
		paddingLeft = UIUtil.getPixel(8, mContext);
		padding = UIUtil.getPixel(8, mContext);
		paddingTopNoImage = UIUtil.getPixel(1, mContext);
		paddingBottomNoImage = UIUtil.getPixel(2,mContext);
		
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Playback starts on the loudspeaker. The proximity sensor and the options menu change
		// this later.
		mIsSpeakerOn = true;
		
		// Brightness at start. It is passed to UIUtil.setBrightness whenever the proximity sensor
		// flips speaker mode.
		initialBrightness = UIUtil.getBrightness(mContext);
		    
		mFlyInAnimation = AnimationUtils.loadAnimation(this, R.anim.transparent_down_in);
		mFlyOutAnimation = AnimationUtils.loadAnimation(this, R.anim.transparent_up_out);
	}
	
	
	/**
	 * Builds the emoticon, lxh, sticker and function panels for portrait. Page sizes and page
	 * counts come from the static arrays. The pages are created on the first call and re-added
	 * after removeAllViews on later calls, and each scroll layout's page listener redraws the
	 * dots. In landscape only an error is logged and nothing is built.
	 */
	protected void setGridViewInScrollLayout(){
		mLastOrientation = this.getResources().getConfiguration().orientation;
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){//compute page number and column
			//Emotion SetGridView INIT
			mGridViewScrollLayout.mCurrentScreen = 0;
			mGridViewScrollLayout.removeAllViews();
			mPageSize = 21;
			// Each emoticon page holds mPageSize - 1 emoticons plus the delete key, so the count
			// is the ceiling of length / 20. For example 100 emoticons fill 5 pages and 105 need
			// 6.
			mPageCount = StringUtil.EMOTICON_DRAW.length / (mPageSize - 1) + (StringUtil.EMOTICON_DRAW.length % (mPageSize - 1) == 0 ? 0 : 1);
			if(mPageCount == 1){
				// A single page gets no scrolling past its edges.
				mGridViewScrollLayout.setOutBoundary(false);
			}
			MyLog.d(TAG, "mPageCount" + mPageCount);
			//Set height for horizontal scroll layout
			int emoHeight = (int) (mPageSize / 7 * mContext.getResources().getDimension(R.dimen.emotion_width)) + UIUtil.getPixel(100, mContext);
			mHorizontalScrollLayoutLinerLayout.getLayoutParams().height = emoHeight;
			doodleRelativeLayoutHeight = emoHeight + emoHeight/3;
			//Set height for emotion grid view
			mGridViewScrollLayout.getLayoutParams().height = emoHeight - mEmojiSelectLinerLayout.getLayoutParams().height;
			if(mGridAvatar == null){
				mGridAvatar = new GridView[mPageCount];
				ImageAdapter[] mImageAdapter = new ImageAdapter[mPageCount];
				for(int i = 0; i < mPageCount; i++){
					mGridAvatar[i] = new GridView(mContext);
					mGridAvatar[i].setNumColumns(7);
					mGridAvatar[i].setPadding(UIUtil.getPixel(15, mContext), UIUtil.getPixel(8, mContext), UIUtil.getPixel(15, mContext), UIUtil.getPixel(8, mContext));
					mGridAvatar[i].setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
					mGridAvatar[i].setVerticalSpacing(UIUtil.getPixel(15, mContext));
					mGridAvatar[i].setSelector(new ColorDrawable(0));
					mGridAvatar[i].setClickable(true);
					mGridAvatar[i].setHorizontalSpacing(UIUtil.getPixel(13, mContext));
					mImageAdapter[i] = new ImageAdapter(mContext, i);
					mGridAvatar[i].setAdapter(mImageAdapter[i]);
					//fill mGridItemClick
					mGridAvatar[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							MyLog.d(TAG, "onItemClick position " + position);
							// Index over all cells: position plus page times 21. Page 2, position
							// 5 gives 47, which is not a delete cell (47 % 21 = 5). Subtracting
							// one delete cell per earlier page gives emoticon 45, which is 2 * 20
							// + 5.
							int i = position + mGridViewScrollLayout.mCurrentScreen * mPageSize;
							if (isDelPosition(i)) {
								View currentView = getCurrentFocus();
								// A delete key event goes to the focused view, so the last
								// character or emoticon span is removed just as with a hardware
								// key.
								currentView.dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_DEL));
							} else if (i - mGridViewScrollLayout.mCurrentScreen  < StringUtil.EMOTICON_DRAW.length) {
								int listposition = i - mGridViewScrollLayout.mCurrentScreen;
								addEmoticonAt(listposition);
							}
						}
					});
					mGridViewScrollLayout.addView(mGridAvatar[i]);
				}
			}else{
				for(int i = 0; i < mPageCount; i++){
					mGridViewScrollLayout.addView(mGridAvatar[i]);
				}
			}
			mGridViewScrollLayout.setPageListener(new DynamicHorizontalScrollLayout.PageListener() {
				@Override
				public void page(int page) {
					setPageControl(page, mPageCount);
				}
			});
			//lxh setgridview in scroll layout
			mLxhGridViewScrollLayout.mCurrentScreen = 0;
			mLxhGridViewScrollLayout.removeAllViews();
			mLxhPageSize = 21;
			// The lxh page count is derived with mPageSize, which is 21 here, the same as
			// mLxhPageSize.
			mLxhPageCount = StringUtil.FACE_LXH_DRAW.length / (mPageSize - 1) + (StringUtil.FACE_LXH_DRAW.length % (mPageSize - 1) == 0 ? 0 : 1);
			if(mLxhPageCount == 1){
				mLxhGridViewScrollLayout.setOutBoundary(false);
			}
			MyLog.d(TAG, "mPageCount" + mLxhPageCount);
			mHorizontalScrollLayoutLinerLayout.getLayoutParams().height = emoHeight;
			doodleRelativeLayoutHeight = emoHeight + emoHeight/3;
			//Set height for emotion grid view
			mLxhGridViewScrollLayout.getLayoutParams().height = emoHeight - mEmojiSelectLinerLayout.getLayoutParams().height;
			if(mGridLxh == null){
				mGridLxh = new GridView[mLxhPageCount];
				LxhAdapter[] mImageAdapter = new LxhAdapter[mLxhPageCount];
				for(int i = 0; i < mLxhPageCount; i++){
					mGridLxh[i] = new GridView(mContext);
					mGridLxh[i].setNumColumns(7);
					mGridLxh[i].setPadding(UIUtil.getPixel(15, mContext), UIUtil.getPixel(8, mContext), UIUtil.getPixel(15, mContext), UIUtil.getPixel(8, mContext));
					mGridLxh[i].setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
					mGridLxh[i].setVerticalSpacing(UIUtil.getPixel(15, mContext));
					mGridLxh[i].setSelector(new ColorDrawable(0));
					mGridLxh[i].setClickable(true);
					mGridLxh[i].setHorizontalSpacing(UIUtil.getPixel(13, mContext));
					mImageAdapter[i] = new LxhAdapter(mContext, i);
					mGridLxh[i].setAdapter(mImageAdapter[i]);
					//fill mGridItemClick
					mGridLxh[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							MyLog.d(TAG, "onItemClick position " + position);
							// Same index mapping as the emoticon grid, using the lxh page size.
							int i = position + mLxhGridViewScrollLayout.mCurrentScreen * mLxhPageSize;
							if (isDelPosition(i)) {
								View currentView = getCurrentFocus();
								currentView.dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_DEL));
							} else if (i - mLxhGridViewScrollLayout.mCurrentScreen  < StringUtil.FACE_LXH_DRAW.length) {
								int listposition = i - mLxhGridViewScrollLayout.mCurrentScreen;
								addLxhAt(listposition);
							}
						}
					});
					mLxhGridViewScrollLayout.addView(mGridLxh[i]);
				}
			}else{
				for(int i = 0; i < mLxhPageCount; i++){
					mLxhGridViewScrollLayout.addView(mGridLxh[i]);
				}
			}
			mLxhGridViewScrollLayout.setPageListener(new DynamicHorizontalScrollLayout.PageListener() {
				@Override
				public void page(int page) {
					setPageControl(page, mLxhPageCount);
				}
			});
			//gif setgridview in scroll layout
			mGifGridViewScrollLayout.mCurrentScreen = 0;
			mGifGridViewScrollLayout.removeAllViews();
			mGifPageSize = 8;
			// Sticker pages have no delete cell, so the count is the ceiling of length / 8; for
			// example 17 stickers make 3 pages. On click the sticker index is page times 8 plus
			// position, and index 0 is the dice (see addGifAt).
			mGifPageCount = (StringUtil.GIF_TEXT.length - 1) / mGifPageSize + 1;
			if(mGifPageCount == 1){
				mGifGridViewScrollLayout.setOutBoundary(false);
			}
			//Set height for horizontal scroll layout
			mHorizontalScrollLayoutLinerLayout.getLayoutParams().height = emoHeight;
			//Set height for emotion grid view
			mGifGridViewScrollLayout.getLayoutParams().height = emoHeight - mEmojiSelectLinerLayout.getLayoutParams().height;			
			if(mGridGif == null){
				mGridGif = new GridView[mGifPageCount];
				GifAdapter[] mGifAdapter = new GifAdapter[mGifPageCount];
				for(int i = 0; i < mGifPageCount; i++){
					mGridGif[i] = new GridView(mContext);
					mGridGif[i].setNumColumns(4);
					mGridGif[i].setPadding(UIUtil.getPixel(15, mContext), UIUtil.getPixel(8, mContext), UIUtil.getPixel(15, mContext), UIUtil.getPixel(8, mContext));
					mGridGif[i].setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
					mGridGif[i].setVerticalSpacing(UIUtil.getPixel(15, mContext));
					mGridGif[i].setSelector(new ColorDrawable(0));
					mGridGif[i].setClickable(true);
					mGridGif[i].setHorizontalSpacing(UIUtil.getPixel(13, mContext));
					mGifAdapter[i] = new GifAdapter(mContext, i);
					mGridGif[i].setAdapter(mGifAdapter[i]);
					mGridGif[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							MyLog.d(TAG, "onItemClick position " + position);
							int i = position + mGifGridViewScrollLayout.mCurrentScreen * mGifPageSize;
							if (i  < StringUtil.GIF_DRAW.length) {
								addGifAt(i);
							}
						}
					});
					mGifGridViewScrollLayout.addView(mGridGif[i]);
				}
			}else{
				for(int i = 0; i < mGifPageCount; i++){
					mGifGridViewScrollLayout.addView(mGridGif[i]);
				}
			}
			mGifGridViewScrollLayout.setPageListener(new DynamicHorizontalScrollLayout.PageListener() {
				@Override
				public void page(int page) {
					setPageControl(page, mGifPageCount);
				}
			});
			
			//function setgridview in scroll layout
			mFunctionGridViewScrollLayout.mCurrentScreen = 0;
			mFunctionGridViewScrollLayout.removeAllViews();
			// Six functions per page, in three columns.
			mFunctionPageSize = 6;
			mFunctionPageCount = (StringUtil.FUNCTION_TEXT.length - 1) / mFunctionPageSize + 1;
			if(mFunctionPageCount == 1){
				mFunctionGridViewScrollLayout.setOutBoundary(false);
			}
			MyLog.d(TAG, "mFunctionPageCount" + mFunctionPageCount);
			//Set height for horizontal scroll layout
			mFunctionHorizontalScrollLayoutLinerLayout.getLayoutParams().height = emoHeight;
			mFunctionGridViewScrollLayout.getLayoutParams().height = emoHeight;
			if(mGridFunction == null){
				mGridFunction = new GridView[mFunctionPageCount];
				FunctionAdapter[] mFunctionAdapter = new FunctionAdapter[mFunctionPageCount];
				for(int i = 0; i < mFunctionPageCount; i++){
					mGridFunction[i] = new GridView(mContext);
					mGridFunction[i].setNumColumns(3);
					mGridFunction[i].setPadding(UIUtil.getPixel(10, mContext), UIUtil.getPixel(20, mContext), UIUtil.getPixel(10, mContext), UIUtil.getPixel(10, mContext));
					mGridFunction[i].setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
					mGridFunction[i].setVerticalSpacing(UIUtil.getPixel(8, mContext));
					mGridFunction[i].setSelector(new ColorDrawable(0));
					mGridFunction[i].setClickable(true);
					mGridFunction[i].setHorizontalSpacing(UIUtil.getPixel(13, mContext));
					mFunctionAdapter[i] = new FunctionAdapter(mContext, i);
					mGridFunction[i].setAdapter(mFunctionAdapter[i]);
					mGridFunction[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The position within the page selects the function: 0 camera, 1 video
							// recorder, 2 media picker dialog, 3 emoticon panel, 4 doodle. Other
							// positions do nothing.
							switch (position) {
								case 0:
									function_takePhoto();
									break;
								case 1:
									function_videoRecorder();
									break;
								case 2:
									showDialog(OPEN_MEDIASTORE_DIALOG);
									break;
								case 3:
									function_emoji();
									break;
								case 4:
									function_doodle();
									break;
								default:
								break;
							}	

						}
					});
					mFunctionGridViewScrollLayout.addView(mGridFunction[i]);
				}
			}else{
				for(int i = 0; i < mFunctionPageCount; i++){
					mFunctionGridViewScrollLayout.addView(mGridFunction[i]);
				}
			}
			// The hook is only called when there is more than one function page.
			if (mFunctionPageCount > 1) {
				setCurrentFunctionPage(0);
			}
			mFunctionGridViewScrollLayout.setPageListener(new DynamicHorizontalScrollLayout.PageListener() {
				@Override
				public void page(int page) {
					setCurrentFunctionPage(page);
				}
			});
		}else{
			MyLog.e(TAG, "Doesn't support");
		}
		
	}
	
	protected void setCurrentFunctionPage(int page){
		
	}
	
	/**
	 * Needs the SD card. The camera starts only when some activity answers the image-capture
	 * intent, and the keyboard is hidden first. Otherwise a toast says there is no camera.
	 */
	protected void function_takePhoto(){
		if (UIUtil.isSdcardAbsent()) {
			mIsAudioRecorderOn = false;
			showToast(R.string.sdcard_failed_camera);
		} else {
			PackageManager pm = getPackageManager();
			List<ResolveInfo> cameraActivities = pm.queryIntentActivities(new Intent("android.media.action.IMAGE_CAPTURE"), PackageManager.MATCH_DEFAULT_ONLY);
			if (cameraActivities.size() > 0) {
				mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
				UIUtil.notifyServerFrontBackStatus(mContext, 2, SingleChatsBox.class);
				BitmapUtil.pickImageFromCamera(mContext);
			} else {
				showToast(R.string.no_camera);
			}
		}
	}
	
	/**
	 * Passes this activity's class name so the recorder knows which screen started it.
	 */
	protected void function_videoRecorder(){
		if (UIUtil.isSdcardAbsent()) {
			mIsAudioRecorderOn = false;
			showToast(R.string.sdcard_failed_video);
		} else {
			Intent intent = new Intent(mContext.getApplicationContext(), VideoRecorderView.class);
			intent.putExtra("from_activity", mContext.getComponentName().getClassName());
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Opens the emoticon panel on its first tab. When neither panel is open and the keyboard is
	 * up, the keyboard is hidden and the panel appears 100 ms later. When the function panel is
	 * open, it is swapped for the emoticon panel at once.
	 */
	protected void function_emoji(){
		int emotionVisibility = mHorizontalScrollLayoutLinerLayout.getVisibility();
		int functionVisibility = mFunctionHorizontalScrollLayoutLinerLayout.getVisibility();
		mGifGridViewScrollLayout.setVisibility(View.GONE);
		if (emotionVisibility == View.GONE && functionVisibility == View.GONE) {
			if (mInputmm.isActive()) {
				mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
				//wait for the soft keyboard to close before showing the panel
				mHorizontalScrollLayoutLinerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						MyLog.d(TAG, "Open Emoticon when Inputmethod is active!");
						mHorizontalScrollLayoutLinerLayout.setVisibility(View.VISIBLE);
						mGridViewScrollLayout.setVisibility(View.VISIBLE);
					}
				}, 100);
			} else {
				MyLog.d(TAG, "Open Emoticon when InputMethod is off!");
				mHorizontalScrollLayoutLinerLayout.setVisibility(View.VISIBLE);
				mGridViewScrollLayout.setVisibility(View.VISIBLE);
			}
		} else if (emotionVisibility == View.GONE && functionVisibility == View.VISIBLE) {
			MyLog.d(TAG, "Open Emoticon when FunctionView is on!");
			mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
			mHorizontalScrollLayoutLinerLayout.setVisibility(View.VISIBLE);
			mGridViewScrollLayout.setVisibility(View.VISIBLE);
		} else {
			MyLog.d(TAG, "Open Emoticon when all is off!");
			mHorizontalScrollLayoutLinerLayout.setVisibility(View.VISIBLE);
			mGridViewScrollLayout.setVisibility(View.VISIBLE);
		}
		setPageControl(0, mPageCount);
		selectPannel(0);
	}
	
	//0: emoji, 1: lxh, 2: gif
	protected void selectPannel(int index){
		switch (index) {
			case 0:
				// The selected tab gets the light text color and the selected background, the
				// others the dark color and the plain background, and only the matching grid is
				// visible.
				mTextViewEmoji.setTextColor(0xFFBBBBBB);
				mTextViewLxh.setTextColor(0xFF4F4F4F);
				mTextViewGif.setTextColor(0xFF4F4F4F);
				mTextViewEmoji.setBackgroundResource(R.drawable.tv_emotion_selected_bg);
				mTextViewLxh.setBackgroundResource(R.drawable.tv_emotion_unselected_bg);
				mTextViewGif.setBackgroundResource(R.drawable.tv_emotion_unselected_bg);
				mGridViewScrollLayout.setVisibility(View.VISIBLE);
				mLxhGridViewScrollLayout.setVisibility(View.GONE);
				mGifGridViewScrollLayout.setVisibility(View.GONE);
				break;
			case 1:
				mTextViewEmoji.setTextColor(0xFF4F4F4F);
				mTextViewLxh.setTextColor(0xFFBBBBBB);
				mTextViewGif.setTextColor(0xFF4F4F4F);
				mTextViewEmoji.setBackgroundResource(R.drawable.tv_emotion_unselected_bg);
				mTextViewLxh.setBackgroundResource(R.drawable.tv_emotion_selected_bg);
				mTextViewGif.setBackgroundResource(R.drawable.tv_emotion_unselected_bg);
				mGridViewScrollLayout.setVisibility(View.GONE);
				mLxhGridViewScrollLayout.setVisibility(View.VISIBLE);
				mGifGridViewScrollLayout.setVisibility(View.GONE);
				break;
			case 2:
				mTextViewEmoji.setTextColor(0xFF4F4F4F);
				mTextViewLxh.setTextColor(0xFF4F4F4F);
				mTextViewGif.setTextColor(0xFFBBBBBB);
				mTextViewEmoji.setBackgroundResource(R.drawable.tv_emotion_unselected_bg);
				mTextViewLxh.setBackgroundResource(R.drawable.tv_emotion_unselected_bg);
				mTextViewGif.setBackgroundResource(R.drawable.tv_emotion_selected_bg);
				mGridViewScrollLayout.setVisibility(View.GONE);
				mLxhGridViewScrollLayout.setVisibility(View.GONE);
				mGifGridViewScrollLayout.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}
	





	
	//----doodle-------------------begin
	protected LinearLayout mLinearLayoutDoodle;//画图View
	protected DoodleView mDoodleView;			//DoodleView可绘图板
	protected ImageView paintImageView;			//画笔的imageview
	protected ImageView removeImageView;		//撤销的imageview
	protected ImageView clearImageView;			//前进的imageview
	protected ImageView pictureImageView;		//从相册选图的imageview
	protected ImageView cancelImageView;		//放弃本次绘图，取消
	protected ImageView sendImageView;			//发送
	protected ImageView blackImageView;			//八种画笔颜色的imagview
	protected ImageView redImageView;			
	protected ImageView yellowImageView;
	protected ImageView blueImageView;
	protected ImageView cyanImageView;			
	protected ImageView purpleImageView;
	protected ImageView whiteImageView;
	protected ImageView brownImageView;
	protected LinearLayout doodleFunction;		//画图工具布局
	protected LinearLayout doodleColor;			//画图颜色布局
	protected RelativeLayout mDoodleRelativeLayout;
	protected String doodleSavePath;			//涂鸦的保存路径
	protected int mWidth;						//视图宽度
	protected int mHeight;						//视图高度
	protected SharedPreferences mFirstLogins;
	protected int doodleRelativeLayoutHeight;
	protected AsyncTask<Void, Void, Boolean> pickImageResultTask;
	//-----doodle-----------------end
	
	protected void setDoodleViewLayout(){
		// Looks up the doodle views and sizes the board. The DoodleView is created only once, so
		// its drawing survives later calls.
		mDoodleRelativeLayout = (RelativeLayout) findViewById(R.id.rl_doodleview);
		mLinearLayoutDoodle = (LinearLayout) findViewById(R.id.linear_doodle);
		paintImageView = (ImageView) findViewById(R.id.imageview1);
		removeImageView = (ImageView) findViewById(R.id.imageview2);
		clearImageView = (ImageView) findViewById(R.id.imageview3);
		pictureImageView = (ImageView) findViewById(R.id.imageview4);
		cancelImageView = (ImageView) findViewById(R.id.imageview5);
		sendImageView = (ImageView) findViewById(R.id.imageview6);
		blackImageView = (ImageView) findViewById(R.id.imageview7);
		redImageView = (ImageView) findViewById(R.id.imageview8);
		yellowImageView = (ImageView) findViewById(R.id.imageview9);
		blueImageView = (ImageView) findViewById(R.id.imageview10);
		cyanImageView = (ImageView) findViewById(R.id.imageview11);
		purpleImageView = (ImageView) findViewById(R.id.imageview12);
		whiteImageView = (ImageView) findViewById(R.id.imageview13);
		brownImageView = (ImageView) findViewById(R.id.imageview14);
		doodleFunction = (LinearLayout) findViewById(R.id.ll_doodlefunction);
		doodleColor = (LinearLayout) findViewById(R.id.ll_doodlecolor);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		//the doodle board is as wide as the short edge and half the long edge high
		if (dm.heightPixels >= dm.widthPixels) {
			// For example 480 x 800 in portrait and 800 x 480 in landscape both give a 480 x 400
			// board.
			mWidth = dm.widthPixels;
			mHeight = dm.heightPixels / 2;
		}
		if (dm.heightPixels < dm.widthPixels) {
			mWidth = dm.heightPixels;
			mHeight = dm.widthPixels / 2;
		}
		if (mDoodleView == null) {
			mDoodleView = new DoodleView(this, mWidth, mHeight);
		}
		mLinearLayoutDoodle.addView(mDoodleView);
	}
	
	/**
	 * Needs the SD card. The panel is sized to the board plus the tool and color rows, the text
	 * input is hidden, and the screen is locked while drawing (1 is SCREEN_ORIENTATION_PORTRAIT).
	 */
	protected void function_doodle(){
		if (UIUtil.isSdcardAbsent()) {
			mIsAudioRecorderOn = false;
			showToast(R.string.sdcard_failed_doodle);
		} else {
			mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
			mTextInputRL.setVisibility(View.GONE);
			mDoodleRelativeLayout.getLayoutParams().height = mHeight + doodleFunction.getLayoutParams().height + doodleColor.getLayoutParams().height;
			//portrait
			mContext.setRequestedOrientation(1);
			mDoodleRelativeLayout.setVisibility(View.VISIBLE);
			doodle_details();
		}
	}
	
	/**
	 * When the "doodleTag" preference is set and a background path exists, the board is filled
	 * white and the saved picture is drawn over it at the origin. Then every tool and color button
	 * gets its listener; calling this again replaces them.
	 */
	@SuppressLint("ParserError")
	protected void doodle_details(){
		if (mPrefs.getBoolean("doodleTag", false) && doodlePath != null) {
			mDoodleView.setBackBitmap(BitmapUtil.loadBitmapFromFilePath(doodlePath));
			mDoodleView.getmCanvas().drawColor(0xFFFFFFFF);
			mDoodleView.getmCanvas().drawBitmap(mDoodleView.getBackBitmap(), 0f, 0f, mDoodleView.getmPaint());
			mDoodleView.setFlag(true);
			mDoodleView.redrawOnBitmap();
			mDoodleView.invalidate();
			pictureSendFlag = true;
		}
		paintImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				Log.d(TAG, "view1");
				//cycle through the three brush widths
				if (flag == 0) {
					paintImageView.setImageResource(R.drawable.icon_brush_2);
					// The width cycles 10, 15, 5 as flag goes 0, 1, 2, each with its matching
					// brush icon.
					mDoodleView.setPaintWidth(10);
					flag = 1;
				} else if (flag == 1) {
					paintImageView.setImageResource(R.drawable.icon_brush_3);
					mDoodleView.setPaintWidth(15);
					flag = 2;
				} else if (flag == 2) {
					paintImageView.setImageResource(R.drawable.icon_brush_1);
					mDoodleView.setPaintWidth(5);
					flag = 0;
				}
			}
		});
		removeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.undo();
			}
		});
		clearImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				// This button calls redo on the board and also clears "doodleTag", so the saved
				// background is not drawn again the next time the board opens.
				mDoodleView.redo();
				mPrefs.edit().putBoolean("doodleTag", false).commit();
				pictureSendFlag = false;
			}
		});
		pictureImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				UIUtil.selectPictureFromAlbum(mContext);
				pictureSendFlag = true;
			}
		});
		cancelImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				// Cancel closes the board and restores the text input and function panel. The
				// screen goes back to sensor orientation only when mSettingCommon4 comes out true.
				mDoodleRelativeLayout.setVisibility(View.GONE);
				mTextInputRL.setVisibility(View.VISIBLE);
				mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.VISIBLE);
				mSendEditText.requestFocus();
				int accelerometerDefault = Settings.System.getInt(mContext.getContentResolver(), "accelerometer_rotation", 0);
				if (accelerometerDefault == 0) {
					mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", false);
				}
				if (accelerometerDefault == 1) {
					mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", true);
				}
				if (mSettingCommon4) {
					//follow the sensor again
					mContext.setRequestedOrientation(4);
				}
			}
		});
		blackImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				// Each swatch passes its color as a signed ARGB int. setColorPalette then resets
				// every swatch, and this one gets its highlighted image.
				mDoodleView.setMyColor(-16777216);
				setColorPalette();
				blackImageView.setImageResource(R.drawable.color_1_hl);
			}
		});
		redImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.setMyColor(-4509686);
				setColorPalette();
				redImageView.setImageResource(R.drawable.color_2_hl);
			}
		});
		yellowImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.setMyColor(-1988811);
				setColorPalette();
				yellowImageView.setImageResource(R.drawable.color_3_hl);
			}
		});
		blueImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.setMyColor(-12096395);
				setColorPalette();
				blueImageView.setImageResource(R.drawable.color_4_hl);
			}
		});
		cyanImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.setMyColor(-8549049);
				setColorPalette();
				cyanImageView.setImageResource(R.drawable.color_5_hl);
			}
		});
		purpleImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.setMyColor(-5205334);
				setColorPalette();
				purpleImageView.setImageResource(R.drawable.color_6_hl);
			}
		});
		whiteImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.setMyColor(-1);
				setColorPalette();
				whiteImageView.setImageResource(R.drawable.color_7_hl);
			}
		});
		brownImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.setMyColor(-6062245);
				setColorPalette();
				brownImageView.setImageResource(R.drawable.color_8_hl);
			}
		});
	}
	
	//reset all colors to the unselected image
	protected void setColorPalette(){
		blackImageView.setImageResource(R.drawable.color_1);
		redImageView.setImageResource(R.drawable.color_2);
		yellowImageView.setImageResource(R.drawable.color_3);
		blueImageView.setImageResource(R.drawable.color_4);
		cyanImageView.setImageResource(R.drawable.color_5);
		purpleImageView.setImageResource(R.drawable.color_6);
		whiteImageView.setImageResource(R.drawable.color_7);
		brownImageView.setImageResource(R.drawable.color_8);
	}
	

	
	/**
	 * Item ids 1 to 4 are handled in onOptionsItemSelected. While "SettingCommon1" is set, item1
	 * reads loudspeaker, the mode a tap would switch to.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    item1 = menu.add(0, 1, 1, R.string.item_microphone);
	    item2 = menu.add(0, 2, 2, R.string.item_change_background);
	    item3 = menu.add(0, 3, 3, R.string.item_delete_messages);
	    item4 = menu.add(0, 4, 4, R.string.item_exit);
	    item4.setIcon(R.drawable.menu_exit);
	    item3.setIcon(R.drawable.menu_clear);
	    item2.setIcon(R.drawable.menu_background);	
	    item1.setIcon(R.drawable.menu_microphone);
	    
	    if (mPrefs.getBoolean("SettingCommon1", false)){
			item1.setTitle(R.string.item_loudspeaker);
		}
	    
	    return super.onCreateOptionsMenu(menu); 
	}
	
	/**
	 * Number of the open chat. Every query is scoped to it, every broadcast names it, and
	 * changeThread replaces it.
	 */
	protected String mChatNumber;
	protected String mChatTitle;
	protected MediaRecorder mAudioRecorder;
	/**
	 * MediaRecorder.getMaxAmplitude reaches at most 32767. Recording stops at 60000 ms, and the
	 * countdown starts at 50000 ms, 10 s before the end.
	 */
	protected int MAX_AMPLITUDE = 32767;
	protected int MAX_DURATION = 60000;
	protected int WILL_END_DURATION = MAX_DURATION - 10000;

	/**
	 * Seconds shown by the countdown. openAudioRecorder sets it to 10 and EndCounterTimerTask
	 * lowers it.
	 */
	protected int mMicRemainSeconds;
	
	/**
	 * Volume images from quiet to loud, indexed by displayAudioVolumeChange.
	 */
	protected int[] mMicVolume = {R.drawable.mic_1,
			R.drawable.mic_2,
			R.drawable.mic_3,
			R.drawable.mic_4,
			R.drawable.mic_5};

	
	
	protected RelativeLayout mTextInputRL = null;
	protected RelativeLayout mAlphaRL = null;
	protected RelativeLayout mAllInputRL = null;
	protected int getRequestedOrientation;

	protected ListView mListView;
	
	protected TextView mTextViewEmoji;
	protected TextView mTextViewLxh;
	protected TextView mTextViewGif;
	protected LinearLayout mEmojiSelectLinerLayout;

	protected RelativeLayout mHorizontalScrollLayoutLinerLayout;
	protected DynamicHorizontalScrollLayout mGridViewScrollLayout;
	/**
	 * Cells per page and number of pages of the emoticon panel, set in setGridViewInScrollLayout.
	 */
	protected int mPageSize;
	protected int mPageCount;
	protected LinearLayout mLittlePointRelativeLayout;

	protected RelativeLayout mFunctionHorizontalScrollLayoutLinerLayout;
	protected DynamicHorizontalScrollLayout mFunctionGridViewScrollLayout;

	protected int mFunctionPageSize;
	protected int mFunctionPageCount;
	
	protected DynamicHorizontalScrollLayout mGifGridViewScrollLayout;
	
	protected int mGifPageSize;
	protected int mGifPageCount;
	
	protected DynamicHorizontalScrollLayout mLxhGridViewScrollLayout;
	
	protected int mLxhPageSize;
	protected int mLxhPageCount;

	
	
	/**
	 * State of the audio being recorded: bytes of the temp file already sent, the local id of its
	 * row (-1 while no row exists), and the time the first piece was read. That time goes out as
	 * par3 and as the file name when the recording is cancelled.
	 */
	protected int mAttachmentOffset = 0;
	protected long mAttachmentId = -1;
	protected long mAttachmentTimestamp = 0;
	
	
	protected AlertDialog mConfirmDialog;
	/**
	 * Item map of the row last long-pressed, or of the row being resent. The context menu and the
	 * resend tasks read from it.
	 */
	protected HashMap<String, Object> mSelectedItem;

	/**
	 * Display state of each bound row, keyed by local id. composeDataItemMap fills it, status and
	 * progress broadcasts change it, and "View" holds the row view it was last drawn into. It is
	 * cleared in setupListView and whenever it grows past 3000 entries.
	 */
	protected HashMap<Long, HashMap<String, Object>> mItemMap = new HashMap<Long, HashMap<String, Object>>();
	
	/**
	 * recordTimer sends audio pieces, endCounterTimer drives the countdown, and
	 * endShowMsgPreviewTimer hides the preview banner.
	 */
	protected Timer recordTimer = new Timer();
	protected Timer endCounterTimer = new Timer();
	protected Timer endShowMsgPreviewTimer = new Timer();
	protected TimerTask mTimerTask;
	/**
	 * Shared Timer for one-off tasks: re-enabling loading after LoadMoreTask, stopping a dice
	 * roll, and StartTask's delayed read marking. mTimerTask keeps only the last task scheduled
	 * through it.
	 */
	protected Timer mTimer;

	/**
	 * True from the first touch-down until the recording is sent or cancelled, and reset when the
	 * SD card is missing. openAudioRecorder ignores touches while it is set.
	 */
	protected boolean mIsAudioRecorderOn;

	/**
	 * True for the text box, with or without a picture, and false for push-to-talk. onDestroy
	 * stores it per chat as input protocol 0 or 2.
	 */
	protected boolean mTextAndImageInputMode = true;

	protected ActionReceiver mChatsRefreshRec = null;

	//for proximity sensor
	protected SensorManager mSensorManager;
	protected Sensor mProximity;
	
	/**
	 * Keeps register and unregister from running twice in a row.
	 */
	protected boolean mIsSensorListenerRegistered = false;

	//speaker control
	protected boolean mIsSpeakerOn = false;
	protected AudioManager am;

	protected static final long HIDE_DELAY = 3000;
	protected static final int VISIABLE_INTERVEL = 20;
	
	protected int initialBrightness = 255;
	
	/**
	 * Picture or doodle attached to the send box, and its protocol: 0 none, 1 picture, 4 doodle.
	 * onStop saves them as drafts and openThread restores them.
	 */
	protected String mSelectedImageFilePath = "";
	protected int mInsertTextBoxProtocol = 0;
	
	protected String mSelectedDoodleFilePath = "";
	
	protected int mSmsCountLimit = 20;
	
	protected Animation mFlyInAnimation = null;
	protected Animation mFlyOutAnimation = null;
	

	


	/**
	 * Drops the attachment and its icon. With clear_text the box is emptied too, and the text
	 * watcher then sets the button. Otherwise the button color is set here from the remaining text
	 * length.
	 */
	protected void clearImageTextMode(boolean clear_text){
	  mSelectedImageFilePath = "";
	  mInsertTextBoxProtocol = 0;
	  mSelectedDoodleFilePath = "";
	  mSendEditText.setCompoundDrawables(null, null, null, null);
      if(clear_text)
          mSendEditText.setText("");
      else{
    mSendButton.setTextColor(mContext.getResources().getColor(
          		    mSendEditText.getText().length() > 0 ? R.color.send_btn_text_enable_color:R.color.send_btn_text_disable_color));
      }
	}

	/**
	 * Text and subject handed over through the "SmsBody" and "SmsSubject" running preferences, or
	 * the saved text draft. StartTask appends the text to the box.
	 */
	protected String mForwardSms;
	protected String mForwardSubject;
	
	/**
	 * Copies a video to the save folder off the UI thread and posts the confirmation toast back to
	 * it. An empty path does nothing.
	 */
	protected class VideoSaveThread extends Thread {
			String path = "";
			public VideoSaveThread(String optpath) {
				path = optpath;
			}

			public void run() {
				if(!TextUtils.isEmpty(path)) {
					FileUtil.saveFileToSavePath(mContext, path);
					
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showToast(R.string.save_hint);
						}
						
					});
				}
				
			}
					
		}
	
	//the last cell of every page is the delete key
	public boolean isDelPosition(int postion){
		// With 21 cells per page, cells 20, 41, 62 and so on are delete keys.
		return (postion % mPageSize ) == (mPageSize - 1);
	}

	/**
	 * Redraws the page dots and marks the one whose index equals current. With a single page the
	 * existing dots are left untouched.
	 */
	protected void setPageControl(int current, int pageNum) {
		if(pageNum != 1){
			mLittlePointRelativeLayout.removeAllViews();
			for (int i = 0; i < pageNum; i++) {
				mLittlePointImageView = new ImageView(mContext);
				mLittlePointImageView.setBackgroundResource(R.drawable.bg_img_item);
				mLittlePointImageView.setId(i);
				if (mLittlePointImageView.getId() == current) {
					mLittlePointImageView.setBackgroundResource(R.drawable.bg_img_item_true);
				}
				mLittlePointRelativeLayout.addView(mLittlePointImageView);
			}
		}
	}

	protected ImageView mLittlePointImageView;

	/**
	 * One Toast is reused, so rapid calls replace its text instead of queueing several toasts.
	 */
	public void showToast(int string_res) {
		mToast.setText(string_res);
		mToast.show();
	}
	
	public String getChatNumber() {
		return mChatNumber;
	}

	public void setChatNumber(String mChatNumber) {
		this.mChatNumber = mChatNumber;
	}
	
	public void setChatName(String mChatTitle) {
		this.mChatTitle = mChatTitle;
	}
	
	public String getChatName() {
		return mChatTitle;
	}
	
	
	/**
	 * Replaces plain http links in message text, so a tap opens the in-app web page view with the
	 * URL.
	 */
	protected class WeiyouURLSpan extends ClickableSpan{
		private String mUrl;
		
	    WeiyouURLSpan(String url) {
	        mUrl = url;
	    }

	    @Override
	    public void onClick(View widget) {
	    	Intent it = new Intent(mContext,WebPageView.class);
			it.putExtra("target_url",mUrl);
			startActivity(it);
	    }
	}
	
	/**
	 * Makes the whole message text act as one link to the URL given at construction; drawItem
	 * passes the first URL it finds. A short tap opens it according to its scheme and a long press
	 * is consumed without opening anything. Key and trackball events are left to the view.
	 */
	protected class WeiyouMovementMethod implements MovementMethod
	{
		@Override
		public void initialize(TextView widget, Spannable text)
		{
		}
		
		private long mEventTime;
		private long mDownTime;
		private String mUrl;
		
		public WeiyouMovementMethod(String url)
		{
			mUrl = url;
		}
		
		@Override
		public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) 
		{
			int action = event.getAction();
			long et = event.getEventTime();
			long dt = event.getDownTime();

		  	switch (action) 
		  	{
				case MotionEvent.ACTION_DOWN:
					mEventTime = et;
					mDownTime = dt;
					break;

		  		case MotionEvent.ACTION_UP:

		  			// The down and up must belong to the same gesture. With a 500 ms long-press
		  			// timeout, a 300 ms tap opens the link and a 700 ms press returns true.
		  			int tm =  ViewConfiguration.getLongPressTimeout();
		  			
		  			//a long press is consumed, a short tap opens the link
		  			if (mDownTime == dt && et - mEventTime > tm)
		  				return true;
		  			else
		  			{
		  				if (mDownTime == dt && et - mEventTime < tm)
		  				{
		  					try
		  					{
			  					// http opens the in-app web page, tel the dialer, and mailto a
			  					// compose screen. Other schemes do nothing, and a missing handler
			  					// is only logged.
			  					if(mUrl!=null&&mUrl.startsWith("http://")){
			  						Intent it = new Intent(mContext,WebPageView.class);
			  						it.putExtra("target_url",mUrl);
			  						startActivity(it);
			  					}else if(mUrl!=null&&mUrl.startsWith("tel:")){
			  						Intent it = new Intent(Intent.ACTION_DIAL);
				  					it.setData(Uri.parse(mUrl));
				  					startActivity(it);
			  					}else if(mUrl!=null&&mUrl.startsWith("mailto:")){
			  						Intent it = new Intent(Intent.ACTION_SENDTO);
			  						it.setData(Uri.parse(mUrl));
			  						startActivity(it);
			  					}
		  					}  					
		  					catch (ActivityNotFoundException e)
		  					{
		  						MyLog.e(TAG, e.getMessage());
		  					}
		  				}
		  			}
		  			break;
		  	}
		  	
			return false;
		}
		
		@Override
		public boolean onTrackballEvent(TextView widget, Spannable text,
				MotionEvent event) {
			return false;
		}
		
		@Override
		public boolean onKeyDown(TextView widget, Spannable text,
				int keyCode, KeyEvent event) {
			return false;
		}
		
		@Override
		public boolean onKeyUp(TextView widget, Spannable text, int keyCode,
				KeyEvent event) {
			return false;
		}
		
		@Override
		public boolean onKeyOther(TextView view, Spannable text, KeyEvent event) {
			return false;
		}
		
		@Override
		public void onTakeFocus(TextView widget, Spannable text, int direction) {
			
		}
		
		@Override
		public boolean canSelectArbitrarily() {
			return false;
		}
		
		@Override
		public boolean onGenericMotionEvent(TextView widget, Spannable text,
				MotionEvent event) {
			return false;
		}
	}
	
	/**
	 * Scheduled every second while reconnecting. It runs on the Timer thread and posts each frame
	 * to the UI thread.
	 */
	class ReloginAnimationTask extends TimerTask {
		@Override
		public void run() {	
			runOnUiThread(new Runnable() {
				@Override
				public void run() {	
					setReloginAnimation();
				}
			});
		}
	}
	
	private void setReloginAnimation() {
		
		// Does nothing once the banner has been removed.
		if (mNoticeLayout != null) {
			
			switch (mReloginFrameIndex) {
				case 0:
					mNoticeTextView.setText(R.string.sta_connecting);
					mReloginFrameIndex ++;
					break;
				case 1:
					mNoticeTextView.setText(R.string.sta_connecting1);
					mReloginFrameIndex ++;
					break;
				case 2:
					mNoticeTextView.setText(R.string.sta_connecting2);
					mReloginFrameIndex ++;
					break;
				case 3:
					mNoticeTextView.setText(R.string.sta_connecting3);
					mReloginFrameIndex = 0;
					break;
				default:
					break;
			}
			
		}
	
	}

	/**
	 * Replaces the top banner. Only the logging-in and offline texts build a new one; any other
	 * resource removes the old banner and adds nothing. The header gap is raised to 40 dp first.
	 */
	protected void showNotifyView(int res){
		MyLog.d(TAG, "show Notify view!");
		mHeaderGap.getLayoutParams().height = UIUtil.getPixel(40, mContext);

		if (mNoticeLayout != null)
		{
			mOuterLayout.removeView(mNoticeLayout);
		}
		switch (res)
		{
			case R.string.sta_logining:
			case R.string.notice_offline:
			mNoticeLayout = (RelativeLayout) mInflater.inflate(R.layout.head_notification, null);
			mNoticeTextView = (TextView) mNoticeLayout.findViewById(R.id.tv_noti);
			// A tap reconnects. With a stored user id it broadcasts action 118, starts the
			// connecting animation and removes this listener, so repeated taps send nothing more.
			// Without an id it broadcasts action 0 instead.
			mNoticeLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					{
						if (mNoticeTextView != null)
						{
							if (!TextUtils.isEmpty(XmsConn.getWeiboId(mContext)))
							{
								Intent intent =  new Intent("weiyouUserLogInAndOut");
								intent.putExtra("ActionType", 118);
								mContext.sendBroadcast(intent);
								if (mReloginFrameTimer == null)
								{
									mReloginFrameTimer = new Timer();
									mNoticeTextView.setText(R.string.sta_connecting);
									mReloginFrameIndex = 1;
									mReloginFrameTimer.schedule(new ReloginAnimationTask(), 1000,  1000);
								}
								mNoticeLayout.setOnClickListener(null);
							}
							else
							{
								Intent intent =  new Intent("weiyouUserLogInAndOut");
								intent.putExtra("ActionType", 0);
								mContext.sendBroadcast(intent);
							}
						}
					}
				}
			});			
			mOuterLayout.addView(mNoticeLayout);
			// If the service is already reconnecting, the animation starts. Otherwise the offline
			// text is shown and any running animation timer is stopped.
			if (WeiyouService.isRelogging())
			{
				if (mReloginFrameTimer == null)
				{
					mReloginFrameTimer = new Timer();
					mNoticeTextView.setText(R.string.sta_connecting);
					mReloginFrameIndex = 1;
					mReloginFrameTimer.schedule(new ReloginAnimationTask(), 1000,  1000);
				}
			}
			else
			{
				mNoticeTextView.setText(R.string.notice_offline);	
				if (mReloginFrameTimer != null)
				{
					if (mReloginFrameTimer != null)
					{
						mReloginFrameTimer.cancel();
						mReloginFrameTimer = null;
					}
				}
			}
			break;

		}

	}
	
	protected void hideNotifyView()
	{
		// Stops the animation timer and removes the banner. Does nothing when no banner is shown.
		if (mNoticeLayout != null)
		{
			if (mReloginFrameTimer != null)
			{
				mReloginFrameTimer.cancel();
				mReloginFrameTimer = null;
			}
			MyLog.d(TAG, "Hide notify view!");
			mHeaderGap.getLayoutParams().height = 0;
			mOuterLayout.removeView(mNoticeLayout);
			mNoticeLayout = null;
			mNoticeTextView = null;
		}
	}
	
	public void loginFail()
	{
		showNotifyView(R.string.sta_logining);
	}
	
	public void showForceExitView(Intent intent){
		// CmdNum defaults to 4109, which selects the force-exit dialog; any other value shows the
		// chat-invalid dialog. Nothing new is shown while the last dialog built is still on
		// screen.
		int cmd = intent.getIntExtra("CmdNum", 4109);
		
		if(forceExitDialog == null || !forceExitDialog.isShowing()){
			showDialog(cmd == 4109 ? FORCE_EXIT_DIALOG : CHAT_INVALID_DIALOG);
		}
		
	}
	
	public void clearThreadResult(Intent intent){
		// StatusCode 0 means success and reloads the list. Anything else, including the default -2
		// for a missing extra, shows the failure toast. The progress dialog is removed either way.
		int statusCode = intent.getIntExtra("StatusCode", -2);
		if(statusCode == 0){
			removeDialog(CLEAR_THREAD_DIALOG);
			showToast(R.string.clearthreadsuccess);
			refreshCursor(true);
		}else{
			removeDialog(CLEAR_THREAD_DIALOG);
			showToast(R.string.clearthreadfalse);
		}
	}

	/**
	 * Closes the clearing dialog and shows the relationoffline toast.
	 */
	public void clearThreadResult(){
		removeDialog(CLEAR_THREAD_DIALOG);
		showToast(R.string.relationoffline);
	}
	
	/**
	 * Compares the event's raw screen coordinates with the view's left, top, right and bottom. The
	 * mic button uses it to tell whether the finger is over the recorder area, which means cancel.
	 */
	protected boolean isInTheSqure(View v,MotionEvent event){
		final float curX = event.getRawX();
		final float curY = event.getRawY();
		return curX >= v.getLeft() && curX <= v.getRight() && curY >= v.getTop() && curY <= v.getBottom(); 
	}
	
	public void hideAudioMicImageView() {
		// Only resets the mic image while no recording is running.
		if (mMicVolumnImageView != null && !mIsAudioRecorderOn) {
			mMicVolumnImageView.setImageResource(R.drawable.mic_1);
			mMicVolumnImageView.setVisibility(View.INVISIBLE);
			mMicRemainSecondsTextView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Local id of the audio row being played, -1 when none.
	 */
	protected long mPlayingAudioId = -1;
	
	protected Timer micEndTimer = new Timer();
	
	protected void setPlayingView(Long rid,boolean isplaying){
		// Updates the row's playing flag and requeries the list, so drawItem starts or stops the
		// playing animation. Rows without an item are left alone.
		HashMap<String, Object> map = mItemMap.get(rid);
		if(map != null){
			map.put("IsPlaying", isplaying);
			notifyDataChanged();
		}
	}
	
	protected View getItemView(Long lid){
		HashMap<String,Object> misoutofscreen = mItemMap.get(lid);
		if (misoutofscreen == null){
			MyLog.w(TAG,"Cannot find related item!");
			return null;
		}
		// drawItem stores the row view under "View" and writes the local id into its content
		// description; the check below compares the two.
		View lastitemview = (View)misoutofscreen.get("View");
		if (lastitemview == null){
			MyLog.w(TAG,"Cannot find responding view");
			return null;
		}
		//the view may have been recycled for another row
		boolean isvisible = (lid.equals(Long.parseLong(lastitemview.getContentDescription().toString())));
		if (!isvisible){
			MyLog.w(TAG, "View is invisible");
			return null;
		}
		return lastitemview;
	}
	
	public void changeOnLine(Intent intent){
		// The banner changes only when the state changes. Going offline shows it unless an active
		// exit is in progress; going online, or going offline during an active exit, hides it.
		// Going offline while the logging-out dialog is showing finishes the screen.
		boolean isOnLine = intent.getBooleanExtra("IsOnLine", false);
		boolean inActiveExitProgress = UIUtil.getActiveExitPreference(mContext);
		if (isOnLine != mOnLine){
			mOnLine = isOnLine;
			if (!mOnLine && !inActiveExitProgress){
				showNotifyView(R.string.sta_logining);
			}else{
				hideNotifyView();
			}
		}
		if (mResetingDialog != null && !mOnLine && mResetingDialog.isShowing()){
			removeDialog(ING_LOGOUT_DIALOG);
			mContext.finish();
		}
	}
	
	/**
	 * Upload progress of one of this chat's attachments. For a row with no visible view only the
	 * item map is updated, or the list is reloaded when the row has no item. A visible row has its
	 * ring, spinner or audio width updated directly.
	 */
	public void refreshImageProgress(Intent intent){
		MyLog.d(TAG, "in refreshImageProgress");
		String number = intent.getStringExtra("SmsAddress");
		if (!number.equals(getChatNumber())){
			MyLog.w(TAG, "Not fit sms address for refresh Image Progress " + number);
			return;
		}
		long progress = intent.getIntExtra("SmsProgress", -1);
		long size = intent.getIntExtra("ContentSize", 0);
		long lid = intent.getLongExtra("SmsId", -1);
		int protocol = intent.getIntExtra("SmsProtocol", 1);
		int duration = intent.getIntExtra("duration", 0);
		int source = intent.getIntExtra("SmsSource", 0);
		View view = getItemView(lid);
		HashMap<String, Object> item = mItemMap.get(lid);
		MyLog.d(TAG, "contentsize " + size + " progress " + progress);
		if (view == null){
			MyLog.w(TAG, "lid " + lid + " related view is invisable");
			if (item != null){
				item.put("SmsProgress", progress);
				item.put("ContentSize", size);
				item.put("duration", duration);
				// Finished means progress equals a non-zero size; a finished sending row (4)
				// becomes sent (2).
				if (progress == size && size != 0){
					int oldtype = (Integer) item.get("SmsType");
					if (oldtype == 4){
						item.put("SmsType", 2);
					}
				}
			}else{
				refreshCursor(false);
			}
			return;
		}
		item.put("SmsProgress", progress);
		item.put("ContentSize", size);
		item.put("duration", duration);
		MessageItemHolder holder = (MessageItemHolder) view.getTag();
		holder.statusImageView.setVisibility(View.GONE);
		holder.statusSendingPB.setVisibility(View.GONE);
		if (progress >= size && size != 0){
			if (protocol == 2){
				holder.picll.clearAnimation();
				holder.downloadingProgressBar.setVisibility(View.GONE);
				holder.tv_duration.setVisibility(View.VISIBLE);
				holder.tv_duration.setText(duration + "\"");
				holder.iv_audio.setVisibility(View.VISIBLE);
				// The finished audio bubble gets the width that matches its duration.
				holder.piciv.getLayoutParams().width = calculateAudioBoxLength(duration, MAX_DURATION / 1000);
				// When the service reports the saved file path, it becomes the body and the row
				// becomes sent.
				if (!TextUtils.isEmpty(intent.getStringExtra("PATH"))){
					item.put("SmsBody", intent.getStringExtra("PATH"));
					item.put("SmsType", 2);
				}
				refreshCursor(true);
			}else{
				holder.pb_tip.setVisibility(View.GONE);
				holder.iv_tip.setVisibility(View.GONE);
				int oldtype = (Integer) item.get("SmsType");
				if (oldtype == 4){
					item.put("SmsType", 2);
					item.put("SmsSource", source);
					holder.statusImageView.setVisibility(View.GONE);
				}
			}
		}else{
			if (protocol == 2){
				holder.pb_tip.setVisibility(View.GONE);
				holder.iv_tip.setVisibility(View.GONE);
			}else if (protocol != 1 && protocol != 3){
				holder.statusSendingPB.setVisibility(View.VISIBLE);
			}else{
				holder.pb_tip.setVisibility(View.VISIBLE);
				// Percent sent, e.g. 30,000 of 120,000 bytes gives 25. A zero size shows 0.
				holder.pb_tip.setProgress(size > 0 ? (int) (100 * progress / size) : 0);
				holder.iv_tip.setVisibility(View.VISIBLE);
			}
			// An unfinished upload marks the item sending again. Only protocols other than audio,
			// picture, doodle and video show the generic spinner.
			item.put("SmsType", 4);
			holder.statusImageView.setVisibility(View.GONE);
			if (protocol != 2 && protocol != 1 && protocol != 4 && protocol != 3){
				holder.statusSendingPB.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//audio bubble width grows logarithmically with the duration
	protected int calculateAudioBoxLength(int duration, int max_duration){
		// Logarithmic in the duration: 1 s gives the 30 dp minimum and max_duration gives 60% of
		// the display width. For example on a 480 px screen with 30 dp as 45 px, 6 s gives log(6)
		// / log(60) = 0.44 of 243 px, plus 45, about 151 px. A duration of 0 is treated as 1.
		int len = (int) (Math.log10(duration == 0 ? 1 : duration) / Math.log10(max_duration)
				* (mDisplayWidth * 0.6 - UIUtil.getPixel(30, mContext)) + UIUtil.getPixel(30, mContext));
		return len;
	}
	

	/**
	 * Download progress of one of this chat's attachments. Rows not in the map trigger a reload.
	 * Otherwise the progress is stored, and a zero ContentSize extra falls back to the stored
	 * size. The download counts as finished once progress reaches the size or IsFinish is set.
	 * Then audio gets its duration, the body becomes the saved path (or a failure toast shows) and
	 * the downloading flag is cleared.
	 */
	public void updateDownloadingPictureStatus(Intent intent){
		String smsaddress = intent.getStringExtra("SmsAddress");
		if (!getChatNumber().equals(smsaddress)){
			return;
		}
		
		long rid = intent.getLongExtra("SmsId", -1);
		String path = intent.getStringExtra("SmsBody");
		long progress = intent.getLongExtra("SmsProgress", 0);
		boolean finish = intent.getBooleanExtra("IsFinish", false);
		Long contentsize = intent.getLongExtra("ContentSize", 0);    
		HashMap<String,Object> misOutOfScreen = mItemMap.get(rid);
		if (misOutOfScreen == null){
			MyLog.w(TAG, "this item is not visiable  " + rid);
			
			if (getChatNumber().equals(smsaddress))
				refreshCursor(false);
			return;
		}else{
			misOutOfScreen.put("SmsProgress", progress);
			int protocol = (Integer)misOutOfScreen.get("SmsProtocol");
			if((protocol == 2) && contentsize > 0)
			{
				misOutOfScreen.put("ContentSize", contentsize);
			}
			if (contentsize == 0)
			{
				contentsize = (Long)misOutOfScreen.get("ContentSize");
			}
			MyLog.d(TAG, "rid " + rid + " progress " + progress + " size " + contentsize + " finish " + finish);
			if (progress >= contentsize || finish){
				if (protocol == 2){
					int duration = UIUtil.getFileDuration(2, path);				
					misOutOfScreen.put("duration", duration);
					MyLog.d(TAG, "Audio receive is finished! duration " + duration + " body " + path);
				}
				if(path != null){
					misOutOfScreen.put("SmsBody", path);
				}else{
					 showToast(R.string.download_fails);
				}
				misOutOfScreen.put("isdowloading", false);
			}
			
			View item_view = getItemView(rid);
			if (item_view !=null){
				MessageItemHolder holder = (MessageItemHolder)item_view.getTag();
				// Picture, doodle and video rows update their bottom bar directly. Other protocols
				// requery the list.
				if (protocol==1||protocol==4||protocol==3){

					if (progress >= contentsize || finish){
						holder.rl_download.setVisibility(View.GONE);
						 if(protocol == 3){
							 holder.ivVideo.setImageResource(R.drawable.icon_msg_video1);
					      }
					}else{
						holder.rl_download.setVisibility(View.VISIBLE);	
						// Percent received, e.g. 51,200 of 204,800 bytes gives 25.
						holder.downloadingBottomProgressBar.setProgress((int)(100*progress/contentsize));
						if(protocol == 3){
							 holder.ivVideo.setImageResource(R.drawable.icon_msg_video2);
					     }
					}
				}else{
					 notifyDataChanged();
				}
			}
		}	
	}
	
	//change speaker mode
	protected void unregisterSensorListener(){
		if(mIsSensorListenerRegistered){
			mIsSensorListenerRegistered = false;
			mSensorManager.unregisterListener(this);
		}
	}
	
	protected void regiseterSensorListener(){
		if(!mIsSensorListenerRegistered){
			mIsSensorListenerRegistered = true;
			mSensorManager.registerListener(this, mProximity,SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	protected void changeSpeakerMode(){
		MyLog.d(TAG, "Change Speaker Mode to " + !mIsSpeakerOn);
		mIsSpeakerOn = !mIsSpeakerOn;
		showToast(mIsSpeakerOn ? R.string.speaker_on : R.string.speaker_off);
		runSpeakerMode();
	}
	
	/**
	 * Only the music stream volume changes: full when the speaker is on and half when it is off,
	 * e.g. 15 and 7.
	 */
	protected void runSpeakerMode(){
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		am.setStreamVolume(AudioManager.STREAM_MUSIC,mIsSpeakerOn ? max:max/2, 0);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/**
	 * Acts only while audio is playing. decideSpeakerClose turns the distance into whether the
	 * speaker should close. When the speaker is on and should close, or is off and should open,
	 * the mode flips and the brightness follows. When nothing is playing the listener removes
	 * itself.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(mMediaPlayer!=null&&mMediaPlayer.isPlaying()){
			float value = event.values[0];
			boolean tobechanged = UIUtil.decideSpeakerClose(value,mProximity.getMaximumRange());
			MyLog.d(TAG,"distance "+value+" "+mProximity.getMaximumRange() + " " + mIsSpeakerOn + " " + tobechanged);
			if(mIsSpeakerOn == tobechanged){
				changeSpeakerMode();
				if(!mIsSpeakerOn)
					UIUtil.setBrightness(mContext, false,initialBrightness);
				else
					UIUtil.setBrightness(mContext, true,initialBrightness);
			}
		}else{
			unregisterSensorListener();
		}
		
	}	
	
	/**
	 * Local id of the first unread row and the number of unread rows, set by StartTask.
	 * composeDataItemMap puts the count on that row, so drawItem shows the "N new" label above it.
	 */
	protected long unreadTagLid = 0;
	protected int unreadCountTag = 0;
	
	/**
	 * False until StartTask finishes once. Only that first run moves the list to the top.
	 */
	protected boolean isAfterJumped = false;
	protected long mTargetId = 0;
	protected boolean mIsSearchStatus = false;
	
	/**
	 * List position that LoadMoreTask selects after a load, so the row that was first before the
	 * load stays in view.
	 */
	protected int mJumpLoadMorePosition = -1;
	
	/**
	 * Sets the list selection and then lets loading start again.
	 */
	protected class JumpListviewSelection implements Runnable {
		private int jumpPosition;
		
		public JumpListviewSelection(int jumpPosition) {
			this.jumpPosition = jumpPosition;
		}
		@Override
		public void run() {
			mListView.setSelection(jumpPosition);
			isLoadingMore = false;
		}
		
	}
	
	/**
	 * Both bubble parts of the row get the highlighted background for two seconds. Then the normal
	 * bubble for the row's side returns and mTargetId is reset to 0.
	 */
	public void highLight2SecondsForTargetItem(final View currentview,final View othersideview,final int type){
		currentview.setBackgroundResource(type == 1?R.drawable.bubble_hightlight_left:R.drawable.bubble_hightlight_right);
		othersideview.setBackgroundResource(type == 1?R.drawable.bubble_hightlight_left:R.drawable.bubble_hightlight_right);
		mListView.postDelayed(new Runnable(){
			@Override
			public void run() {
				MyLog.d(TAG,"hightLight2SecondsForTargerItem--ChangeBackground,type"+type);
				currentview.setBackgroundResource(type == 1?R.drawable.custom_left_bubble:R.drawable.custom_right_bubble);
				othersideview.setBackgroundResource(type == 1?R.drawable.custom_left_bubble:R.drawable.custom_right_bubble);
				mTargetId = 0;
			}
		}, 2000);
	}
	
	/**
	 * True while a local or server load of older rows is running. The scroll and fling triggers
	 * check it.
	 */
	protected boolean isLoadingMore = false;
	protected int mScrollStateNow = -1;
	
	/**
	 * True while the list is being dragged or flung.
	 */
	protected boolean mBusy = false;
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				mBusy = false;
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				mBusy = true;
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mBusy = true;
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	/**
	 * Sticker grid page. Every page has 8 cells, and cells past the end of the array are hidden
	 * (GONE) with a placeholder image.
	 */
	protected class GifAdapter extends BaseAdapter {
		private Context mContext;
		private int curPage = 0;
		
		public GifAdapter(Context c, int page) {
			mContext = c;
			curPage = page;
		}

		public int getCount() {
			return mGifPageSize;
		}

		public Object getItem(int position) {
			int lstPosition = curPage * mGifPageSize + position - curPage;
			return lstPosition < StringUtil.GIF_FRONT_DRAW.length //
					? Integer.valueOf(StringUtil.GIF_FRONT_DRAW[lstPosition])//
					: null;
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gif, null);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.image_gif);
			int listPosition = position + curPage * mGifPageSize ;
			if (listPosition < StringUtil.GIF_FRONT_DRAW.length) {
				iv.setImageResource(StringUtil.GIF_FRONT_DRAW[listPosition]);
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setImageResource(StringUtil.GIF_FRONT_DRAW[0]);
				iv.setVisibility(View.GONE);
			}
			return convertView;
		}

	}
	
	/**
	 * Lxh grid page with mLxhPageSize cells. The last cell is the delete key. The others map to
	 * page * size + position - page, because each earlier page spent one cell on delete. Cells
	 * past the array are INVISIBLE, so the grid keeps its shape.
	 */
	protected class LxhAdapter extends BaseAdapter {
		private Context mContext;
		private int curPage = 0;

		public LxhAdapter(Context c, int page) {
			mContext = c;
			curPage = page;
		}

		public int getCount() {
			return mLxhPageSize;
		}

		public Object getItem(int position) {
			int lstPosition = curPage * mLxhPageSize + position - curPage;
			return lstPosition < StringUtil.FACE_LXH_DRAW.length ? Integer.valueOf(StringUtil.FACE_LXH_DRAW[lstPosition]) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_emotion, null);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.image_emotion);
			int listPosition = curPage * mLxhPageSize + position - curPage;
			if (isDelPosition(position)) {
				iv.setImageResource(R.drawable.tuzi);
				iv.setVisibility(View.VISIBLE);
			} else if (listPosition < StringUtil.FACE_LXH_DRAW.length) {
				iv.setImageResource(StringUtil.FACE_LXH_DRAW[listPosition]);
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setImageResource(R.drawable.tuzi);
				iv.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

	}
	
	/**
	 * Emoticon grid page, with the same layout and index mapping as the lxh grid.
	 */
	protected class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private int curPage = 0;

		public ImageAdapter(Context c, int page) {
			mContext = c;
			curPage = page;
		}

		public int getCount() {
			return mPageSize;
		}

		public Object getItem(int position) {
			int lstPosition = curPage * mPageSize + position - curPage;
			return lstPosition < StringUtil.EMOTICON_DRAW.length ? Integer.valueOf(StringUtil.EMOTICON_DRAW[lstPosition]) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_emotion, null);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.image_emotion);
			int listPosition = curPage * mPageSize + position - curPage;
			if (isDelPosition(position)) {
				iv.setImageResource(R.drawable.tuzi);
				iv.setVisibility(View.VISIBLE);
			} else if (listPosition < StringUtil.EMOTICON_DRAW.length) {
				iv.setImageResource(StringUtil.EMOTICON_DRAW[listPosition]);
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setImageResource(R.drawable.tuzi);
				iv.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

	}
	
	/**
	 * Function grid page. Icon and label come from parallel arrays at the same index, and extra
	 * cells are hidden.
	 */
	protected class FunctionAdapter extends BaseAdapter {
		private Context mContext;
		private int curPage = 0;

		public FunctionAdapter(Context c, int page) {
			mContext = c;
			curPage = page;
		}

		public int getCount() {
			return mFunctionPageSize;
		}

		public Object getItem(int position) {
			int lstPosition = curPage * mFunctionPageSize + position - curPage;
			return lstPosition < StringUtil.FUNCTION_DRAW.length ? Integer.valueOf(StringUtil.FUNCTION_DRAW[lstPosition]) : null;
			
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_function, null);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.image_function);
			int listPosition = curPage * mFunctionPageSize + position - curPage;
			if (listPosition < StringUtil.FUNCTION_DRAW.length) {
				iv.setImageResource(StringUtil.FUNCTION_DRAW[listPosition]);
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setImageResource(StringUtil.FUNCTION_DRAW[0]);
				iv.setVisibility(View.GONE);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.text_function);
			if (listPosition < StringUtil.FUNCTION_TEXT.length) {
				tv.setText(StringUtil.FUNCTION_TEXT[listPosition]);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setText(StringUtil.FUNCTION_TEXT[0]);
				tv.setVisibility(View.GONE);
			}
			return convertView;
		}

	}
	
	protected int originGifSize  = 160;
	protected boolean isInChatBox = true;
	/**
	 * Date of the oldest row composed so far. The image gallery is opened with it.
	 */
	protected long mEarliestDate =0;


	private static final int NEED_HIGHLIGHT_ITEM = 0;
	private static final int COMMON_ITEM = 1;

	/**
	 * Sender ids of every composed row. changeAvatar and refreshUserInfo act only for these ids.
	 */
	private HashSet<String> mMemberSet = new HashSet<String>();

	protected TextView mMemberCountTextView;

	/**
	 * Own avatar for outgoing rows. openThread, onResume and changeThread reload it, and onDestroy
	 * recycles it.
	 */
	protected Bitmap mAvatarBitmapSelf=null;
	protected MessageListAdapter mAdapter;
	/**
	 * True when the last load returned exactly as many rows as were asked for, which is taken to
	 * mean older rows remain.
	 */
	private boolean mHasMore;
	/**
	 * First visible position that onStop saved. onStart reads it and StartTask restores it; -1
	 * when none.
	 */
	private int mFixPictureListViewPosition;
	private RelativeLayout mHeaderRL;
	
	/**
	 * Fed by dispatchTouchEvent. ChatGestureListener sets it to null after the first downward
	 * fling.
	 */
	private GestureDetector mGestureDetector;
	
	private BackgroundView BV = null;
	protected String TAGTest ="MultiChatsSmooth";
	protected int mUnreadCount = 0;
	/**
	 * Cursor currently shown. StartTask and refreshCursorUIPart set it.
	 */
	public Cursor mCursor = null;

	/**
	 * A single instance, so repeated refresh requests share its debounce flag.
	 */
	GetCountTask mGetCountTask = new GetCountTask();	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key code 227 is consumed here and never reaches the default handling.
		if(event.getKeyCode()==227){
			return true;
		}else{
			return super.onKeyUp(keyCode, event);
		}
		
	
	}
	
	/**
	 * Asks for the unread rows plus two earlier ones, with the unread part capped at 500. For
	 * example 10 unread gives 12 rows and 800 unread gives 502.
	 */
	private int unreadChatLoadStrategy(int count){
		int num =count + 2;
		if(count > 500){
			num = 500 + 2; 
		}
		return num;
	}

	/**
	 * Opens the popup card for a user from locally stored profile data; nothing happens when the
	 * user is not stored. Gender 1 gets the girl icon and any other value the boy icon, and the
	 * remark is shown instead of the nick when present.
	 */
	private void openUserinfoMenu(final String weiboid){


		Cursor cur = WeiyouService.mTabCollection.getUserinfo(weiboid);
		if(cur.moveToFirst()){
			mAlphaRL.setVisibility(View.VISIBLE);
			mPopMenu.setVisibility(View.VISIBLE);
			String name = cur.getString(cur.getColumnIndex("nick"));
			final String remark = cur.getString(cur.getColumnIndex("remark"));
			String birthday = cur.getString(cur.getColumnIndex("birthday"));
			String tvName;
			String avatarFile = cur.getString(cur.getColumnIndex("avatarlocalfile"));
			final int gender = cur.getInt(cur.getColumnIndex("gender"));
			if(gender==1){
				menuGender.setBackgroundResource(R.drawable.profile_girl);
			}else{
				menuGender.setBackgroundResource(R.drawable.profile_boy);
			}

			if(StringUtil.isBlank(remark)){
				tvName = name;
			}else{
				tvName = remark;
			}
			menuName.setText(tvName);
			menuAvatar.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarFile, mContext, gender));
			menuAge.setText(cur.getString(cur.getColumnIndex("age")));
			menuConstellation.setText(cur.getString(cur.getColumnIndexOrThrow("constellation")));

			// The birthday is read as yyyymmdd, e.g. "19900515" gives 1990, 5 and 15.
			if(!TextUtils.isEmpty(birthday)&&birthday.length()==8){
				year = Integer.valueOf(birthday.substring(0,4));
				month = Integer.valueOf(birthday.substring(4,6));
				day = Integer.valueOf(birthday.substring(6,8));
			}

			
			if(StringUtil.isBlank(birthday)){
				menuAge.setText("");
				menuConstellation.setText("");
			}
			else if (2020 - year < 120 && 2020 - year > 0){
				Calendar car = Calendar.getInstance();
			      int currentYear=car.get(Calendar.YEAR);
			      int currentMonth=car.get(Calendar.MONTH)+1; //Calendar对象默认一月为0,一年中第一个月              
			      int currentDay=car.get(Calendar.DAY_OF_MONTH);
			      if(currentYear > 2010){
			    	  // The exact age is used only when the device year is after 2010. It is one
			    	  // less if this year's birthday is still ahead. For example, born 1990-05-15
			    	  // with today 2015-03-01 gives 24.
			    	  if(currentMonth<month||(currentMonth==month&&currentDay<day))
			    		  menuAge.setText(Integer.toString((currentYear-year-1))+ "岁 "); 
			    	  else menuAge.setText(Integer.toString((currentYear-year))+ "岁 "); 
			      }else{
			    	  // outside the expected range the age is computed against a fixed year
			    	  menuAge.setText(Integer.toString((2013-year))+ "岁 ");
			      }
			      menuConstellation.setText(StringUtil.getConstellation(month,day));
			}
			// Tapping @TA closes the panels, switches to text mode, appends "@name" and two spaces
			// to the box and moves the cursor to the end.
			final String editinput = "@"+name+"  ";
			menuAtta.setText("@TA");
			menuAtta.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
					mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
					changeToTextInputMode(); 
					String filter = mSendEditText.getText().toString();
					mSendEditText.setText(filter + editinput);
					mSendEditText.setSelection(mSendEditText.getText().toString().length());
					mAlphaRL.setVisibility(View.GONE);
				}
			});

			menuUserinfo.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					openUserInfoView(weiboid);
				}
			});

			menuClose.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					mPopMenu.setVisibility(View.GONE);
					mAlphaRL.setVisibility(View.GONE);
				}
			});
		}
	}
	/**
	 * Panels are rebuilt only when the orientation really changed. The display size and chat
	 * background are refreshed every time.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		MyLog.d(TAG, "onConfigrationChanged");
		super.onConfigurationChanged(newConfig);
		if (mLastOrientation != this.getResources()
				.getConfiguration().orientation) {
			setGridViewInScrollLayout();
		}
		mDisplayWidth = getWindowManager().getDefaultDisplay().getWidth();
		mDisplayHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		UIUtil.getBackground(mContext, getChatNumber(), mPrefs, mCategory);
		
	}

	/**
	 * Returning false keeps the search key from opening search over the chat.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	// ---------- Dialog Manager ----------//
	@Override
	protected Dialog onCreateDialog(int id) {
		// These are managed dialogs: each is built once and reused until removeDialog drops it.
		// The progress dialogs are removed rather than dismissed, so a later showDialog builds
		// them fresh.
		Dialog dialog_return = null;

		switch (id) {
		
			// Back first passes the pending picture task to BitmapUtil.checkTask and then closes.
			case PICK_IMAGE_RESULT_TASK_DIALOG:{
				ProgressDialog clearThreadDialog = new ProgressDialog(mContext){

					@Override
					public boolean onSearchRequested() {
						return false;
					}

					@Override
					public void onBackPressed() {
						MyLog.d(TAG, "Pick Image Dialog onBackPressed");
						BitmapUtil.checkTask(pickImageResultTask);
						super.onBackPressed();
					}
					
				};
				clearThreadDialog.setMessage(getString(R.string.running_face_detection));
				clearThreadDialog.setIndeterminate(true);
				dialog_return = clearThreadDialog;
			}
			break;
			// Media picker: a picture or a video from the gallery.
			case 1:
				builder = new AlertDialog.Builder(mContext);
				builder.setItems(new CharSequence[] {
						mContext.getText(R.string.select_pic),
						mContext.getText(R.string.select_video) },
						new DialogInterface.OnClickListener() {

							public void onClick(final DialogInterface arg0, final int which) {
								switch (which) {
								case 0: // select_pic
									function_selectPic();
									break;
								case 1:// select_video
									function_selectVideo();
									break;
								default:
									break;
								}
							}
						}).setTitle(R.string.action_send_image);
				dialog_return = builder.create();
				break;
			// Confirms removing the attached picture. OK clears it and keeps the typed text.
			case 2:
				builder = new AlertDialog.Builder(mContext);
				builder
						.setTitle(R.string.delete_image)
						.setIcon(R.drawable.alertdialog_icon)
						.setMessage(R.string.confirm_delete_image)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface arg0,
											final int arg1) {
										clearImageAndChange2TextMode(false);
									}

								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int which) {
									}
								});
				dialog_return = builder.create();
				break;
			// Generic loading spinner.
			case 3:
				progressDialog = new ProgressDialog(mContext);
				progressDialog.setMessage(mContext
						.getString(R.string.status_loading));
				dialog_return = progressDialog;
				break;
			// Exit: closes the list cursor, hides the keyboard, broadcasts action 50 and the
			// active-exit action, then shows the logging-out dialog (6). changeOnLine finishes the
			// screen when the offline broadcast arrives while that dialog is showing.
			case 4:
				builder = new AlertDialog.Builder(this);
				builder
						.setTitle(R.string.title_exit_vliao)
						.setIcon(R.drawable.alertdialog_icon)
						.setMessage(R.string.content_exit)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {

									public void onClick(
											final DialogInterface arg0,
											final int arg1) {
										closeCursor();
										mInputmm.hideSoftInputFromWindow(
												mSendEditText.getWindowToken(),
												0);

										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent
												.putExtra(
														"ActionType",
														50);
										mContext.sendBroadcast(intent);
										mContext
												.sendBroadcast(new Intent(
														"weiyouActionActiveExit"));
										showDialog(6);
									}
								}).setNegativeButton(R.string.button_cancel,
								null);
				dialog_return = builder.create();
				break;
			// Force exit: relogin broadcasts action 0, and cancel broadcasts action 46 and then
			// goes back.
			case 5:
				builder = new AlertDialog.Builder(this);
				builder
						.setTitle(R.string.title_force_exit)
						.setMessage(R.string.content_force_exit)
						.setPositiveButton(R.string.bt_relogin,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface arg0,
											final int arg1) {
										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent
												.putExtra(
														"ActionType",
														0);
										mContext.sendBroadcast(intent);
									}
								})
						.setNegativeButton(R.string.bt_cancel,
								new DialogInterface.OnClickListener() {

									public void onClick(
											final DialogInterface dialog,
											final int which) {

										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent
												.putExtra(
														"ActionType",
														46);
										mContext.sendBroadcast(intent);

										onBackPressed();
									}
								});

				forceExitDialog = builder.create();
				dialog_return = forceExitDialog;
				break;
			case 6:
				mResetingDialog = new ProgressDialog(mContext);
				mResetingDialog.setMessage(mContext
						.getText(R.string.sta_logouting));
				mResetingDialog.setCancelable(true);
				dialog_return = mResetingDialog;
				break;
			// Same choices as dialog 5, with the chat-invalid message.
			case 7:
				builder = new AlertDialog.Builder(this);
				builder
						.setTitle(R.string.title_force_exit)
						.setMessage(R.string.content_invalid_chat)
						.setPositiveButton(R.string.bt_relogin,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface arg0,
											final int arg1) {
										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent
												.putExtra(
														"ActionType",
														0);
										mContext.sendBroadcast(intent);
									}
								})
						.setNegativeButton(R.string.bt_cancel,
								new DialogInterface.OnClickListener() {

									public void onClick(
											final DialogInterface dialog,
											final int which) {

										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent
												.putExtra(
														"ActionType",
														46);
										mContext.sendBroadcast(intent);

										onBackPressed();
									}
								});

				forceExitDialog = builder.create();
				dialog_return = forceExitDialog;
				break;
			// Clear records: OK broadcasts action 59 naming this chat and its category, then shows
			// dialog 10 until clearThreadResult removes it.
			case 9:
				builder = new AlertDialog.Builder(this);
				builder
						.setTitle(R.string.clear_thread_record)
						.setIcon(R.drawable.alertdialog_icon)
						.setMessage(R.string.confirm_clear__multi_record)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {

									public void onClick(
											final DialogInterface arg0,
											final int arg1) {

										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent
												.putExtra(
														"ActionType",
														59);
										putClearThreadTarget(intent);
										intent
												.putExtra(
														"ThreadCategory",
														mCategory);

										mContext.sendBroadcast(intent);

										showDialog(10);
									}
								}).setNegativeButton(R.string.button_cancel,
								null);

				dialog_return = builder.create();
				break;
			case 10:
				mClearThreadDialog = new ProgressDialog(mContext);
				mClearThreadDialog.setMessage(mContext
						.getText(R.string.waitserver));
				dialog_return = mClearThreadDialog;
				break;
			
			// Two-item chooser: the first item runs function_videoRecorder and the second
			// function_takePhoto.
			case 11:
				builder = new AlertDialog.Builder(this);
				builder
						.setTitle(R.string.please_choose)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setItems(
								new String[] {
										(String) mContext
												.getText(R.string.function_camera),
										(String) mContext
												.getText(R.string.function_photo) },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										switch (which) {
										case 0:
											function_videoRecorder();
											break;
										case 1:
											function_takePhoto();
											break;
										default:
											break;

										}
									}
								})
						.setNegativeButton(R.string.bt_cancel, null);
				dialog_return = builder.create();
				break;

			default:
				break;
		}

		return dialog_return;
	}

	/**
	 * Closes the adapter's cursor if it is still open. Used before logging out and in onDestroy.
	 */
	private void closeCursor(){ 
	    if(null != mAdapter&&mAdapter.getCursor()!=null&&!mAdapter.getCursor().isClosed()){
                     
		mAdapter.getCursor().close(); 

	    }
	}         

	/**
	 * Runs only while the service is up. Pending forwarded text is taken from the running
	 * preferences and removed, so it is used once. The attachment drafts are loaded, the text
	 * draft is used when nothing was forwarded, and the current chat is stored. Views and list are
	 * built only when the chat number is known.
	 */
	protected void openThread() {
		if (!UIUtil.serviceStopped(mContext)) {

			mForwardSms = mRunnings.getString("SmsBody",
					null);
			mRunnings.getInt(
					"SmsProtocol", 0);
			mRunnings.edit().remove("SmsBody")

							.commit();
			// Draft keys carry the kind's suffix (e.g. "_poi"). This keeps a kind of group chat's drafts
			// apart from other chats that share the same number.
			mSelectedImageFilePath = mDrafts
					.getString(mChatNumber + "_pic" + mAttachmentDraftSuffix, "");
			mSelectedDoodleFilePath = mDrafts.getString(mChatNumber
					+ "_doodle" + mAttachmentDraftSuffix, "");
			mInsertTextBoxProtocol = mDrafts.getInt(
					mChatNumber + "_protocol" + mAttachmentDraftSuffix, 0);
			mAvatarBitmapSelf = BitmapUtil.getAvatarBitmap(mUserInfo
				.getString("UserAvatarPath", ""), mContext,mUserInfo
				.getInt("UserGender", 0));
			
			if (null == mForwardSms) {
				mForwardSms = mDrafts.getString(mChatNumber + mDraftSuffix, null);
			}
			// The name and number are stored with the kind's suffix added.
			mPrefs.edit().putString("name",getChatName()+mDraftSuffix).commit();
			mPrefs.edit().putString("phoneno",getChatNumber()+mDraftSuffix).commit();
			
			MyLog.d(TAG, "chat number " +getChatNumber() + " name " + getChatName());
			if (getChatNumber() != null) {
				showWholeThreadView();
				setupListView();
			}
		}
	}






	/**
	 * A downward fling at the top of the list, with the more-records header showing and no load
	 * running, starts LoadMoreTask. The detector is dropped after the first downward fling.
	 */
	class ChatGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// downward fling at the top of the list loads older messages
			if (e2.getY() > e1.getY()) {
				mScrollStateNow = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
				if (mListView.getFirstVisiblePosition() == 0 && !isLoadingMore) {
					if (mMoreRecordRL != null) {
						if (mMoreRecordRL.getVisibility() == View.VISIBLE) {
							isLoadingMore = true;
							new LoadMoreTask().execute();
						}
					}
				}
				mGestureDetector = null;
			}

			return true;
		}
	}

	/**
	 * Creates the refresh receiver once from the kind's receiver number and registers it for the
	 * shared actions plus the kind's own. unregisterReceivers undoes this in onDestroy.
	 */
	protected void registerReceivers() {
		if (mChatsRefreshRec == null) {
			mChatsRefreshRec = ReceiverFactory.create(mRefreshReceiverNumber);
		}

		IntentFilter myFil = new IntentFilter("weiyouChatsBoxRefresh");
		myFil.addAction("weiyouUpdateSmsStatus");
		myFil.addAction("weiyouActionRemoveSmsFinish");
		myFil.addAction("weiyouActionOnLine");// 上线
		myFil.addAction("weiyouActionBigMsgProgress");
		myFil.addAction("weiyouActionHideAudioImageView");
		myFil.addAction("weiyouActionCancelAudioFinish");
		myFil.addAction("weiyouActionSenderCancelAudio");
		myFil.addAction("weiyouActionUpdateAudioRemainTime");
		myFil.addAction("weiyouActionEndAudio");
		myFil.addAction("weiyouActionLoadMoreConversation");
		myFil.addAction("weiyouActionThumnailDownloadFinish");
		myFil.addAction("weiyouActionForceExit");

		myFil.addAction("weiyouActionLoginFail");
		myFil.addAction("weiyouActionChatsBoxContentRefresh");
		myFil.addAction("weiyouChangeAvatar");

		myFil.addAction("weiyouActionClearThreadResult");
		myFil.addAction("weiyouActionClearThreadResultFalse");
		myFil.addAction("weiyouActionUnusedchatFinishSingle");

		addKindActions(myFil);

		myFil.addAction("weiyouActionGetFilteredPhoto");

		myFil.addAction("weiyouActionGetRecordVideo");

		myFil.addAction("weiyouActionMsgPriview");

		myFil.addAction("weiyouBuddySuggestRefresh");
		myFil.addAction("weiyouWishRefresh");
		
		myFil.addAction("weiyouActionPictureDownloadRefresh");

		myFil.addAction("weiyouActionMucBigMsgForward");

		myFil.addAction("weiyouActionMucNotIn");

		myFil.addAction("weiyouActionSearchResultsShow");

		myFil.addAction("weiyouActionBigMsgForwardBatch");

		registerReceiver(mChatsRefreshRec, myFil);
	}

	/**
	 * Result of a batch forward from this chat. RespCode -1 shows a failure toast, 5 resends the
	 * row through resendHandlerForForward, and every code other than 5 reloads the list.
	 */
	public void refreshForwardSmsBatch(Intent intent) {

		String fromNumber = null;

		if (intent.getStringArrayExtra(mIdsExtra) != null) {
			fromNumber = intent.getStringArrayExtra(mIdsExtra)[0];

		}

		if (!fromNumber.equals(getChatNumber())) {
			MyLog.w(TAG, "Not fit sms address for refresh Image Progress " + fromNumber);
		} else {

			long lid = intent.getLongArrayExtra(mLocalsExtra)[0];

			int recvCode = intent.getIntExtra("RespCode", 0);
			if (recvCode == -1) {
				showToast(R.string.failed_to_forward);
				refreshCursor(true);
			}

			if (recvCode == 5) {
				resendHandlerForForward(lid);
			} else {
				refreshCursor(true);
			}
		}

	}

	/**
	 * Resends a forwarded row. Without a visible view the item's type decides: failed (5) resends
	 * text, dice or the attachment, and failed forward (6) sends the attachment again. With a view
	 * the row's spinner or progress ring is shown first, and attachments are marked sending before
	 * they go out.
	 */
	private void resendHandlerForForward(long lid) {

		MyLog.d(TAG, "Resend handler!");
		HashMap<String, Object> map = mItemMap.get(lid);

		if (map == null) {
			MyLog.e(TAG, "clicked item null id " + lid);
		} else {
			String path = (String) map.get("SmsBody");
			String name = (String) map.get("SmsSubject");

			View item = getItemView(lid);

			// item has been delete,just send
			if (item == null) {
				MyLog.e(TAG, "Can't find related view for lid " + lid);

				Integer protocol = (Integer) map.get("SmsProtocol");
				int type = (Integer) map.get("SmsType");

				if (type == 5) {

					if (protocol.intValue() == 0) {
						mSelectedItem = map;
						resendTextSms();
					} else if (protocol.intValue() == 5) {
						mSelectedItem = map;
						resendDiceSms();
					} else {

						if (name == null) {
							name = (String) getText(R.string.share_image);
						}

						map.put("SmsType", 4);

						notifyAttachmentSend(lid, getChatNumber(), path, name, protocol);

					}
				} else if (type == 6) {
					map.put("SmsType", 4);

					notifyAttachmentSend(lid, getChatNumber(), path, name,
							protocol);

				}

			} else {

				ProgressBar statusSendingPB = (ProgressBar) item.findViewById(R.id.img_sms_sending_progress_bar);
				statusSendingPB.setVisibility(View.VISIBLE);

				ImageView statusiv = (ImageView) item.findViewById(R.id.img_sms_status);

				Integer protocol = (Integer) map.get("SmsProtocol");

				if (protocol.intValue() == 0) {
					mSelectedItem = map;
					resendTextSms();
				} else {

					if (name == null) {
						name = (String) getText(R.string.share_image);
					}

					if (1 == protocol.intValue()
							|| 4 == protocol.intValue()
							|| 3 == protocol.intValue()) {
						statusSendingPB.setVisibility(View.GONE);
					} else {
						statusSendingPB.setVisibility(View.VISIBLE);
					}

					statusiv.setVisibility(View.GONE);
					map.put("SmsType", 4);

					ViewGroup smsRL = (ViewGroup) item.findViewById(R.id.rl_right);

					if (1 == protocol.intValue()
							|| 4 == protocol.intValue()
							|| 3 == protocol.intValue()) {

						notifyAttachmentSend(lid, getChatNumber(), path, name,
								protocol);

						ProgressBar pb_tip = (ProgressBar) smsRL.findViewById(R.id.pb_tip);
						ImageView iv_tip = (ImageView) smsRL.findViewById(R.id.iv_cancleandresent);

						statusSendingPB.setVisibility(View.GONE);
						pb_tip.setVisibility(View.VISIBLE);
						pb_tip.setProgress(0);
						iv_tip.setVisibility(View.VISIBLE);
					} else {

						notifyAttachmentSend(lid, getChatNumber(), path, name,
								protocol);
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "ChatsBox - onDestroy()!");
		// Stores this chat's input mode, 0 for text and 2 for audio, under the key that
		// showWholeThreadView reads next time.
		mPrefs.edit().putInt("SmsProtocol" + StringUtil.encodeId(mChatNumber, mCategory), mTextAndImageInputMode
		? 0 : 2).commit();

		if ((mInputmm != null) && (mSendEditText != null)) {
			mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
		}

		// The cursor, receivers, banner timer and bitmaps are released before the superclass teardown.
		closeCursor();
		unregisterReceivers();
		hideNotifyView();
		recyleAllBitmaps();

		super.onDestroy();
	}

	/**
	 * The reference is cleared after unregistering, so a second call does nothing.
	 */
	private void unregisterReceivers() {
		if (mChatsRefreshRec != null) {
			unregisterReceiver(mChatsRefreshRec);
			mChatsRefreshRec = null;
		}
	}

	/**
	 * A new chat delivered to this running screen. The forwarded text and subject are taken over,
	 * the text is removed from the running preferences, and changeThread switches the screen to
	 * the chat in the intent.
	 */
	@Override
	public void onNewIntent(Intent intent) {

		String msg = mRunnings.getString("SmsBody", null);
		String sub = mRunnings.getString("SmsSubject", null);
		mRunnings.getInt("SmsProtocol", 0);

		mForwardSms = msg;
		mForwardSubject = sub;

		mRunnings.edit().remove("SmsBody").commit();

		MyLog.d(TAG, "onNewIntent() " + mForwardSubject);

		changeThread(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The saved list position is read before StartTask, which restores it after the first
		// load.
		mFixPictureListViewPosition = mDrafts.getInt(mChatNumber + "_position", -1);
		MyLog.d(TAG, "ChatsBox - onStart()!");

		new StartTask().execute();

	}

	/**
	 * Resets the time headers and item state, then attaches a new adapter that has no cursor yet
	 * and a hidden more-records header. Scroll state changes close the keyboard, panels and doodle
	 * board, and reaching the top loads older rows. Clicks open, play or download attachments.
	 * Does nothing while the service is stopped.
	 */
	private void setupListView() {

		if (UIUtil.serviceStopped(mContext)) {
			return;
		}

		mLastTimeStamp = 0L;
		mItemMap.clear();

		mAdapter = new MessageListAdapter(mContext, R.layout.item_message_new, null);

		RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.rl_more_record_top_auto_load, null);
		mMoreRecordRL = (RelativeLayout) layout.findViewById(R.id.rl_more_record);
		mMoreRecordRL.setVisibility(View.GONE);
		TextView tvMoreRecord = (TextView) layout.findViewById(R.id.tv_more_record);
		tvMoreRecord.setVisibility(View.GONE);

		mListView.addHeaderView(layout);

		mListView.setAdapter(mAdapter);

		mListView.setDividerHeight(0);

		mListView.setOnCreateContextMenuListener(this);

		this.mListView.setCacheColorHint(0);

		MyGestureControl myGestureControl = new MyGestureControl(mContext);
		mOuterLayout.setOnTouchListener(myGestureControl.getMyOnTouchListener());
		mOuterLayout.setLongClickable(true);
		mListView.setOnTouchListener(myGestureControl.getMyOnTouchListener());
		mListView.setLongClickable(true);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				closesoftkeybroad(mSendEditText);
				mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
				mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);

				if(mDoodleRelativeLayout.getVisibility() == View.VISIBLE){
					mDoodleRelativeLayout.setVisibility(View.GONE);
					mTextInputRL.setVisibility(View.VISIBLE);
					
					ContentResolver resolver = mContext.getContentResolver();
					int accelerometerDefault = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
					if(accelerometerDefault == 0){
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", false);
					}
					
					if(accelerometerDefault == 1){
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", true);
					}
					if(mSettingCommon4){
						mContext.setRequestedOrientation(4);
					}
				}

				mScrollStateNow = scrollState;

			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				if (firstVisibleItem == 0) {
					// mScrollStateNow stays -1 until the user first scrolls, so the list sitting
					// at the top after its first layout does not start a load.
					if (mScrollStateNow == -1) {
						return;
					}
					if (!isLoadingMore) {

						if (mMoreRecordRL != null) {
							if (mMoreRecordRL.getVisibility() == View.VISIBLE) {
								isLoadingMore = true;
								new LoadMoreTask().execute();
							}
						}
					}
				}
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The long-pressed row is remembered for the context menu. Returning false lets
				// the menu open.
				CharSequence cs = view.getContentDescription();

				if (cs == null) {
					MyLog.e(TAG, "long click item with null desp");
					return false;
				}
				long lid = Long.parseLong(cs.toString());
				mSelectedItem = mItemMap.get(lid);
				return false;
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
				mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);

				if(mDoodleRelativeLayout.getVisibility() == View.VISIBLE){
					mDoodleRelativeLayout.setVisibility(View.GONE);
					mTextInputRL.setVisibility(View.VISIBLE);
					
					ContentResolver resolver = mContext.getContentResolver();
					int accelerometerDefault = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
					if(accelerometerDefault == 0){
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", false);
					}
					
					if(accelerometerDefault == 1){
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", true);
					}
					if(mSettingCommon4){
						mContext.setRequestedOrientation(4);
					}
				}

				// the "more records" header is not a message
				if (position == 0) {
					if(mListView.getHeaderViewsCount() > 0){
						return;
					}
				}
				long lid = Long.parseLong(view.getContentDescription().toString());
				HashMap<String, Object> map = mItemMap.get(lid);

				if (map == null) {
					MyLog.e(TAG, "clicked item null id " + lid);
					return;
				}
				
				closesoftkeybroad(mSendEditText);

				Integer protocol = (Integer) map.get("SmsProtocol");
				int type = (Integer) map.get("SmsType");
				int read = (Integer) map.get("SmsRead");
				String body = (String) map.get("SmsBody");
				MyLog.d(TAG, "onClick type " + type + " read  " + read + " body " + body + " lid " + lid);
				long progress = (Long) map.get("SmsProgress");
				long size = (Long) map.get("ContentSize");

				// Text and dice rows have nothing to open.
				if (protocol.intValue() == 0 || protocol == null
						|| protocol.intValue() == 5) {
					return;
				}

				if (FileUtil.isFileExists(body)) {

					switch (protocol) {
					case 1:
						// Pictures open in the gallery once fully received, or when the row failed
						// (type 5).
						if ((progress == size) || type == 5) {

							UIUtil.openDownloadImageGallery(mContext, lid, mEarliestDate, mCategory,
									getChatNumber());
						}

						break;
					case 2:
						// Tapping the playing row stops it. Otherwise unread incoming audio is
						// marked read in the unread counter, the table and a broadcast (action
						// 18), and its red dot is hidden. It then plays unless it is still
						// sending. Playback continues into later unread audio only when this one
						// was unread (0 or 4).
						if (lid != mPlayingAudioId) {
							if (read != 1) {
								if (type == 1) {
									Long rawid = (Long) map.get("SmsRawId");

									MyLog.d(TAG, "Audio read " + read + " rawid " + rawid);

									ReceiveMessage.decreaseUnreadNumbersByOne(getChatNumber() + mDraftSuffix, 1,
									mContext);


									setSmsReadState(new long[] { rawid }, true);



									Intent intent = new Intent("weiyouUserLogInAndOut");
									intent.putExtra("ActionType", 18);
									intent.putExtra("par1", getChatNumber());
									intent.putExtra("SmsSender", new String[] { (String) map.get("SmsSender") });
									intent.putExtra("IdArray", new long[] { (Long) map.get("SmsId") });

									intent.putExtra("ThreadCategory", mCategory);
									intent.putExtra("par2", new long[] { rawid.longValue() });

									mContext.sendBroadcast(intent);

									ImageView iv =(ImageView) view.findViewById(R.id.iv_unread);
									iv.setVisibility(View.INVISIBLE);


									map.put("SmsRead", 1);
								}
							}
							map.put("IsPlaying", false);

							closeAudioPlayer();

							MyLog.d(TAG, "onclick audio type : " + type);
							if (type != 4) {
								if (size > 0) {
									mPlayingAudioId = lid;
									setPlayingView(lid, true);
									playAudio(body, (Long) map.get("SmsDate"), (read == 0)
											|| (read == 4));
									if (mPrefs.getBoolean("SettingCommon1", false)) {
										showToast(R.string.now_speaker_off);
									}
								}
							}
						} else {
							closeAudioPlayer();
						}

						break;
					case 3:
						// Video rows open both the viewer and the system player once fully
						// received or failed.
						if ((progress == size) || type == 5) {
							UIUtil.openImageViewer(mContext, body, (String) map.get("SmsSubject"));
							UIUtil.callSystemVideoPlayer(mContext, body);
						}

						break;
					case 4:
						if ((progress == size) || type == 5) {
							UIUtil.openDoodleViewer(mContext, body, 4,
									(String) map.get("SmsSubject"));
						}

						break;

					default:
						break;
					}

				} else {

					// A missing file is downloaded unless the SD card is absent.
					if (UIUtil.isSdcardAbsent()) {
						showToast(R.string.sdcard_removed);
					} else {
						decideWhetherDownload(map, progress, body, lid, protocol);
					}

					MyLog.w(TAG, "File doesn't exist with sdcard state " + Environment.getExternalStorageState());
				}

			}
		});

		mListView.setSaveEnabled(false);

		mGestureDetector = new GestureDetector(mContext, new ChatGestureListener());

	}





    private void decideWhetherDownload(HashMap<String, Object> item, long progress, String body, long lid, int protocol) {
        boolean isDownloading = (Boolean)item.get("isdowloading");
        int flag = ((Integer)item.get("SmsFlag")).intValue();

        // First tap on a pending attachment (flag bit 4 or 128 set, nothing received yet) starts the
        // download and opens the viewer.
        if (Sms.isDownloadNeed(flag, progress) && !isDownloading) {
        	item.put("isdowloading", true);
            Intent download = new Intent("weiyouUserLogInAndOut");
            download.putExtra("ActionType", 48);
            download.putExtra("ThreadCategory", mCategory);

        	// The download id: when there is no fid and the body has no dot, the body itself is
        	// the id. Otherwise it is the fid, with the body's file suffix.
        	if (TextUtils.isEmpty((String)item.get("fid")) && !body.contains(".")) {
        		download.putExtra("AttchId", body);
        	} else {
        		download.putExtra("Suffix", FileUtil.getSuffixNameOrEmpty(body));
        		download.putExtra("AttchId", (String)item.get("fid"));
        	}

            download.putExtra("SmsId", lid);
            download.putExtra("SHA1", (String)item.get("SHA1"));
            download.putExtra("SmsAddress", getChatNumber());
            download.putExtra("SmsProtocol", protocol);
            mContext.sendBroadcast(download);

            if (protocol == 4 || protocol == 3) {
            	UIUtil.openDownloadImageView(mContext, lid, (String)item.get("SmsSubject"), getChatNumber(), protocol);
            } else if (protocol == 1) {
            	UIUtil.openDownloadImageGallery(mContext, lid, mEarliestDate, mCategory, getChatNumber());
            }
        } else if (isDownloading) {
            // While a download runs, a tap only reopens the viewer.
            if (protocol == 4 || protocol == 3) {
            	UIUtil.openDownloadImageView(mContext, lid, (String)item.get("SmsSubject"), getChatNumber(), protocol);
            } else if (protocol == 1) {
            	UIUtil.openDownloadImageGallery(mContext, lid, mEarliestDate, mCategory, getChatNumber());
            }
        } else if (protocol == 3 && !isDownloading && ((Integer)item.get("SmsFlag")).intValue() == 0 && progress == ((Long)item.get("ContentSize")).longValue()) {
        	Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 110);
            intent.putExtra("SmsId", lid);
            intent.putExtra("ThreadCategory", mCategory);
            this.sendBroadcast(intent);

            // Modify view visually
            item.put("SmsProgress", 0L);
            item.put("SmsFlag", 4);
            item.put("isdowloading", true);

            // download
            Intent download = new Intent("weiyouUserLogInAndOut");
            download.putExtra("ActionType", 48); // Load attachment
            download.putExtra("ThreadCategory", mCategory);
            
        	if (TextUtils.isEmpty((String)item.get("fid")) && !body.contains(".")) {
        		download.putExtra("AttchId", body);
        	} else {
        		download.putExtra("Suffix", FileUtil.getSuffixNameOrEmpty(body));
        		download.putExtra("AttchId", (String)item.get("fid"));
        	}

            download.putExtra("SmsId", lid);
            download.putExtra("SHA1", (String)item.get("SHA1"));
            download.putExtra("SmsAddress", getChatNumber());
            download.putExtra("SmsProtocol", protocol);
            mContext.sendBroadcast(download);
            
            UIUtil.openDownloadImageView(mContext, lid, (String)item.get("SmsSubject"), getChatNumber(), protocol);
        }
    }

    /**
     * Refreshes per-visit state: hides the popup overlay, reloads the own avatar and subject,
     * stores the open chat, sizes the background view, refreshes the notification icon and
     * background, and checks again whether input must stay blocked.
     */
    @Override
    public void onResume() {
        super.onResume();

        mAlphaRL.setVisibility(View.GONE);

        mAvatarBitmapSelf = BitmapUtil.getAvatarBitmap(mUserInfo.getString("UserAvatarPath", ""), mContext, mUserInfo.getInt("UserGender", 0));
        
        MyLog.d(TAG, "ChatsBox - onResume()!");

        UIUtil.serviceStopped(mContext);
        // Get subject
        refreshSubject();

        // Stores the open chat as e.g. "12345_poi" for chat number 12345 in a POI group chat.
        mPrefs.edit().putString("phoneno", new StringBuilder(String.valueOf(getChatNumber())).append(mDraftSuffix).toString()).commit();
        
        BV = (BackgroundView)findViewById(R.id.backgroundview);
        
        BV.SetView((int)mDisplayHeight, (int)mDisplayWidth);
        
        refreshNotificationIcon();

    	UIUtil.getBackground(mContext, getChatNumber(), mPrefs, mCategory);
        
        checkRemovedState();
        
    }

    /**
     * Back closes the emoticon panel, then the function panel, then the doodle board. Only when
     * none is open does the screen close, first bringing up the main tab frame unless the screen
     * was opened from favorites or no user is logged in.
     */
    @Override
    public void onBackPressed() {
        MyLog.d(TAG, "onBackPressed!");
        if (mHorizontalScrollLayoutLinerLayout.getVisibility() == View.VISIBLE) {
            mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
        } else if (mFunctionHorizontalScrollLayoutLinerLayout.getVisibility() == View.VISIBLE) {
            mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
        } else if (mDoodleRelativeLayout.getVisibility() == View.VISIBLE) {
            mDoodleRelativeLayout.setVisibility(View.GONE);
            mTextInputRL.setVisibility(View.VISIBLE);
            mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.VISIBLE);
            mSendEditText.requestFocus();

            int accelerometerDefault = Settings.System.getInt(mContext.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);

            if (accelerometerDefault == 0) {
                mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", false);
            }

            if (accelerometerDefault == 1) {
                mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", true);
            }

            if (mSettingCommon4) {
                mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);// resume the Orientation
            }
        } else {
            if (!getIntent().getBooleanExtra("FromFavoriteview", false) && !TextUtils.isEmpty(XmsConn.getWeiboId(mContext))) {
                int status = mPrefs.getInt("StatusUIInFront", 0);

                Intent intent = new Intent(mContext.getApplication().getBaseContext(),
                		TabMainFrame.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("StatusUIInFront", status);
                intent.putExtra("tab_index", 0);
                mContext.startActivity(intent);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim){
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Stops the proximity listener, any playback and any recording. A recording is ended as sent,
     * not cancelled.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterSensorListener();
        MyLog.d(TAG, "ChatsBox - onPause()!");

        if(mMediaPlayer != null){
        	closeAudioPlayer();
        }

        if(mAudioRecorder != null){
        	closeAudioRecorder(true, false);
        }
    }
    
    /**
     * Saves the drafts under this chat's keys: text, picture path, attachment protocol, doodle
     * path and first visible list position. openThread and onStart read them back.
     */
    @Override
    public void onStop() {
        MyLog.d(TAG, "ChatsBox - onStop()!");

        // Persisting the current draft to preferences
        String draft = mSendEditText.getText().toString();
        mDrafts.edit().putString(new StringBuilder(String.valueOf(mChatNumber)).append(mDraftSuffix).toString(), draft).commit();
        mDrafts.edit().putString(new StringBuilder(String.valueOf(mChatNumber)).append("_pic" + mAttachmentDraftSuffix).toString(), mSelectedImageFilePath).commit();
        mDrafts.edit().putInt(new StringBuilder(String.valueOf(mChatNumber)).append("_protocol" + mAttachmentDraftSuffix).toString(), mInsertTextBoxProtocol).commit();
        mDrafts.edit().putString(new StringBuilder(String.valueOf(mChatNumber)).append("_doodle" + mAttachmentDraftSuffix).toString(), mSelectedDoodleFilePath).commit();
        mDrafts.edit().putInt(new StringBuilder(String.valueOf(mChatNumber)).append("_position").toString(), mListView.getFirstVisiblePosition()).commit();

        if (mInputmm.isActive()) {
            MyLog.d(TAG, "close mInputmm in on");
            mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
        }

        am.setMode(AudioManager.MODE_NORMAL);

        super.onStop();
    }
    
    /**
     * Routes results by request code: 1 album picture to crop, 1002 camera picture and 1003
     * gallery picture to PickImageResultTask, 10 video pick, 13 cropped picture for the doodle
     * board, 16 finished download, 18 finished doodle. Separately, result code 7 from any request
     * finishes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {

            case 1:
                if(resultCode == RESULT_OK) {
                    Uri selectedImage = imageReturnedIntent.getData();
                    String filePath = FileUtil.getPathFromUri(selectedImage, mContext);
                    doCropPhoto(new File(filePath)); // do the crop
                }
            break;

            case 1002:
                try {
                    if (resultCode == RESULT_OK) {
                        // A new picture task starts only when BitmapUtil.checkTask returns false
                        // for the current one.
                        if (!BitmapUtil.checkTask(pickImageResultTask)) {
                            pickImageResultTask = new PickImageResultTask(requestCode, imageReturnedIntent, mContext, OperatePictureActivity.class, mContext.getComponentName().getClassName()).execute();
                        }
                    }
                }
                catch(Exception e) {
                    MyLog.e(TAG, e.getMessage(), e);
                }
            break;

            case 10:
                if (resultCode == RESULT_OK) {
                	MyLog.d(TAG, "PICK_VIDEO");
                    if (imageReturnedIntent != null) {
                        Uri selectedVideo = imageReturnedIntent.getData();
                        String filePath = FileUtil.getPathFromUri(selectedVideo, mContext);
                        // Only 3gp and mp4 are sent. A thumbnail file is saved before the video
                        // goes out.
                        if(!"3gp".equalsIgnoreCase(FileUtil.getExtensionName(filePath)) && !"mp4".equalsIgnoreCase(FileUtil.getExtensionName(filePath))) {
                        	showToast(R.string.format_not_support);
                        	break;
                        }
                        String thumbnail = UIUtil.saveThumbnailToFile(filePath);
                        MyLog.d(TAG, "PICK_VIDEO: " + filePath + " thumbnail: " + thumbnail);
                        getRecordVideo(filePath, thumbnail);
                    }
                }
            break;

            case 13:
                if (resultCode == RESULT_OK) {
                	MyLog.d(TAG, "pic");
                    Bitmap scaleImage = (Bitmap) imageReturnedIntent.getExtras().get("data");
                    // Scaled to the board height, keeping the aspect ratio. For example a 600 x
                    // 800 picture on a 400 px board gives rate 2 and 300 x 400.
                    float rate = (float)scaleImage.getHeight() / mHeight;
                    Bitmap changeScaleImage = null;

                    scaleH = ((float)scaleImage.getHeight()) / rate;
                    scaleW = ((float)scaleImage.getWidth()) / rate;

                    // Retry after freeing memory until the scaled bitmap can be created
                    while (changeScaleImage == null) {
                        try {
                            changeScaleImage = Bitmap.createScaledBitmap(scaleImage, (int)scaleW, (int)scaleH, true);
                            if (changeScaleImage != scaleImage) {
                                scaleImage.recycle();
                            }
                        } catch (Throwable e) {
                            MyLog.e(TAG ,"changScaleImage OOM:", e);
                            System.gc();
                            changeScaleImage = null;
                        }
                    }

                    mDoodleView.setBackBitmap(changeScaleImage);
                    mDoodleView.getmCanvas().drawColor(Color.WHITE);
                    mDoodleView.getmCanvas().drawBitmap(mDoodleView.getBackBitmap(), 0 ,0 , mDoodleView.getmPaint());
                    mDoodleView.setFlag(true);
                    mDoodleView.redrawOnBitmap();
                    mDoodleView.invalidate();
                }
            break;

            case 16:
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                    long smsid = imageReturnedIntent.getLongExtra("SmsId", -1);
                    MyLog.d(TAG, "Download Image Complete with smsid " + smsid);
                    if (smsid > -1) {
                        // The item is dropped, so the next bind recomposes it from the updated
                        // row.
                        mItemMap.remove(smsid);
                        notifyDataChanged();
                        if (!TextUtils.isEmpty(imageReturnedIntent.getStringExtra("PATH")))
                            UIUtil.callSystemVideoPlayer(mContext, imageReturnedIntent.getStringExtra("PATH"));
                    }
                }
            break;
            case 18:
                if (resultCode == RESULT_OK) {
                	MyLog.d(TAG, "doodle finish");
                    getDoodle(imageReturnedIntent.getStringExtra("PATH"));
                }
                break;

            case 1003:
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                    Uri selectedImage = imageReturnedIntent.getData();
                    String filePath = FileUtil.getPathFromUri(selectedImage, mContext);

                    // Only jpg, png, bmp and gif are accepted.
                    if(!"jpg".equalsIgnoreCase(FileUtil.getExtensionName(filePath)) && !"png".equalsIgnoreCase(FileUtil.getExtensionName(filePath))
                            && !"bmp".equalsIgnoreCase(FileUtil.getExtensionName(filePath)) && !"gif".equalsIgnoreCase(FileUtil.getExtensionName(filePath))) {
                    	showToast(R.string.format_not_support);
                    	break;
                    }

                    try {
                        if (!BitmapUtil.checkTask(pickImageResultTask)) {
                            pickImageResultTask = new PickImageResultTask(requestCode, imageReturnedIntent,
                                    mContext, OperatePictureActivity.class, mContext.getComponentName().getClassName()).execute();
                        }
                    }
                    catch(Exception e) {
                        MyLog.e(TAG, e.getMessage(), e);
                    }
                }
                break;
        }

        switch(resultCode) {
            case 7: {
                finish();
            }
            break;

            default:
            break;
        }
    }

    /**
     * A filtered photo becomes a picture attachment in the send box.
     */
    public void getFilteredPhoto(String filterPicturePath) {
    	insertIntoTextBox(filterPicturePath, "", 1);
    }
    
    public void getRecordVideo(String videoPath, String videoPreviewImagePath) {
    	saveAndUploadAttachment(videoPath, "", 3, videoPreviewImagePath);
    }
    
    /**
     * A doodle is sent at once as protocol 4, and then the box's attachment and text are cleared.
     */
    public void getDoodle(String doodlePicture){
    	saveAndUploadAttachment(doodlePicture, "", 4, "");
    	clearImageAndChange2TextMode(true);
    }

    /**
     * Shows a 48 dp thumbnail as the box's left drawable, which the send button and text watcher
     * treat as an attached picture, and records the path and protocol. A picture and a doodle
     * clear each other's path. A missing file shows a toast and changes nothing. Other protocols
     * only check the blocked state again.
     */
    private void insertIntoTextBox(String filePath, String previewImagePath,  int protocolImage) {
        int edge = UIUtil.getPixel(48.0f, mContext);

        if (protocolImage == 1) {
            if (!FileUtil.isFileExists(filePath)) {
            	showToast(R.string.open_image_failed);
            	return;
            }

            Bitmap scaleImage = BitmapUtil.scaleImage(filePath, edge, edge);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), scaleImage);
            bitmapDrawable.setBounds(0, 0, edge, edge);// set the size of the image
            mSendEditText.setCompoundDrawablePadding(10);// set the distance between the text and image
            mSendEditText.setCompoundDrawables(bitmapDrawable, null, null, null); // insert the image into the edittext on corresponding part
            mSendButton.setEnabled(true);
            mSendButton.setTextColor(mContext.getResources().getColor(R.color.send_btn_text_enable_color));
            
            mSelectedDoodleFilePath = "";
            mSelectedImageFilePath = filePath;
            mInsertTextBoxProtocol = 1;
            changeToImageInputMode();
        } else if (protocolImage == 4){
            if (!FileUtil.isFileExists(filePath)) {
            	showToast(R.string.open_image_failed);
            	return;
            }

            Bitmap scaleImage = BitmapUtil.scaleImage(filePath, edge, edge);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), scaleImage);
            bitmapDrawable.setBounds(0, 0, edge, edge);// set the size of the image
            mSendEditText.setCompoundDrawablePadding(10);// set the distance between the text and image
            mSendEditText.setCompoundDrawables(bitmapDrawable, null, null, null); // insert the image into the edittext on corresponding part
            mSendButton.setEnabled(true);
            mSendButton.setTextColor(mContext.getResources().getColor(R.color.send_btn_text_enable_color));

            mSelectedDoodleFilePath = filePath;
            mSelectedImageFilePath = "";
            mInsertTextBoxProtocol = 4;
            changeToImageInputMode();
        }
        checkRemovedState();
    }
    
    /**
     * Sends one chunk of the recording as action 41: row id, chat, first-piece time, protocol,
     * offset and bytes. ContentSize is 0 except on the last chunk, which also carries the file
     * size and the name of the file saved on the SD card.
     */
    private void saveAndUploadPieceOfAttachment(String filePath, int protocol, byte[] body, long start, boolean isFinished) {
    	long fileSize = 0;

        MyLog.d(TAG, "Id " + mAttachmentId +  " offset " + start + " file size " +  fileSize + " path " + filePath);
    	Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 41);
        intent.putExtra("ThreadCategory", mCategory);
        intent.putExtra("par1", mAttachmentId);
        intent.putExtra("par2", getChatNumber());
        intent.putExtra("par3", Long.toString(mAttachmentTimestamp));
        intent.putExtra("SmsProtocol", protocol);
        intent.putExtra("OffsetFirst", start);
        intent.putExtra("SmsBody", body);
        
        if(isFinished) {
        	fileSize = FileUtil.getFileSize(filePath);
        	intent.putExtra("SmsFileName", UIUtil.saveAttachmentToSDCard(mContext, filePath, protocol));
        }
        
        intent.putExtra("ContentSize", fileSize);
        mContext.sendBroadcast(intent);
    }

    /**
     * Prepares and sends an attachment. Audio is copied to the card, and pictures and doodles are
     * scaled to a 600 x 800 bound and saved under a SHA1 name, in each case unless the file is
     * already in the app folder. A null result or a file over LIMIT_FILE_SIZE stops with a toast.
     * Otherwise sendAttachmentTask inserts the row and notifies the service.
     */
    public void saveAndUploadAttachment(String filePath, String subject, int protocol, String videoImagePath) {
        if (!FileUtil.isFileExists(filePath)) {
        	showToast(R.string.open_image_failed);
        	return;
        }

    	String destinationPath = filePath;

        switch (protocol) {
            case 2:
                if (!UIUtil.alreadyExistInVliaoDirButNotTmpFile(filePath, protocol)) {
                    destinationPath = UIUtil.saveAttachmentToSDCard(mContext, filePath, protocol);
                }
            break;
            case 4:
                if (!UIUtil.alreadyExistInVliaoDirButNotTmpFile(filePath, protocol)) {
                    Bitmap scaleImage = BitmapUtil.scaleImage(filePath, 600.0F, 800.0F);
                    destinationPath = FileUtil.saveImageToSDCardWithSHA1Name(scaleImage, mContext, false, 4);
                    // Release the bitmap
                    if(scaleImage != null) {
                        scaleImage.recycle();
                    }
                }
            break;

            case 1:
                if (!UIUtil.alreadyExistInVliaoDirButNotTmpFile(filePath, protocol)) {
                    Bitmap scaleImage = BitmapUtil.scaleOperateImage(filePath, 600.0F, 800.0F);
                    destinationPath = FileUtil.saveImageToSDCardWithSHA1Name(scaleImage, mContext, false, 1);
                    // Release the bitmap
                    if(scaleImage != null) {
                        scaleImage.recycle();
                    }
                }
            break;
        }

        if (destinationPath == null) {
        	showToast(R.string.send_image_failed);
            return;
        }

        File sendFile = new File(destinationPath);

        if (sendFile.length() > StringUtil.LIMIT_FILE_SIZE) {
        	showToast(R.string.send_file_failed_too_big);
            return;
        }else{

            new sendAttachmentTask().execute(getChatNumber(), destinationPath, subject, String.valueOf(protocol), videoImagePath);
        }
    }



    /**
     * Builds the long-press menu for mSelectedItem, choosing the text, dice or attachment menu by
     * protocol. Forwarding an attachment is hidden while it is sending or failed (types 4, 5, 6),
     * or when it has neither a SHA1 nor a local file. Failed text gets resend. The video items
     * show only for video rows, and save only when the file exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (mSelectedItem != null) {
            Integer protocol = (Integer) mSelectedItem.get("SmsProtocol");

            if (protocol == null) {
                protocol = Integer.valueOf(0);
            }
            MenuInflater inflater = getMenuInflater();
            if (0 == protocol) {
                inflater.inflate(R.menu.chats_context_menu, menu);
            } else if (5 == protocol) {
                inflater.inflate(R.menu.chats_dice_menu, menu);
            } else {
                inflater.inflate(R.menu.chatsattach_context_menu, menu);
            }
            menu.setHeaderTitle(R.string.menu_operation);
            Long progress = (Long) mSelectedItem.get("SmsProgress");
            Long contentSize = (Long) mSelectedItem.get("ContentSize");
            int type = (Integer) mSelectedItem.get("SmsType");
            String sha1 = mSelectedItem.get("SHA1").toString();
            String path = mSelectedItem.get("SmsBody").toString();

            // attachment messages
            if (protocol >= 1 && protocol != 5) {
                MenuItem mitem = menu.findItem(R.id.item_forward_attachment);

                // Forward
                if (type == 5 || type == 6
                    || type == 4) { //forward Sending & fail case
                    mitem.setVisible(false);
                }

                if (type == 4) {
                    mitem.setVisible(false);
                }

                if (TextUtils.isEmpty(sha1) && (!new File(path).exists())) {
                    mitem.setVisible(false);
                }
                
            } else if (type == 5) {
                MenuItem mitem = menu.findItem(R.id.item_resend);
                if (mitem != null) {
                    mitem.setVisible(true);
                }
            }

            if (protocol != 0 && protocol != 5) {
                MenuItem mitem = menu.findItem(R.id.item_play_video);
                MenuItem sitem = menu.findItem(R.id.item_save_video);

                mitem.setVisible(false);
                sitem.setVisible(false);

                if (protocol == 3) {
                    mitem.setVisible(true);
                    if (new File(path).exists()) {
                        sitem.setVisible(true);
                    }
                }
            }

        }
    }

    /**
     * Item 1 toggles "SettingCommon1". Setting it turns the speaker off (half volume) and stops
     * the proximity listener; clearing it turns the speaker on and starts the listener. Item 2
     * opens the background picker, 3 the clear-records dialog and 4 the exit dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case 1:
                if (mPrefs.getBoolean("SettingCommon1", false)) {
                    mPrefs.edit().putBoolean("SettingCommon1", false).commit();
                    showToast(R.string.speaker_on);
                    item1.setTitle(R.string.item_microphone);
                    mIsSpeakerOn = true;
                    runSpeakerMode();
                    regiseterSensorListener();
                } else {
                    mPrefs.edit().putBoolean("SettingCommon1", true).commit();
                    showToast(R.string.speaker_off);
                    item1.setTitle(R.string.item_loudspeaker);
                    mIsSpeakerOn = false;
                    runSpeakerMode();
                    unregisterSensorListener();
                }
                handled = true;
                break;

            case 2:
                // call backgroundselect
                openSelectBackground();
                handled = true;
                break;

            case 3:
                showDialog(9);
                handled = true;
                break;

            case 4:
                this.showDialog(4);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        	case R.id.item_resend:
        		resendTextSms();
        		handled = true;
        		break;
            case R.id.item_copy:
                if (mSelectedItem != null) {
                    mClipboard.setText(mSelectedItem.get("SmsBody").toString());
                }
                handled = true;
                break;

            case R.id.item_forward: {
                // call lastest chats and pick one person then send to him/her
                Intent intent = new Intent(mContext,
                        LatestChatsForwardView.class);
                putChatIdExtra(intent);
                intent.putExtra("SmsBody", mSelectedItem.get("SmsBody").toString());
                intent.putExtra("SmsProtocol", (Integer)mSelectedItem.get("SmsProtocol"));
                intent.putExtra("Title", mContext.getText(R.string.forward_to_fav));
                intent.putExtra("ThreadCategory", mCategory);
                intent.putExtra("IsOnLine", mOnLine);
                mContext.startActivity(intent);
                handled = true;
            }
                break;
            case R.id.item_remove_sms:
                // The confirmation is built once and reused. It removes whatever mSelectedItem
                // holds when OK is pressed.
                if (mConfirmDialog == null) {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.title_remove)
                    .setIcon(R.drawable.alertdialog_icon)
                    .setMessage(R.string.msg_remove)
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            removeCurrentSms();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null);

                    mConfirmDialog = builder.create();
                }
                mConfirmDialog.show();;
                handled = true;
                break;

            case R.id.item_play_video: {
                String pathName = (String) mSelectedItem.get("SmsBody");
                if (FileUtil.isFileExists(pathName)) {
                    UIUtil.callSystemVideoPlayer(mContext, pathName);
                } else if (UIUtil.isSdcardAbsent()) {
                    showToast(R.string.sdcard_removed);
                } else {
                    Long progress = (Long) mSelectedItem.get("SmsProgress");
                    Long lid = (Long) mSelectedItem.get("SmsId");
                    int protocol = 3;
                    decideWhetherDownload(mSelectedItem, progress, pathName, lid, protocol);
                }
            }
                handled = true;
                break;
            case R.id.item_save_video:
                if (UIUtil.isSdcardAbsent()) {
                    showToast(R.string.sdcard_removed);
                } else {
                    VideoSaveThread videoSaveThread =
                            new VideoSaveThread((String) mSelectedItem.get("SmsBody"));
                    videoSaveThread.start();
                }
                handled = true;
                break;

            // Runs only when the item's title is the forward string. When the row has no SHA1 it
            // is computed from the file, and a read failure drops the forward.
            case R.id.item_forward_attachment: {
                // if can find SHA1 address use SHA1 address directly.
                if (item.getTitle().equals(mContext.getText(R.string.menu_forward))) {
                    // call lastest chats and pick one person then send to him/her
                    Intent intent = new Intent(mContext,
                            LatestChatsForwardView.class);
                    putChatIdExtra(intent);
                    intent.putExtra("SmsBody", mSelectedItem.get("SmsBody").toString());
                        intent.putExtra("SmsProtocol",
                                (Integer) mSelectedItem.get("SmsProtocol"));
                        intent.putExtra("Title", mContext.getText(R.string.forward_to_fav));
                        intent.putExtra("SmsSubject",
                                (String) mSelectedItem.get("SmsSubject"));
                    if (TextUtils.isEmpty(mSelectedItem.get("SHA1").toString())) {
                        try {
                            String sha1 = StringUtil.getByteArraySHA1String(mSelectedItem.
                                    get("SmsBody").toString());
                            intent.putExtra("SHA1", sha1);
                        } catch (IOException e) {
                            e.printStackTrace();
                            handled = true;
                            break;
                        }
                    } else {
                        intent.putExtra("SHA1", mSelectedItem.get("SHA1").toString());
                    }

                    intent.putExtra("ThreadCategory", mCategory);
                    intent.putExtra("fid", (String) mSelectedItem.get("fid"));
                    intent.putExtra("ContentSize", (Long) mSelectedItem.get("ContentSize"));
                    intent.putExtra("thumb",mSelectedItem.get("thumb").toString());
                    intent.putExtra("duration", (Integer) mSelectedItem.get("duration"));
                    MyLog.d(TAG, "Forward Subject " + (String) mSelectedItem.get("SmsSubject")); 
                    intent.putExtra("IsOnLine", mOnLine);
                    intent.putExtra("ContentSize",  (Long) mSelectedItem.get("ContentSize"));
                    mContext.startActivity(intent);
                }
                handled = true;
                break;
            }
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }
    
    /**
     * Marks the row sending in the table and in the list, then broadcasts the dice again with the
     * same local id.
     */
    private void resendDiceSms() {
        Long lid = (Long) mSelectedItem.get("SmsId");
        String smsBody = (String) mSelectedItem.get("SmsBody");

        MyLog.d(TAG, "lid:" +lid + "body:" + smsBody);
        markSending(lid);
        changeItemStatus(mSelectedItem, 4, lid);
        Intent intent = new Intent("weiyouUserLogInAndOut");
        putDiceExtras(intent, lid, smsBody);
        mContext.sendBroadcast(intent);
    }
    
    /**
     * Hands the database write to resendTextSmsTask so it runs off the UI thread.
     */
    private void resendTextSms() {
        
        Long lid = (Long) mSelectedItem.get("SmsId");
        String smsBody = (String) mSelectedItem.get("SmsBody");
        
        new resendTextSmsTask().execute(String.valueOf(lid), smsBody);
        
    }
 
    /**
     * The item's type always changes. The view changes only when it still shows this row. Sending
     * (4) shows the generic spinner only for protocols other than audio, picture, doodle and
     * video.
     */
    protected void changeItemStatus(HashMap<String, Object> item, int type, Long lid) {
        item.put("SmsType", type);
        
        View view = (View)item.get("View");
        // only update the row view that still shows this message
        boolean check = view != null
                && lid.equals(Long.parseLong(view.getContentDescription().toString()));
        if (!check) {
            return;
        }
        ImageView statusIV = (ImageView) view.findViewById(R.id.img_sms_status);
        ProgressBar statusSendingPB = (ProgressBar) view.findViewById(R.id.img_sms_sending_progress_bar);
        statusSendingPB.setVisibility(View.GONE);
        
        switch (type) {
        case 4:
            statusIV.setVisibility(View.GONE);

            
            int protocol = (Integer) item.get("SmsProtocol");
            if ((2 != protocol) && (1 != protocol)
                    && (4 != protocol) 
                    && (3 != protocol)) {
                statusSendingPB.setVisibility(View.VISIBLE);
            
            }
            break;
            
        default:
            break;
        }
    }
    
    /**
     * Asks the service to delete the row (action 22). SmsProgress here is a boolean, true when the
     * transfer finished. Attachments also send their path and subject. The selection is cleared
     * afterwards.
     */
    protected void removeCurrentSms() {
        long lid = Long.parseLong(mSelectedItem.get("SmsId").toString());
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 22);
        intent.putExtra("par1", lid);
        intent.putExtra("par2", getChatNumber());
        intent.putExtra("ThreadCategory", mCategory);
        intent.putExtra("SmsProgress", 
                (((Long) mSelectedItem.get("SmsProgress")).equals((Long)mSelectedItem.get("ContentSize"))));

        if (((Integer) mSelectedItem.get("SmsProtocol")).intValue() >= 1) {
            intent.putExtra("par3", (String) mSelectedItem.get("SmsBody"));
            intent.putExtra("par4", (String) mSelectedItem.get("SmsSubject"));
        }
        mContext.sendBroadcast(intent);
        mSelectedItem = null;
    }
    
    /**
     * In text mode the emoticon's text is inserted at the cursor with a 20 dp image span over it,
     * so the box shows the picture while the text is what gets sent. In audio mode the text is
     * sent at once.
     */
    protected void addEmoticonAt(int position) {
		if (mTextAndImageInputMode) {
			Spannable span = new SpannableString(StringUtil.EMOTION_TEXT[position]);

			Drawable draw = mContext.getResources().getDrawable(StringUtil.EMOTICON_DRAW[position]);
			draw.setBounds(0, 0, UIUtil.getPixel(EDITTEXT_EMOTICON_WIDTH, mContext), UIUtil.getPixel(
					EDITTEXT_EMOTICON_WIDTH, mContext));
			ImageSpan imageSpan = new ImageSpan(draw,
					ImageSpan.ALIGN_BOTTOM);
			span.setSpan(imageSpan, 0, span.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			int index = mSendEditText.getSelectionStart();

			mSendEditText.getEditableText().insert(index, span);
		} else {
			sendTextSms(StringUtil.EMOTION_TEXT[position]);
		}
	};

	/**
	 * Same as addEmoticonAt, for the lxh set.
	 */
	protected void addLxhAt(int position) {
		if (mTextAndImageInputMode) {
			Spannable span = new SpannableString(StringUtil.FACE_LXH_TEXT[position]);

			Drawable draw = mContext.getResources().getDrawable(StringUtil.FACE_LXH_DRAW[position]);
			draw.setBounds(0, 0, UIUtil.getPixel(EDITTEXT_EMOTICON_WIDTH, mContext), UIUtil.getPixel(
					EDITTEXT_EMOTICON_WIDTH, mContext));
			ImageSpan imageSpan = new ImageSpan(draw,
					ImageSpan.ALIGN_BOTTOM);
			span.setSpan(imageSpan, 0, span.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			int index = mSendEditText.getSelectionStart();

			mSendEditText.getEditableText().insert(index, span);
		} else {
			sendTextSms(StringUtil.FACE_LXH_TEXT[position]);
		}
	}

	protected void addGifAt(int position) {
		// position 0 is the dice: send a random number from 1 to 6

		MyLog.d(TAG, "position:" + position);
		if (position == 0) {
			// calc random number
			int randomY = (int) (Math.random() * 6) + 1;
			MyLog.d(TAG, "random dice:" + randomY);
			sendDiceSms(String.valueOf(randomY));
		} else {
			// Other cells send GIF_TEXT[position - 1], so cell 1 sends the first sticker text.
			sendTextSms(StringUtil.GIF_TEXT[position - 1]);
		}
	}


	
	

	

	/**
	 * Looks up every view of the chat layout, builds the panels and the doodle board, and wires
	 * all input listeners. It needs the layout set by showChat, and it chooses text or audio input
	 * from the saved mode.
	 */
	protected void showWholeThreadView() {
		MyLog.d(TAG, "showWholeThreadView() - open thread no "
				+ getChatNumber());

		mListView = (ListView) findViewById(R.id.lv_message);
		mOuterLayout = (RelativeLayout) findViewById(R.id.rl_outer);
		mOuterLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
				mFunctionHorizontalScrollLayoutLinerLayout
						.setVisibility(View.GONE);
			}
		});

		// top header bar
		mHeaderGap = (TextView) findViewById(R.id.tv_header_gap);
		mHeaderTextView = (TextView) findViewById(R.id.tv_header);
		mMemberCountTextView = (TextView) findViewById(R.id.tv_member_count);

		mSendEditText = (EditText) findViewById(R.id.et_send);
		mSendButton = (Button) findViewById(R.id.bt_send);
		mTalkImageView = (ImageView) findViewById(R.id.image_talk);
		mUploadImageView = (ImageView) findViewById(R.id.image_upload);
		mNotificationIV = (ImageView) findViewById(R.id.image_notification);
		mBackButton = (ImageView) findViewById(R.id.bt_left);
		mRightButton = (ImageView) findViewById(R.id.bt_right);
		mPopMenu = (RelativeLayout) findViewById(R.id.rl_menu);
		// The popup card is inflated and added only once.
		if (mPopMenuView == null) {
			mPopMenuView = (RelativeLayout) mContext.getLayoutInflater()
					.inflate(R.layout.popmenu, null);
			mPopMenu.addView(mPopMenuView, 0);
			menuAvatar = (ImageView) mPopMenuView.findViewById(R.id.iv_avatar);
			menuClose = (ImageView) mPopMenuView
					.findViewById(R.id.iv_menu_close);
			menuName = (TextView) mPopMenuView.findViewById(R.id.tv_menu_name);
			menuGender = (ImageView) mPopMenuView.findViewById(R.id.iv_gender);
			menuAge = (TextView) mPopMenuView.findViewById(R.id.tv_age);
			menuConstellation = (TextView) mPopMenuView
					.findViewById(R.id.tv_constellation);
			menuAtta = (TextView) mPopMenuView.findViewById(R.id.tv_TA);
			menuUserinfo = (TextView) mPopMenuView
					.findViewById(R.id.tv_userinfo);

		}
		mAlphaRL = (RelativeLayout) findViewById(R.id.rl_alpha);
		mAlphaRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlphaRL.setVisibility(View.GONE);
			}
		});
		mHeaderRL = (RelativeLayout) findViewById(R.id.rl_header);
		mHeaderRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
				mFunctionHorizontalScrollLayoutLinerLayout
						.setVisibility(View.GONE);
				if (mDoodleRelativeLayout.getVisibility() == View.VISIBLE) {
					mDoodleRelativeLayout.setVisibility(View.GONE);
					int flag = 0;
					flag = Settings.System.getInt(
							mContext.getContentResolver(),
							Settings.System.ACCELEROMETER_ROTATION, 0);
					if (flag == 0) {
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4",
								false);
					}
					if (flag == 1) {
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4",
								true);
					}
					if (mSettingCommon4) {
						mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}

				}
			}
		});
		mMicRemainSecondsTextView = (TextView) findViewById(R.id.tv_remain_counter);
		mAudioRecorderRL = (RelativeLayout) findViewById(R.id.rl_audio_recorder);
		mMicVolumnImageView = (ImageView) findViewById(R.id.iv_audio);
		mLittlePointRelativeLayout = (LinearLayout) findViewById(R.id.ll_littlepoint);
		mHorizontalScrollLayoutLinerLayout = (RelativeLayout) findViewById(R.id.ll_horizontalScrollLayout); // 表情的布局部分
		mEmojiSelectLinerLayout = (LinearLayout) findViewById(R.id.ll_emojiselect); // 选择表情类型的布局（上方）
		mTextViewEmoji = (TextView) findViewById(R.id.tv_emoji);
		mTextViewGif = (TextView) findViewById(R.id.tv_gif);
		mTextViewLxh = (TextView) findViewById(R.id.tv_lxh);
		mFunctionHorizontalScrollLayoutLinerLayout = (RelativeLayout) findViewById(R.id.function_ll_horizontalScrollLayout);
		mGridViewScrollLayout = (DynamicHorizontalScrollLayout) findViewById(R.id.emotion_gridviewscrollview);
		mGridViewScrollLayout.setOutBoundary(true);
		mFunctionGridViewScrollLayout = (DynamicHorizontalScrollLayout) findViewById(R.id.function_gridviewscrollview);
		mFunctionGridViewScrollLayout.setOutBoundary(true);
		mGifGridViewScrollLayout = (DynamicHorizontalScrollLayout) findViewById(R.id.gif_gridviewscrollview);
		mGifGridViewScrollLayout.setOutBoundary(true);
		mLxhGridViewScrollLayout = (DynamicHorizontalScrollLayout) findViewById(R.id.lxh_gridviewscrollview);
		mLxhGridViewScrollLayout.setOutBoundary(true);
		setGridViewInScrollLayout();
		setDoodleViewLayout();
		// The doodle's send button saves the board as a picture and sends it as a doodle.
		sendImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String path = FileUtil.saveImageToSDCardWithSHA1Name(mDoodleView.getmBitmap(), mContext, false, 4);
				mDoodleRelativeLayout.setVisibility(View.GONE);
				mTextInputRL.setVisibility(View.VISIBLE);
				mDoodleView.redo();
				getDoodle(path);
			}
		});
		mTextViewEmoji.setOnClickListener(new View.OnClickListener() { // 表情种类标签的（emoji）监听
					@Override
					public void onClick(View arg0) {
						setPageControl(0, mPageCount);
						selectPannel(0);
					}
				});

		mTextViewLxh.setOnClickListener(new View.OnClickListener() { // 表情种类标签的（lxh）监听
					@Override
					public void onClick(View arg0) {
						setPageControl(0, mLxhPageCount);
						selectPannel(1);
					}
				});

		mTextViewGif.setOnClickListener(new View.OnClickListener() { // 表情种类标签的（gif）监听
					@Override
					public void onClick(View arg0) {
						setPageControl(0, mGifPageCount);
						selectPannel(2);
					}
				});

		mMicVolumnImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent me) {
				MyLog.d(TAG, "MotionEvent " + me.getX() + " "
						+ me.getY());

				return false;
			}
		});

		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mContext.onBackPressed();
			}
		});

		mRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openChatSettings();
			}
		});

		mTextInputRL = (RelativeLayout) findViewById(R.id.rl_input);
		mMicInputRL = (RelativeLayout) findViewById(R.id.rl_audio_input);
		mMicInputTextView = (TextView) findViewById(R.id.tv_mic_text);
		mMicInputTextView.setText(R.string.press_to_talk);
		mMicInputButton = (ImageView) findViewById(R.id.bt_audio);
		// On every touch event the volume image shows the cancel icon while the finger is inside
		// the recorder area. Down cancels the pending end timer and starts recording. Up sends the
		// recording, or cancels it when the finger is over that area. Returning true keeps the
		// move and up events coming.
		mMicInputButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (UIUtil.isSdcardAbsent()) {
					mIsAudioRecorderOn = false;
					showToast(R.string.sdcard_failed); // sdcard不存在
				} else {
					if (mAudioRecorderRL != null) {
						if (isInTheSqure(mAudioRecorderRL, event)) { // 手指触屏于某空间
							mMicVolumnImageView
									.setImageResource(R.drawable.mic_cancel);
						} else {
							displayAudioVolumeChange();
						}
					}

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (micEndTimer != null) {
							micEndTimer.cancel();
							micEndTimer = null;
						}
						openAudioRecorder(); // 触屏，开始录制语音
						break;
					case MotionEvent.ACTION_UP:
						boolean isCanceled = isInTheSqure(mAudioRecorderRL, event); // 根据手指是否在指定位置为判断值
						boolean isSaved = isCanceled ? false : true;
						closeAudioRecorder(isSaved, isCanceled);
						break;
					default:
						break;
					}

				}
				return true;
			}
		});
		// A touch scrolls to the bottom. If a panel is open, it closes, the keyboard opens and the
		// touch is consumed.
		mSendEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				boolean retValue = false;
				scrollToBottom();
				mLastSelectionStart = -1;
				MyLog.d(TAG, "mHorizontalScrollLayoutLL="
						+ mHorizontalScrollLayoutLinerLayout
								.getVisibility());
				if (mHorizontalScrollLayoutLinerLayout.getVisibility() == View.VISIBLE
						|| mFunctionHorizontalScrollLayoutLinerLayout
								.getVisibility() == View.VISIBLE) {
					mHorizontalScrollLayoutLinerLayout
							.setVisibility(View.GONE);
					mFunctionHorizontalScrollLayoutLinerLayout
							.setVisibility(View.GONE);
					mInputmm.showSoftInput(mSendEditText, 0); // 弹出软键盘
					retValue = true;
				}

				return retValue;
			}
		});

		// Limit of 600, with the message built from 300 and 600.
		mSendETTextWatcher = new MyMaxLengthTextWatcher(
				mContext,
				300 * 2,
				String.format(
						mContext.getString(R.string.max_length_limit_different),
						300, 300 * 2), false);
		mSendEditText.addTextChangedListener(mSendETTextWatcher);
		mSendEditText.addTextChangedListener(new TextWatcher() { // 控制是否可发送信息
					@Override
					public void onTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
					}

					@Override
					public void afterTextChanged(Editable arg0) {
						onSendTextChanged(arg0);
						// Sending is possible with text or with an attached picture icon.
						boolean isEnable = ((arg0.length() > 0) || (mSendEditText
								.getCompoundDrawables()[0] != null));
						mSendButton.setEnabled(isEnable);
						mSendButton
								.setTextColor(mContext
										.getResources()
										.getColor(
												isEnable ? R.color.send_btn_text_enable_color
														: R.color.send_btn_text_disable_color));
					}
				});
		mSendButton
				.setTextColor(mContext.getResources().getColor(
						R.color.send_btn_text_disable_color));
		mSendEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() { // 设置点击enter发送信息
					@Override
					public boolean onEditorAction(TextView arg0, int actioncode,
							KeyEvent arg2) {
						MyLog.d(TAG, "Editor Action code "
								+ actioncode);
						// The check is a bit test, so action codes that include the Send bit, such
						// as Done (6), also send.
						if ((actioncode & EditorInfo.IME_ACTION_SEND) == EditorInfo.IME_ACTION_SEND) {
							mSendButton.performClick();
							mInputmm.hideSoftInputFromWindow(
									mSendEditText.getWindowToken(), 0);
						}
						return false;
					}
				});

		mSendEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {

				// Key code 67 is KEYCODE_DEL. The previous position is checked too, so the picture
				// dialog opens only when the cursor was already at the start, not when this delete
				// just brought it there.
				if (keyCode == 67) {
					if (mSendEditText.getSelectionStart() == 0
							&& mLastSelectionStart <= 0) {
						MyLog.d(TAG, "KeyCode is " + keyCode);
						if (mSendEditText.getCompoundDrawables()[0] != null) {
							showDialog(2);
						}
					}
				}
				mLastSelectionStart = mSendEditText.getSelectionStart();
				return false;
			}

		});

		// The preference key is "SmsProtocol" plus the chat number from encodeId(mChatNumber, mCategory),
		// defaulting to 2. An intent extra overrides it. 2 selects audio input; any other value
		// selects text.
		int smsProtocol = mPrefs.getInt(
				"SmsProtocol" + StringUtil.encodeId(mChatNumber, mCategory), 2);

		int intentProtocol = getIntent().getIntExtra("SmsProtocol",
				smsProtocol);

		// 决定消息是图片文字还是音频消息
		if (intentProtocol == 2) {
			changeToAudioInputMode();
		} else {
			changeToTextInputMode();
		}

		// Toggles between text and push-to-talk input.
		mTalkImageView.setOnClickListener(new View.OnClickListener() { // 图片文字和音频按钮区别

			@Override
			public void onClick(View view) {
				scrollToBottom();
				if (mTextAndImageInputMode)
					changeToAudioInputMode(); // 改变为声音输入模式
				else
					changeToTextInputMode(); // 改变为短信模式
			}

		});

		// Forces text mode, then toggles the function panel. It opens the panel when nothing is
		// open (100 ms after closing the keyboard), swaps the emoticon panel for it, or replaces
		// the doodle board with it. In every other case the panel closes.
		mUploadImageView.setOnClickListener(new View.OnClickListener() { // 打开功能界面或者弹出键盘

			@Override
			public void onClick(View view) {
				scrollToBottom();
				int mEmotionHLVisibility = mHorizontalScrollLayoutLinerLayout
						.getVisibility(); // 表情布局是否可显示
				int mFunctionHLVisibility = mFunctionHorizontalScrollLayoutLinerLayout
						.getVisibility(); // 功能布局是否可显示
				int mDoodleHLVisibility = mDoodleRelativeLayout.getVisibility();
				mSendEditText.setPadding(paddingLeft, padding, padding, padding);
				mSendEditText.setHint(R.string.hint_input_sms);
				mTextAndImageInputMode = true;
				mSendETTextWatcher.changeParameters(
						300 * 2,
						String.format(mContext
								.getString(R.string.max_length_limit_different),
								300, 300 * 2), false);
				mTalkImageView.setImageResource(R.drawable.custom_image_talk); // 由声音按钮改为文字按钮
				mMicInputRL.setVisibility(View.GONE);
				mSendEditText.setVisibility(View.VISIBLE);
				mSendButton.setVisibility(View.VISIBLE);
				mSendEditText.requestFocus();

				if ((mFunctionHLVisibility == View.GONE)
						&& (mEmotionHLVisibility == View.GONE)
						&& mDoodleHLVisibility == View.GONE) { // 均不可显示的情况下
					if (mInputmm.isActive()) { // 如果软键盘已打开，隐藏键盘
						mInputmm.hideSoftInputFromWindow(
								mSendEditText.getWindowToken(), 0);
						mFunctionHorizontalScrollLayoutLinerLayout.postDelayed(
								new Runnable() {

									@Override
									public void run() {
										MyLog.d(TAG,
												"Open FunctionView when InputMethod is active!");
										mFunctionHorizontalScrollLayoutLinerLayout
												.setVisibility(View.VISIBLE);// 显示功能布局
										int flag;
										flag = 0;
										flag = Settings.System
												.getInt(mContext
														.getContentResolver(),
														Settings.System.ACCELEROMETER_ROTATION,
														0);
										if (flag == 0) {

											mSettingCommon4 = mPrefs
													.getBoolean(
															"SettingCommon4",
															false);
										}

										if (flag == 1) {
											mSettingCommon4 = mPrefs
													.getBoolean(
															"SettingCommon4",
															true);
										}
										if (mSettingCommon4){
											mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
										}

									}

								}, 100);
					} else {
						MyLog.d(TAG,
								"Open FunctionView when InputMethod is off!");
						mFunctionHorizontalScrollLayoutLinerLayout
								.setVisibility(View.VISIBLE);
					}
				}

				else if ((mFunctionHLVisibility == View.GONE)
						&& (mEmotionHLVisibility == View.VISIBLE)) // 功能布局不可显示但表情布局可显示的情况下
				{
					MyLog.d(TAG, "Open FunctionView when emoticon is off!");
					mFunctionHorizontalScrollLayoutLinerLayout
							.setVisibility(View.VISIBLE);
					mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
				}

				else if ((mDoodleHLVisibility == View.VISIBLE)
						&& (mFunctionHLVisibility == View.GONE)) {
					mDoodleRelativeLayout.setVisibility(View.GONE);
					mFunctionHorizontalScrollLayoutLinerLayout
							.setVisibility(View.VISIBLE);
					int flag = 0;
					flag = Settings.System.getInt(mContext
							.getContentResolver(),
							Settings.System.ACCELEROMETER_ROTATION, 0);
					if (flag == 0)
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4",
								false);
					if (flag == 1)
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4",
								true);
					if (mSettingCommon4)
						mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

				}

				else { // 其它情况都设为功能布局不可显示
					MyLog.d(TAG, "Open FunctionView when all is off!");
					mFunctionHorizontalScrollLayoutLinerLayout
							.setVisibility(View.GONE);

				}
			}

		});

		mHeaderTextView.setText(getChatName()); // 显示详细时的标题
		// With an attached picture or doodle, sends that attachment with the typed text as subject
		// (a default subject when blank) and clears the attachment. Otherwise non-blank text is
		// sent. The box is then cleared and the list scrolls down.
		mSendButton.setOnClickListener(new View.OnClickListener() { // 短信发送的总按钮

					@Override
					public void onClick(View arg0) {

						if (mSendEditText.getCompoundDrawables()[0] != null) // 如果是图片文字模式
						{
							if (mInsertTextBoxProtocol == 1) // 传递一个图片类型的短信
							{
								String subject = mSendEditText.getText()
										.toString();
								MyLog.d(TAG,
										"Send Image "
												+ mSelectedImageFilePath
												+ " with subject " + subject);
								if (subject.trim().length() == 0)
									subject = getString(R.string.share_image);
								saveAndUploadAttachment(
										mSelectedImageFilePath, subject,
										1, ""); // 存储并上传附件，由相关参数决定附件类型
								clearImageAndChange2TextMode(true); // 发送图片后，仍然是文字模式
							} else if (mInsertTextBoxProtocol == 4) // 传递一个Doodle类型
							{
								String subject = mSendEditText.getText()
										.toString();
								if (subject.trim().length() == 0)
									subject = getString(R.string.share_doodle);
								MyLog.d(TAG, "Send Doodle "
										+ mSelectedDoodleFilePath
										+ " with subject " + subject);
								saveAndUploadAttachment(
										mSelectedDoodleFilePath, subject,
										4, "");
								clearImageAndChange2TextMode(true);
							}
						} else {
							if (mSendEditText.getTextSize() > 0) {
								if (mSendEditText.getText().toString().trim()
										.length() > 0) { // 发送一个文本类型的短信
									sendTextSms(mSendEditText.getText()
											.toString());
								}
								mSendEditText.setText("");

							}
						}
						scrollToBottom();
					}
				});

	}



	/**
	 * Runs on the timer thread and sends the next piece of the recording.
	 */
	class RecordTimerTask extends TimerTask {
		public void run() {
			MyLog.d(TAG, "RecordTimer is triggered!");
			recordCurrentPartAudio(false);
		}
	};

	/**
	 * Posted, so the selection happens after the list has laid out pending changes.
	 */
	protected void scrollToBottom() {
		mListView.post(new Runnable() {

			public void run() {
				mListView.setSelection(mAdapter.getCount());
			}

		});
	}

	private void clearImageAndChange2TextMode(boolean needCustomClear) {
		clearImageTextMode(needCustomClear);
	}

	/**
	 * Same as sendTextSms, for a dice value.
	 */
	private void sendDiceSms(String smsBodyInString) {
		// 检查输入的合法性
		if ((smsBodyInString == null) || smsBodyInString.length() == 0) {
			/** 若不合法, 则返回 */
			return;
		} else {
			/** 若合法, 则去掉左右的空白符, 获取短信内容 */
			String smsMsg = StringUtil.customTrim(smsBodyInString);
			/** 异步发送消息 */
			new sendDiceSmsTask()
					.execute(new String[] { smsMsg });
		}

	}

	/**
	 * Empty text does nothing. Otherwise StringUtil.customTrim trims it and sendTextSmsTask
	 * inserts and sends it.
	 */
	private void sendTextSms(String smsBodyInString) {
		// 检查输入的合法性
		if ((smsBodyInString == null) || smsBodyInString.length() == 0) {
			/** 若不合法, 则返回 */
			return;
		} else {
			/** 若合法, 则去掉左右的空白符, 获取短信内容 */
			String smsMsg = StringUtil.customTrim(smsBodyInString);
			/** 异步发送消息 */
			new sendTextSmsTask()
					.execute(new String[] { smsMsg});
		}

	}

	/**
	 * Called by changeThread. From text mode it switches to audio and drops the picture icon. From
	 * audio mode it restores the picture attachment, keeps a doodle attachment with the panels
	 * closed, or returns to plain text.
	 */
	protected void changeTextMicInputMode() {
		if (mTextAndImageInputMode) {
			/** Change to audio */
			MyLog.d(TAG, "Change to audio");
			mSendEditText.setCompoundDrawables(null, null, null, null);

			changeToAudioInputMode();
		} else {
			MyLog.d(TAG, "Change to text");
			if (mInsertTextBoxProtocol == 1) {
				mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
				mFunctionHorizontalScrollLayoutLinerLayout
						.setVisibility(View.GONE);

				/** 插入图片 */
				insertIntoTextBox(mSelectedImageFilePath, "", 1);
			} else if (mInsertTextBoxProtocol == 4) {
				mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
				mFunctionHorizontalScrollLayoutLinerLayout
						.setVisibility(View.GONE);
			} else {
				/** 切换短信输入框变成text */
				changeToTextInputMode();
			}
		}
	}

	/**
	 * 转换成图片输入模式
	 */
	private void changeToImageInputMode() {
		// Image mode is text mode with the image hint and the panels closed.
		MyLog.d(TAG, "Change To Image Mode");
		mSendEditText.setPadding(paddingLeft, padding, padding, padding);
		mSendEditText.setHint(R.string.hint_input_image);
		mTextAndImageInputMode = true;
		changeToTextInputMode();
		mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
		mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
	}

	/**
	 * 转换成短信输入模式
	 * 短信输入模式和音频输入模式想斥. 类似于共享一块屏幕的感觉
	 */
	private void changeToTextInputMode() {
		// Restores the text box, the limiter and the talk icon, and opens the keyboard.
		MyLog.d(TAG, "Change To Text Mode");
		mSendEditText.setPadding(paddingLeft, padding, padding, padding);
		mSendEditText.setHint(R.string.hint_input_sms);
		mTextAndImageInputMode = true;
		mSendETTextWatcher.changeParameters(
				600,
				String.format(mContext.getString(
						R.string.max_length_limit_different),
						Integer.valueOf(300),
						Integer.valueOf(600)), false);
		mTalkImageView.setImageResource(R.drawable.custom_image_talk);
		mMicInputRL.setVisibility(View.GONE);
		mSendEditText.setVisibility(View.VISIBLE);
		mSendButton.setVisibility(View.VISIBLE);
		mSendEditText.requestFocus();
		mInputmm.showSoftInput(mSendEditText, 0);
	}

	/**
	 * 转换成音频输入模式
	 * 短信输入模式和音频输入模式想斥. 类似于共享一块屏幕的感觉
	 */
	private void changeToAudioInputMode() {
		// Shows the push-to-talk button in place of the box and send button, and closes the
		// keyboard and panels.
		mTextAndImageInputMode = false;
		mTalkImageView.setImageResource(R.drawable.custom_image_text);
		mSendEditText.setVisibility(View.GONE);
		mSendButton.setVisibility(View.GONE);
		mMicInputRL.setVisibility(View.VISIBLE);

		closesoftkeybroad(mSendEditText);

		if (mHorizontalScrollLayoutLinerLayout.getVisibility() == View.VISIBLE) {
			mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
		}
		if (mFunctionHorizontalScrollLayoutLinerLayout.getVisibility() == View.VISIBLE) {
			mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
		}
	}

	private void displayAudioVolumeChange() {
		if (mAudioRecorder != null) {
			// Scales the peak amplitude since the last read to an image index, e.g. 20000 * 5 /
			// 32767 = 3, the fourth image.
			int maxAmplitude = mAudioRecorder.getMaxAmplitude();
			// map the amplitude onto one of the 5 volume images
			int mapped = maxAmplitude * 5;
			mapped = mapped / MAX_AMPLITUDE;
			mapped = mapped % 5;
			mMicVolumnImageView.setImageResource(mMicVolume[mapped]);
		}
	}

	/**
	 * Starts push-to-talk recording unless one is already running. The recorder writes AMR narrow
	 * band to the temp file with a 60 s cap, and reaching the cap sends the recording. After
	 * start, the first piece is sent after 1 s, and the countdown starts 10 s before the cap.
	 */
	private void openAudioRecorder() {
		if (!mIsAudioRecorderOn) {
			mIsAudioRecorderOn = true;
			scrollToBottom();
			closeAudioPlayer();

			if (UIUtil.isSdcardAbsent()) {
				mIsAudioRecorderOn = false;
				showToast(R.string.sdcard_failed);
			} else {
				/**
				 * Initiate recorder if it's not
				 */
				if (mAudioRecorder == null) {
					mMicVolumnImageView.setVisibility(View.VISIBLE);
					mMicRemainSecondsTextView.setVisibility(View.INVISIBLE);
					mMicInputTextView.setText(R.string.release_stop_talk);
					mMicInputButton
							.setBackgroundResource(R.drawable.a_mic_btn2);

					mAudioRecorder = new MediaRecorder();
					mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mAudioRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					mAudioRecorder
							.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mAudioRecorder.setOutputFile(UIUtil.getAudioTempFilePath());
					mAudioRecorder.setMaxDuration(MAX_DURATION);

					mAudioRecorder
							.setOnInfoListener(new MediaRecorder.OnInfoListener() {

								public void onInfo(MediaRecorder arg0,
										int what, int extra) {
									switch (what) {
									case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
										MyLog.d(TAG,
												"1 min reached!");
										closeAudioRecorder(true, false);
										scrollToBottom();
										break;
									}

								}
							});
				}

				try {
					am.setMode(AudioManager.MODE_NORMAL);
					mAudioRecorder.prepare();
					mAudioRecorder.start();
					MyLog.d(TAG, "Open Audio Recorder!");

					recordTimer = new Timer();
					recordTimer.schedule(new RecordTimerTask(), 1000L);

					if (endCounterTimer != null) {
						endCounterTimer.cancel();
						endCounterTimer = null;
					}
					endCounterTimer = new Timer();
					endCounterTimer.schedule(new EndCounterTimerTask(),
							WILL_END_DURATION);
					mMicRemainSeconds = 10;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends the bytes the recorder has added to the temp file since the last piece. The first call
	 * inserts the audio row and asks the screen to refresh. While recording, the last byte is held
	 * back; the final call reads to the end. Until then it reschedules itself every 2 s, and the
	 * final call resets the row id and offset.
	 */
	void recordCurrentPartAudio(boolean isEndRecording) {
		if (mIsAudioRecorderOn) {
			try {
				MyLog.d(TAG, "Record CurrentPartAudio offset "
						+ mAttachmentOffset + " isEnd "
						+ isEndRecording);
				RandomAccessFile raf = new RandomAccessFile(
						UIUtil.getAudioTempFilePath(), "r");

				long endOffsize = raf.length();
				synchronized (lockForRecorder) {
					if (mAttachmentOffset == 0 && mAttachmentId == -1L) {
						/** Insert this sms */
						MyLog.d(TAG, "Insert Audio Sms first!");

						mAttachmentId = insertSms(getChatNumber(),
										UIUtil.getAudioTempFilePath(), "", 2,
										"");
						Intent intent = new Intent("weiyouChatsBoxRefresh");
						intent.putExtra("weiyouParActionCategory", 2);
						mContext.sendBroadcast(intent);
					}
				}

				if (endOffsize > 0 && endOffsize > mAttachmentOffset) {
					if ((endOffsize > (mAttachmentOffset + 1))
							&& !isEndRecording) {
						// For example, with 1,201 bytes and offset 0, bytes 0 to 1,199 go out and
						// the offset becomes 1,200. With 2,500 bytes the next time, another 1,299
						// bytes follow.
						endOffsize -= 1;
					}

					byte[] source = new byte[(int) (endOffsize - mAttachmentOffset)];
					raf.seek(mAttachmentOffset);
					raf.read(source, 0, source.length);
					arros.write(source);

					if (mAttachmentOffset == 0) {
						mAttachmentTimestamp = System.currentTimeMillis();
					}

					saveAndUploadPieceOfAttachment(
							UIUtil.getAudioTempFilePath(),
							2,// protocol
							source,
							mAttachmentOffset,
							isEndRecording);
					mAttachmentOffset = (int) endOffsize;
				} else {
					MyLog.w(
							TAG,
							"Record output is not updated with file size "
									+ endOffsize + " last offset "
									+ mAttachmentOffset);
				}

				if (!isEndRecording) {
					if (recordTimer == null) {
						recordTimer = new Timer();
					}
					recordTimer.schedule(new RecordTimerTask(), 2000L);
				} else {
					mAttachmentId = -1L;
					mAttachmentOffset = 0;
				}

				raf.close();

			} catch (Exception e) {
				e.printStackTrace();
				MyLog.e(TAG, "Record Audio File failed!", e);
			}
		}
	}

	/**
	 * Stops and releases the recorder and its timers. Sending needs a duration over 1 from
	 * UIUtil.getFileDuration, and then the last piece goes out. A recording that is too short or
	 * cancelled tells the service with action 44 when a row was already inserted, and hides the
	 * mic image after 1 s through a broadcast; a short one also shows the warning image.
	 */
	private void closeAudioRecorder(boolean isSend, boolean cancel) {
		MyLog.d(TAG, "closeAudioRecorder isSave " + isSend);
		try {
			if (mIsAudioRecorderOn && mAudioRecorder != null) {
				// stop() throws a RuntimeException when no valid audio was captured. It is caught
				// here so the recorder is still released and the timers and flag are reset.
				try {
					mAudioRecorder.stop();
				} catch (RuntimeException e) {
					MyLog.e(TAG, "closeAudioRecorder stop", e);
				}
				mAudioRecorder.release();
				mAudioRecorder = null;

				if (recordTimer != null) {
					recordTimer.cancel();
					recordTimer = null;
				}

				if (endCounterTimer != null) {
					endCounterTimer.cancel();
					endCounterTimer = null;
				}

				mMicInputTextView.setText(R.string.press_to_talk);
				mMicInputButton.setBackgroundResource(R.drawable.a_mic_btn);

				/**
				 * Final push to send
				 */
				if (isSend) {
					if (UIUtil.getFileDuration(2,
							UIUtil.getAudioTempFilePath()) > 1) {
						recordCurrentPartAudio(true);
						mIsAudioRecorderOn = false;

						hideAudioMicImageView();
						mAttachmentOffset = 0;
						mAttachmentId = -1L;

						MyLog.d(TAG,
								"Active call recordCurrentPartAudio");
					} else {
						/**
						 * Display short-recording warning UI
						 */
						mMicVolumnImageView.setImageResource(R.drawable.mic_warning);

						synchronized (lockForRecorder) {
							mIsAudioRecorderOn = false;

							if (mAttachmentId > -1L) {
								Intent intent = new Intent("weiyouUserLogInAndOut");
								intent.putExtra("ActionType", 44);
								intent.putExtra("ThreadCategory", mCategory);
								intent.putExtra("SmsId", mAttachmentId);
								intent.putExtra("SmsAddress", getChatNumber());
								intent.putExtra("SmsFileName",
										Long.toString(mAttachmentTimestamp));
								mContext.sendBroadcast(intent);
							}

							mAttachmentOffset = 0;
							mAttachmentId = -1L;
						}

						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							public void run() {
								mContext.sendBroadcast(new Intent(
										"weiyouActionHideAudioImageView"));
							}
						}, 1000L);
					}
				} else {
					if (cancel) {
						synchronized (lockForRecorder) {
							mIsAudioRecorderOn = false;
							if (mAttachmentId > -1L) {
								Intent intent = new Intent("weiyouUserLogInAndOut");
								intent.putExtra("ThreadCategory", mCategory);
								intent.putExtra("ActionType", 44);
								intent.putExtra("SmsId", mAttachmentId);
								intent.putExtra("SmsAddress", getChatNumber());
								intent.putExtra("SmsFileName",
										Long.toString(mAttachmentTimestamp));
								mContext.sendBroadcast(intent);
							}

							mAttachmentOffset = 0;
							mAttachmentId = -1L;
						}
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							public void run() {
								mContext.sendBroadcast(new Intent(
										"weiyouActionHideAudioImageView"));
							}
						}, 1000L);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.e(TAG, "closeAudioRecorder", e);
		}
	}

	/**
	 * 播放语音并自动播放剩余的语音消息
	 */
	private void playAudio(final String audioPath, final long date,
			final boolean isNeedAutoPlayRest) {
		// Without the "SettingCommon1" earpiece setting, the proximity sensor may switch the
		// speaker during playback; with it, the speaker stays off. A muted music stream sets the
		// player volume to 0.
		try {
			boolean lockScreen = mPrefs.getBoolean("SettingCommon1", false);

			if (!lockScreen) {
				regiseterSensorListener();
			} else {
				mIsSpeakerOn = false;
				runSpeakerMode();
			}

			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}

			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.reset();

			mMediaPlayer.setDataSource(audioPath);
			int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (volume == 0) {
				mMediaPlayer.setVolume(volume, volume);
			}
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						// On completion the player closes and a sound plays. When continuing is
						// wanted, the oldest later unread audio plays next, provided nothing else
						// started meanwhile and its row is loaded with a view. It is marked read
						// the same way a tap marks it.
						public void onCompletion(MediaPlayer arg0) {
							closeAudioPlayer();
							UIUtil.performSmsOverSound(mContext);

							if (!isNeedAutoPlayRest) {
								return;
							} else {
								/** 找下一条相邻的新语音消息，并播放 */
								Cursor cur = getUnreadAudioAfterDate(date);
								if (cur != null) {
									if (cur.moveToFirst()
											&& mPlayingAudioId == -1L) {
										long lid = cur.getLong(cur.getColumnIndex("_id"));

										HashMap<String, Object> item = mItemMap
												.get(lid);
										if (item == null) {
											cur.close();
											return;
										}

										/** 获取界面上的item */
										View view = (View) item.get("View");
										if (view == null) {
											cur.close();
											return;
										}

										/** 删除红点 */
										long contentSize = (Long) item
												.get("ContentSize");
										Long rawId = (Long) item
												.get("SmsRawId");

										// The message is marked read in three places: the unread
										// count under the chat number plus the kind's suffix, the stored read
										// state, and a broadcast with action 18.
										ReceiveMessage
												.decreaseUnreadNumbersByOne(
														getChatNumber()
																	+ mDraftSuffix,
														1, mContext);

										setSmsReadState(new long[] { rawId }, true);

										Intent intent = new Intent("weiyouUserLogInAndOut");
										intent.putExtra("ActionType", 18);
										intent.putExtra("ThreadCategory", mCategory);
										intent.putExtra("par1", mChatNumber);
										intent.putExtra("par2",
												new long[] { rawId.longValue() });

										intent.putExtra(
												"SmsSender",
												new String[] { (String) item
														.get("SmsSender") });
										intent.putExtra(
												"IdArray",
												new long[] { ((Long) item
														.get("SmsId")).longValue() });

										mContext.sendBroadcast(intent);

										ImageView iv = (ImageView) view
												.findViewById(R.id.iv_unread);
										iv.setVisibility(View.INVISIBLE);
										item.put("SmsRead", 1);

										/** 播放语音 */

										item.put("IsPlaying", false);
										closeAudioPlayer();
										String smsfilePath = (String) item
												.get("SmsBody");
										if (contentSize > 0
												&& FileUtil
														.isFileExists(smsfilePath)) {
											mPlayingAudioId = lid;
											setPlayingView(lid, true);
											playAudio(smsfilePath,
													(Long) item.get("SmsDate"),
													true);
										}

									}
									cur.close();
								}
							}
						}

					});
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IOException e) {
			MyLog.e(TAG, "playAudio prepare() failed", e);
		}
	}

	/**
	 * Stops the proximity listener, turns the speaker back on when the earpiece setting is set,
	 * clears the playing mark of the current row and releases the player.
	 */
	private void closeAudioPlayer() {
		unregisterSensorListener();
		boolean lockScreen = mPrefs.getBoolean("SettingCommon1", false);
		if (lockScreen) {
			mIsSpeakerOn = true;
			runSpeakerMode();
		}

		if (mPlayingAudioId != -1L) {

			setPlayingView(mPlayingAudioId, false);

			HashMap<String, Object> item = mItemMap.get(mPlayingAudioId);
			if (item != null) {
				item.put("IsPlaying", false);
			}

			mPlayingAudioId = -1L;
		}

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

	}




	

	// Marks one message as failed (type 5) in the kind's sms table off the UI thread, then refreshes
	// the list once the write is done. Only params[0] is read, so each execute call handles
	// exactly one local id.
	private class changeSmsTask extends AsyncTask<Long, Void, Void> {
		ContentValues cv = new ContentValues();

		@Override
		protected Void doInBackground(Long... params) {
			MyLog.d(TAGTest, "changeSms01");

			cv.put("type", Integer.valueOf(5));
			Long lid = params[0];

			int changeSmsStatus = getSmsTable()
					.update(
							cv,
							"_id=?",
							new String[] { Long.toString(lid) });

			MyLog.d(TAG, "cancel\u2014picture changeSmsStatus "
					+ changeSmsStatus + " lid " + lid);
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			MyLog.d(TAGTest, "changeSms02");
			notifyDataChanged();

		}
	}

	/**
	 * Applies a send-status broadcast to this chat's rows, after requerying the cursor. Rows
	 * without an item cause a reload, and off screen only the item changes. On screen, statuses
	 * below 2 update a sending row, 2 on a finished transfer becomes delivered (8), and 3 becomes
	 * read (8) with the reader count. Status 1 for audio reloads and ends the loop.
	 */
	public void updateSmsStatus(Intent intent) {
		String number = intent.getStringExtra("SmsAddress");
		int source = intent
				.getIntExtra("SmsSource", 0);
		long readtime = intent.getLongExtra("SmsReadTime", 0L);

		if (!number.equals(getChatNumber())) {
			MyLog.w(TAG,
					"Not fit sms address for update status " + number);
			return;
		}
		long[] lidArr = intent.getLongArrayExtra("SmsId");
		int status = intent.getIntExtra("SmsProgress", -1);
		// Values above 3 count as 1; for example 5 is treated as 1.
		if (status > 3)
			status = 1;

		if (mAdapter.getCursor() != null)
			mAdapter.getCursor().requery();

		for (long lid : lidArr) {
			HashMap<String, Object> item = mItemMap.get(lid);
			if (item == null) {
				MyLog.d(TAG,
						"Invalid sms id, no item found or visiable! " + lid
								+ " " + status);
				refreshCursor(false);
				continue;
			}
			Long progress = (Long) item
					.get("SmsProgress");
			Long size = (Long) item
					.get("ContentSize");
			int protocol = ((Integer) item
					.get("SmsProtocol")).intValue();
			boolean showflag = true;
			View smsView = (View) item.get("View");
			if (smsView != null) {
				if (lid != Long.parseLong(smsView
						.getContentDescription().toString()))
					showflag = false;
			} else {
				showflag = false;
			}
			if (!showflag) {
				MyLog.w(TAG,
						"refreshSmsStatus() - view is invisible id " + lid
								+ " status " + status);
				item.put("SmsSource", source);
				item.put("SmsType", Sms.STATUS_TYPE_ARR[status]);
				if (status == 3)
					item.put("SmsRead", 1);
			} else {
				MyLog.d(TAG, "update sms status "
						+ status + " id " + lid + " type "
						+ Sms.STATUS_TYPE_ARR[status]); 
				ImageView iv = (ImageView) smsView
						.findViewById(R.id.img_sms_status);
				TextView statusBottomTV = (TextView) smsView
						.findViewById(R.id.tv_last_mark);
				statusBottomTV.setVisibility(8);
				int type = ((Integer) item.get("SmsType"))
						.intValue(); 
				String senderId = (String) item
						.get("SmsSender");
				// Rows from another sender are drawn as incoming (type 1) and skip the outgoing
				// status changes.
				if (!TextUtils.isEmpty(senderId)
						&& !senderId.equals(this.mRunnings.getString(
								"UserWeiboId", "")))
					type = 1;
				ViewGroup statusRL = (ViewGroup) smsView
						.findViewById(type == 1 ? R.id.rl_left
								: R.id.rl_right);
				ProgressBar statusSendingPB = (ProgressBar) smsView
						.findViewById(R.id.img_sms_sending_progress_bar);
				statusSendingPB.setVisibility(8);

				if ((status < 2)
						&& (type == 4)) {
					item.put("SmsSource", source);
					item.put("SmsType", Sms.STATUS_TYPE_ARR[status]);
					MyLog.d(TAG,
							"Sms status text " + Sms.STATUS_TEXT_ARR[status]);

					if (status == 1) { 
						if (this.mAdapter != null) {
							this.mAdapter.notifyDataSetChanged();
						}

						iv.setVisibility(View.VISIBLE);
						iv.setImageResource(Sms.STATUS_LARGE_ICON_ARR[status]);

					} else { 
						iv.setVisibility(View.GONE);
					}

				}
				// 处理状态大于已发送的逻辑，status 大于等于2 已发出比较特殊
				else {
					MyLog.d(
							TAG,
							"Status >=2 status " + status + " progress "
									+ progress + " size " + size
									+ " protocol " + protocol + " id " + lid);
					if ((status == 2)
							&& (Sms.isSendingFinish(protocol, progress, size))
							&& (type != 8)) {

						MyLog.d(TAG,
								"update deliveray status");
						iv.setVisibility(View.GONE); 

						item.put("SmsReadTime",
								Long.valueOf(readtime));
						item.put("SmsType", 8);
						if (this.mAdapter != null) {
							this.mAdapter.notifyDataSetChanged();

						}
					} else if (status == 3) {

						MyLog.d(TAG, "update read status");
						iv.setVisibility(View.GONE);

						item.put("SmsRead", 1);
						item.put("SmsType", 8);
						item.put("SmsReadTime",
								Long.valueOf(readtime));
						// 改变已读未读
						int readCount = changeLastReadAndDeliveryMark(lid, readtime);
						item.put("readCount", Integer.valueOf(readCount));

					} // 处理发送中逻辑，status=1
					else if (status == 1
							&& protocol == 2) {

						refreshCursor(true);
						return;
					}
				}
			}

		}
	}

	protected int changeLastReadAndDeliveryMark(long lid, long date) {
		int res = showLastReadOrDeliveryMark(lid, date, 1);
		return res;
	}

	/**
	 * 改变当前阅读总数
	 * 
	 * @param id
	 */
	private int showLastReadOrDeliveryMark(long id, long date, int isRead) {
		View view = getItemView(id);
		int smsReadCountPoiTopicMultiChats = 0;
		if (view != null) {
			TextView lastmarktv = (TextView) view
					.findViewById(R.id.tv_last_mark);
			// The mark fades in only when it was hidden (8 is View.GONE).
			if (lastmarktv.getVisibility() == 8) {
				lastmarktv.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.transparent_up_in));
			}
			lastmarktv.setVisibility(View.VISIBLE);
			smsReadCountPoiTopicMultiChats = showReadCount(lastmarktv, id);
			lastmarktv.invalidate();
		}
		return smsReadCountPoiTopicMultiChats;
	}

	/**
	 * Status 1 means the download failed. The item is no longer downloading and its progress goes
	 * back to 0, so the next tap starts the download again.
	 */
	public void updateDownloadingFaild(Intent intent) {
		String number = intent.getStringExtra("SmsAddress");
		if (number.equals(getChatNumber())) {
			long[] lidArr = intent.getLongArrayExtra("SmsId");
			int status = intent.getIntExtra("SmsProgress", -1);

			for (long lid : lidArr) {
				if (status == 1
						&& mItemMap != null && mItemMap.get(lid) != null) {
					mItemMap.get(lid).put("isdowloading", Boolean.valueOf(false));
					mItemMap.get(lid).put("SmsProgress",
							Long.valueOf(0L));
				}
			}
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		} else {
			MyLog.w(TAG,
					"Not fit sms address for download failed status " + number);
		}
	}

	/**
	 * Debounced through GetCountTask. It only runs while the service and its table collection are
	 * up, and it checks the blocked state first.
	 */
	public void refreshCursor(boolean needClean) {
		MyLog.e(TAG, "refreshCursor called!");
		if (WeiyouService.mTabCollection != null) {
			checkRemovedState();
			if(!UIUtil.serviceStopped(mContext))
				mGetCountTask.tryLoadData();
		}
	}

	/**
	 * changeCursor closes the previous cursor.
	 */
	@SuppressLint({ "NewApi" })
	public void refreshCursorUIPart(Cursor cur) {
		MyLog.d(TAG, "refreshCursorUIPart");
		mCursor = cur;  
		mAdapter.changeCursor(cur);
	}
	
	public void showLoadMore(Boolean arg) {
		if (mMoreRecordRL != null) {
			if (arg == false) {
				mMoreRecordRL.setVisibility(View.GONE);
			} else {
				mMoreRecordRL.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Action 40, with the stored progress.
	 */
	private void notifyAttachmentReSend(long lid, String number, long progress, int protocol) {
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 40);
		intent.putExtra("par1", lid);
		intent.putExtra("par2", number);
		intent.putExtra("par3", progress);
		intent.putExtra("ThreadCategory", mCategory);
		intent.putExtra("SmsProtocol", protocol);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Action 39, with the path and subject.
	 */
	public void notifyAttachmentSend(Long lid, String number, String savePath,
			String subject, int protocol) {
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 39);
		intent.putExtra("ThreadCategory", mCategory);
		intent.putExtra("par1", lid);
		intent.putExtra("par2", number);
		intent.putExtra("par3", savePath);
		intent.putExtra("SmsProtocol", protocol);
		intent.putExtra("SmsSubject", subject);
		mContext.sendBroadcast(intent);

	}

	/**
	 * 切换当前会话
	 */
	public void changeThread(Intent intent) {
		// Switches this screen to the chat in the intent. It stores the chat, loads its attachment
		// drafts and clears the box. The SmsProtocol extra picks the input mode: 2 ends in audio,
		// 1 restores the picture, 4 keeps a doodle. It also keeps StartTask from restoring drafts
		// and reloads the list.
		setChatName(intent.getStringExtra("name"));
		setChatNumber(intent.getStringExtra("phoneno"));

		// Name and number are stored with the kind's suffix, and drafts are read under the number
		// plus "_pic" and "_doodle" and the kind's attachment suffix. This keeps the state of this
		// box apart from other chat types.
		mPrefs.edit()
				.putString("name",
						getChatName() + mDraftSuffix).commit();
		mPrefs.edit()
				.putString("phoneno",
						getChatNumber() + mDraftSuffix).commit();
		mSelectedImageFilePath = mDrafts.getString(
				mChatNumber + "_pic" + mAttachmentDraftSuffix, "");
	 
		mSelectedDoodleFilePath = mDrafts.getString(
				mChatNumber + "_doodle" + mAttachmentDraftSuffix, "");

		mHeaderTextView.setText(getChatName());

		mSendEditText.setCompoundDrawables(null, null, null, null);
		mSendEditText.setText("");
		
		int protocolmode = intent.getIntExtra("SmsProtocol", 0);
		mInsertTextBoxProtocol = protocolmode;
		
		MyLog.d(TAG,"protocolmode " + protocolmode);
		mTextAndImageInputMode = protocolmode == 2;
		
		changeTextMicInputMode();
		
		mChangeThreadFlag = true;
		mAvatarBitmapSelf = BitmapUtil.getAvatarBitmap(
				mUserInfo.getString("UserAvatarPath", ""),
				mContext, mUserInfo.getInt("UserGender", 0));

		refreshCursor(true);
	}


	/**
	 * 给图片发送进度圈和提示文字绑定onclick事件
	 */
	private void bindProgressBar(View smsRL, long lid) {
		// The cancel icon on an upload ring marks the row failed: the failed icon shows, the ring
		// is hidden, and type 5 goes into the item and, off the UI thread, into the table.
		ImageView iv_tip = (ImageView) smsRL.findViewById(R.id.iv_cancleandresent);
		iv_tip.setContentDescription((lid)+"");
		iv_tip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long lid = Long.parseLong(v.getContentDescription().toString());
				View view = getItemView(lid);
				if (view == null) {
					MyLog.w(TAG,"bindProgressBar iv_tip onClick getItemView null lid: " + lid);
					return;
				}
				ImageView smsSendStatus = (ImageView) view
						.findViewById(R.id.img_sms_status);
				ImageView iv_tip = (ImageView) view.findViewById(R.id.iv_cancleandresent);
				ProgressBar pb_tip = (ProgressBar) view.findViewById(R.id.pb_tip);
				smsSendStatus.setVisibility(View.VISIBLE);
				smsSendStatus.setImageResource(R.drawable.q_fail_l_selector);
				pb_tip.setVisibility(View.GONE);
				iv_tip.setVisibility(View.GONE);
				

				ContentValues cv = new ContentValues();
				cv.put("type", Integer.valueOf(5));

				HashMap<String, Object> item = mItemMap.get(lid);
				if (item != null)
					item.put("SmsType",
							5);

				new changeSmsTask().execute(lid);

			}

		});

	}

	/**
	 * 重新发送处理逻辑
	 * 
	 * @param statusiv
	 */
	private void resendHandler(View statusiv) {
		// Resends a failed outgoing row when its status icon is tapped; incoming rows do nothing.
		// Failed text and dice are resent. Other attachments go out with action 40 from their
		// stored progress, with the ring reset to 0 for picture, doodle and video. A failed
		// forward (6) goes out again with action 154 when the kind allows it.
		long lid = Long.parseLong(statusiv.getContentDescription().toString());

		HashMap<String, Object> item = mItemMap.get(lid);
		if (item == null) {
			MyLog.e(TAG,
					"clicked item null id " + lid);
			return;
		}

		View view = getItemView(lid);
		if (view == null) {
			MyLog.e(TAG,
					"Can't find related view for lid " + lid);
			return;
		}

		ProgressBar statusSendingPB = (ProgressBar) view
				.findViewById(R.id.img_sms_sending_progress_bar);
		statusSendingPB.setVisibility(View.VISIBLE);

		Integer protocol = (Integer) item
				.get("SmsProtocol");
		int type = ((Integer) item.get("SmsType")).intValue();
		String senderId = (String) item
				.get("SmsSender");
		if (!TextUtils.isEmpty(senderId)
				&& !senderId.equals(this.mRunnings.getString(
						"UserWeiboId", "")))
			type = 1;
		if (type == 5) {
			if (protocol.intValue() == 0) {
				this.mSelectedItem = item;

				resendTextSms();
			} else if (protocol.intValue() == 5) {
				this.mSelectedItem = item;

				resendDiceSms();
			} else {
				if ((2 == protocol.intValue())
						|| (1 == protocol.intValue())
						|| (4 == protocol.intValue())
						|| (3 == protocol.intValue())) {
					statusSendingPB.setVisibility(View.GONE);
				} else {
					statusSendingPB.setVisibility(View.VISIBLE);
				}
				statusiv.setVisibility(View.GONE);
				item.put("SmsType",
						4);
				ViewGroup statusRL = (ViewGroup) view
						.findViewById(type == 1 ? R.id.rl_left
								: R.id.rl_right);

				String s = (String) item
						.get("SmsBody");

				String subject = (String) item
						.get("SmsSubject");
				if (subject == null) {
					subject = (String) getText(R.string.share_image);
				}

				if ((1 == protocol.intValue())
						|| (4 == protocol.intValue())
						|| (3 == protocol.intValue())) {
					notifyAttachmentReSend(lid,
							getChatNumber(),
							((Long) item
									.get("SmsProgress")).longValue(),
							protocol.intValue());
					ProgressBar pb_tip = (ProgressBar) statusRL
							.findViewById(R.id.pb_tip);
					ImageView iv_tip = (ImageView) statusRL
							.findViewById(R.id.iv_cancleandresent);
					pb_tip.setVisibility(View.VISIBLE);
					pb_tip.setProgress(0);

					iv_tip.setVisibility(View.VISIBLE);

				} else {
					notifyAttachmentReSend(lid,
							getChatNumber(),
							((Long) item
									.get("SmsProgress")).longValue(),
							protocol.intValue());
				}
			}
		} else if (type == 6 && resendsForwarded()) { 
			statusiv.setVisibility(View.GONE);
			item.put("SmsType",
					4); 
			String path = (String) item
					.get("SmsBody");

			String subject = (String) item
					.get("SmsSubject");
			String sha1 = (String) item.get("SHA1");
			String fid = (String) item.get("fid");
			int duration = ((Integer) item.get("duration"))
					.intValue();

			notifyAttachmentForward(lid, getChatNumber(),
					path, subject, protocol.intValue(), sha1, fid,
					duration);

		} 
	}

	
	
	



	/**
	 * Broadcasts the remaining seconds and counts down, every 950 ms while above 0 and after 800
	 * ms for the last step. Starting at 10 it broadcasts 10 down to 0 and then -1, about 9.35 s
	 * after it began. updateAudioRemainTime ends the recording on -1.
	 */
	class EndCounterTimerTask extends TimerTask {
		public void run() {
			Intent remainActionIntent = new Intent("weiyouActionUpdateAudioRemainTime");
			remainActionIntent.putExtra("Remainder", mMicRemainSeconds);
			mContext.sendBroadcast(remainActionIntent);
			mMicRemainSeconds--;
			if (mMicRemainSeconds > 0) {
				endCounterTimer.schedule(new EndCounterTimerTask(), 950);
			} else if (mMicRemainSeconds == 0) {
				endCounterTimer.schedule(new EndCounterTimerTask(), 800);
			} else {
				MyLog.d(TAG, "maxium duration reached!");	
				Intent remainActionIntent2 = new Intent("weiyouActionUpdateAudioRemainTime");				
				remainActionIntent2.putExtra("Remainder", mMicRemainSeconds);
				mContext.sendBroadcast(remainActionIntent2);						
			}
		}
	}

	/**
	 * Loads 20 more rows from the table. When fewer arrive, no older rows remain locally, so the
	 * total is cut to what exists and the server is asked for older rows. For example a total of
	 * 40 becomes 60 and 53 arrive: 7 are missing, the list jumps to position 13 and the total
	 * becomes 53. Loading is allowed again one second later.
	 */
	private class LoadMoreTask extends AsyncTask<Void, Void, Void> {
		private Cursor cur = null;
		@Override
		protected void onPreExecute() {
			ProgressBar prb = (ProgressBar) mMoreRecordRL.findViewById(R.id.more_progress_bar);
			prb.setVisibility(View.VISIBLE);			
		}

		@Override
		protected Void doInBackground(Void... params) {
			MyLog.d("Opt", "LoadMoreTask doInBackground Start");
			isLoadingMore = true;
			mTotalSmsCount += 20;
			cur = WeiyouService.mTabCollection.getLatestChats(mSmsTableName, mChatNumber, mTotalSmsCount);
			return null;
		}

		protected void onPostExecute(Void result) {
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			
			int minus = mTotalSmsCount - cur.getCount();
			if (minus == 0) {
				mHasMore = true;		
				mJumpLoadMorePosition = 20;  
			} else {
				mHasMore = false;
				mJumpLoadMorePosition = 20 -  minus;
				mTotalSmsCount = cur.getCount();
			}
			showLoadMore(mHasMore);
			
			mLastTimeStamp = 0;			
			refreshCursorUIPart(cur);
			if (mJumpLoadMorePosition >= 0) {
				mListView.setSelection(mJumpLoadMorePosition);
			}			

			if (mMoreRecordRL != null) {
				ProgressBar prb = (ProgressBar) mMoreRecordRL.findViewById(R.id.more_progress_bar);
				prb.setVisibility(View.GONE);
			}
			if (mTimer == null) {
				mTimer = new Timer();
			}
			// re-allow loading more one second after this load finished
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					isLoadingMore = false;					
				}
			};
			mTimer.schedule(mTimerTask, 1000);
			if (!mHasMore) {
				loadMoreFromServer(cur);
			}
		}
	}

	/**
	 * Binds each row by composing its item once per local id and then drawing from the item, so
	 * broadcasts that changed the item show on the next bind.
	 */
	public class MessageListAdapter extends ResourceCursorAdapter {

		public MessageListAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		@SuppressLint("ParserError")
		public void bindView(View view, Context context, Cursor cur) {
			long lid = cur.getLong(cur.getColumnIndex("_id"));
			if (mItemMap.get(lid) == null) {
				composeDataItemMap(cur);
			}
			HashMap<String, Object> item = mItemMap.get(lid);
			drawItem(item, view);
		}


		// 短信列表的显示。
		private void drawItem(HashMap<String, Object> item, View view) {
			final long lid = (Long) item.get("SmsId");
			if (lid == mPlayingAudioId && lid > -1) {
			}

			// Bubble width is 62% of the display width, and subject width is half the shorter
			// edge.
			mMaxBubbleWidth = (int) (mDisplayWidth * 0.62);
			int maxSujectWidth = (int) ((mDisplayWidth < mDisplayHeight ? mDisplayWidth
					: mDisplayHeight) * 0.5);

			String avatarfile = (String) item.get("avatarfile");
			String subject = (String) item.get("SmsSubject");
			int readCount = (Integer) item.get("readCount");

			int mSmsType = (Integer) item.get("SmsType");
			String senderid = (String) item.get("SmsSender");
			// 他人发送的消息按接收处理
			if (!TextUtils.isEmpty(senderid)
					&& !senderid.equals(mRunnings.getString("UserWeiboId", ""))) {
				mSmsType = 1;
			}
			int sms_read = (Integer) item.get("SmsRead");

			int sms_rotate = (Integer) item.get("SmsRotate");
			final String sms_body = (String) item.get("SmsBody");

			Integer sms_protocol = (Integer) item.get("SmsProtocol");
			long sms_date = (Long) item.get("SmsDate");
			long sms_progress = (Long) item.get("SmsProgress");
			int isHighlightItem = (Integer) item.get("isHighlightItem");
			int audio_duration = (Integer) item.get("duration");
			long ContentSize = (Long) item.get("ContentSize");
			boolean ifPlaying = (Boolean) item.get("IsPlaying");
			int sms_flag = (Integer) item.get("SmsFlag");
			final String mThumb = (String) item.get("thumb");
			long weiboReadTime = (Long) item.get("SmsReadTime");

			// Storing the view and the id lets getItemView and the status updates find this row
			// later.
			item.put("View", view);
			view.setContentDescription(Long.toString(lid));
			MessageItemHolder holder;
			if (view.getTag() == null) {
				holder = new MessageItemHolder(view, mSmsType);
				view.setTag(holder);
			} else {
				holder = (MessageItemHolder) view.getTag();
				holder.setType(mSmsType);
			}
			holder.newsTV.setVisibility(View.GONE);
			// 时间标签
			boolean isTimeStample = (Boolean) item.get("TimeStamp");
			// The time header and the unread label are inflated into the top of the row when
			// needed and removed otherwise, because the view may be reused for another row.
			if (isTimeStample) {
				if (holder.timeTextView == null) {
					LayoutInflater li = ChatsBoxView.this.mContext.getLayoutInflater();
					holder.timeTextView = (LinearLayout) li.inflate(
							R.layout.sms_time, null);
					((LinearLayout) view).addView(holder.timeTextView, 0);
				}
				TextView timeText = (TextView) holder.timeTextView
						.findViewById(R.id.tv_smstime);
				timeText.setText(DateUtil.getDisplaytimeInChatBox(sms_date,
						System.currentTimeMillis(), mContext));
			} else {
				if (holder.timeTextView != null) {
					((LinearLayout) view).removeView(holder.timeTextView);
					holder.timeTextView = null;
				}
			}

			// 未读消息标签
			int unreadTagCount = (Integer) item.get("SmsUnreadTagCount");
			if (unreadTagCount != 0) {
				if (holder.unreadCountTagTextView == null) {

					LayoutInflater li = ChatsBoxView.this.mContext.getLayoutInflater();
					holder.unreadCountTagTextView = (LinearLayout) li.inflate(
							R.layout.sms_unread_tag, null);
					((LinearLayout) view).addView(
							holder.unreadCountTagTextView, 0);
				}
				TextView timeText = (TextView) holder.unreadCountTagTextView
						.findViewById(R.id.tv_smsunreadcounttag);
				timeText.setText(getString(R.string.n_piece_of_notif,
						(Integer) item.get("SmsUnreadTagCount")));
			} else {
				if (holder.unreadCountTagTextView != null) {
					((LinearLayout) view)
							.removeView(holder.unreadCountTagTextView);
					holder.unreadCountTagTextView = null;
				}
			}
			// Every optional part is reset, because a recycled row still has the state of the
			// message drawn into it before.
			holder.hideRL.setVisibility(View.GONE);
			holder.smsRL.setVisibility(View.VISIBLE);
			// 设置利于复用的view初始可见性
			holder.subjectTV.setVisibility(View.VISIBLE);
			holder.subjectTV.setText("");
			holder.iv_unread.setVisibility(View.GONE);
			holder.statusSendingPB.setVisibility(View.GONE);
			holder.hideSmsContentRL.setVisibility(View.GONE);
			holder.hidesubjectTV.setVisibility(View.GONE);
			holder.hrlSizeDuration.setVisibility(View.GONE);
			holder.tv_duration.setVisibility(View.GONE);
			holder.iv_audio.setVisibility(View.GONE);
			holder.statusBottomTV.setVisibility(View.GONE);
			holder.picll.clearAnimation();
			holder.gifView.setVisibility(View.GONE);
			holder.iv_dice.setVisibility(View.GONE);
			holder.downloadingProgressBar.setVisibility(View.GONE);
			holder.pb_tip.setVisibility(View.GONE);
			holder.iv_tip.setVisibility(View.GONE);
			holder.rlSizeDuration.setVisibility(View.GONE);
			holder.ivVideo.setVisibility(View.GONE);
			holder.hivVideo.setVisibility(View.GONE);
			holder.rl_download.setVisibility(View.GONE);
			holder.hrl_download.setVisibility(View.GONE);
			holder.nickTV.setVisibility(View.GONE);

			// Incoming rows show nick and avatar. Avatars are cached by sender id, and a missing
			// avatar file asks for a background download first. Tapping the avatar opens the user
			// card, and a long press inserts an "@nick" mention.
			if (mSmsType == 1) {
				holder.nickTV.setVisibility(View.VISIBLE);
				holder.nickTV.setText((String) item.get("UserNick"));
				if (mMemoryCache.get(senderid) == null
						|| mMemoryCache.get(senderid).isRecycled()) {
					if (StringUtil.isNotBlank(senderid)) {
						if (avatarfile.length() == 0) {
							UIUtil.notifyBackgroundDownloadAvatar(mContext,
									senderid, "180");
						}
						Bitmap senderBmp = BitmapUtil.getAvatarBitmap(
								avatarfile, mContext);

						mMemoryCache.put(senderid, senderBmp);
					}
				}

				if (StringUtil.isNotBlank(senderid)) {
					holder.iconIV.setContentDescription(senderid);
					holder.iconIV.setImageBitmap(mMemoryCache.get(senderid));
					holder.iconIV.setOnClickListener(new View.OnClickListener() {

						public void onClick(View arg0) {
							String sid = arg0.getContentDescription()
									.toString();
							openUserinfoMenu(sid);
						}

					});

					holder.iconIV
							.setOnLongClickListener(new View.OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									mHorizontalScrollLayoutLinerLayout
											.setVisibility(View.GONE);
									mFunctionHorizontalScrollLayoutLinerLayout
											.setVisibility(View.GONE);
									String sid = v.getContentDescription()
											.toString();
									String name = "";
									Cursor cur = WeiyouService.mTabCollection
											.getUserinfo(sid);
									if (cur.moveToFirst()) {
										name = cur
												.getString(cur
														.getColumnIndex("nick"));
									}
									String editinput = "@" + name + "  ";
									changeToTextInputMode();
									String filter = mSendEditText.getText()
											.toString();
									mSendEditText.setText(filter + editinput);
									int i = mSendEditText.getText().toString()
											.length();
									mSendEditText.setSelection(i);
									return true;
								}

							});

				} else {
					holder.iconIV.setImageBitmap(null);
				}

			} else {
				// Outgoing rows get a status icon that resends when tapped. A read row shows the
				// reader count. Otherwise the type decides: sent (2) shows nothing, sending (4) a
				// spinner for text-like rows, failed (5, 6) the failed icon, delivered (8) the
				// delivery time.
				bindProgressBar(view, lid);
				holder.statusImageView.setVisibility(View.VISIBLE);
				holder.statusImageView.setContentDescription(Long
						.toString(lid));
				holder.statusImageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View statusiv) {
						// 重发
						resendHandler(statusiv);
					}
				});

				if (sms_read > 0) {
					holder.statusBottomTV.setVisibility(View.VISIBLE);
					holder.statusBottomTV.setText(String.format(
							getString(R.string.last_read_at),
							Integer.toString(readCount)));
					holder.statusImageView.setVisibility(View.GONE);
				} else {
					switch (mSmsType) {
						case 2:
							holder.statusImageView.setVisibility(View.GONE);
							break;
						case 4:
							holder.statusImageView.setVisibility(View.GONE);

							if (2 != sms_protocol.intValue()
									&& 1 != sms_protocol.intValue()
									&& 4 != sms_protocol.intValue()
									&& 3 != sms_protocol.intValue()) {
								holder.statusSendingPB.setVisibility(View.VISIBLE);
							}

							break;
						case 5:
							holder.statusImageView
									.setImageResource(R.drawable.q_fail_l_selector);
							break;
						case 6:
							holder.statusImageView
									.setImageResource(R.drawable.q_fail_l_selector);
							break;
						case 8:
							holder.statusImageView.setVisibility(View.GONE);

							holder.statusBottomTV.setVisibility(View.VISIBLE);
							holder.statusBottomTV
									.setText(String
											.format(getString(R.string.last_delivery_at),
													DateUtil.getLastReadOrDeliveryTimeDisplayString(
															weiboReadTime,
															System.currentTimeMillis(),
															mContext)));
							break;
						default:
							break;
					}
				}

				holder.iconIVSelf.setImageBitmap(mAvatarBitmapSelf);
				holder.iconIVSelf.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						Intent intent = new Intent(mContext, MyInfoView.class);
						mContext.startActivity(intent);
					}

				});

			}
			// 文本
			if (Sms.isTextLikeProtocol(sms_protocol)) {

				// Incoming rows with an empty sender are drawn as news text instead of a bubble.
				// Protocol 10000 is rendered as HTML with "%1$s" replaced by the session id. Other
				// text gets emoticons, the message text size, and the search highlight once.
				if (StringUtil.isNotBlank(senderid)
						|| mSmsType != 1) {
					Editable sms_body_Editable = StringUtil
							.translateToEditable(sms_body, mContext,
									mContext.getResources()
											.getDimensionPixelSize(
													R.dimen.emoticon_width_in_msg));
					holder.smsContentRL.setVisibility(View.VISIBLE);
					holder.smsContentView.setVisibility(View.VISIBLE);
					holder.smsContentView.setContentDescription(Long
							.toString(lid));
					if (sms_protocol.intValue() == 10000) {
						// 链接自动识别方法
						holder.smsContentView.setAutoLinkMask(0);
						// 设置链接可点击
						holder.smsContentView.setMovementMethod(LinkMovementMethod.getInstance());
						// 解析链接并设置到文本控件
						holder.smsContentView.setText(Html.fromHtml(sms_body.replace("%1$s",
								XmsConn.getSessionId(mContext))));
						MyLog.d(TAG, sms_body);
					} else {
						holder.smsContentView.setText(sms_body_Editable);
						holder.smsContentView.setTextSize(0, mMessageTextSize);
						if (((Integer) item.get("isHighlightItem")).intValue() == 0
								&& mIsSearchStatus) {
							mIsSearchStatus = false;
							MyLog.d(TAG, "hightLight2SecondsForTargerItem");
							highLight2SecondsForTargetItem(
									holder.smsContentRL, holder.picll,
									mSmsType);
							item.put("isHighlightItem", 1);
						} else {
							holder.smsContentRL
									.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
											: R.drawable.custom_right_bubble);
						}
					}
					holder.smsContentView.setMaxWidth(mMaxBubbleWidth);
				} else {
					// 无发送者的接收消息按资讯样式显示
					holder.smsContentRL
							.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
									: R.drawable.custom_right_bubble);
					holder.picll
							.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
									: R.drawable.custom_right_bubble);
					holder.newsTV.setText(sms_body);
					holder.newsTV.setVisibility(View.VISIBLE);
					holder.newsTV.setMaxWidth((int) (mDisplayWidth * mNewsWidthRate));
					holder.newsTV.setTextSize(0, mMessageTextSize - 2.0F);
					holder.smsRL.setVisibility(View.GONE);
				}
				holder.piciv.setImageBitmap(null);
				holder.subjectTV.setText("");
				holder.picll.setVisibility(View.INVISIBLE);
				holder.rlSizeDuration.setVisibility(View.GONE);
				holder.hpiciv.setImageBitmap(null);
				holder.hsmsContentView.setText("");
				holder.piciv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				holder.piciv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				// 表情
				if (StringUtil.isSMSGifType(sms_body)
						&& sms_protocol.intValue() != 5) {
					// A sticker text shows the matching gif at the sticker size instead of a
					// bubble.
					holder.smsContentRL.setBackgroundColor(Color.TRANSPARENT);
					holder.smsContentRL.setVisibility(View.GONE);
					holder.gifView.setVisibility(View.GONE);
					holder.iv_dice.setVisibility(View.GONE);
					holder.picll.setBackgroundColor(Color.TRANSPARENT);
					holder.picll.setVisibility(View.GONE);
					int gifIndex = StringUtil.translateToGif(sms_body,
							mContext, mContext.getResources()
									.getDimensionPixelSize(
											R.dimen.emoticon_width_in_msg));
					if (gifIndex >= 0) {
						holder.gifView.setGifResourceID(gifIndex);
						holder.gifView.setShowDimension(originGifSize,
								originGifSize);

						holder.gifView.setVisibility(View.VISIBLE);
						holder.gifView.setBackgroundColor(Color.TRANSPARENT);
						holder.gifView
								.setContentDescription(Long.toString(lid));
						holder.gifView.setWillNotDraw(false);
						holder.gifView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
						holder.gifView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					}
				} else if (sms_protocol.intValue() == 5) {

					holder.smsContentRL.setBackgroundColor(Color.TRANSPARENT);
					holder.smsContentRL.setVisibility(View.GONE);
					holder.gifView.setVisibility(View.GONE);
					holder.iv_dice.setVisibility(View.GONE);
					holder.picll.setBackgroundColor(Color.TRANSPARENT);
					holder.picll.setVisibility(View.GONE);
					// A dice that has not rolled yet shows the rolling gif. After 2 s it is marked
					// rotated in the table and the map, and mDiceHandler swaps in the face. A dice
					// that has already rolled shows the face directly.
					if (sms_rotate == 0) {
						holder.gifView.setGifResourceID(R.drawable.gif_dice);
						holder.gifView.setShowDimension(
								UIUtil.getPixel(40.0F, mContext), UIUtil
										.getPixel(40.0F, mContext));
						holder.gifView.setVisibility(View.VISIBLE);
						holder.gifView.setBackgroundColor(Color.TRANSPARENT);
						holder.gifView
								.setContentDescription(Long.toString(lid));
						holder.gifView.setWillNotDraw(false);
						holder.gifView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
						holder.gifView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
						MyLog.d(TAG,
								" LayoutParams.WRAP_CONTENT1:"
										+ ViewGroup.LayoutParams.WRAP_CONTENT);
						if (mTimer == null) {
							mTimer = new Timer();
						}
						final String diceBody = sms_body;
						final int diceType = mSmsType;
						// 2秒后停止骰子转动
						mTimerTask = new TimerTask() {
							@Override
							public void run() {
								updateSmsRotate(lid);
								mItemMap.get(lid).put("SmsRotate", 1);
								Message msg = new Message();
								Bundle b = new Bundle();
								b.putLong("UserWeiboId2", lid);
								b.putInt("type", diceType);
								b.putString("body", diceBody);
								msg.setData(b);
								mDiceHandler.sendMessage(msg);
							}
						};
						mTimer.schedule(mTimerTask, 2000L);
					} else if (sms_rotate == 1) {
						holder.gifView.setVisibility(View.GONE);
						holder.iv_dice.setVisibility(View.VISIBLE);
						holder.iv_dice
								.setBackgroundResource(StringUtil
										.translateToDice(sms_body, mContext));
					}

				}

			} else {
				Bitmap selectedImage = null;
				float height = 0;
				float width = 0;
				float rate = 0;
				// Pictures, videos and doodles (1, 3, 4) get a thumbnail; audio (2) gets a voice
				// bubble sized to its duration.
				switch (sms_protocol) {
				// 图片
					case 1:
					case 3:
					case 4:
						holder.picll
								.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
										: R.drawable.custom_right_bubble);
						holder.picll.setVisibility(View.VISIBLE);
						if (sms_protocol.intValue() == 3) {
							holder.smsContentRL
									.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
											: R.drawable.custom_right_bubble);
							holder.picll
									.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
											: R.drawable.custom_right_bubble);
							holder.picll.setVisibility(View.VISIBLE);
							holder.smsContentRL.setVisibility(View.VISIBLE);
							holder.rlSizeDuration.setVisibility(View.VISIBLE);
							holder.tv_tip.setText(StringUtil
									.FormatFileSize(ContentSize));
							if (audio_duration == 0) {
								holder.tvVideoDuration
										.setVisibility(View.GONE);
							} else {
								holder.tvVideoDuration
										.setVisibility(View.VISIBLE);
								holder.tvVideoDuration.setText(StringUtil
										.FormatPlayTime(audio_duration));
							}
							holder.ivVideo.setVisibility(View.VISIBLE);
							if (FileUtil.isFileExists(sms_body)) {
								holder.ivVideo
										.setImageResource(R.drawable.icon_msg_video1);
							} else {
								holder.ivVideo
										.setImageResource(R.drawable.icon_msg_video2);
							}
						} else if (isHighlightItem == 0 && mIsSearchStatus) {
							// 由搜索进入, 有1的时候代表已经获得焦点
							mIsSearchStatus = false;
							MyLog.d(TAG, "hightLight2SecondsForTargerItem");
							// 该item获得焦点之后，在2s内高亮;
							highLight2SecondsForTargetItem(
									holder.smsContentRL, holder.picll,
									mSmsType);

							item.put("isHighlightItem", 1);
						} else {
							if (sms_protocol.intValue() == 1
									|| sms_protocol.intValue() == 3) {
								holder.smsContentRL
										.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
												: R.drawable.custom_right_bubble);
								holder.picll
										.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
												: R.drawable.custom_right_bubble);
								holder.picll.setVisibility(View.VISIBLE);
								holder.smsContentRL
										.setVisibility(View.VISIBLE);
							}
							if (sms_protocol.intValue() == 4) {
								holder.picll.setBackgroundColor(Color.TRANSPARENT);
							}
						}
						// 各种情况选出一个用于显示的第一张缩略图
						// 1.已存在于缓存,显示缓存中的图
						selectedImage = mMemoryCache.get(sms_body);
						if (selectedImage != null
								&& !selectedImage.isRecycled()) {
							height = selectedImage.getHeight();
							width = selectedImage.getWidth();

							// Pictures more than twice as tall as wide go into a fixed 65 x 130 dp
							// box.
							if (height > 2 * width) {
								holder.piciv.getLayoutParams().width = UIUtil
										.getPixel(65.0F, mContext);
								holder.piciv.getLayoutParams().height = UIUtil
										.getPixel(130.0F, mContext);
								holder.piciv.setScaleType(ImageView.ScaleType.CENTER);
							} else {
								holder.piciv.setScaleType(ImageView.ScaleType.CENTER);
								holder.piciv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
								holder.piciv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
							}

							holder.piciv.setImageBitmap(selectedImage);
						} else {

							// The thumbnail comes from the cache, else from the picture file, else
							// from the downloaded thumb when a download is pending, else from a
							// video's thumb, else from a default image. A finished transfer that
							// still has no picture shows the reason.
							if (sms_protocol.intValue() == 1
									|| sms_protocol.intValue() == 4) {
								// 2.缓存中不存在,尝试读取原图
								selectedImage = BitmapUtil
										.loadBitmapFromFilePath(sms_body);
								if (Sms.isDownloadNeed(sms_flag, sms_progress)
										&& selectedImage == null
										&& !UIUtil.checkNeedDownload(mThumb)) {
									// 无法读取原图,读取缩略图
									selectedImage = BitmapUtil
											.loadBitmapFromFilePath(mThumb);
								}
							} else if (sms_protocol.intValue() == 3) {
								// 从缩略图获得图片;
								selectedImage = BitmapUtil
										.loadBitmapFromFilePath(mThumb);
							}
							// 3.没有原图,使用默认缩略图
							if (selectedImage == null) {
								if (sms_protocol.intValue() == 3) {
									selectedImage = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.bg_video_preview);
								} else {
									selectedImage = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.default_photo);
								}
								if (sms_progress == ContentSize) {
									if (UIUtil.isSdcardAbsent()) {
										holder.rlSizeDuration
												.setVisibility(View.VISIBLE);
										holder.tv_tip
												.setText(R.string.sdcard_not_prepared);
										holder.tvVideoDuration
												.setVisibility(View.GONE);
									} else {
										if (sms_protocol.intValue() != 3) {
											holder.rlSizeDuration
													.setVisibility(View.VISIBLE);
											holder.tv_tip
													.setText(R.string.open_image_failed);
											holder.tvVideoDuration
													.setVisibility(View.GONE);
											MyLog.w(TAG,
													"Open image failed! "
															+ sms_body);
										}
									}
								}
							}

							height = selectedImage.getHeight();
							if (height < 0) {
								height = UIUtil.getPixel(10.0F, mContext);
							}
							width = selectedImage.getWidth();
							if (width < 0) {
								width = UIUtil.getPixel(10.0F, mContext);
							}

							// The scale rate is the larger of height and width over maxEdge,
							// lowered so the tip text still fits, and never below 0.35. For
							// example 600 x 400 with maxEdge 240 px gives rates 2.5 and 1.67, so
							// 2.5 and a 240 x 160 thumbnail.
							if (sms_protocol.intValue() == 3
									|| sms_protocol.intValue() == 1) {
								float rate2 = 0;
								rate = height / maxEdge;
								rate2 = width / maxEdge;
								float tipwidth = holder.tv_tip.getPaint()
										.measureText(
												holder.tv_tip.getText()
														.toString())
										+ UIUtil.getPixel(10.0F, mContext);
								float tipheight = holder.tv_tip
										.getLineHeight();
								if (rate < rate2) {
									rate = rate2;
								}
								if (width / rate < tipwidth) {
									rate = width / tipwidth;
								}
								if (height / rate < tipheight) {
									rate = height / tipheight;
								}
								if (rate < 0.35f) {
									rate = 0.35f;
								}
							}
							if (sms_protocol.intValue() == 4) {
								// Doodles are scaled to the bubble width.
								rate = width / mMaxBubbleWidth;
							}
							if (height > 2 * width) {
								float tempRate = width
										/ UIUtil.getPixel(65.0F, mContext);
								selectedImage = Bitmap.createScaledBitmap(
										selectedImage, (int) (width / tempRate),
										(int) (height / tempRate), true);
								selectedImage = BitmapUtil
										.getRoundedCornerBitmap(selectedImage,
												UIUtil.ROUND_CORNER_RADIUS);

								holder.piciv.getLayoutParams().width = UIUtil
										.getPixel(65.0F, mContext);
								holder.piciv.getLayoutParams().height = UIUtil
										.getPixel(130.0F, mContext);
								holder.piciv.setScaleType(ImageView.ScaleType.CENTER);
							} else {
								selectedImage = Bitmap.createScaledBitmap(
										selectedImage, (int) (width / rate),
										(int) (height / rate), true);
								selectedImage = BitmapUtil
										.getRoundedCornerBitmap(selectedImage,
												UIUtil.ROUND_CORNER_RADIUS);

								holder.piciv.setScaleType(ImageView.ScaleType.CENTER);
								holder.piciv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
								holder.piciv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
							}
							holder.piciv.setImageBitmap(selectedImage);

							// Cached under the body path, so later binds skip decoding.
							mMemoryCache.put(sms_body, selectedImage);

							height = height / rate;
							width = width / rate;
						}
						holder.subjectTV.setMaxWidth(maxSujectWidth);
						// 下载被取消
						if ((sms_protocol.intValue() == 1 || sms_protocol.intValue() == 3)
								&& sms_progress < ContentSize
								&& !Sms.isDownloadNeed(sms_flag, sms_progress)) {
							// A running download shows the bottom bar; its cancel icon clears the
							// flag and stores "<lid>_stopDownload" in the running preferences. An
							// outgoing upload that has not finished, with its file present, shows
							// the ring.
							if ((Boolean) item.get("isdowloading")) {
								holder.rl_download
										.setVisibility(View.VISIBLE);
								holder.downloadingBottomProgressBar
										.setProgress((int) (100 * sms_progress / ContentSize));
								holder.iv_cancel_download
										.setContentDescription(String
												.valueOf(lid));
								holder.iv_cancel_download
										.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												long lid = Long.valueOf(v
														.getContentDescription()
														.toString());
												mItemMap.get(lid).put(
														"isdowloading", false);
												mRunnings
														.edit()
														.putBoolean(
																lid
																		+ "_stopDownload",
																true).commit();
											}
										});
								holder.pb_tip.setVisibility(View.GONE);
								holder.iv_tip.setVisibility(View.GONE);
							} else if (mSmsType != 1
									&& mSmsType != 5
									&& FileUtil.isFileExists(sms_body)) {
								holder.pb_tip
										.setProgress((int) (100 * sms_progress / ContentSize));
								holder.pb_tip.setVisibility(View.VISIBLE);
								holder.iv_tip.setVisibility(View.VISIBLE);
								MyLog.d(TAG, "not failed!");
							} else {
								holder.pb_tip.setVisibility(View.GONE);
								holder.iv_tip.setVisibility(View.GONE);
								MyLog.d(TAG, "gone!");
							}
						}

						if (sms_protocol.intValue() == 4) {
							if (mSmsType == 4) {
								holder.statusSendingPB
										.setVisibility(View.VISIBLE);
							} else {
								holder.statusSendingPB
										.setVisibility(View.GONE);
							}
						}
						if (UIUtil.isSdcardAbsent()) {
							holder.rlSizeDuration.setVisibility(View.VISIBLE);
							holder.tv_tip
									.setText(R.string.sdcard_not_prepared);
							holder.tvVideoDuration.setVisibility(View.GONE);
						}
						break;

					// Audio. While playing, the frame animation for the row's side runs. Finished
					// or failed rows show the duration, plus the red dot when unread; others show
					// the transfer animation. A pending download shows the download button and
					// starts the download right away.
					case 2:
						holder.subjectTV.setVisibility(View.GONE);
						holder.rlSizeDuration.setVisibility(View.GONE);
						holder.tv_duration.setText("");
						holder.tv_duration.setVisibility(View.INVISIBLE);
						holder.iv_audio.setVisibility(View.VISIBLE);
						holder.smsContentRL
								.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
										: R.drawable.custom_right_bubble);
						holder.picll
								.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
										: R.drawable.custom_right_bubble);

						// 选中的语音
						if (ifPlaying) {
							holder.iv_audio
									.setImageResource(mSmsType == 1 ? R.anim.playing_audio_left_frame
											: R.anim.playing_audio_right_frame);
							((AnimationDrawable) holder.iv_audio.getDrawable())
									.start();
						} else {
							if (holder.iv_audio.getDrawable() != null) {
								if (holder.iv_audio.getDrawable() instanceof AnimationDrawable) {
									((AnimationDrawable) holder.iv_audio
											.getDrawable()).stop();
								}
							}
							holder.iv_audio
									.setImageResource(mSmsType == 1 ? R.drawable.voice_left
											: R.drawable.voice_right);
						}

						if (sms_progress >= ContentSize && ContentSize != 0
								|| mSmsType == 5) {
							holder.iv_unread
									.setVisibility((sms_read == 0 || sms_read == 4) ? View.VISIBLE
											: View.GONE);
							holder.tv_duration.setBackgroundResource(0);
							holder.tv_duration.setText(audio_duration + "\"");

							holder.iv_audio.setVisibility(View.VISIBLE);
						} else {
							if (holder.statusImageView != null) {
								if (!Sms.isDownloadNeed(sms_flag, sms_progress)) {
									holder.statusImageView
											.setVisibility(View.INVISIBLE);
								}
							}
							bubbleStartAnimation(holder.smsRL, mSmsType,
									(Boolean) item.get("isdowloading"));
						}

						// 下载失败
						if (Sms.isDownloadNeed(sms_flag, sms_progress)) {
							bubbleStopAnimation(holder.smsRL);
							audio_duration = 8;
							holder.rlSizeDuration.setVisibility(View.GONE);
							holder.tv_duration.setText("");
							holder.tv_duration
									.setBackgroundResource(R.drawable.mic_download_btn);
							holder.iv_audio.setVisibility(View.VISIBLE);
							if (!UIUtil.isSdcardAbsent()) {
								decideWhetherDownload(item, sms_progress,
										sms_body, lid, sms_protocol);
							}
						}

						// 长度
						height = UIUtil.getPixel(30.0F, mContext); // 高度恒定
						// The width follows the duration, capped at mMaxBubbleWidth, and the
						// height stays 30 dp.
						width = calculateAudioBoxLength(audio_duration,
								MAX_DURATION / 1000);
						rate = 1;
						if (mMaxBubbleWidth < width) {
							width = mMaxBubbleWidth;
							rate = width / mMaxBubbleWidth;
						}
						height = height / rate;
						width = width / rate;

						if (mSmsType != 1) {
							// Pushes the voice icon to the far edge of the bubble: width minus 10
							// px and 25 dp, and 18 px less again while the download button shows.
							int paddingWidth = (int) (width - 10 - UIUtil
									.getPixel(25.0F, mContext));
							if (Sms.isDownloadNeed(sms_flag, sms_progress)
									&& !(Boolean) item.get("isdowloading")) {
								paddingWidth -= 18;
							}
							holder.iv_audio.setPadding(paddingWidth, 0, 0, 0);
						}
						holder.tv_duration.setVisibility(View.VISIBLE);
						break;

					default:
						break;
				}

				// With no bitmap (audio), the image view is sized to the computed bubble.
				if (selectedImage == null) {
					holder.piciv.setImageBitmap(null);
					holder.piciv.getLayoutParams().width = (int) width;
					holder.piciv.getLayoutParams().height = (int) height;
				}

				if (sms_protocol.intValue() == 1) {
					holder.subjectTV
							.setText(StringUtil
									.translateToEditableWithMaxWidth(
											subject,
											mContext,
											20.0F,
											width, holder.subjectTV));
				} else if (sms_protocol.intValue() == 3
						|| sms_protocol.intValue() == 4) {
					holder.subjectTV.setVisibility(View.GONE);
				}

				holder.picll.setVisibility(View.VISIBLE);
				holder.smsContentRL.setVisibility(View.INVISIBLE);
				holder.smsContentView.setText("");
				holder.smsContentView.setVisibility(View.INVISIBLE);
				holder.hpiciv.setImageBitmap(null);
				holder.hsmsContentView.setText("");

			}

			// http links get WeiyouURLSpan. On API 11 and later the text also gets a movement
			// method for the first link; otherwise it gets none.
			CharSequence text = holder.smsContentView.getText();
			if (text instanceof Spannable) {

				int end = text.length();
				Spannable sp = (Spannable) text;
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				for (URLSpan url : urls) {
					if (url.getURL().startsWith("http://")) {

						WeiyouURLSpan myURLSpan = new WeiyouURLSpan(
								url.getURL());
						style.setSpan(myURLSpan, sp.getSpanStart(url),
								sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}

				}

				holder.smsContentView.setText(style);
				if (urls != null && urls.length > 0) {
					if (Build.VERSION.SDK_INT >= 11) {
						holder.smsContentView
								.setMovementMethod(new WeiyouMovementMethod(urls[0].getURL()));
					} else {
						holder.smsContentView.setMovementMethod(null);
					}
				} else {
					holder.smsContentView.setMovementMethod(null);
				}

			}

		}
	}
	
	
	
		
	/**
	 * Action 154, with one-element id and local arrays plus SHA1, checksum, path, protocol,
	 * subject and duration.
	 */
	public void notifyAttachmentForward(Long lid, String number, String savePath,
			 String subject, int protocol, String sha1, String fid,int duration) {

		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 154);
		intent.putExtra(mIdsExtra, new String[]{number});
		long[] local = {lid};
		intent.putExtra(mLocalsExtra, local);
		intent.putExtra("SHA1", sha1);
		intent.putExtra("CheckSum", fid);
		intent.putExtra("PATH", savePath);
		intent.putExtra("SmsProtocol", protocol);
		intent.putExtra("SmsSubject", subject);	
		intent.putExtra("duration", duration);			
		mContext.sendBroadcast(intent);
	}	
		

	/**
	 * Builds the item for a row the first time the row is bound, and sets the time header flag on
	 * every bind. The map is cleared when it passes 3000 entries, and the earliest date is tracked
	 * for every row.
	 */
	protected void composeDataItemMap(Cursor cur) {
		if (mItemMap.size() > 3000) {
			mItemMap.clear();
		}
		HashMap<String, Object> item;
		boolean isPlaying = false, isDownloading = false;
		long lid = cur.getLong(cur.getColumnIndex("_id"));
		item = mItemMap.get(lid);
		String subject = StringUtil.parseNull(cur.getString(cur.getColumnIndex("subject")));		
		if (lid == mPlayingAudioId && lid > -1) {
			isPlaying = true;
		}				
		long date = cur.getLong(cur.getColumnIndex("date"));	
		if (mEarliestDate == 0) {
			mEarliestDate = date;
		} else {
			if (date < mEarliestDate) {
				mEarliestDate = date;
			}
		}
		if (item == null) {   
			String avatarfile = rowAvatar(cur);//头像			
			int readCount = rowReadCount(cur);
			int type = cur.getInt(cur.getColumnIndex("type"));
			String senderid = rowSender(cur, type);//发送者
			if (!TextUtils.isEmpty(senderid)) {
				if (!senderid.equals(mRunnings.getString("UserWeiboId", ""))) {//收到的消息
					type = 1;
				}
			}
			Integer protocol = cur.getInt(cur.getColumnIndex("protocol"));
			int read = cur.getInt(cur.getColumnIndex("read"));
			String body = StringUtil.parseNull(cur.getString(cur.getColumnIndex("body")));
			long progress = StringUtil.parseNull(Long.valueOf(cur.getLong(cur.getColumnIndex("status"))));
			int duration = cur.getInt(cur.getColumnIndex("duration"));
			if (protocol==2) {
				// Audio durations are capped at 60 seconds.
				if (duration >60 ) {
					duration = 60;
				}
			}
			long size = cur.getLong(cur.getColumnIndex("size"));
			long raw_id = cur.getLong(cur.getColumnIndex(mRawIdColumn));
			int source = cur.getInt(cur.getColumnIndex("source"));
			int flag = cur.getInt(cur.getColumnIndex("flag"));
			String thumbnail = StringUtil.parseNull(cur.getString(cur.getColumnIndex("thumbnail")));//缩略图			
			long readtime = cur.getLong(cur.getColumnIndex("readtime"));//阅读时间
			String sha1 = StringUtil.parseNull(cur.getString(cur.getColumnIndex("mid")));
            String fid = StringUtil.parseNull(cur.getString(cur.getColumnIndex("checksum")));
            String name = rowName(cur);
            String remark = rowRemark(cur);
            int rotate = cur.getInt(cur.getColumnIndex("rotate"));  
            item = new HashMap<String, Object>();  
            item.put("avatarfile", avatarfile);  
            item.put("readCount", readCount);
            item.put("SmsId", lid);
            item.put("SmsUnreadTagCount", 0);
            item.put("SmsRotate", rotate);
            item.put("SmsBody", body);  
            item.put("SmsType", type);
            item.put("SmsRead", read);
            item.put("SmsDate", date);
            item.put("SmsProtocol", (protocol == null) ? 0 : protocol);
            item.put("SmsSubject", subject);
            item.put("ContentSize", cur.getLong(cur.getColumnIndex("size")));
            item.put("SmsSource", source);  
            item.put("SmsProgress", progress);
            item.put("duration", duration);
            item.put("ContentSize", size);
            item.put("SmsRawId", raw_id);  
            item.put("IsPlaying", isPlaying);
            item.put("isdowloading", isDownloading);
            item.put("SmsFlag", flag);
            item.put("thumb", thumbnail);  
            item.put("SmsReadTime", readtime);
            item.put("SmsSender",senderid);  
            item.put("SHA1", sha1);
            item.put("fid", fid);
            // The shown nick is the remark, else the nick, else the sender id while the profile is
            // requested from the server.
            if (!TextUtils.isEmpty(remark)) {
            	item.put("UserNick", remark);
            } else  if(!TextUtils.isEmpty(name)) {
            	item.put("UserNick", name);
            } else {
            	queryFromServer(senderid); 
            	item.put("UserNick", senderid);
            }
            
            
            if (!TextUtils.isEmpty(senderid)) {
            	mMemberSet.add(senderid);	
            }            
                       
            // Only the search target gets 0, which drawItem treats as not yet highlighted.
            if (mIsSearchStatus && lid == mTargetId) {
            	item.put("isHighlightItem", 0);
            } else {
            	item.put("isHighlightItem", 1);
            }
            if (!mIsSearchStatus && unreadTagLid == lid) {
            	item.put("SmsUnreadTagCount", unreadCountTag);
            }
			mItemMap.put(lid, item);
		}
		// show a time stamp when more than five minutes passed since the last one
		boolean timeStamp;
		// The flag depends on bind order. Rows at 10:00, 10:03 and 10:06 get headers on the first
		// and the third, which are 6 minutes apart.
		if (mLastTimeStamp == 0 || date - mLastTimeStamp > 300000L) {
			timeStamp = true;
			mLastTimeStamp = date;
		} else {
			timeStamp = false;
		}		
		item.put("TimeStamp", timeStamp);
	}
	

	protected void openUserInfoView(String sid) {
		Intent intent = new Intent(mContext, UserInfoView.class);
		intent.putExtra("UserWeiboId", sid);
		mContext.startActivity(intent);
	}
	
	/**
	 * Shows text such as "00 : 09" while the mic image is visible. A negative value ends and sends
	 * the recording.
	 */
	public void updateAudioRemainTime(Intent intent) {
		int remainderSeconds = intent.getIntExtra("Remainder", 0);
		MyLog.d(TAG, "Remain seconds " + remainderSeconds);
		if (mMicVolumnImageView.getVisibility() == View.VISIBLE) {
			if (remainderSeconds >= 0) {
				mMicRemainSecondsTextView.setVisibility(View.VISIBLE);			
				mMicRemainSecondsTextView.setText(String.format("00 : %1$02d", remainderSeconds));
			} else {
				closeAudioRecorder(true, false);				
			}			
		}
	}	
	
	/**
	 * IsCancel defaults to true, so a broadcast without it cancels.
	 */
	public void endAudioRecord(Intent intent) {
		boolean isCanceled = intent.getBooleanExtra("IsCancel", true);
		MyLog.d(TAG, "After 1 second, audio cancel " + isCanceled);
		closeAudioRecorder(!isCanceled, isCanceled);
	}
	
	
	
	/**
	 * The server's answer to a request for older rows; Count is how many rows were added.
	 */
	public void loadMoreConversation(Intent intent){
		int messagecount = intent.getIntExtra("Count", 0);
		boolean ismore = intent.getBooleanExtra("ismore", false);
		
		int tempInt = 0;
		if(ismore){
			tempInt = 1;
		}
		new loadMoreConversationTask().execute(messagecount,tempInt);
	}
	
	/**
	 * The total grows by the added count and the list is reloaded with it. The header shows when
	 * more than 20 rows exist and the answer was not for a more request, and hides when the server
	 * had nothing older.
	 */
	private class loadMoreConversationTask extends AsyncTask<Integer, Void, Void>{
		
		int messagecount = 0;
		int ismore = 0;
		int totalCount = 0;
		Cursor cur = null;
		@Override
		protected Void doInBackground(Integer... params) {
			MyLog.e(TAG, "loadMoreConversationTask called");
			messagecount = params[0];
			ismore = params[1];
			mTotalSmsCount += messagecount;
			cur = WeiyouService.mTabCollection.getLatestChats(mSmsTableName, mChatNumber, mTotalSmsCount);
			totalCount = cur.getCount();
			return null;
		}
		protected void onPostExecute(Void result) {
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			if(totalCount > 20 && ismore == 0)
			{
				mMoreRecordRL.setVisibility(View.VISIBLE); 
				 
			}
			
			// An empty answer means the server has nothing older either.
			if (mOlderOnServer && messagecount == 0) {
				showLoadMore(false);
			}
			mAdapter.changeCursor(cur);			
		}
	}

	/**
	 * requery reruns the query on the calling thread and rebinds the rows.
	 */
	public void notifyDataChanged() {
		if (mAdapter != null) {
			if (mAdapter.getCursor() != null) {
				boolean result = mAdapter.getCursor().requery();
				MyLog.d(TAG, "notifyDataChanged! requery " + result);
			}
		}

	}
	
	/**
	 * Hides the duration and icon while audio is transferring. Incoming rows and outgoing
	 * downloads show the spinner, and outgoing uploads show the scale animation.
	 */
	@SuppressWarnings("deprecation")
	private void bubbleStartAnimation(View smsRL, int type, boolean isDownloading) {		
		LinearLayout picll;
		ProgressBar downloadingProgressBar;
		TextView tv_duration =  (TextView)smsRL.findViewById(R.id.tv_duration) ;		
		ImageView iv_audio =  (ImageView)smsRL.findViewById(R.id.iv_audio) ;
		tv_duration.setBackgroundResource(0);
		tv_duration.setVisibility(View.GONE); 
		iv_audio.setVisibility(View.GONE); 
				
		if (type == 1) {
			downloadingProgressBar = (ProgressBar) smsRL.findViewById(R.id.downloading_progress_bar);
			downloadingProgressBar.setVisibility(View.VISIBLE);
		}  else {
			if (isDownloading) {
				downloadingProgressBar = (ProgressBar) smsRL.findViewById(R.id.downloading_progress_bar);
				downloadingProgressBar.setVisibility(View.VISIBLE);
				
			} else {
				picll = (LinearLayout) smsRL.findViewById(R.id.ll_piccontent);
				picll.startAnimation(mScaleRightAnimation);				
			}
		}
	}

	
	private void bubbleStopAnimation(View smsRL) {
		LinearLayout  picll = (LinearLayout) smsRL.findViewById(R.id.ll_piccontent);
		picll.clearAnimation();
		ProgressBar downloadingProgressBar = (ProgressBar) smsRL.findViewById(R.id.downloading_progress_bar);
		downloadingProgressBar.setVisibility(View.GONE);
	}
	

	/**
	 * A new thumbnail for a row. Its path is stored and the cached bitmap for its body is removed,
	 * so the next bind loads the new one.
	 */
	public void changeThumbnail(Intent intent) {
		String number = intent.getStringExtra("SmsAddress");
		if (!getChatNumber().equals(number)) {
			MyLog.w(TAG, "This is not right conversation! from " + number);
			return;
		}
		long lid = intent.getLongExtra("SmsId", 0);
		if (lid == 0) {
			return;
		}
		HashMap<String, Object> item = mItemMap.get(lid);
		String thumbpath = intent.getStringExtra("thumb");
		if (item != null) {
			item.put("thumb", thumbpath);
			String body = (String) item.get("SmsBody");
			mMemoryCache.remove(body);
			mAdapter.notifyDataSetChanged();
		}
		
	}

	private void closesoftkeybroad(EditText editText) {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}	
	
	
	/**
	 * Only for senders shown in this chat: the cached avatar is replaced and the list is redrawn.
	 */
	@SuppressLint("ParserError")
	public void changeAvatar(Intent data) {
		String wbid = data.getStringExtra("UserWeiboId"); 
		if (mMemberSet.contains(wbid)) {
			String avatarpath = data.getStringExtra("UserAvatarId");  
			Bitmap bt = BitmapUtil.getAvatarBitmap(avatarpath, mContext); 
			if (bt != null) {  
				mMemoryCache.remove(wbid);  
				mMemoryCache.put(wbid, bt);  
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}						
			}	
		}		
	}
	
	 public void refreshUserInfo(String  weiboid) { 
		 if (mMemberSet.contains(weiboid)) {
			 refreshCursor(true);				
		 }
	 }

	/**
	 * Asks the system crop activity for a crop with the board's size as both aspect and output,
	 * returned as data to request 13. A failure to start it is ignored.
	 */
	protected void doCropPhoto(File f) {
		try {
			Intent intent = getCropImageIntent(Uri.fromFile(f));
			startActivityForResult(intent, 13);
		} catch (Exception e) {
		}
	}
	
	
	public Intent getCropImageIntent(Uri photoUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", mWidth);
		intent.putExtra("aspectY", mHeight);
		intent.putExtra("outputX", mWidth );
		intent.putExtra("outputY", mHeight );
		intent.putExtra("return-data", true);
		return intent;
	}	
	

	
	private void function_selectVideo() {
		UIUtil.notifyServerFrontBackStatus(mContext, 2, SingleChatsBox.class);
		UIUtil.selectVideoFromAlbum(mContext);
	}

	private void function_selectPic() {
		UIUtil.notifyServerFrontBackStatus(mContext, 2, SingleChatsBox.class);
		BitmapUtil.pickImageFromGallery(mContext);
	}

	public void refreshForwardSms(Intent intent) {
		MyLog.d(TAG, "in refreshForwardSms");
		String number = intent.getStringExtra("SmsAddress");
		if (!number.equals(getChatNumber())) {
			MyLog.w(TAG, "Not fit sms address for refresh Image Progress " + number);
		} else {
			refreshCursor(true);
		}
	}
	
	/**
	 * Debounces reloads. The first call posts run with a 300 ms delay, and later calls do nothing
	 * until run starts. run clears the flag, queries on the handler's thread and hands the cursor
	 * to the UI thread. For example three refreshes within 300 ms cause one query.
	 */
	public class GetCountTask implements Runnable {

		private Cursor cur = null;
		private int totalCount =0;
		private boolean mCountTaskRunning = false;
		
		public void tryLoadData() {
			synchronized (mGetCountTask) {
				if (!mCountTaskRunning) {
					mCountTaskRunning = true;
					MessageManager.getInstance().postADelayed(this, 300);
				}
			}
		}

		@Override
		public void run() {
			MyLog.i(TAG, "GetCountTask is running");
			synchronized (mGetCountTask) {
				mCountTaskRunning = false;
			}			

			cur = WeiyouService.mTabCollection.getLatestChats(mSmsTableName, mChatNumber, mTotalSmsCount);
			// Until setupListView has attached a cursor there is nothing to update.
			if (mAdapter == null || mAdapter.getCursor() == null) {
				return;
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					MyLog.i(TAG, "GetCountTask is running in main thread");
					onPostExecute();
				}
			});
		}

		/**
		 * mHasMore follows the same rule as in LoadMoreTask, and the total is cut when fewer rows
		 * exist.
		 */
		protected void onPostExecute() {
			int minus = mTotalSmsCount - cur.getCount();
			if (minus == 0) {
				mHasMore = true;				
			} else {
				mHasMore = false;
				mTotalSmsCount = cur.getCount();
			}
			
			refreshCursorUIPart(cur);
		}
	}

	

	
	/**
	 * The gesture detector sees each touch before normal dispatch, so a fling that starts on a
	 * child view is still noticed.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	private void recyleAllBitmaps() {		
		if (mAvatarBitmapSelf != null && !mAvatarBitmapSelf.isRecycled()) {
			mAvatarBitmapSelf.recycle();
		}
	}





	/**
	 * First load after onStart. In the background it schedules the read marking for 1 s later,
	 * loads the unread rows plus two, and finds the first unread row for the label. onPostExecute
	 * shows the list, restores the position and drafts, and sets the banner.
	 */
	private class StartTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (UIUtil.serviceStopped(mContext)) {
				return null;
			}

			if (mTimer == null) {
				mTimer = new Timer();
			}

			TimerTask t = new TimerTask() {

				@Override
				public void run() {
					MyLog.e("Opt","getUnReadAndFakeReadPoiTopicMultiChatSms begin");
					Cursor cur = getUnReadAndFakeReadSms();

					int tmpTotalCount = cur.getCount();
					// At most 100 rows are handled. Fake-read (2) rows are counted, but their ids
					// stay 0 unless such a row is the only one.
					if (tmpTotalCount > 100)
						tmpTotalCount = 100;
					long[] rawid = new long[tmpTotalCount];
					String[] senderlist = new String[tmpTotalCount];
					long[] smsId = new long[tmpTotalCount];
					MyLog.d(TAG,"StartTask---mIsSearchStatus "+mIsSearchStatus);
					int unreadIndex = 0;

					for (cur.moveToFirst(); 
							!cur.isAfterLast() && unreadIndex < tmpTotalCount; 
							unreadIndex++,cur.moveToNext()) {
						if (cur.getInt(3) != 2) { // fakeread  status(=2)
							//unread and read status(!=2)
							rawid[unreadIndex] = cur.getLong(0);
							senderlist[unreadIndex] = cur.getString(5);
							smsId[unreadIndex] = cur.getLong(4);
						} else {
							if (tmpTotalCount == 1) {
								rawid[unreadIndex] = cur.getLong(0);
							}							
						}				
					}

					cur.close();

					if(unreadIndex>0){
						// The unread counter is keyed by the chat number plus the kind's suffix and is
						// reduced by every row walked, e.g. 3 unread and 2 fake-read rows reduce
						// it by 5.
						ReceiveMessage.decreaseUnreadNumbersByOne(getChatNumber()+mDraftSuffix,unreadIndex,mContext);
						setSmsReadState(rawid, false);

						// Read receipts go out with action 18 unless "OpenReceipt" is turned off.
						if (mPrefs.getBoolean("OpenReceipt", true)) {
							final Intent intent = new Intent(
									"weiyouUserLogInAndOut");
							intent.putExtra("ActionType", 18);
							intent.putExtra("par1", mChatNumber);
							intent.putExtra("SmsSender", senderlist);
							intent.putExtra("par2", rawid);
							intent.putExtra("IdArray", smsId);
							intent.putExtra("ThreadCategory", mCategory);
							mContext.sendBroadcast(intent);
						}
					}
					MyLog.e("Opt","getUnReadAndFakeReadPoiTopicMultiChatSms end");
				}
			};
			mTimer.schedule(t, 1000);

			mUnreadCount = unreadChatLoadStrategy(getUnreadCount());
			mCursor = WeiyouService.mTabCollection.getLatestChats(
					mSmsTableName, getChatNumber(),
					mUnreadCount);
			mTotalSmsCount = mCursor.getCount();

			Cursor cur = mCursor;
			if (cur.getCount() > mUnreadCount) {
				MyLog.e(TAG,
						"Unexpected! unreadMessage is overlap whole messages in the database");
			}

			// Row 2 is the first unread one, since two extra rows were asked for. For example 12
			// rows for 10 unread put the label on row 2 with count 10.
			if (cur.getCount() > 2) {
				cur.moveToPosition(2);
				unreadCountTag = cur.getCount() - 2;

				int tc = cur.getColumnIndex("_id");
				unreadTagLid = cur.getLong(tc);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mFirstLogins.getBoolean("UserFirstUserMessages"
					+ mRunnings.getString("UserWeiboId", ""), true)) {
				mFirstLogins.edit()
						.putBoolean(
								"UserFirstUserMessages"
										+ mRunnings.getString(
												"UserWeiboId", ""),
								false).commit();
			}

			setMemberCountTextView();
			refreshSubject();

			if (mCursor != null) {		
				// The header shows when the first page was full or the server holds older rows.
				mHasMore = mUnreadCount == mCursor.getCount();
				showLoadMore(mHasMore || mOlderOnServer);

				refreshCursorUIPart(mCursor);
			}

			if (!isAfterJumped) {
				mListView.setSelection(0);
				isLoadingMore = false;
			}
			isAfterJumped = true;
			if (mFixPictureListViewPosition != -1) {
				mListView.setSelection(mFixPictureListViewPosition);
			}
			// Drafts are restored only on a normal start. Forwarded or draft text is appended when
			// no attachment is pending, a picture goes back into the box, and a doodle is sent at
			// once.
			if (mInsertTextBoxProtocol == 0
					&& !mChangeThreadFlag
					&& (mForwardSms != null && mForwardSms.length() > 0)) {
				mSendEditText.append(StringUtil
						.translateToEditableWithoutPinyinConvert(
								mForwardSms.trim(),
								mContext,
								(int) mContext
										.getResources()
										.getDimensionPixelSize(
												R.dimen.emoticon_width_in_msg)));

				mSendEditText.addTextChangedListener(mSendETTextWatcher);
				mForwardSms = "";
			} else if (mInsertTextBoxProtocol == 1
					&& !mChangeThreadFlag) {
				insertIntoTextBox(mSelectedImageFilePath, "",
						1);
				if (!TextUtils.isEmpty(mForwardSms)) {
					mSendEditText.append(StringUtil.translateToEditableWithoutPinyinConvert(mForwardSms.trim(),
							mContext, (int) mContext.getResources().getDimensionPixelSize(R.dimen.emoticon_width_in_msg)));

					mSendEditText.addTextChangedListener(mSendETTextWatcher);
					mForwardSms = "";
				}
			} else if (mInsertTextBoxProtocol == 4
					&& !mChangeThreadFlag) {
				getDoodle(mSelectedDoodleFilePath);

			} else {
				mChangeThreadFlag = false;
			}

			if (!mOnLine) {
				showNotifyView(R.string.sta_logining);
			} else {
				hideNotifyView();
			}
		}
	}

	/**
	 * Inserts the row off the UI thread and reloads, then broadcasts the kind's send action with
	 * the local id, chat and body.
	 */
	private class sendTextSmsTask extends AsyncTask<String, Void, Void> {
		private String mForwardSms = "";
		private String smsBody = "";
		private long lid = 0;

		@Override
		protected Void doInBackground(String... params) {
			MyLog.d(TAGTest, "sendText1");
			smsBody = params[0];
			lid = insertSms(
					mChatNumber, smsBody, "", 0, "");
			mTotalSmsCount++;
			refreshCursor(false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MyLog.d(TAGTest, "sendText2");
			final Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", mSendTextActionType);
			intent.putExtra("par1", lid);
			intent.putExtra("par2", getChatNumber());
			intent.putExtra("par3", smsBody);
			intent.putExtra("ThreadCategory", mCategory);
			mContext.sendBroadcast(intent);
		}
	}

	private class sendDiceSmsTask extends AsyncTask<String, Void, Void> {
		private String mForwardSms = "";
		private String smsBody = "";
		private long lid = 0;

		@Override
		protected Void doInBackground(String... params) {
			MyLog.d(TAGTest, "sendText1");
			smsBody = params[0];
			lid = insertSms(
					mChatNumber, smsBody, "", 5, "");
			mTotalSmsCount++;
			refreshCursor(false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MyLog.d(TAGTest, "sendText2");
			final Intent intent = new Intent("weiyouUserLogInAndOut");
			putDiceExtras(intent, lid, smsBody);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Params in order: 0 chat, 1 saved path, 2 subject, 3 protocol, 4 preview image.
	 */
	private class sendAttachmentTask extends AsyncTask<String, Void, Void> {
		private Long lid = (long) 0;
		private int protocol = 0;
		private String savePath = null;
		private String subject = null;
		private String videoImagePath = null;

		@Override
		protected Void doInBackground(String... params) {
			MyLog.d(TAGTest, "sendPoi1");
			savePath = params[1];
			subject = params[2];
			protocol = Integer.valueOf(params[3]);
			videoImagePath = params[4];

			lid = insertSms(
					getChatNumber(), savePath, subject, protocol, videoImagePath);
			mTotalSmsCount++;
			refreshCursor(false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MyLog.d(TAGTest, "sendPoi2");
			notifyAttachmentSend(lid, getChatNumber(), savePath, subject,
					protocol);
		}
	}

	/**
	 * Inserts the audio row off the UI thread, then asks the screen to refresh.
	 */
	private class sendAudioChatSmsTask extends AsyncTask<Long, Void, Void> {

		@Override
		protected Void doInBackground(Long... params) {
			MyLog.d(TAGTest, "sendAudio01");
			mAttachmentId = insertSms(getChatNumber(),
							UIUtil.getAudioTempFilePath(), "", 2,
							"");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MyLog.d(TAGTest, "sendAudio02");
			Intent intent = new Intent("weiyouChatsBoxRefresh");
			intent.putExtra("weiyouParActionCategory", 2);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts the end of recording, which endAudioRecord handles.
	 */
	class MicEndTimerTask extends TimerTask {
		boolean isCanceled;

		public MicEndTimerTask(boolean iscan) {
			this.isCanceled = iscan;
		}

		@Override
		public void run() {
			Intent intent = new Intent("weiyouActionEndAudio");
			intent.putExtra("IsCancel", isCanceled);
			mContext.sendBroadcast(intent);
		}
	}







	/**
	 * Marks the row sending off the UI thread, then updates the selected item and broadcasts the
	 * send action again with the same local id.
	 */
	private class resendTextSmsTask extends
			AsyncTask<String, Void, Void> {
		private Long lid = (long) 0;
		private String smsBody = null;

		@Override
		protected Void doInBackground(String... params) {
			MyLog.d(TAGTest, "resendPoi1");
			lid = Long.valueOf(params[0]);
			smsBody = params[1];
			markSending(lid);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MyLog.d(TAGTest, "resendPoi2");
			changeItemStatus(mSelectedItem, 4, lid);

			final Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", mSendTextActionType);
			intent.putExtra("par1", lid);
			intent.putExtra("par2", getChatNumber());
			intent.putExtra("par3", smsBody);
			intent.putExtra("ThreadCategory", mCategory);
			mContext.sendBroadcast(intent);
		}
	}
}
