/*
 * Shows the conversation threads as a list, one row per thread, and routes taps to the matching
 * chat, detail or feature screen. Each refresh queries WeiyouService.mTabCollection for a threads
 * cursor. composeDataItemMap copies every row into mItemMap, keyed by StringUtil.encodeId of
 * address and category, and fills the avatar bitmap cache. ThreadsListAdapter.bindView then draws
 * rows from those entries rather than straight from the cursor. Public callbacks such as
 * changeOnLine, updateSmsStatus and changeAvatar take a broadcast Intent, and requests to the
 * service go out as "weiyouUserLogInAndOut" broadcasts carrying an ActionType. A top notice
 * reports offline, reconnecting or profile-update states, animated by java.util.Timer tasks that
 * hop back to the UI thread.
 */
package com.weibo.messenger.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.ConnectionController;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.DateUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.PullDownView;
import com.weibo.messenger.view.holder.ThreadItemHolder;
import com.weibo.messenger.view.wish.WishSettingView;
import com.weibo.messenger.view.wish.WishThreadView;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements PullDownView.UpdateHandle so the pull-down header can call onUpdate; setupListView
 * registers this activity with setUpdateHandle(this).
 */
public class ThreadsView extends AbstractView implements
        com.weibo.messenger.view.component.PullDownView.UpdateHandle {


    /**
     * Null until setupListView runs with the service running. notifyAdapterDataChanged uses that
     * null to build the list late, and composeDataItemMap reads the current search filter from it.
     */
    private ThreadsListAdapter mAdapter;
    /**
     * Bounds of the close-button drawable in dp, converted with UIUtil.getPixel in setupListView:
     * 43 wide by 26 high.
     */
    private final static float SEARCH_ICON_BIG_WIDTH = 43f;
    private final static float SEARCH_ICON_WIDTH = 26f;
    private static final String TAG = "ThreadsView";
    private int mDisplayWidth;
    /**
     * Reference time for the relative dates that bindView prints. It is reset to the current clock
     * each time the cursor is re-queried, so every row of one refresh is measured against the same
     * instant.
     */
    private long mCurrentTime = 0;
    /**
     * Last known connection state. onCreate seeds it from WeiyouService.isOnline and changeOnLine
     * updates it; it is passed to each chat screen as the IsOnLine extra.
     */
    private boolean mOnLine = true;
    private LayoutInflater mInflater;
    private RelativeLayout mNoticeLayout;
    private TextView mNoticeTextView;
    private SharedPreferences mPrefs;
    private SharedPreferences mRunnings;
    private SharedPreferences mUserInfo;
    private SharedPreferences mFirstLogins;
    private SharedPreferences mCoordinate;
    private ListView mListView;
    private PullDownView mDownView;
    private TextView mHeaderGap;
    private int mOrientation;
    private ImageView refreshIV;
    private TextView markreadTV;
    /**
     * Row entry that the context menu or an avatar tap acts on. The long-click and avatar click
     * listeners set it, and directCloseCurrentThread clears it.
     */
    private HashMap<String, Object> mSelectedItem;
    private LinearLayout mShoulderMenu;
    private LinearLayout mShoulderMenuChat;
    private LinearLayout mShoulderMenuReceiver;
    private ImageView mShoulderMenuReceiverImage;
    private LinearLayout mShoulderMenuAddFriend;
    private LinearLayout mShoulderMenuIgnoreUnread;
    private RelativeLayout mShoulderMenuCancelRL;
    private AudioManager am;
    private boolean mIsSpeakerOn = false;
    protected Toast mToast;
    /**
     * Per-thread row data keyed by StringUtil.encodeId(address, category). Values hold the cursor
     * fields under names such as SmsBody and SmsDate, plus, under "View", the row View last bound
     * for that key.
     */
    private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();
    private ActionReceiver mThreadsShowReceiver;
    /**
     * True only while onSaveInstanceState is inside its Instrumentation call.
     */
    private boolean inSaveInstanceState = false;
    private ThreadsView mContext;
    private View mBannerView = null;
    /**
     * Set when a row is tapped to open a chat and cleared in onResume. While it is set,
     * refreshThreadsView and updateCursorMap skip re-querying, so the list stays as it was until
     * the user comes back.
     */
    private Boolean mClickLock = false;
    private TextView mNoneTextView = null;
    private Drawable closeDraw;
    private SimpleDateFormat formatter;
    private Handler mHandler;
    private TextView mShoulderMenuReceiverText = null;
    /**
     * Current search text; empty means the plain list. filterContent, refreshThreadsView and
     * showWholeThreadView branch on it.
     */
    private String mFilterStr = "";
    /**
     * Filter text read back in onRestoreInstanceState, kept apart from mFilterStr.
     */
    private String mRestoreFilterStr = "";
    private StringBuffer mLikepattern;
    /**
     * True while a non-empty filter is applied. showWholeThreadView then looks up the matching
     * message and tells the chat screen it was opened from a search.
     */
    private Boolean mIsSearchStatus = false;
    /**
     * Pixel size from R.dimen.thread_item_avatar_width, passed to the avatar decoders so
     * single-user avatars match the row.
     */
    public int mAvatarWidth = 0;
    /**
     * Ticks every second while the connecting text animates. It is null when no animation runs,
     * and each start site checks for null before creating one.
     */
    private Timer mReloginFrameTimer;
    /**
     * One-shot 4000 ms delay before the offline notice is attached. It stays non-null after firing
     * until hideNotifyView, so later offline notices are attached at once.
     */
    private Timer mReconnectNotifyShowTimer;
    /**
     * Next frame for setReloginAnimation, cycling through 0 to 3.
     */
    private int mReloginFrameIndex = 0;
    private RelativeLayout mOuterLayout;
    /**
     * True while composeDataItemMap rewrites mItemMap; bindView returns without drawing during
     * that time.
     */
    private boolean mItemMapChanging = false;

    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int IGNORE_UNREAD_DIALOG = 0;
    private static final int IGNORE_UNREAD_CONFIRM_DIALOG = 1;
    private static final int EXIT_DIALOG = 2;

    /**
     * Sets up state in an order that later steps rely on. The memory cache is ready before any
     * avatar is cached, and the formatter and handler exist before setupListView uses them.
     * showBanner runs before filterContent so the banner exists when setupListView adds it as the
     * list header. filterContent runs here with an empty filter, which builds the list through
     * setupListView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMemoryCache();
        mContext = this;
        // Five preference files: status values such as StatusUIInFront, SettingCommon1 and
        // BannerBackPath; running info holding UserWeiboId; the UserInfoNeedUpdate flag; per-user
        // first-visit flags; and the grid notification flag read in bindView.
        mPrefs = getSharedPreferences("PerfStatus", Context.MODE_PRIVATE);
        mRunnings = getSharedPreferences("PerfRunningInfo",
                Activity.MODE_PRIVATE);
        mUserInfo = getSharedPreferences("PerfUserInfo", Activity.MODE_PRIVATE);
        mFirstLogins = getSharedPreferences("PerfFirstLogin", MODE_PRIVATE);
        mCoordinate = getSharedPreferences("PerfCoordinate", MODE_PRIVATE);
        mOnLine = WeiyouService.isOnline();
        mInflater = getLayoutInflater();
        mDisplayWidth = getWindowManager().getDefaultDisplay().getWidth();
        mOrientation = getWindowManager().getDefaultDisplay().getOrientation();
        mAvatarWidth = getResources().getDimensionPixelSize(
                R.dimen.thread_item_avatar_width);
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // One shared Toast, rewritten by showToast, so quick repeated messages replace each other
        // instead of queuing up.
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        MyLog.d(TAG, "ThreadsView - onCreate()  onLine " + mOnLine);

        registerReceivers();
        // Label pattern for the pull-down header's last-update time. It follows the device's
        // 24-hour setting; otherwise hh gives a 12-hour clock and a adds the AM/PM marker.
        formatter = new SimpleDateFormat(
                DateFormat.is24HourFormat(mContext) ? "最后更新： yyyy-MM-dd HH:mm"
                        : "最后更新  yyyy-MM-dd ahh:mm");
        mHandler = new Handler();

        showThreadsView();
        showBanner(false);
        filterContent();
    }

    /**
     * Builds each dialog on its first showDialog. The Activity keeps built dialogs, so
     * finishRemoveUnreadRemind uses removeDialog to discard the progress dialog and get a fresh
     * one next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            // Cancelable spinner shown by removeUnreadRemind while the unread marks are cleared;
            // finishRemoveUnreadRemind closes it.
            case IGNORE_UNREAD_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(mContext
                        .getString(R.string.ignore_unread_msg));
                progressDialog.setCancelable(true);
                dialog = progressDialog;
                break;
            // Confirmation opened from the shoulder menu. Only the OK button goes on to
            // removeUnreadRemind; Cancel just dismisses.
            case IGNORE_UNREAD_CONFIRM_DIALOG:
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
                mBuilder.setTitle(R.string.ignore_unread_msg)
                        .setMessage(R.string.ignore_clear_confirm_msg)
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        removeUnreadRemind();
                                    }
                                })
                        .setNegativeButton(R.string.button_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                    }
                                });
                AlertDialog alert = mBuilder.create();
                dialog = alert;
                break;
            case EXIT_DIALOG:
                // As Exit in the chat screens: the service logs out and stops, the screens close.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.title_exit_vliao)
                        .setIcon(R.drawable.alertdialog_icon).setMessage(R.string.content_exit)
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Sent in this order: the ActionType 50 request first,
                                        // then the weiyouActionActiveExit action.
                                        Intent intent = new Intent("weiyouUserLogInAndOut");
                                        intent.putExtra("ActionType", 50);
                                        mContext.sendBroadcast(intent);
                                        mContext.sendBroadcast(new Intent("weiyouActionActiveExit"));
                                    }
                                }).setNegativeButton(R.string.button_cancel, null).create();
                break;

            // Unknown ids fall back to the Activity's default handling.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Handles rotation in place. It re-reads orientation and width, since width feeds the summary
     * width in bindView and the banner scaling, and restyles the notice: orientation 0 uses
     * notice2, any other value notice2_long.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mOrientation = getWindowManager().getDefaultDisplay().getOrientation();
        mDisplayWidth = getWindowManager().getDefaultDisplay().getWidth();

        // Guarded on the text view, which hideNotifyView nulls together with the layout.
        if (mNoticeTextView != null) {
            mNoticeLayout
                    .setBackgroundResource(mOrientation == 0 ? R.drawable.notice2
                            : R.drawable.notice2_long);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MyLog.d(TAG, "ThreadsView - Onstart()");
    }

    /**
     * Each return to the screen resets transient UI. The shoulder menu closes, the notice is
     * chosen again from the connection state and the UserInfoNeedUpdate flag, the click lock is
     * released and the list is rebuilt.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyLog.d(TAG, "ThreadsView - onResume(): refresh threads view!");

        if (mShoulderMenuCancelRL.getVisibility() == View.VISIBLE) {
            mShoulderMenuCancelRL.setVisibility(View.GONE);
        }
        if (mOnLine == false) {
            showNotifyView(R.string.sta_logining);
        } else {
            if (!mUserInfo.getBoolean("UserInfoNeedUpdate", false)) {
                hideNotifyView();
            } else {
                showNotifyView(R.string.sta_userinfo_need_update);
            }
        }
        // Releases the lock taken when a row opened a chat, so refreshes work again.
        mClickLock = false;
        // RefreshListViewTask only posts notifyAdapterDataChanged back to the UI thread, so the
        // rebuild runs after onResume returns rather than inside it.
        new RefreshListViewTask().execute();
        // StatusUIInFront is written as 3 here and as 2 in onPause.
        mPrefs.edit().putInt("StatusUIInFront", 3).commit();
        WeiyouService.nm.cancel(1);
    }

    @Override
    public void onStop() {
        super.onStop();
        MyLog.d(TAG, "ThreadsView - onStop()!");
    }

    @Override
    public void onPause() {
        super.onPause();
        MyLog.d(TAG, "ThreadsView - onPause()!");
        // Written as 2 when the screen leaves the foreground; onResume sets it back to 3.
        mPrefs.edit().putInt("StatusUIInFront", 2).commit();
    }

    /**
     * Back first closes an open shoulder menu. Otherwise, when this activity is hosted inside a
     * parent activity, the parent handles the key so the host goes back as a whole.
     */
    @Override
    public void onBackPressed() {
        if (mShoulderMenuCancelRL.getVisibility() == View.VISIBLE) {
            mShoulderMenuCancelRL.setVisibility(View.GONE);
        } else {
            if (getParent() != null) {
                getParent().onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Returning false makes the search key do nothing on this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * item_new_thread opens the group creation screen; item_exit opens the exit confirmation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.item_new_thread:
            composeNewThreadView();
            return true;
        case R.id.item_exit:
            showDialog(EXIT_DIALOG);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * When hosted in a parent, this records the filter text and search flag, then saves again
     * through Instrumentation.callActivityOnSaveInstanceState, which calls back into this method.
     * With inSaveInstanceState set, that inner call takes the else branch and saves through super.
     * If the Instrumentation call throws, super saves directly, and the finally block clears the
     * flag in every case.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // inSaveInstanceState guards against recursion when saving through Instrumentation
        if (getParent() != null && !inSaveInstanceState) {
            outState.putString("Input", mFilterStr);
            outState.putBoolean("isSearchStatus", mIsSearchStatus);
            inSaveInstanceState = true;
            try {
                Instrumentation instrumentation = new Instrumentation();
                instrumentation.callActivityOnSaveInstanceState(this, outState);
            } catch (Exception e) {
                super.onSaveInstanceState(outState);
            } finally {
                inSaveInstanceState = false;
            }
        } else {
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * The long-click listener sets mSelectedItem before this menu is built; with no selection the
     * menu stays empty. The header shows the user remark when it is non-empty, otherwise the full
     * name.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (mSelectedItem == null) {
            MyLog.d(TAG, "mSelectedItem is null!");
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.threads_context_menu, menu);

            menu.setHeaderTitle(TextUtils.isEmpty((String) (mSelectedItem
                    .get("UserRemark"))) ? (String) (mSelectedItem
                    .get("ContactFullName")) : (String) (mSelectedItem
                    .get("UserRemark")));
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        MyLog.d(TAG, "ContextMenu is closed!");
        super.onContextMenuClosed(menu);
    }

    /**
     * item_info opens a detail screen chosen by thread category. Categories without a case here,
     * namely 4 and 6, do nothing but still consume the click. item_remove_thread hands off to
     * directCloseCurrentThread.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case R.id.item_info:
            int category = (Integer) mSelectedItem.get("ThreadCategory");
            switch (category) {
                case 0:
                    openUserInfoView();
                    break;
                case 1:
                    // Category 1 addresses are parsed as long ids, so a non-numeric address throws
                    // NumberFormatException here. Member ids and subject are read from the table
                    // collection at tap time.
                    Intent intentMul = new Intent(
                            mContext.getApplicationContext(),
                            ChatMembersIntroduce.class);
                    String mucId = (String) mSelectedItem.get("SmsAddress");
                    intentMul.putExtra("MucId", mucId);
                    intentMul
                            .putExtra(
                                    "UserWeiboId",
                                    WeiyouService.mTabCollection
                                            .getMultiChatMemberIDs(Long
                                                    .parseLong(mucId)));
                    intentMul.putExtra("MucSubject",
                            WeiyouService.mTabCollection
                                    .getMultiChatSubjectInDB(mucId));
                    intentMul.putExtra("IsOnLine", mOnLine);
                    mContext.startActivity(intentMul);
                    break;
                case 2:
                    Intent intentWish = new Intent(mContext, WishSettingView.class);
                    mContext.startActivity(intentWish);
                    break;
                case 3:
                    Intent intentFriendAssistant=new Intent(mContext,FriendAssistant.class);
                    mContext.startActivity(intentFriendAssistant);
                    break;
                case 5:
                    Intent intent = new Intent(mContext, GroupTrendsView.class);
                    mContext.startActivity(intent);
                    break;
            }

            return true;

        case R.id.item_remove_thread:
            directCloseCurrentThread();
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Asks the service, by broadcast with ActionType 23, the address and the category, to remove
     * the thread. It then drops the local map entry and the selection. The list row itself stays
     * until the cursor is re-queried.
     */
    private void directCloseCurrentThread() {
        int category = (Integer) mSelectedItem.get("ThreadCategory");
        String number = mSelectedItem.get("SmsAddress").toString();
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 23);
        intent.putExtra("par1", number);
        intent.putExtra("ThreadCategory", category);
        mContext.sendBroadcast(intent);
        mItemMap.remove(number);
        mSelectedItem = null;
    }



    /**
     * Runs a full rebuild that clears mItemMap and the avatar cache. It does so only when no chat
     * was just opened, the service is running and no search is active, so filtered rows are left
     * alone during a search.
     */
    public void refreshThreadsView() {
        if (mClickLock == false && UIUtil.serviceStopped(mContext) == false) {
            MyLog.d(TAG, "Refresh Threads View");
            if (StringUtil.isBlank(this.mFilterStr)) {
                refreshCursor(true);
            }
        }
    }

    /**
     * Drops the cached row entry stored under the user id from the Intent.
     */
    public void userInfoUpdate(Intent intent) {
        String weiboid = intent.getStringExtra("UserWeiboId");
        mItemMap.remove(weiboid);
    }

    public void notifyAdapterDataChanged() {
        // The list was not built while the service was stopped: it is built now instead.
        if (mAdapter == null) {
            setupListView();
            return;
        }
        // updateCursorMap returns null while mClickLock is set or the table collection is missing;
        // updateUIAfterCursorChange then changes nothing.
        Cursor cur = null;
        cur = updateCursorMap();
        updateUIAfterCursorChange(cur);
    }

    /**
     * Queries the thread list, rebuilds mItemMap from it and returns the new cursor for the caller
     * to hand to the adapter. While a row click holds the lock or the table collection is null, it
     * returns null and touches nothing. Entries are updated in place, not cleared as
     * refreshCursor(true) does.
     */
    public Cursor updateCursorMap() {
        Cursor cur = null;
        if (mClickLock == false) {
            if (WeiyouService.mTabCollection != null) {
                cur = WeiyouService.mTabCollection.getThreadsList();
                mCurrentTime = System.currentTimeMillis();

                composeDataItemMap(cur);
            }
        }
        return cur;
    }

    /**
     * Walks every row of the threads cursor and copies it into mItemMap, creating entries as
     * needed. During a search it swaps the summary fields for the first matching message. On a
     * cache miss it fills the avatar cache, and it requests missing avatar downloads. The cursor's
     * position is saved and restored because bindView calls this with the adapter cursor parked on
     * the row it is drawing, then keeps reading from it.
     */
    private void composeDataItemMap(Cursor cur) {

        // The flag makes bindView skip drawing while entries are half written.
        synchronized (mContext) {

            mItemMapChanging = true;
        }

        int position = cur.getPosition();
        // The filter comes from the adapter, so mAdapter must exist; setupListView creates it
        // before the first call through notifyAdapterDataChanged.
        String filter = mAdapter.getFilterContents();

        String avatarImagefile = "";

        cur.moveToFirst();

        while (cur.isAfterLast() == false) {

            // Column layout this loop relies on: 0 address, 1 name, 2 body, 3 date, 4 type, 5
            // read, 6 avatar file, 8 unread count, 9 protocol, 10 status, 11 account id, 12 status
            // text, 13 last message id, 14 weibo id, 15 source, 16 gender, 17 and 20 flags, 18 and
            // 19 remarks, 21 category, 22 sender name, 23 member count, 25 remark, 26 sender full
            // name.
            final String number = cur.getString(0);
            final int category = cur.getInt(21);
            // The key combines address and category through StringUtil.encodeId, matching the
            // lookups in bindView, updateSmsStatus and the click listeners.
            final String key = StringUtil.encodeId(number, category);

            // An existing entry is reused, so the "View" reference that bindView stored survives a
            // rebuild.
            HashMap<String, Object> item = mItemMap.get(key);
            if (item == null) {
                item = new HashMap<String, Object>();
                mItemMap.put(key, item);
            }
            String name = cur.getString(1);
            String body = cur.getString(2);
            Long date = cur.getLong(3);
            int type = cur.getInt(4);
            int read = cur.getInt(5);
            final String avatarfile = StringUtil.parseNull(cur.getString(6));
            int unreadCount = cur.getInt(8);
            int protocol = cur.getInt(9);
            int status = cur.getInt(10);
            Long accountId = cur.getLong(11);
            String statusText = StringUtil.parseNull(cur.getString(12));
            Long lastSmsId = cur.getLong(13);
            final String weiboid = cur.getString(14);

            int source = cur.getInt(15);

            final int gender = cur.getInt(16);
            final int flag = StringUtil.parseNull(cur.getInt(17));
            final int favflag = StringUtil.parseNull(cur.getInt(20));
            int remark1 = cur.getInt(18);
            int remark2 = cur.getInt(19);
            String sendername = StringUtil.parseNull(cur.getString(22));

            final int memberCount = cur.getInt(23);
            String remark = StringUtil.parseNull(cur.getString(25));
            String senderFullName = StringUtil.parseNull(cur.getString(26));
            // Category 1 threads with a blank stored name get a subject composed from their
            // members. Every other category resolves its display name from columns 7, 1 and 0
            // through TableCollection.getContactName.
            if (category == 1) {
                if (StringUtil.isBlank(name)) {
                    name = WeiyouService.mTabCollection
                            .composeMultiChatSubject(number);
                }
            } else {
                name = TableCollection.getContactName(cur.getString(7),
                        cur.getString(1), cur.getString(0));

            }

            // With a search filter, a thread whose name already contains the text keeps its latest
            // message. Otherwise the first message matching the escaped filter replaces body,
            // date, read, status, type and protocol, so the row shows where the match is. When no
            // message matches, the latest message stays.
            if (!(filter == "" || filter == null)) {
                if (category == 1) {
                    Cursor newCur;
                    if (!name.contains(filter)) {
                        newCur = WeiyouService.mTabCollection
                                .getTargetMessageInMultiSms(
                                        StringUtil.wholeWordNeedEscapeSqlite(filter).toString(),
                                        number);
                        if (newCur.moveToFirst()) {
                            body = newCur.getString(1);
                            date = newCur.getLong(2);
                            read = newCur.getInt(3);
                            status = newCur.getInt(4);
                            type = newCur.getInt(5);
                            senderFullName = newCur.getString(6);
                            remark = newCur.getString(7);
                            protocol = newCur.getInt(8);
                        }
                        newCur.close();
                    }
                } else if (category == 0) {
                    Cursor newCur;
                    // Category 0 threads also count a match on the remark. Their match cursor
                    // holds protocol in column 7 and no sender columns, unlike the group queries.
                    if (!(name.contains(filter) || remark.contains(filter))) {
                        newCur = WeiyouService.mTabCollection
                                .getTargetMessageInSms(
                                        StringUtil.wholeWordNeedEscapeSqlite(filter).toString(),
                                        number);
                        if (newCur.moveToFirst()) {
                            body = newCur.getString(1);
                            date = newCur.getLong(2);
                            read = newCur.getInt(3);
                            status = newCur.getInt(4);
                            type = newCur.getInt(5);
                            protocol = newCur.getInt(7);
                        }
                        newCur.close();
                    }
                } else if (category == 6) {
                    Cursor newCur;
                    if (!name.contains(filter)) {
                        newCur = WeiyouService.mTabCollection
                                .getTargetMessageInTopicPoiMultiSms(
                                        StringUtil.wholeWordNeedEscapeSqlite(filter).toString(),
                                        number);
                        if (newCur.moveToFirst()) {
                            body = newCur.getString(1);
                            date = newCur.getLong(2);
                            read = newCur.getInt(3);
                            status = newCur.getInt(4);
                            type = newCur.getInt(5);
                            senderFullName = newCur.getString(6);
                            remark = newCur.getString(7);
                            protocol = newCur.getInt(8);
                        }
                        newCur.close();
                    }
                } else if (category == 4) {
                    // The category 4 search takes only the filter; no address is passed.
                    if (!name.contains(filter)) {
                        Cursor newCur = WeiyouService.mTabCollection
                                .getTargetMessageInGridMultiSms(
                                        StringUtil.wholeWordNeedEscapeSqlite(filter).toString());
                        if (newCur.moveToFirst()) {
                            body = newCur.getString(1);
                            date = newCur.getLong(2);
                            read = newCur.getInt(3);
                            status = newCur.getInt(4);
                            type = newCur.getInt(5);
                            senderFullName = newCur.getString(6);
                            remark = newCur.getString(7);
                            protocol = newCur.getInt(8);
                        }

                        newCur.close();

                    }
                }
            }

            // Every field is rewritten on each pass, replacing the values from the previous
            // refresh.
            item.put("SmsAddress", number);
            // The address equal to the official account id always gets the fixed name from
            // resources.
            if (number.equals(getString(R.string.official_account_id))) {
                name = getString(R.string.official_account_name);
            }
            item.put("ContactFullName", name);
            item.put("SmsBody", body);
            item.put("SmsDate", date);
            item.put("SmsType", type);
            item.put("SmsRead", read);
            item.put("UserAvatarId", avatarfile);
            item.put("SmsUnreadCount", unreadCount);
            item.put("SmsProtocol", protocol);
            item.put("UserStatus", status);
            item.put("FavoritesId", accountId);
            item.put("UserStatusText", statusText);
            item.put("SmsId", lastSmsId);
            item.put("UserWeiboId", weiboid);
            item.put("SmsSource", source);
            item.put("UserGender", gender);
            item.put("SmsFlag", flag);
            item.put("FavoritesFlag", favflag);
            item.put("ThreadCategory", category);
            item.put("IdCount", memberCount);
            item.put("UserRemark", remark);
            Drawable avatarDrawable;
            // Category 6 stores an image URL as its avatar. The local file path is derived once
            // here and reused for the cache miss and the download check.
            if (category == 6) {
                avatarImagefile = BitmapUtil.getImageFilePath(avatarfile);
            }

            // Avatars are cached as Bitmaps under the same key. A recycled bitmap counts as a miss
            // and is rebuilt.
            Bitmap avatarSoftRef = mMemoryCache.get(key);
            if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
                switch (category) {
                    // Builds a composite icon from the member avatars at size 80, passing whether
                    // isMeIn holds. When bit 32 of the favorites flag is clear, each member
                    // without an avatar is queued for a "50" download tagged with this thread key.
                    // The entry's flag is then stored as favflag & 32, which is 0 in that branch.
                    case 1:
                        long mucid = Long.parseLong(StringUtil.decodeId(key,
                                category));
                        MyLog.d("ThreadsView", "mucid" + mucid);
                        avatarDrawable = BitmapUtil.composeMutiChatIcon(
                                WeiyouService.mTabCollection
                                        .getMultiChatMemberAvatarFileList(mucid),
                                mContext, 80,
                                WeiyouService.mTabCollection.weiMultiChatsTable
                                        .isMeIn(Long.toString(mucid)));
                        if ((favflag & 32) != 32) {
                            ArrayList<String> idArr = WeiyouService.mTabCollection
                                    .getMissingAvatarWeiboIdsInMuc(mucid);
                            for (String missid : idArr) {
                                UIUtil.notifyBackgroundDownloadAvatar(
                                        ThreadsView.this, missid, "50", key);
                            }
                            item.put("FavoritesFlag", favflag & 32);
                        }
                        break;
                    // Categories 2 to 5 use fixed drawables and 6 decodes the local group image.
                    // Any other category, including 0, uses the user avatar file, passing gender
                    // and mAvatarWidth.
                    case 2:
                        avatarDrawable = mContext.getResources().getDrawable(
                                R.drawable.icon_vzhufu);
                        break;
                    case 3:
                        avatarDrawable = mContext.getResources().getDrawable(
                                R.drawable.icon_friend);
                        break;
                    case 4:
                        avatarDrawable = mContext.getResources().getDrawable(
                                R.drawable.icon_nearby_chat);
                        break;
                    case 5:
                        avatarDrawable = mContext.getResources().getDrawable(
                                R.drawable.icon_group_msg);
                        break;
                    case 6:
                        avatarDrawable = BitmapUtil.getGroupAvatarDrawable(
                                avatarImagefile, 80, mContext);
                        break;
                    default:
                        avatarDrawable = BitmapUtil.getAvatarDrawable(
                                avatarfile, mContext, gender, mAvatarWidth);
                }
               avatarSoftRef = UIUtil.drawableToBitmap(avatarDrawable);
               mMemoryCache.put(key, avatarSoftRef);
            }
            // Download checks, both needing bit 32 of the flag clear. Category 6 with a missing
            // image broadcasts ActionType 131 with its URL. Category 0 queues a "180" avatar
            // download when the file is missing, and again when bit 64 is set. Categories 1, 2, 3,
            // 4 and 5 request nothing here.
            if (category == 6) {
                if (!UIUtil.isAvatarBitmapExists(avatarImagefile)
                        && (favflag & 32) != 32
                        && category == 6) {
                    MyLog.d("ThreadsView", "download avatar " + weiboid + " "
                            + name + " " + avatarfile);
                    item.put("FavoritesFlag", favflag & 32);

                    Intent intent = new Intent("weiyouUserLogInAndOut");
                    intent.putExtra("ActionType", 131);
                    intent.putExtra("image_url", avatarfile);

                    mContext.sendBroadcast(intent);

                }
            } else if (category != 4) {
                if (!UIUtil.isAvatarBitmapExists(avatarfile)
                        && (favflag & 32) != 32
                        && category == 0) {
                    MyLog.d("ThreadsView", "download avatar " + weiboid + " "
                            + name + " " + avatarfile);
                    item.put("FavoritesFlag", favflag & 32);
                    UIUtil.notifyBackgroundDownloadAvatar(ThreadsView.this,
                            weiboid, "180");

                }
                if ((favflag & 64) == 64 && (favflag & 32) != 32
                        && category == 0) {
                    MyLog.d("ThreadsView", "download big avatar " + weiboid
                            + " " + name + " " + avatarfile);
                    item.put("FavoritesFlag", favflag & 32);

                    UIUtil.notifyBackgroundDownloadAvatar(ThreadsView.this,
                            weiboid, "180");
                }
            }

            cur.moveToNext();
        }

        // Puts the cursor back on the caller's row so bindView reads the right values afterwards.
        cur.moveToPosition(position);
        synchronized (mContext) {
            mItemMapChanging = false;
        }
    }

    /**
     * Hands a fresh cursor to the adapter, whose changeCursor closes the previous one. The
     * empty-list text shows only when the new cursor has no rows; otherwise its height is set to 0
     * so it takes no space. A null cursor or a missing table collection leaves the list as it is.
     */
    public void updateUIAfterCursorChange(Cursor cur) {
        if (WeiyouService.mTabCollection != null) {
            if (cur != null) {
                final int threadLayoutDefaultHeight = 0;
                MyLog.d(TAG, "updateUIAfterCursorChange");
                mAdapter.changeCursor(cur);
                mNoneTextView.setVisibility(mAdapter.getCursor().getCount() == 0 ? View.VISIBLE
                        : View.INVISIBLE);
                mNoneTextView.getLayoutParams().height = mAdapter.getCursor()
                        .getCount() == 0 ? RelativeLayout.LayoutParams.WRAP_CONTENT
                        : threadLayoutDefaultHeight;
            }
        }
    }

    /**
     * Closes the adapter cursor and unregisters the receiver. When a notice is shown,
     * hideNotifyView also cancels its timers so no timer task posts to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        closeCursor();
        unregisterReceivers();
        hideNotifyView();
        super.onDestroy();
        MyLog.d(TAG, "ThreadsView - OnDestroy()!");
    }

    /**
     * The isClosed check prevents a double close. showBanner and closeBanner call this before
     * rebuilding the layout with a new adapter.
     */
    private void closeCursor() {
        if (mAdapter != null) {
            if (mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
                mAdapter.getCursor().close();
            }
        }
    }

    /**
     * One receiver, made once by ReceiverFactory.create(20), is registered for every action below.
     * unregisterReceivers drops it and nulls the field so a later registration creates a new one.
     */
    private void registerReceivers() {
        if (mThreadsShowReceiver == null) {
            mThreadsShowReceiver = ReceiverFactory.create(20);
        }

        IntentFilter intentFilter = new IntentFilter("weiyouThreadsShow");
        intentFilter.addAction("weiyouFavoritesRefresh");
        intentFilter.addAction("weiyouActionChangeFavorites");
        intentFilter.addAction("weiyouChangeAvatar");
        intentFilter.addAction("weiyouUpdateSmsStatus");
        intentFilter.addAction("weiyouActionOnLine");
        intentFilter.addAction("weiyouActionLoginFail");
        intentFilter.addAction("weiyouActionRemoveThreadFinished");
        intentFilter.addAction("weiyouActionFavNickUpdate");
        intentFilter.addAction("weiyouActionSearchResultsShow");
        intentFilter.addAction("weiyouActionRefreshMessage");
        intentFilter.addAction("weiyouActionShowBanner");
        intentFilter.addAction("weiyouActionLoginIng");
        intentFilter.addAction("weiyouActionNetworkFail");
        intentFilter.addAction("weiyouActionThreadViewRefresh");
        intentFilter.addAction("weiyouActionIgnoreAllSmsFinish");
        intentFilter.addAction("weiyouChangeCustomImage");
        intentFilter.addAction("weiyouActionChangeThreadButton");
        intentFilter.addAction("weiyouThreadsShowQuick");

        registerReceiver(mThreadsShowReceiver, intentFilter);
    }

    private void unregisterReceivers() {
        if (mThreadsShowReceiver != null) {
            MyLog.d(TAG, "unregister receiver");
            unregisterReceiver(mThreadsShowReceiver);
            mThreadsShowReceiver = null;
        }
    }

    /**
     * Replaces the top notice. Any current notice layout is detached first, so the new one takes
     * its place. The login and offline cases may delay or skip attaching, while the profile-update
     * case attaches at once. Any other resource id only detaches the current notice.
     */
    public void showNotifyView(int res) {
        MyLog.d(TAG, "Show notify banner " + mContext.getString(res));

        if (mNoticeLayout != null) {
            mOuterLayout.removeView(mNoticeLayout);
        }
        switch (res) {
            case R.string.sta_logining:
            case R.string.notice_offline:
                mNoticeLayout = (RelativeLayout) mInflater.inflate(
                        R.layout.head_notification, null);

                // During the first login the gap above the list is collapsed and nothing is
                // attached. loginFail clears that flag so a later call shows the notice.
                if (ConnectionController.getIsFirstLoginIn() == true) {
                    mHeaderGap.getLayoutParams().height = 0;
                } else {
                    mNoticeTextView = (TextView) mNoticeLayout
                            .findViewById(R.id.tv_noti);
                    // Tapping the offline notice with a stored weibo id requests a reconnect with
                    // ActionType 118. It starts the connecting animation from frame 1 and removes
                    // the listener so extra taps send nothing more. With no stored id it sends
                    // ActionType 0 instead.
                    mNoticeLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (mNoticeTextView != null) {
                                if (!TextUtils.isEmpty(XmsConn
                                        .getWeiboId(mContext))) {
                                    Intent intent = new Intent(
                                            "weiyouUserLogInAndOut");
                                    intent.putExtra("ActionType", 118);
                                    mContext.sendBroadcast(intent);

                                    if (mReloginFrameTimer == null) {
                                        mReloginFrameTimer = new Timer();
                                        mNoticeTextView
                                                .setText(R.string.sta_connecting);
                                        mReloginFrameIndex = 1;
                                        mReloginFrameTimer.schedule(
                                                new ReloginAnimationTask(),
                                                1000, 1000);
                                    }
                                    mNoticeLayout.setOnClickListener(null);
                                } else {
                                    Intent intent = new Intent(
                                            "weiyouUserLogInAndOut");
                                    intent.putExtra("ActionType", 0);
                                    mContext.sendBroadcast(intent);
                                }
                            }
                        }
                    });

                    // An offline notice shown while the gap is closed waits 4000 ms for
                    // ShowReconnectDelayTask to attach it and open a 40 dp gap. If that timer
                    // already exists or the gap is open, the notice is attached at once unless it
                    // already has a parent.
                    if ((mReconnectNotifyShowTimer == null)
                            && (mHeaderGap.getLayoutParams().height == 0)) {
                        mReconnectNotifyShowTimer = new Timer();
                        mReconnectNotifyShowTimer
                                .schedule(new ShowReconnectDelayTask(), 4000);
                    } else {
                        if (mNoticeLayout.getParent() == null) {
                            mOuterLayout.addView(mNoticeLayout);
                        }
                    }

                    // While the service is logging in, re-logging or querying, the text animates
                    // through the connecting frames each second. Otherwise it shows the offline
                    // text and any running animation stops.
                    if (WeiyouService.isRelogging() == true
                            || WeiyouService.isLogging() == true
                            || WeiyouService.isQuerying()) {
                        if (mReloginFrameTimer == null) {
                            mReloginFrameTimer = new Timer();
                            mNoticeTextView.setText(R.string.sta_connecting);
                            mReloginFrameIndex = 1;
                            mReloginFrameTimer.schedule(
                                    new ReloginAnimationTask(), 1000, 1000);
                        }
                    } else {
                        mNoticeTextView.setText(R.string.notice_offline);
                        if (mReloginFrameTimer != null) {
                            mReloginFrameTimer.cancel();
                            mReloginFrameTimer = null;
                        }
                    }
                }
                return;
            // The profile-update notice opens a 40 dp gap and attaches at once. Tapping it opens
            // MyInfoView and clears UserInfoNeedUpdate, so onResume and changeOnLine stop choosing
            // this notice.
            case R.string.sta_userinfo_need_update:
                if (mHeaderGap != null)
                    mHeaderGap.getLayoutParams().height = UIUtil.getPixel(40,
                            mContext);
                mNoticeLayout = (RelativeLayout) mInflater.inflate(
                        R.layout.head_notification, null);
                mNoticeTextView = (TextView) mNoticeLayout
                        .findViewById(R.id.tv_noti);
                mNoticeLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, MyInfoView.class);
                        mContext.startActivity(intent);
                        mUserInfo.edit()
                                .putBoolean("UserInfoNeedUpdate", false).commit();
                    }
                });
                mOuterLayout.addView(mNoticeLayout);
                if (mReloginFrameTimer != null) {
                    if (mReloginFrameTimer != null) {
                        mReloginFrameTimer.cancel();
                        mReloginFrameTimer = null;
                    }
                }

                mNoticeTextView.setText(res);
                return;
        }
    }

    /**
     * ReloginAnimationTask calls this each second. It shows the frame for mReloginFrameIndex and
     * advances the index, wrapping 3 back to 0. Started at 1, the ticks show connecting1,
     * connecting2, connecting3, connecting, then connecting1 again.
     */
    private void setReloginAnimation() {
        // After hideNotifyView the layout is null, so a tick arriving late does nothing.
        if (mNoticeLayout != null) {
            switch (mReloginFrameIndex) {
                case 0:
                    mNoticeTextView.setText(R.string.sta_connecting);
                    mReloginFrameIndex++;
                    break;
                case 1:
                    mNoticeTextView.setText(R.string.sta_connecting1);
                    mReloginFrameIndex++;
                    break;
                case 2:
                    mNoticeTextView.setText(R.string.sta_connecting2);
                    mReloginFrameIndex++;
                    break;
                case 3:
                    mNoticeTextView.setText(R.string.sta_connecting3);
                    mReloginFrameIndex = 0;
                    break;
            }
        }
    }

    /**
     * Acts only while a notice layout exists. It stops both timers, collapses the gap and detaches
     * the layout, then nulls both references so onConfigurationChanged and the animation leave it
     * alone.
     */
    private void hideNotifyView() {
        if (mNoticeLayout != null) {
            MyLog.d(TAG, "Hide notify view!");
            if (mReloginFrameTimer != null) {
                mReloginFrameTimer.cancel();
                mReloginFrameTimer = null;
            }
            if (mReconnectNotifyShowTimer != null) {
                mReconnectNotifyShowTimer.cancel();
                mReconnectNotifyShowTimer = null;
            }
            mHeaderGap.getLayoutParams().height = 0;
            mOuterLayout.removeView(mNoticeLayout);
            mNoticeLayout = null;
            mNoticeTextView = null;
        }
    }

    /**
     * Posted to the list's message queue so the selection runs after pending layout work. Position
     * 0 is the banner header when one was added.
     */
    private void scrollToTop() {
        MyLog.d(TAG, "scroll to bottom!");
        mListView.post(new Runnable() {
            public void run() {
                mListView.setSelection(0);
            }
        });
    }

    /**
     * Shows or hides the menu and its cancel layer together; tapping the layer closes both. Each
     * call finds the item views again, refreshes the receiver caption and icon from
     * SettingCommon1, and attaches the listeners again. Each item hides the layer after acting.
     */
    private void showShoulderMenu(boolean open) {
        if (open == true) {
            mShoulderMenuCancelRL.setVisibility(View.VISIBLE);
            mShoulderMenu.setVisibility(View.VISIBLE);
        } else {
            mShoulderMenuCancelRL.setVisibility(View.GONE);
            mShoulderMenu.setVisibility(View.GONE);
        }
        mShoulderMenuChat = (LinearLayout) this.findViewById(R.id.start_chat);
        mShoulderMenuReceiver = (LinearLayout) this
                .findViewById(R.id.receiver_on);
        mShoulderMenuIgnoreUnread = (LinearLayout) this
                .findViewById(R.id.ignore_unread);

        mShoulderMenuReceiverText = (TextView) this
                .findViewById(R.id.tv_receiver);
        mShoulderMenuReceiverImage = (ImageView) this
                .findViewById(R.id.iv_receiver);
        // SettingCommon1 true shows the speaker-mode caption with magic_icon_speaker; false shows
        // the other caption with magic_icon_mic.
        if (mPrefs.getBoolean("SettingCommon1", false) == true) {
            mShoulderMenuReceiverText.setText("扬声器模式");
            mShoulderMenuReceiverImage.setImageResource(R.drawable.magic_icon_speaker);
        } else {
            mShoulderMenuReceiverText.setText("听筒模式");
            mShoulderMenuReceiverImage.setImageResource(R.drawable.magic_icon_mic);
        }

        mShoulderMenuAddFriend = (LinearLayout) this
                .findViewById(R.id.add_friend);
        mShoulderMenuIgnoreUnread.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(IGNORE_UNREAD_CONFIRM_DIALOG);
                mShoulderMenuCancelRL.setVisibility(View.GONE);
            }
        });
        mShoulderMenuChat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                composeNewThreadView();
                mShoulderMenuCancelRL.setVisibility(View.GONE);
            }
        });

        // Toggles SettingCommon1 and sets mIsSpeakerOn to the new setting before calling
        // changeSpeakerMode.
        mShoulderMenuReceiver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mPrefs.getBoolean("SettingCommon1", false) == true) {
                    mPrefs.edit().putBoolean("SettingCommon1", false).commit();
                    mIsSpeakerOn = false;
                } else {
                    mPrefs.edit().putBoolean("SettingCommon1", true).commit();
                    mIsSpeakerOn = true;
                }
                changeSpeakerMode();
                mShoulderMenuCancelRL.setVisibility(View.GONE);
            }
        });

        mShoulderMenuAddFriend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(mContext, AddFavoritesView.class);
                startActivity(myIntent);
                mShoulderMenuCancelRL.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Reuses mToast, replacing its text.
     */
    public void showToast(int toastResource) {
        mToast.setText(toastResource);
        mToast.show();
    }

    /**
     * Inverts mIsSpeakerOn, shows a toast for the resulting state and applies the matching
     * music-stream volume.
     */
    protected void changeSpeakerMode() {
        MyLog.d(TAG, "Change Speaker Mode to " + !mIsSpeakerOn);
        mIsSpeakerOn = !mIsSpeakerOn;
        showToast(mIsSpeakerOn ? R.string.speaker_on : R.string.speaker_off);

        runSpeakerMode();

    }

    /**
     * Speaker on uses the music stream's maximum and off uses half, rounded down: with a maximum
     * of 15, on sets 15 and off sets 7. Flag 0 sets the level without showing the system volume
     * UI.
     */
    protected void runSpeakerMode() {
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (mIsSpeakerOn ? maxVolume : (int) (maxVolume / 2)), 0);
    }

    /**
     * Inflates list_threads and finds the top-level views again. showBanner and closeBanner call
     * this to reset the layout, followed by setupListView, which finds the list views again. It
     * also marks the per-user first-visit flag as seen.
     */
    public void showThreadsView() {
        MyLog.d(TAG, "showThreadsView!");
        setContentView(R.layout.list_threads);

        mOuterLayout = (RelativeLayout) findViewById(R.id.rl_outer);
        mHeaderGap = (TextView) findViewById(R.id.tv_header_gap);
        mNoneTextView = (TextView) findViewById(R.id.tv_none);

        mShoulderMenuCancelRL = (RelativeLayout) findViewById(R.id.shoulder_menu_cancel);
        mShoulderMenuCancelRL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showShoulderMenu(false);
            }
        });
        mShoulderMenu = (LinearLayout) findViewById(R.id.shoulder_menu);
        ImageView addRL = (ImageView) findViewById(R.id.tv_add);
        addRL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mShoulderMenuCancelRL.getVisibility() == View.VISIBLE) {
                    showShoulderMenu(false);
                } else {
                    showShoulderMenu(true);
                }
            }
        });
        refreshIV = (ImageView) findViewById(R.id.iv_refresh);
        refreshIV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                refreshThreadDownView();
            }
        });


        // The first-visit flag is keyed by the weibo id from running info. The first show writes
        // false, so the flag reads as seen from then on.
        if (mFirstLogins.getBoolean(
                "UserFirstUserThreads"
                        + mRunnings.getString("UserWeiboId", ""),
                true)) {
            mFirstLogins.edit()
                    .putBoolean(
                            "UserFirstUserThreads"
                                    + mRunnings.getString("UserWeiboId", ""),
                            false).commit();
        }
    }

    /**
     * Refresh button: scrolls to the top, puts the pull-down header into its updating state and
     * requests recent chats. closeRefreshUpdate ends the header state.
     */
    public void refreshThreadDownView() {
        scrollToTop();
        mDownView.update();
        WeiyouService.mTabCollection.getRecentChatsFromWeibo();
    }

    /**
     * Opens CreateMultiChatsView with a title and the online state; both the options menu and the
     * shoulder menu reach it.
     */
    private void composeNewThreadView() {
        Intent intent = new Intent(mContext, CreateMultiChatsView.class);
        intent.putExtra("Title", mContext.getText(R.string.create_multichats));
        intent.putExtra("IsOnLine", mOnLine);

        mContext.startActivity(intent);

    }

    /**
     * Uses the selected entry's address as the user's weibo id.
     */
    protected void openUserInfoView() {
        Intent intent = new Intent(mContext, UserInfoView.class);
        String weiboid = (String) mSelectedItem.get("SmsAddress");
        intent.putExtra("UserWeiboId", weiboid);
        mContext.startActivity(intent);
    }

    /**
     * Converts dp to pixels by density, rounding to nearest: 40 dp at density 1.5 gives 40 × 1.5 +
     * 0.5 = 60.5, truncated to 60.
     */
    public int getPixel(float dp) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        int pixel = (int) (dp * scale + 0.5f);
        return pixel;
    }

    /**
     * Shows the progress dialog, then asks the service with ActionType 129 to clear unread marks.
     * finishRemoveUnreadRemind removes the dialog.
     */
    public void removeUnreadRemind() {
        showDialog(IGNORE_UNREAD_DIALOG);
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 129);
        mContext.sendBroadcast(intent);
    }

    public void finishRemoveUnreadRemind() {
        removeDialog(IGNORE_UNREAD_DIALOG);
    }

    /**
     * For a single-user avatar, meaning no MucId in the Intent, this stores the new file in the
     * entry under the raw weibo id. AvatarRefreshTask then reloads the image and picks its cache
     * key from the same extras.
     */
    public void changeAvatar(Intent intent) {
        String weiboid = intent.getStringExtra("UserWeiboId");
        String avatarfile = intent.getStringExtra("UserAvatarId");
        String muckey = intent.getStringExtra("MucId");

        MyLog.d(TAG, "Change Avatar " + weiboid);
        if (!StringUtil.isNotBlank(muckey)) {
            HashMap<String, Object> item = mItemMap.get(weiboid);
            if (item != null) {
                item.put("UserAvatarId", avatarfile);
            }
        }

        new AvatarRefreshTask(intent, mContext).execute(avatarfile);
    }

    /**
     * Returns the row View bound for key, or null. Rows are recycled, so the View stored in an
     * entry may now show another thread. bindView sets each row's content description to its key,
     * and a mismatch means the row no longer belongs to this thread.
     */
    private View getItemView(String key) {
        HashMap<String, Object> item = mItemMap.get(key);
        View view = null;
        if (item == null) {
            MyLog.w(TAG, "Cannot find related item!");
        } else {
            view = (View) item.get("View");
            if (view == null) {
                MyLog.w(TAG, "Cannot find responding view");
            } else {
                boolean visiable = key.equals(view.getContentDescription()
                        .toString());
                if (!visiable) {
                    MyLog.w(TAG, "View is invisible " + visiable);
                    view = null;
                }

            }
        }
        return view;
    }

    /**
     * Applies a message status update to the thread's entry; status must index
     * Sms.STATUS_TYPE_ARR. When the entry has no View, or its View's content description differs
     * from the address, the type is set from the status at once, and status 3 also marks the entry
     * read. Otherwise only an update that lists the thread's last message id changes the type.
     */
    public void updateSmsStatus(Intent intent) {
        String number = intent.getStringExtra("SmsAddress");
        long[] lidArr = intent.getLongArrayExtra("SmsId");
        int status = intent.getIntExtra("SmsProgress", 0);
        int category = intent.getIntExtra("ThreadCategory", 0);
        String key = StringUtil.encodeId(number, category);
        HashMap<String, Object> item = mItemMap.get(key);
        if (item == null) {
            MyLog.d(TAG, "Invalid sms id, no item found or visiable!");
            return;
        }
        boolean showflag = true;

        View threadView = (View) item.get("View");
        if (threadView != null) {
            boolean visiable = number.equals(threadView.getContentDescription());
            if (!visiable) {
                showflag = false;
            }
        } else {
            showflag = false;
        }

        if (!showflag) {
            MyLog.w(TAG, "refreshSmsStatus() - view is invisible number "
                    + number + " status " + status);
            item.put("SmsType", Sms.STATUS_TYPE_ARR[status]);
            if (status == 3) {
                item.put("SmsRead", 1);
            }

        } else {
            long lastSmsId = (Long) item.get("SmsId");
            int type = (Integer) item.get("SmsType");

            // Arrays.binarySearch needs lidArr sorted ascending, and a result above -1 means the
            // last message id is included. Status 0 applies only when the current type is 4, and
            // status 2 is ignored when the type is 8; for example, status 2 with type 8 leaves the
            // type unchanged.
            if (Arrays.binarySearch(lidArr, lastSmsId) > -1) {

                switch (status) {
                    case 0:
                        if (type != 4) {
                            return;
                        }
                        break;
                    case 2:
                        if (type == 8) {
                            return;
                        }
                        break;
                }
                item.put("SmsType", Sms.STATUS_TYPE_ARR[status]);
            }
        }

    }



    /**
     * Acts only when the state actually changes. Going offline shows the login notice unless an
     * active exit is in progress. Coming online, or going offline during an exit, shows the
     * profile-update notice if it is flagged and otherwise hides the notice.
     */
    public void changeOnLine(Intent intent) {
        boolean isOnLine = intent.getBooleanExtra("IsOnLine", true);
        MyLog.d(TAG, "ChangeOnline " + isOnLine);
        boolean inActiveExitProgress = UIUtil.getActiveExitPreference(mContext);
        if (isOnLine != mOnLine) {
            mOnLine = isOnLine;
            if (mOnLine == false && inActiveExitProgress == false) {
                showNotifyView(R.string.sta_logining);
            } else {
                if (mUserInfo.getBoolean("UserInfoNeedUpdate", false)) {
                    showNotifyView(R.string.sta_userinfo_need_update);
                } else {
                    hideNotifyView();
                }
            }
        }
    }

    /**
     * With isClear set, every entry and cached avatar is dropped first, so the map holds only
     * threads in the new cursor. The service must be running and the adapter built; otherwise
     * nothing is queried.
     */
    private void refreshCursor(boolean isClear) {
        Cursor cur = null;
        final int threadLayoutDefaultHeight = 0;
        if (UIUtil.serviceStopped(mContext) == false) {

            if (isClear) {
                mItemMap.clear();
                mMemoryCache.evictAll();
            }
            mCurrentTime = System.currentTimeMillis();

            if (mAdapter != null) {
                cur = WeiyouService.mTabCollection.getThreadsList();
                composeDataItemMap(cur);
                mAdapter.changeCursor(cur);

                mNoneTextView.setVisibility(cur.getCount() == 0 ? View.VISIBLE
                        : View.INVISIBLE);
                mNoneTextView.getLayoutParams().height = cur.getCount() == 0 ? RelativeLayout.LayoutParams.WRAP_CONTENT
                        : threadLayoutDefaultHeight;
            }
        }
    }

    /**
     * Clears the first-login flag before showing the notice, so showNotifyView attaches the
     * offline notice instead of collapsing the gap.
     */
    public void loginFail() {
        ConnectionController.setIsFirstLoginIn(false);

        showNotifyView(R.string.sta_logining);
    }

    /**
     * The restored filter goes to mRestoreFilterStr; mFilterStr and the list are not changed here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        this.mRestoreFilterStr = StringUtil.parseNull(state
                .getString("Input"));
        this.mIsSearchStatus = state.getBoolean("isSearchStatus");
        MyLog.d(TAG, "filter str " + this.mRestoreFilterStr);
        super.onRestoreInstanceState(state);
    }

    /**
     * Builds the list once the service is running. It finds the ListView, sizes the close icon,
     * wraps the threads cursor in a new ThreadsListAdapter and wires the pull-down header. The
     * banner header and bottom spacer are added before setAdapter, which ListView requires for
     * header and footer views on older Android releases.
     */
    private void setupListView() {
        if (UIUtil.serviceStopped(mContext) == false) {
            mListView = (ListView) findViewById(R.id.lv_content);

            closeDraw = mContext.getResources().getDrawable(
                    R.drawable.close_btn);
            closeDraw.setBounds(0, 0, UIUtil.getPixel(SEARCH_ICON_BIG_WIDTH, mContext),
                    UIUtil.getPixel(SEARCH_ICON_WIDTH, mContext));
            Cursor cur = WeiyouService.mTabCollection.getThreadsList();
            // The empty-list text is sized from this first cursor; notifyAdapterDataChanged below
            // repeats that for the rebuilt cursor.
            mNoneTextView.setVisibility(cur.getCount() == 0 ? View.VISIBLE
                    : View.INVISIBLE);
            mNoneTextView.getLayoutParams().height = cur.getCount() == 0 ? RelativeLayout.LayoutParams.WRAP_CONTENT
                    : 0;
            mAdapter = new ThreadsListAdapter(mContext,
                    R.layout.item_thread, cur, mFilterStr);

            mDownView = (PullDownView) findViewById(R.id.pd_blog_list);
            mDownView.setUpdateHandle(this);
            // The header starts with the current time as its last-update label.
            mDownView.setUpdateDate(formatter.format(System
                    .currentTimeMillis()));

            if (mBannerView != null) {
                mListView.addHeaderView(mBannerView);
            }
            // The spacer footer is added only when hosted in a parent, and only once, since
            // showBanner and closeBanner may run setup again.
            if (this.getParent() != null) {
                if (mListView.getFooterViewsCount() == 0) {
                    LinearLayout bottomDummy = (LinearLayout) mInflater
                            .inflate(R.layout.bottom_tab_list_invisible, null);
                    mListView.addFooterView(bottomDummy);
                }
            }
            mListView.setAdapter(mAdapter);

            // mAdapter now exists, so this rebuilds mItemMap and swaps in a fresh cursor rather
            // than calling back into setupListView.
            notifyAdapterDataChanged();

            mListView.setOnCreateContextMenuListener(this);

            // Transparent cache color hint. The list does not save its own state; the filter and
            // search flag are saved in onSaveInstanceState instead.
            mListView.setCacheColorHint(0);
            mListView.setSaveEnabled(false);

            // A long click only records the row's entry, found through the key stored as the
            // content description. It returns false so the context menu registered with
            // setOnCreateContextMenuListener still opens.
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    if (view.getContentDescription() != null) {
                        mSelectedItem = mItemMap.get(view
                                .getContentDescription().toString());
                    }
                    return false;
                }
            });
            // A tap logs the row's screen position and places test_view at that height on the
            // right. It then sets mClickLock and opens the thread's screen, and the lock blocks
            // list refreshes until onResume.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    MyLog.d(TAG,
                            " item clicked " + view.getContentDescription());

                    int[] locationOnScreen = new int[2];
                    int[] locationInWindow = new int[2];
                    view.getLocationOnScreen(locationOnScreen);
                    view.getLocationInWindow(locationInWindow);

                    MyLog.d(TAG, " location on screen:" + locationOnScreen[0]
                            + " " + locationOnScreen[1]);
                    MyLog.d(TAG, " location in window:" + locationInWindow[0]
                            + " " + locationInWindow[1]);

                    TextView testView = (TextView) findViewById(R.id.test_view);
                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    rl.setMargins(0, locationOnScreen[1], 0, 0);

                    testView.setLayoutParams(rl);

                    if (view.getContentDescription() != null) {
                        mClickLock = true;
                        showWholeThreadView(mItemMap.get(view
                                .getContentDescription().toString()));
                    }
                }
            });
        }
    }

    /**
     * An empty filter leaves search mode and builds the list. Any text enters search mode, builds
     * the escaped pattern and refreshes so composeDataItemMap can search. onCreate calls this with
     * an empty filter.
     */
    protected void filterContent() {
        if (mFilterStr.length() == 0) {
            mIsSearchStatus = false;
            mNoneTextView.setText(R.string.none_tip_threads);
            setupListView();
        } else {
            mIsSearchStatus = true;
            mNoneTextView.setText(R.string.no_search_result_whole);
            mLikepattern = StringUtil
                    .wholeWordNeedEscapeSqlite(this.mFilterStr);
            this.notifyAdapterDataChanged();
        }
    }

    /**
     * Chooses the screen for a thread by category and starts it; a null entry does nothing. In
     * search mode, categories 1, 6 and the default look up the first message matching the filter
     * when the name does not already contain it. For the default, the remark must not contain it
     * either. The match's id goes in as targetId along with isSearchStatus.
     */
    protected void showWholeThreadView(
            HashMap<String, Object> hashMap) {
        if (hashMap != null) {
            int category = (Integer) hashMap.get("ThreadCategory");
            InputMethodManager systemService = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            Intent intent = null;
            if (!mIsSearchStatus) {
                switch (category) {
                    case 2:
                        intent = new Intent(mContext,WishThreadView.class);
                        intent.putExtra("IsOnLine", mOnLine);break;
                    case 3:
                        intent = new Intent(mContext,BuddySuggestView.class);
                        intent.putExtra("flag", true);
                        intent.putExtra("IsOnLine", mOnLine);
                        break;
                    // Categories 1, 4 and 6 open their box screens with name and address; the
                    // default also passes the remark and FavoritesId.
                    case 1:
                        intent = new Intent(
                                mContext.getApplicationContext(),
                                MultiChatsBox.class);
                        intent.putExtra("name",
                                hashMap.get("ContactFullName")
                                        .toString());
                        intent.putExtra("phoneno",
                                hashMap.get("SmsAddress").toString());
                        intent.putExtra("IsOnLine", mOnLine);
                        break;
                    case 4:
                        intent = new Intent(
                                mContext.getApplicationContext(),
                                MultiChatsGridBox.class);
                        intent.putExtra("name",
                                hashMap.get("ContactFullName")
                                        .toString());
                        intent.putExtra("phoneno",
                                hashMap.get("SmsAddress").toString());
                        intent.putExtra("IsOnLine", mOnLine);
                        break;
                    case 5:
                        intent = new Intent(mContext, GroupTrendsView.class);
                        intent.putExtra("IsOnLine", mOnLine);
                        break;
                    case 6:

                        intent = new Intent(
                                mContext.getApplicationContext(),
                                MultiChatsPoiTopicBox.class);
                        intent.putExtra("name",
                                hashMap.get("ContactFullName")
                                        .toString());
                        intent.putExtra("phoneno",
                                hashMap.get("SmsAddress").toString());
                        intent.putExtra("IsOnLine",
                                mOnLine);

                        break;
                    default:
                        intent = new Intent(
                                mContext.getApplicationContext(),
                                SingleChatsBox.class);
                        intent.putExtra("name",
                                hashMap.get("ContactFullName")
                                        .toString());
                        intent.putExtra("remark", hashMap
                                .get("UserRemark").toString());
                        intent.putExtra("phoneno",
                                hashMap.get("SmsAddress").toString());
                        intent.putExtra("FavoritesId",
                                (Long) (hashMap
                                        .get("FavoritesId")));
                        intent.putExtra("IsOnLine",
                                mOnLine);
                        break;
                }
            } else
            {

                // The address scopes each message lookup below to this thread.
                final String number = (String) (hashMap
                        .get("SmsAddress"));
                switch (category) {
                    case 2:
                    	intent = new Intent(mContext,WishThreadView.class);
                        intent.putExtra("IsOnLine", mOnLine);
                        break;
                    case 3:
                        intent = new Intent(mContext,BuddySuggestView.class);
                        intent.putExtra("flag", true);
                        intent.putExtra("IsOnLine", mOnLine);
                        break;
                    case 1:
                        intent = new Intent(
                                mContext.getApplicationContext(),
                                MultiChatsBox.class);
                        // targetId is the first column of the first matching message, read as an
                        // int; with no match the extra is left out.
                        if (!hashMap.get("ContactFullName")
                                .toString().contains(mFilterStr)) {
                            Cursor cur = WeiyouService.mTabCollection
                                    .getTargetMessageInMultiSms(
                                            StringUtil.wholeWordNeedEscapeSqlite(
                                                    mFilterStr).toString(), number);
                            if (cur.moveToFirst()) {
                                int smsId = cur.getInt(0);
                                intent.putExtra("targetId", smsId);
                            }
                            cur.close();
                        }
                        intent.putExtra("isSearchStatus",
                                mIsSearchStatus);
                        intent.putExtra("name",
                                hashMap.get("ContactFullName")
                                        .toString());

                        intent.putExtra("phoneno",
                                hashMap.get("SmsAddress").toString());
                        intent.putExtra("IsOnLine", mOnLine);
                        break;
                    case 5:
                        intent = new Intent(mContext, GroupTrendsView.class);
                        intent.putExtra("IsOnLine", mOnLine);
                        break;
                    case 6:
                        intent = new Intent(
                                mContext.getApplicationContext(),
                                MultiChatsPoiTopicBox.class);
                        if (!hashMap.get("ContactFullName")
                                .toString().contains(mFilterStr)) {
                            Cursor cur = WeiyouService.mTabCollection
                                    .getTargetMessageInTopicPoiMultiSms(
                                            StringUtil.wholeWordNeedEscapeSqlite(
                                                    mFilterStr).toString(),
                                            number);
                            if (cur.moveToFirst()) {
                                int smsId = cur.getInt(0);
                                intent.putExtra("targetId", smsId);
                            }
                            cur.close();
                        }
                        intent.putExtra("isSearchStatus",
                                mIsSearchStatus);
                        intent.putExtra("name",
                                hashMap.get("ContactFullName")
                                        .toString());

                        intent.putExtra("phoneno",
                                hashMap.get("SmsAddress").toString());
                        intent.putExtra("IsOnLine",
                                mOnLine);
                        break;
                    default:
                        intent = new Intent(
                                mContext.getApplicationContext(),
                                SingleChatsBox.class);
                        intent.putExtra("name",
                                hashMap.get("ContactFullName")
                                        .toString());
                        intent.putExtra("remark", hashMap
                                .get("UserRemark").toString());
                        if (!hashMap.get("ContactFullName")
                                .toString().contains(mFilterStr)
                                && !hashMap.get("UserRemark")
                                .toString().contains(mFilterStr)) {
                            Cursor cur = WeiyouService.mTabCollection
                                    .getTargetMessageInSms(
                                            StringUtil.wholeWordNeedEscapeSqlite(
                                                    mFilterStr).toString(), number);
                            if (cur.moveToFirst()) {
                                int smsId = cur.getInt(0);
                                intent.putExtra("targetId", smsId);
                            }
                            cur.close();
                        }
                        intent.putExtra("isSearchStatus",
                                mIsSearchStatus);
                        intent.putExtra("phoneno",
                                hashMap.get("SmsAddress").toString());
                        intent.putExtra("FavoritesId",
                                (Long) (hashMap
                                        .get("FavoritesId")));
                        intent.putExtra("IsOnLine",
                                mOnLine);
                        break;
                }

            }
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * Only code 0 is handled. Every entry whose UserAvatarId equals the image URL gets its own
     * AvatarCustomRefreshTask. GroupId in the shared Intent is overwritten for each match, and
     * this works because each task reads GroupId in its constructor.
     */
    public void changeCustomAvatar(Intent intent) {
        int code = intent.getIntExtra("code", -1);

        if (code == 0) {
            String avatarurl = intent.getStringExtra("image_url");

            MyLog.d(TAG, "change Avatar Url " + avatarurl);

            if (!StringUtil.isBlank(avatarurl)
                    && mItemMap != null
                    && mItemMap.size() > 0) {

                Iterator<String> itr;

                itr = mItemMap.keySet().iterator();
                while (itr.hasNext()) {
                    String lid = (String) itr.next();
                    String url = (String) (mItemMap.get(lid)
                            .get("UserAvatarId"));
                    if (avatarurl.equals(url)) {
                        MyLog.d(TAG, "url " + url + " lid " + lid
                                + " avatar url " + url);
                        intent.putExtra("GroupId", lid);
                        new AvatarCustomRefreshTask(intent, mContext).execute(avatarurl);
                    }
                }

            }

        }
    }

    /**
     * PullDownView calls this on a pull gesture. It requests recent chats like the refresh button
     * does, but without scrolling.
     */
    @Override
    public void onUpdate() {
        WeiyouService.mTabCollection.getRecentChatsFromWeibo();
    }

    /**
     * doInBackground only posts notifyAdapterDataChanged to the UI thread, where the query and
     * rebuild actually run; the task defers the rebuild and does no work of its own.
     */
    private class RefreshListViewTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    notifyAdapterDataChanged();
                }
            });
            return null;
        }

    }

    /**
     * Ends the pull-down header's updating state after 100 ms, using the current time as its
     * last-update label.
     */
    public void closeRefreshUpdate() {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mDownView.endUpdate(formatter.format(System.currentTimeMillis()));
            }
        }, 100);
    }

    /**
     * Inflates the banner only when a BannerBackPath preference exists, scaling that image to the
     * display width by 74 dp. The close button removes the banner, and tapping the banner opens
     * WishThreadView and removes it too. The banner joins the list as a header only inside
     * setupListView.
     */
    public void showBanner(boolean refresh) {
        MyLog.d(TAG, "show banner!");
        if (mPrefs.contains("BannerBackPath")) {
            mBannerView = mInflater.inflate(R.layout.banner,
                    null);

            Bitmap background = BitmapUtil.scaleImage(
                    mPrefs.getString("BannerBackPath", ""),
                    mDisplayWidth, UIUtil.getPixel(74, mContext));
            mBannerView.setBackgroundDrawable(new BitmapDrawable(mContext
                    .getResources(), background));
            ImageView closebtn = (ImageView) mBannerView
                    .findViewById(R.id.iv_close);
            closebtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MyLog.d(TAG, "close btn is pressed!");
                    closeBanner();
                }

            });
            mBannerView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, WishThreadView.class);
                    mContext.startActivity(intent);
                    closeBanner();
                }

            });

            // With refresh set, the layout and list are rebuilt so the new banner becomes the
            // header. onCreate passes false because setupListView runs later anyway.
            if (refresh == true) {
                closeCursor();
                showThreadsView();
                setupListView();
            }
        }
    }

    /**
     * Removes the banner for good by deleting BannerBackPath, then rebuilds the layout and list
     * without a header. The cursor is closed first because setupListView creates a new adapter and
     * cursor.
     */
    private void closeBanner() {

        mPrefs.edit().remove("BannerBackPath").commit();

        mBannerView = null;
        closeCursor();
        showThreadsView();
        setupListView();
    }

    /**
     * Builds and caches one thread's avatar off the UI thread, then posts it to the row. params[0]
     * is the entry key, and work happens only when the entry exists and its stored View still
     * carries that key. Category 1 with zero members uses icon_group_null.
     */
    class LoadBitmapTask extends
            AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            final String paraKey = params[0];

            HashMap<String, Object> item = mItemMap.get(paraKey);
            if (item == null) {
                MyLog.w(TAG, "item is null");
            } else {

                final View rl = (View) item.get("View");
                final int category = (Integer) item.get("ThreadCategory");
                final int memberCount = (Integer) item.get("IdCount");
                final int gender = (Integer) item.get("UserGender");
                final String key = rl.getContentDescription().toString();

                if (key.equals(paraKey)) {
                    final String avatarfile = (String) (item
                            .get("UserAvatarId"));
                    Drawable avatarDrawable = null;

                    Bitmap avatarSoftRef = mMemoryCache.get(key);
                    if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {

                        switch (category) {
                            case 1:
                                if (memberCount == 0) {
                                    avatarDrawable = getResources().getDrawable(R.drawable.icon_group_null);
                                } else {
                                    avatarDrawable = BitmapUtil
                                            .composeMutiChatIcon(
                                                    WeiyouService.mTabCollection
                                                            .getMultiChatMemberAvatarFileList(Long
                                                                    .parseLong(StringUtil.decodeId(key,category))),
                                                    mContext, 80,
                                                    WeiyouService.mTabCollection.weiMultiChatsTable
                                                            .isMeIn(StringUtil.decodeId(key,category)));
                                }
                                break;
                            case 2:
                                avatarDrawable = mContext.getResources()
                                        .getDrawable(R.drawable.icon_vzhufu);
                                break;
                            case 3:
                                avatarDrawable = mContext.getResources()
                                        .getDrawable(R.drawable.icon_friend);
                                break;
                            case 5:
                                avatarDrawable = mContext.getResources()
                                        .getDrawable(R.drawable.icon_friend);
                                break;
                            default:
                                avatarDrawable = BitmapUtil.getAvatarDrawable(
                                        avatarfile, mContext, gender, mAvatarWidth);
                        }
                       avatarSoftRef = UIUtil.drawableToBitmap(avatarDrawable);
                       mMemoryCache.put(key, avatarSoftRef);
                    }

                    // Views may be touched only on the UI thread, so the bitmap is applied through
                    // SetAvatarRunnable.
                    mContext.runOnUiThread(new SetAvatarRunnable(avatarSoftRef, rl));
                }

            }
            return null;
        }
    }

    /**
     * Carries a bitmap and a row View to the UI thread and sets the row's image_icon.
     */
    class SetAvatarRunnable implements Runnable {

        private Bitmap mAvatar = null;
        private View mView;

        public SetAvatarRunnable(Bitmap avatar, View rl) {
            super();
            this.mAvatar = avatar;
            this.mView = rl;
        }

        @Override
        public void run() {
            ImageView imageIcon = (ImageView) mView
                    .findViewById(R.id.image_icon);
             imageIcon.setImageBitmap(mAvatar);

        }
    }

    /**
     * Reloads a group image named by URL. doInBackground decodes the local file at size 80 and
     * records the URL in the entry under GroupId. onPostExecute, on the UI thread, caches the
     * bitmap under that key and updates the row if it still shows the thread. A null drawable
     * changes nothing.
     */
    class AvatarCustomRefreshTask extends
            AsyncTask<String, Void, Drawable> {
        private String mKey = "";

        public AvatarCustomRefreshTask(Intent intent, Activity context) {
            super();
            mKey = intent.getStringExtra("GroupId");
            MyLog.d(TAG, "Init mKey " + mKey);
        }

        @Override
        protected Drawable doInBackground(String... params) {
            String avatarfile = BitmapUtil.getImageFilePath(params[0]);

            MyLog.d(TAG, "change avatarfile " + avatarfile);

            BitmapDrawable drawable = (BitmapDrawable) BitmapUtil
                    .getGroupAvatarDrawable(avatarfile, 80,
                            ThreadsView.this.mContext);

            HashMap<String, Object> item = mItemMap.get(mKey);
            if (item != null) {
                item.put("UserAvatarId", params[0]);
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                mMemoryCache.put(mKey, UIUtil.drawableToBitmap(result));
                View view = getItemView(mKey);

                if (view != null) {
                    ImageView imageIcon = (ImageView) view
                            .findViewById(R.id.image_icon);
                    imageIcon.setImageDrawable(result);
                }
                MyLog.d(TAG, "onPostExecute() - mKey " + mKey
                        + " Change Avatar view isNull " + (view == null));
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Reloads an avatar after a download; the key is MucId when present, else encodeId(weibo id,
     * 0). For a single user the decoded avatar is the result. For a group member, the member
     * bitmap is cached under the weibo id, the adapter cursor is re-queried on the UI thread and
     * the group icon is rebuilt. That gives icon_group_null at 0 members, the composite for
     * category 1, or null when the entry or count is missing.
     */
    class AvatarRefreshTask extends
            AsyncTask<String, Void, Drawable> {
        private String mWeiboId = "";
        private String mKey = "";
        private String mMucKey = "";
        private boolean isMucAvatar = false;

        public AvatarRefreshTask(Intent intent, Activity context) {
            super();
            mWeiboId = intent.getStringExtra("UserWeiboId");
            mMucKey = intent.getStringExtra("MucId");
            isMucAvatar = StringUtil.isNotBlank(mMucKey);
            mKey = isMucAvatar ? mMucKey : StringUtil.encodeId(mWeiboId, 0);
            MyLog.d(TAG, "Init mKey " + mKey + " mWeiboId " + mWeiboId);
        }

        @Override
        protected Drawable doInBackground(String... params) {
            // Decoded off the UI thread at mAvatarWidth.
            BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(),
                    BitmapUtil.getAvatarBitmap(params[0], mContext, mAvatarWidth));

            Drawable resultDrawable = drawable;
            if (isMucAvatar) {
                if (mWeiboId != null && resultDrawable != null) {
                    mMemoryCache.put(mWeiboId,
                            ((BitmapDrawable) drawable).getBitmap());
                }

                // The re-query runs on the UI thread because the adapter's cursor backs the
                // visible list.
                mContext.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mAdapter != null && mAdapter.getCursor() != null) {
                            mAdapter.getCursor().requery();
                        }
                    }
                });

                HashMap<String, Object> mItem = mItemMap.get(mKey);
                if (mItem != null && mItem.get("IdCount") != null) {
                    int memberCount = (Integer) mItem.get("IdCount");
                    if (memberCount == 0) {
                        resultDrawable = getResources().getDrawable(R.drawable.icon_group_null);
                    } else {
                        if ((Integer) mItem.get("ThreadCategory") == 1) {
                            resultDrawable = BitmapUtil
                                    .composeMutiChatIcon(
                                            WeiyouService.mTabCollection
                                                    .getMultiChatMemberAvatarFileList(Long.parseLong(StringUtil.decodeId(mMucKey, 1))),
                                            mContext, 80,
                                            WeiyouService.mTabCollection.weiMultiChatsTable
                                                    .isMeIn(StringUtil.decodeId(mMucKey, 1)));
                        }
                    }
                } else {
                    MyLog.d(TAG, "mItem == null or count == null");
                    resultDrawable = null;
                }

            }

            return resultDrawable;
        }

        /**
         * Runs on the UI thread: caches the result as a Bitmap under mKey and updates the row only
         * when getItemView confirms it still shows this thread.
         */
        @Override
        protected void onPostExecute(Drawable result) {
            if (result == null) {
                MyLog.d(TAG, "onPostExecute result == null");

            } else {
                SoftReference<Drawable> softRef = new SoftReference<Drawable>(
                        result);
                mMemoryCache.put(mKey, UIUtil.drawableToBitmap(result));
                View view = getItemView(mKey);
                if (view != null) {
                    ImageView imageIcon = (ImageView) view
                            .findViewById(R.id.image_icon);
                    imageIcon.setImageDrawable(result);
                }
                MyLog.d(TAG, "onPostExecute() - mKey " + mKey
                        + " Change Avatar view isNull " + (view == null));
                super.onPostExecute(result);

            }
        }
    }

    /**
     * java.util.Timer runs this on its own background thread, so the frame change is posted to the
     * UI thread.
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

    /**
     * Fires once, 4000 ms after showNotifyView schedules it. It attaches the notice and opens a 40
     * dp gap only if the notice still exists and has no parent, so a notice hidden in the meantime
     * stays hidden.
     */
    class ShowReconnectDelayTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if ((mHeaderGap != null) && (mNoticeLayout != null)
                            && (mNoticeLayout.getParent() == null)) {
                        mHeaderGap.getLayoutParams().height = UIUtil.getPixel(
                                40, mContext);
                        mOuterLayout.addView(mNoticeLayout);
                    }
                }
            });
        }
    }

    /**
     * Cursor adapter for item_thread rows. The cursor supplies each row's key, but the drawn
     * values come from mItemMap. filter holds the search text that composeDataItemMap reads.
     */
    public class ThreadsListAdapter extends ResourceCursorAdapter {
        private String filter = "";

        public ThreadsListAdapter(Context context, int layout, Cursor c,
                String filterStr) {
            super(context, layout, c);
            filter = filterStr;
        }

        public void changeFilterString(String filterStr) {
            this.filter = filterStr;
        }

        public String getFilterContents() {
            return this.filter;
        }

        /**
         * Draws one row from its mItemMap entry. The row View is recorded in the entry and the key
         * is set as the View's content description, which getItemView and the click listeners use
         * to map a View back to its thread.
         */
        @Override
        public void bindView(View rl, Context context, final Cursor cur) {

            // Skip binding while the item map is being rebuilt
		    synchronized (this) {
                if (mItemMapChanging == true) {
                    return;
                }
		    }

            final String number = cur.getString(0);
            final int category = cur.getInt(21);
            String sendername = StringUtil.parseNull(cur.getString(22));
            String avatarImagefile = "";
            final String key = StringUtil.encodeId(number, category);
            // A missing entry is rebuilt from the cursor only when the map holds 0 or 1 entries,
            // for example on the first bind after refreshCursor(true) cleared it. With 2 or more
            // entries the row is left undrawn.
            HashMap<String, Object> item = mItemMap.get(key);
            if (item == null) {
                if (mItemMap.size() > 1) {
                    return;
                }
                composeDataItemMap(cur);
                item = mItemMap.get(key);
                if (item == null) {
                    return;
                }
            }

            String name = (String) item.get("ContactFullName");
            String body = (String) item.get("SmsBody");
            Long date = (Long) item.get("SmsDate");
            final int type = (Integer) item.get("SmsType");
            String avatarfile = (String) item.get("UserAvatarId");
            int unread_count = (Integer) item.get("SmsUnreadCount");
            int protocol = (Integer) item.get("SmsProtocol");

            int gender = (Integer) item.get("UserGender");
            int flag = (Integer) item.get("SmsFlag");
            int favflag = (Integer) item.get("FavoritesFlag");



            String remark = (String) item.get("UserRemark");
            int memberCount = (Integer) item.get("IdCount");
            if (category == 6) {
                avatarImagefile = BitmapUtil.getImageFilePath(avatarfile);
            }

            // Links entry and View both ways. A recycled View is relinked here, so an older entry
            // still pointing at it fails the key check in getItemView.
            item.put("View", rl);
            rl.setContentDescription(key);

            // The holder keeps the row's child views, so the lookups run once per View instead of
            // on every bind.
            ThreadItemHolder holder;
            if (rl.getTag() == null) {
                holder = new ThreadItemHolder(rl);
                rl.setTag(holder);
            } else {
                holder = (ThreadItemHolder) rl.getTag();
            }

            // Category 1 shows iv_notification when its notification flag is false, and the count
            // adds 1 when isMeIn holds: 4 stored members read "(5)". Category 6 shows the icon the
            // same way but prints the count as stored. Other categories hide the count.
            if (category == 1) {

                holder.memCountTV.setVisibility(View.VISIBLE);
                final String mucid = StringUtil.decodeId(key,category);
                boolean isNotifiable = WeiyouService.mTabCollection.getMultiChatNotificationFlag(Long
                        .valueOf(mucid));

                if (isNotifiable == false) {
                    holder.iv_notification.setVisibility(View.VISIBLE);
                } else {
                    holder.iv_notification.setVisibility(View.GONE);
                }

                if (WeiyouService.mTabCollection.weiMultiChatsTable
                        .isMeIn(mucid)) {
                    holder.memCountTV.setText("("
                            + (memberCount + 1) + ")");
                } else {
                    holder.memCountTV.setText("(" + memberCount + ")");
                }
            } else if (category == 6) {
                final String mucid = StringUtil.decodeId(key,category);
                boolean isNotifiable = WeiyouService.mTabCollection.getPoiTopicMultiChatNotificationFlag(Long.valueOf(mucid));
                if (isNotifiable == false) {
                    holder.iv_notification.setVisibility(View.VISIBLE);
                } else {
                    holder.iv_notification.setVisibility(View.GONE);
                }
                holder.memCountTV.setVisibility(View.VISIBLE);
                holder.memCountTV.setText("(" + memberCount + ")");
            } else if (category == 4) {
                // Grid threads read their flag from the PerfCoordinate preferences; the icon shows
                // at value 1.
                int isNotifiable = mCoordinate.getInt("grid_notification_chat_flag", 0);
                if (isNotifiable == 1) {
                    holder.iv_notification.setVisibility(View.VISIBLE);
                } else {
                    holder.iv_notification.setVisibility(View.GONE);
                }
                holder.memCountTV.setVisibility(View.INVISIBLE);

            } else {
                holder.iv_notification.setVisibility(View.GONE);
                holder.memCountTV.setVisibility(View.INVISIBLE);
                holder.memCountTV.setText("");
            }

            // Same cache-or-build logic as composeDataItemMap, so a cache cleared between the
            // rebuild and the bind is filled again here.
            Drawable avatarDrawable;
            Bitmap avatarSoftRef = mMemoryCache.get(key);
            if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
                switch (category) {
                    case 1:
                        long mucid = Long.parseLong(StringUtil.decodeId(key,
                                category));
                        MyLog.d("ThreadsView", "mucid" + mucid);
                        avatarDrawable = BitmapUtil.composeMutiChatIcon(
                                WeiyouService.mTabCollection
                                        .getMultiChatMemberAvatarFileList(mucid),
                                mContext, 80,
                                WeiyouService.mTabCollection.weiMultiChatsTable
                                        .isMeIn(Long.toString(mucid)));
                        if ((favflag & 32) != 32) {
                            ArrayList<String> idArr = WeiyouService.mTabCollection
                                    .getMissingAvatarWeiboIdsInMuc(mucid);
                            for (String missid : idArr) {
                                UIUtil.notifyBackgroundDownloadAvatar(
                                        ThreadsView.this, missid, "50", key);
                            }
                            item.put("FavoritesFlag", favflag & 32);
                        }
                        break;
                    case 2:
                        avatarDrawable = mContext.getResources().getDrawable(
                                R.drawable.icon_vzhufu);
                        break;
                    case 3:
                        avatarDrawable = mContext.getResources().getDrawable(
                                R.drawable.icon_friend);
                        break;
                    case 4:
                        avatarDrawable = mContext.getResources().getDrawable(
                                R.drawable.icon_nearby_chat);
                        break;
                    case 5:
                        avatarDrawable = mContext.getResources().getDrawable(
                                R.drawable.icon_group_msg);
                        break;
                    case 6:
                        avatarDrawable = BitmapUtil.getGroupAvatarDrawable(
                                avatarImagefile, 80, mContext);
                        break;
                    default:
                        avatarDrawable = BitmapUtil.getAvatarDrawable(
                                avatarfile, mContext, gender, mAvatarWidth);
                }
                avatarSoftRef = UIUtil.drawableToBitmap(avatarDrawable);
                mMemoryCache.put(key, avatarSoftRef);
            }

            holder.imageIcon.setImageBitmap(avatarSoftRef);


            // A non-empty remark replaces the name.
            String disName = StringUtil.isBlank(remark)? name : remark;
            holder.tv_name.setText(disName);

            // A null body, logged as a possibly invalid last message id, shows as an empty
            // summary.
            if (body == null) {

                MyLog.w("ThreadsView",
                        "Error on summary! Maybe last sms id is invalid!");
                body = "";
            }
            Editable msg;

            // Text protocols render the body, passing 15 and a maximum width of the display width
            // minus UIUtil.REST_LENGTH_DP. Other protocols show only their name string.
            if (Sms.isAbsoluteTextProtocol(protocol)) {
                msg = StringUtil
                        .translateToEditableWithMaxWidth(body, mContext, 15,
                                mDisplayWidth - UIUtil.getPixel(UIUtil.REST_LENGTH_DP,mContext), holder.tv_summary);
            } else {
                msg = Editable.Factory.getInstance().newEditable(
                        mContext.getString(Sms.getProtocolName(protocol)));
            }
            holder.tv_summary.setText(msg);

            // In these categories, a type other than 1 prefixes the "me" label, while an empty
            // message or flag 16 clears the summary. A type 1 message outside category 0 with a
            // sender name is prefixed with that sender, or with the remark when one is set. The
            // name line is then reset to the plain name.
            if (category == 1
                    || category == 2
                    || category == 6
                    || category == 4
                    || category == 0) {
                if (type != 1) {
                    Editable newEditable = Editable.Factory.getInstance()
                            .newEditable(
                                    context.getString(R.string.me) + " : ");
                    if (StringUtil.isNotBlank(msg.toString())
                            && flag != 16) {

                        newEditable.append(msg);
                    } else {
                        newEditable.clear();
                    }

                    holder.tv_summary.setText(newEditable);
                } else {

                    if (StringUtil.isNotBlank(sendername) && category != 0) {

                        if (!TextUtils.isEmpty(remark)) {
                            sendername = remark;
                        }
                        Editable newEditable = Editable.Factory
                                .getInstance().newEditable(sendername + " : ");
                        newEditable.append(msg);

                        holder.tv_summary.setText(newEditable);

                        String nameText = (String) name;
                        holder.tv_name.setText(nameText);
                    }
                }

            } else if (category == 3) {
                // Category 3 wraps the summary in one of four templates chosen by favflag 0 to 3;
                // any other value keeps the summary set above.
                String nameMsg = msg.toString().trim();
                switch (favflag) {
                    case 0:
                        holder.tv_summary.setText(String.format(
                                getString(R.string.suggest_type_mobile_threadview),
                                nameMsg));
                        break;
                    case 1:
                        holder.tv_summary.setText(String.format(
                                getString(R.string.suggest_type_weibo_threadview),
                                nameMsg));
                        break;
                    case 2:
                        holder.tv_summary.setText(String.format(
                                getString(R.string.suggest_type_mayknown_threadview),
                                nameMsg));
                        break;
                    case 3:
                        holder.tv_summary.setText(String.format(
                                getString(R.string.suggest_type_checkfriend_threadview),
                                nameMsg));
                        break;
                }

            } else if (category == 5) {
                // Category 5 shows the raw body without conversion.
                holder.tv_summary.setText(body);
            }

            // Bit 2 of the flag hides the date, and so does an empty summary. Dates are shown
            // relative to mCurrentTime.
            if ((flag & 2) == 2) {
                holder.tv_date.setVisibility(View.INVISIBLE);
            } else {
                holder.tv_date.setVisibility(View.VISIBLE);
                holder.tv_date.setText(DateUtil.getDisplaytime(date,
                        mCurrentTime, mContext));
                if (StringUtil.isBlank(msg.toString())){
                    holder.tv_date.setVisibility(View.INVISIBLE);
                }
            }

            // The unread badge shows only for counts above 0.
            if (unread_count > 0) {
                holder.tv_unread.setVisibility(View.VISIBLE);
                holder.tv_unread.setText(Integer.toString(unread_count));
            } else {
                holder.tv_unread.setVisibility(View.GONE);
            }

            // The avatar carries the key as well, so its click listener finds the entry from the
            // View it receives.
            holder.imageIcon.setContentDescription(key);
            // An avatar tap opens a detail screen by category: 1 the member list, 0 user info, 2
            // WishSettingView for a result with request code 0, 3 FriendAssistant and 5
            // GroupTrendsView. For category 6, the UserGender field picks POIIntroduceView at 1 or
            // the topic page at 0. Category 4 does nothing.
            holder.imageIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String number = v.getContentDescription().toString();
                    mSelectedItem = mItemMap.get(number);
                    if (mSelectedItem == null) {
                        MyLog.w(TAG,"imageIcon click - wrong threadView ");
                        return;
                    }

                    int category = (Integer) mSelectedItem.get("ThreadCategory");
                    switch (category) {
                        case 1:
                            Intent intentMul = new Intent(
                                    mContext.getApplicationContext(),
                                    ChatMembersIntroduce.class);
                            String mucId = (String) mSelectedItem
                                    .get("SmsAddress");
                            intentMul.putExtra("MucId", mucId);
                            intentMul
                                    .putExtra(
                                            "UserWeiboId",
                                            WeiyouService.mTabCollection
                                                    .getMultiChatMemberIDs(Long
                                                            .parseLong(mucId)));
                            intentMul.putExtra("MucSubject",
                                    WeiyouService.mTabCollection
                                            .getMultiChatSubjectInDB(mucId));
                            intentMul.putExtra("IsOnLine", mOnLine);
                            mContext.startActivity(intentMul);
                            break;
                        case 0:
                            openUserInfoView();
                            break;
                        case 2:
                            Intent intent = new Intent(mContext, WishSettingView.class);
                            ThreadsView.this.mContext.startActivityForResult(intent, 0);
                            break;
                        case 3:
                            Intent intentSuggest = new Intent(mContext,FriendAssistant.class);
                            mContext.startActivity(intentSuggest);
                            break;
                        case 5:
                            intentSuggest = new Intent(mContext,
                                    GroupTrendsView.class);
                            mContext.startActivity(intentSuggest);
                            break;
                        case 6:
                            int gender = (Integer) mSelectedItem
                                    .get("UserGender");
                            String topicMucId = (String) mSelectedItem
                                    .get("SmsAddress");
                            if (gender == 1) {
                                Intent poiIntent = new Intent(mContext, POIIntroduceView.class);
                                poiIntent.putExtra("MucId", topicMucId);
                                startActivity(poiIntent);
                            } else if (gender == 0) {

                                UIUtil.goIntoTopicPage(topicMucId, ThreadsView.this.mContext);
                            }
                    }

                }
            });

        }
    }
}
