/*
 * Shows the members of one chat or nearby list as either a list or a grid, with an all/female/male
 * filter, and lets the group owner or a manager remove members or change their roles. The
 * activity's type comes from the "type" extra (MEMBER_ALL, MEMBER_GIRL, MEMBER_BOY, 3 or 4).
 * onCreate works out the role and view mode, builds the views through showMembers and
 * setupListView, then CreateTask registers for service broadcasts and sends the first member
 * request. Replies reach the public handlers such as getGridMembersFinish and removeMemberFinish,
 * which requery and rebind. Both adapters share the one cursor cur; the row binders cache each
 * member in mItemMap by weibo id and tag views with that id so click and avatar handlers can find
 * the member again.
 */
package com.weibo.messenger.view.favs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.LruCache;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.AbstractView;
import com.weibo.messenger.view.FavoritesView;
import com.weibo.messenger.view.MyInfoView;
import com.weibo.messenger.view.TabMainFrame;
import com.weibo.messenger.view.UserInfoView;
import com.weibo.messenger.view.component.PullToRefreshBase;
import com.weibo.messenger.view.component.PullToRefreshGridView;

import java.util.HashMap;

public class MembersView extends AbstractView implements OnScrollListener
{   
    private final static String TAG = "MembersView";
    
    /**
     * Decoded avatars keyed by weibo id. It is filled by bindListItem, bindGridItem and
     * ChangeAvatarTask, created in initMemoryCache and emptied in onDestroy.
     */
    protected LruCache<String, Bitmap> mMemoryCache;
    
    /**
     * Sizes the cache in kilobytes so that it matches sizeOf. For a 64 MB heap, maxMemory()/1024
     * is 65536 KB and the cache limit is 8192 KB.
     */
    @Override
    protected void initMemoryCache() {

        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {

                // A bitmap's cost is its pixel bytes in KB. For example, 720 bytes per row times
                // 180 rows is 129600 bytes, which is 126 KB.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
            @Override
            protected void entryRemoved(boolean evicted, String key,
                    Bitmap oldValue, Bitmap newValue) {
                // Only entries the cache reports as evicted are recycled, and only once. Replaced
                // values and explicit removals are left to whoever still holds them.
                if (evicted && oldValue != null && !oldValue.isRecycled()) {
                    oldValue.recycle();
                }
            }
        };
    }
    // grid column counts
    private final static int PORTRAIT_GRID_NUM = 4;
    private final static int LANDSCAPE_GRID_NUM = 6;
    private PullToRefreshGridView mPullToRefreshGridView = null;
    private GridView mGridView = null;
    private GridView mPeriGridView = null;
    private ActionReceiver mRefreshReceiver = null;
    private Toast mToast = null;
    /**
     * Always this activity. It is used as the Context for intents, dialogs and toasts, and for
     * runOnUiThread from background tasks.
     */
    private MembersView mContext;
    private LayoutInflater mInflater;
    private TextView headText;
    
    /**
     * Dialog ids passed to showDialog and removeDialog. onCreateDialog builds a ProgressDialog for
     * each id and keeps it in the matching field.
     */
    private final static int LOADING_DIALOG = 0;
    private ProgressDialog progressDialog;
    private final static int EXIT_DIALOG = 1;
    private ProgressDialog exitDialog;
    private final static int GROUP_MEMBER_INVITE_DIALOG = 10;
    private ProgressDialog mGroupInviteDialog;
    private final static int GROUP_MEMBER_CANCEL_MANAGER = 11;
    private ProgressDialog mGroupCancelManagerDialog;
    private final static int GROUP_MEMBER_SET_MANAGER = 12;
    private ProgressDialog mGroupSetManagerDialog;
    private final static int GROUP_MEMBER_SET_OWNER = 13;
    private ProgressDialog mGroupSetOwnerDialog;

    private LinearLayout mShoulderMenuAll;
    private LinearLayout mShoulderMenuGirl;
    private LinearLayout mShoulderMenuBoy;
    private LinearLayout mShoulderMenuClearAndExit;
    private RelativeLayout mShoulderMenuCancelRL;
    private LinearLayout mShoulderMenu;
    private LinearLayout mContentLL;
    private ListView mListView;
    private TextView mNoneTipTextView;
    
    /**
     * Per-member data built by composeDataItemMap, keyed by weibo id. Besides the cursor columns
     * it holds "View" (the last row bound for that member) and, after a list bind, "UserRole". It
     * is cleared before each refresh so rows are rebuilt from fresh cursor data.
     */
    private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();
    /**
     * Chat id used in every role lookup and request. It stays -1 for MEMBER_ALL. MEMBER_GIRL reads
     * it from preferences, and the other types read it from the "MucId" extra.
     */
    private long mucid = -1;
    private boolean mOnline;
    /**
     * Two adapters over the same cursor: one fills list rows and one fills grid cells. Whenever
     * cur changes, both are given it so the list and grid modes stay in step.
     */
    private FavoritesItemAdapter mListAdapter = null;
    private FavoritesItemAdapter mGridAdapter = null;
    /**
     * The member that the next context-menu, info, invite, remove or role action applies to. Click
     * handlers set it from a view's content description through mItemMap; it is null when that
     * lookup fails.
     */
    private HashMap<String, Object> mSelectedItem = null;
    
    private int mViewMode = VIEWMODE_LIST;
    
    public final static int VIEWMODE_LIST = 0;
    public final static int VIEWMODE_ICON = 1;
    
    /**
     * Selects both the cursor query and the request action. Besides the three named constants, the
     * values 3 and 4 are handled explicitly by onCreate, setupListView and getMembers.
     */
    private int mType = MEMBER_ALL;
    private final static int MEMBER_ALL = 0;
    private final static int MEMBER_GIRL = 1;
    private final static int MEMBER_BOY = 2;
    
    private int mGender = 0;  // 0: all, 1: girl, 2: boy
    
    /**
     * The cursor currently shown. setupListView, getGridMembersFinish and notifyAdapterDataChanged
     * reassign it, onCreate uses it temporarily for role checks, and closeCursor closes it on
     * destroy.
     */
    private Cursor cur = null;

    private SharedPreferences mCoordinate;
    
    /**
     * Avatar size handed to BitmapUtil when decoding. onCreate computes it from the screen size,
     * independent of the current orientation.
     */
    private int displayWidth;
    private int displayHeight;
    
    private ProgressBar mMoreProgressBar;
    
    private ImageView mSwitchButton;
    private ImageView mBackButton;

    private RelativeLayout mDropDownMenu;
    private boolean isGroupOwner = false;
    private boolean isManage = false;
    
    private RelativeLayout mMoreResultsRLG = null;
    private ProgressBar mMoreProgressBarG = null;
    private RelativeLayout mMoreResultsRL = null;
    private RelativeLayout mDropDownMenu1 = null;
    private RelativeLayout rl_dropDownMenu = null;
    private TextView tv_operaManage = null;
    private int mLastOrientation;
    private LinearLayout ll_removeNumber;
    private LinearLayout ll_removeNumber1;
    private LinearLayout ll_operaManage;
    private LinearLayout ll_operaAdmin;
    /**
     * Smallest "useractivetime" seen while composing MEMBER_GIRL items. It is sent as "MaxId" when
     * asking for the next page and is reset to 0 by setupListView.
     */
    private Long minUserTime = (long) 0;
    /**
     * Number of pages already received for MEMBER_GIRL. Queries read pageCount * page rows, so
     * page 2 asks for 56.
     */
    private int page = 1;
    /**
     * Page size of 28 rows. It is used as the request "Count" and as the base for the row limits.
     */
    private int pageCount = 28;
    private int scroll_height = 0;
    /**
     * Set when a load-more request starts from the list scroll listener and cleared in
     * getGridMembersFinish, so only one request is outstanding at a time.
     */
    private boolean isLoading = false;
    /**
     * True while a grid is touch-scrolling or flinging. While it is set, bindGridItem shows a
     * placeholder instead of decoding avatars, and ChangeAvatarTask skips updating views.
     */
    private boolean mBusy = false;
    /**
     * Row count before the latest page request. getGridMembersFinish compares the new count
     * against it to see whether anything was added.
     */
    private int tempCount = 0;
    /**
     * Creator weibo id from the intent, forwarded by getMembers for type 4.
     */
    private String createdId = "";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {       
        super.onCreate(savedInstanceState);     
        // The memory cache must exist before any row is bound, because both binders read
        // mMemoryCache without a null check.
        initMemoryCache();
        mContext = this;
        
        Intent intent = getIntent();
        mOnline = intent.getBooleanExtra("IsOnLine", true);
        mType = intent.getIntExtra("type", MEMBER_ALL);
        MyLog.d(TAG, "mType = " + mType);
        MyLog.d(TAG, "MembersView create mOnline " + mOnline);
        
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        
        mInflater = getLayoutInflater();
        mCoordinate = getSharedPreferences("PerfCoordinate", Context.MODE_PRIVATE);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        // The raw display size in the current orientation. Only displayHeight keeps the unswapped
        // height; it is later used to place the manage drop-down.
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        displayHeight = height;
        // Normalises to portrait so that the avatar size does not depend on how the device was
        // held when the activity started.
        if (width > height) {
            int temp = width;
            width = height;
            height = temp;
        }
        // Takes the larger of a quarter of the short side and a sixth of the long side. On
        // 480x800, 480/4 is 120 and 800/6 is 133, so displayWidth becomes 133. On 720x1280 it
        // becomes 213 rather than 180.
        if (width / PORTRAIT_GRID_NUM < height / 6) {
            displayWidth = height / 6;
        } else {
            displayWidth = width / PORTRAIT_GRID_NUM;
        }

        switch (mType) {
            case MEMBER_ALL: {
                break;
            }
            // MEMBER_GIRL takes its chat id from the "grid_chat_id" preference (0 if absent) and
            // always opens in icon mode. MEMBER_BOY takes it from the intent and opens as a list.
            case MEMBER_GIRL: {
                mucid = mCoordinate.getLong("grid_chat_id", 0);
                mViewMode = VIEWMODE_ICON;
                break;
            }
            case MEMBER_BOY: {
                mucid = getIntent().getLongExtra("MucId", -1);
                mViewMode = VIEWMODE_LIST ;
                break;}
            // Types 3 and 4 decide ownership by comparing the chat's "owner_id" with the logged-in
            // weibo id. An empty owner id never matches.
            case 3:
            case 4: {
                mucid = getIntent().getLongExtra("MucId", -1);
                createdId = getIntent().getStringExtra("CreatorWeiboId");
                cur = WeiyouService.mTabCollection.getPoiTopicMultiChatInfo(String.valueOf(mucid));
                if (cur.moveToFirst()) {
                    String creatorId = StringUtil.parseNull(cur.getString(cur.getColumnIndex("owner_id")));
                    if (!TextUtils.isEmpty(creatorId) && creatorId.equals(XmsConn.getWeiboId(mContext))) {
                        isGroupOwner = true;
                    }
                    MyLog.d(TAG, " isGroupOwner " +isGroupOwner);
                }
                cur.close();
                // get isManage status
                cur = WeiyouService.mTabCollection.poiTopicMembersRelationTable.query(null,
                        "chatsid=? AND buddyid=?",
                        new String[] { String.valueOf(mucid), XmsConn.getWeiboId(mContext) },
                        null);
                if (cur.moveToFirst()) {
                    int role = cur.getInt(2);
                    if (role == 1) {
                        isManage = true;
                    }
                }
                // Plain members get the grid. Owners and managers get the list, because only list
                // rows show the manage icon.
                if(!isGroupOwner && !isManage) {
                    mViewMode = VIEWMODE_ICON;
                }else {
                    mViewMode = VIEWMODE_LIST;
                }
                break;
            }
            default:
                break;
        }
        // showMembers must run after mViewMode is settled, since it picks the switch icon and,
        // through setupListView, installs the matching view. The network work is then started off
        // the UI thread.
        showMembers();
        new CreateTask().execute(null, null, null);
    }
    
    /**
     * Runs registerReceivers and getMembers on a worker thread. Neither one touches views, so the
     * UI thread only builds the screen. onPostExecute does nothing.
     */
    class CreateTask extends AsyncTask<Void, Void, Void>
    {
        
        @Override
        protected Void doInBackground(Void... params)
        {
            registerReceivers();
            
            getMembers();
            MyLog.d(TAG, "CreateTask - doInBackground()!");
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {

            
        }
        
    }
    
    /**
     * Creates the receiver once and registers it for all the reply actions the handlers in this
     * class process: member lists, avatar changes, online state, removal, invite, role change,
     * network failure and location clear.
     */
    private void registerReceivers()
    {
        if (mRefreshReceiver == null) {
            mRefreshReceiver = ReceiverFactory.create(132);
        }
        
        IntentFilter filter = new IntentFilter("weiyouActionGetPeripheryMembersFinish");
        filter.addAction("weiyouChangeAvatar");
        filter.addAction("weiyouActionOnLine");
        filter.addAction("weiyouActionQunCheckinMembersFinish");
        filter.addAction("weiyouActionQunMembersFinish");
        filter.addAction("weiyouActionGroupMemberRemoveFinish");
        filter.addAction("weiyouActionNetworkFail");
        filter.addAction("weiyouActionLocationCLear");
        filter.addAction("weiyouActionGroupMemberInviteFinish");
        filter.addAction("weiyouActionGroupMemberRoleSetFinish");
        registerReceiver(mRefreshReceiver, filter);
    }
    
    /**
     * Nulls the field after unregistering so a second call does nothing.
     */
    private void unregisterReceivers()
    {
        if (mRefreshReceiver != null) {
            mContext.unregisterReceiver(mRefreshReceiver);
            mRefreshReceiver = null;
        }
    }
    
    @Override
    protected void onStart()
    {
        MyLog.d(TAG, "onStart() !");
        super.onStart();
        
        
    }
    
    @Override
    protected void onResume()
    {
        MyLog.d(TAG, "onResume() !");
        
        // Each resume schedules refreshView so rows rebuild from the database after returning from
        // another screen.
        RefreshListViewTask task = new RefreshListViewTask();
        task.execute();
        super.onResume();
    }
    
    @Override
    public void onBackPressed()
    {

        super.onBackPressed();
        
    }
    
    @Override
    public void onDestroy()
    {
        MyLog.d(TAG, "onDestroy()!");
        // Frees avatars, then stops broadcasts so no handler runs against a closing activity, then
        // closes the cursors.
        recyleAllBitmaps();
        
        unregisterReceivers();
        
        closeCursor();
        
        super.onDestroy();
    }
    
    private void recyleAllBitmaps()
    {
        if (mMemoryCache != null && mMemoryCache.size() > 0) {
            // Clearing the cache goes through entryRemoved, which recycles each evicted bitmap.
            mMemoryCache.evictAll();
        }
    }
    
    /**
     * Both adapters may hold the same cursor as cur, so each close is guarded by isClosed. This
     * keeps the second and third checks from closing it again.
     */
    private void closeCursor()
    {
        if (mListAdapter != null) {
            if (mListAdapter.getCursor() != null && !mListAdapter.getCursor().isClosed()) {
                mListAdapter.getCursor().close();
            }
        }
        
        if (mGridAdapter != null) {
            if (mGridAdapter.getCursor() != null && !mGridAdapter.getCursor().isClosed()) {
                mGridAdapter.getCursor().close();
            }
        }
        
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds the progress dialog for one of the ids above. Any other id goes to the
        // superclass, which normally returns null.
        Dialog dialog = null;
        switch (id) {
            case LOADING_DIALOG: {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(mContext.getString(R.string.removing_member));
                dialog = progressDialog;
                break;
            }
            case EXIT_DIALOG: {
                exitDialog = new ProgressDialog(mContext);
                exitDialog.setMessage(mContext.getString(R.string.clear_location_and_exiting));
                dialog = exitDialog;
                break;
            }
            case GROUP_MEMBER_INVITE_DIALOG: {
                mGroupInviteDialog = new ProgressDialog(mContext);
                mGroupInviteDialog.setMessage(mContext.getText(R.string.inviting_friends));
                dialog = mGroupInviteDialog;
                break;
            }
            case GROUP_MEMBER_CANCEL_MANAGER:{
                mGroupCancelManagerDialog = new ProgressDialog(mContext);
                mGroupCancelManagerDialog.setMessage(mContext.getText(R.string.canceling_role_manager));
                dialog = mGroupCancelManagerDialog;
                break;
            }
            case GROUP_MEMBER_SET_MANAGER:{
                mGroupSetManagerDialog = new ProgressDialog(mContext);
                mGroupSetManagerDialog.setMessage(mContext.getText(R.string.setting_role_manager));
                dialog = mGroupSetManagerDialog;
                break;
            }
            case GROUP_MEMBER_SET_OWNER:{
                mGroupSetOwnerDialog = new ProgressDialog(mContext);
                mGroupSetOwnerDialog.setMessage(mContext.getText(R.string.setting_role_owner));
                dialog = mGroupSetOwnerDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }    
    
    public void networdFail(Intent intent) {
        // Only a failure for command number 167 is handled; it dismisses the removal progress
        // dialog. Other command numbers are ignored here.
        int cmdNum = intent.getIntExtra("CmdNum", -1);
        if (cmdNum == 167) {
            removeDialog(LOADING_DIALOG);
            this.showDialog(R.string.toast_net_error);
        }
    }
    
    public void locationClear(Intent intent) {
        int code = intent.getIntExtra("code", -1);
        // Code 0 returns to TabMainFrame with CLEAR_TOP and finishes this screen; any other code
        // shows a toast. The exit dialog is removed in both cases.
        if (code == 0) {
            Intent tabIntent = new Intent(mContext, TabMainFrame.class);
            tabIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(tabIntent);
            finish();
            
        } else {
            showToast(R.string.exit_failed);
        }
        removeDialog(EXIT_DIALOG);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // mSelectedItem is set by the long-click listener just before the menu opens. If no member
        // was found, no menu items are added.
        if (mSelectedItem == null) {
            return;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.groupmembers_context_menu, menu);
        menu.setHeaderTitle((String) mSelectedItem.get("UserNick"));
        MenuItem mitem = menu.findItem(R.id.item_remove);
        // Only the group owner sees the remove entry.
        mitem.setVisible(isGroupOwner);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean bool = true;
        switch (item.getItemId()) {
            case R.id.item_info: {
                openUserInfoView();
                break; }
            case R.id.item_remove: {
                removeUser();
                break;
            }
            default: {
                bool = super.onContextItemSelected(item);
                break;
            }
        }
        return bool;
    }
    
    /**
     * Refuses when the selected member is the logged-in user. Otherwise it shows the removal
     * dialog and broadcasts action 142 with the member and chat id. removeMemberFinish later
     * dismisses the dialog.
     */
    private void removeUser()
    {

        String weiboid = ((String) mSelectedItem.get("UserWeiboId"));
        if (XmsConn.getWeiboId(mContext).equals(weiboid)) {
            showToast(R.string.cant_remove_self);
        } else {
            showDialog(LOADING_DIALOG);
            
            Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 142);
            intent.putExtra("UserWeiboId", weiboid);
            intent.putExtra("MucId", mucid);
            
            sendBroadcast(intent);
        }
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item id 1 is the invite entry handled in onOptionsItemSelected.
        MenuItem mi = menu.add(0, 1, 1, R.string.invite_friends);
        mi.setIcon(R.drawable.icon_info_invite);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Non-owners get an empty menu, so only the owner can reach the invite screen.
        if(!isGroupOwner) {
            menu.clear();
        } 
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bool = true;
        switch (item.getItemId()) {
            // Opens the contact picker in group-invite mode. memberArray passes the ids already in
            // the chat, and the request code is 6.
            case 1: {
                Intent intent = new Intent(mContext, FavoritesView.class);
                intent.putExtra("Title", mContext.getText(R.string.select_fav));
                intent.putExtra("SmsAddress", memberArray);
                intent.putExtra("MultiChatOpen", true);
                intent.putExtra("MucId", String.valueOf(mucid));
                intent.putExtra("TopicGroupInvite", true);
                intent.putExtra("ModeDirectOpen", false);
                mContext.startActivityForResult(intent, 6);
                break;
            }
            default: {
                bool = super.onOptionsItemSelected(item);
                break;
            }
        }
        return bool;
    }
    
    public void removeMemberFinish(Intent intent) {
        // On code 0 the list is reloaded so the removed member disappears. In every case the
        // drop-down is hidden and the removal dialog dismissed.
        int code = intent.getIntExtra("RespCode", -1);
        MyLog.d(TAG, "remove code:" + code);
        if (code == 0) {
            showToast(R.string.remove_member_success);
            notifyAdapterDataChanged();
        } else {
            StringUtil.getGroupErrToastId(code);
        }
        
        rl_dropDownMenu.setVisibility(View.INVISIBLE);
        removeDialog(LOADING_DIALOG);
    }
 
    public void setRoleFinish(Intent intent) {
        // A non-empty "error_msg" takes precedence and is shown as-is; otherwise RespCode 0 means
        // success. All three role dialogs are removed because any of them may be the one showing.
        int code = intent.getIntExtra("RespCode", -1);
        MyLog.d(TAG, "remove code:" + code);
        String errorMsg = intent.getStringExtra("error_msg");
        if(!TextUtils.isEmpty(errorMsg)) {
            // The toast is posted to the UI thread rather than created directly in this method.
            mContext.runOnUiThread(new Runnable (){
                @Override
                public void run() {
                    Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
                }
            });
        } else if(code == 0) {
            showToast(R.string.set_role_success);
            notifyAdapterDataChanged();
        } else {
            showToast(R.string.set_role_fail);
        }
        
        rl_dropDownMenu.setVisibility(View.INVISIBLE);
        removeDialog(GROUP_MEMBER_CANCEL_MANAGER);
        removeDialog(GROUP_MEMBER_SET_OWNER);
        removeDialog(GROUP_MEMBER_SET_MANAGER);
    }
    public int getViewMode()
    {
        return mViewMode;
    }
    
    public void inviteGroupMembersFinish(Intent intent) {
        // Code 0 confirms the invite was sent. In every case the invite progress dialog is
        // removed.
        int code = intent.getIntExtra("RespCode", -1);
        if (code == 0) {
            showToast(R.string.invite_friends_send);
        } else {
            StringUtil.getGroupErrToastId(code);
        }
        
        removeDialog(GROUP_MEMBER_INVITE_DIALOG);
    }
    
    /**
     * The switch button always shows the icon of the other mode: after switching to icon mode it
     * shows the list icon, and after switching to list mode it shows the grid icon.
     */
    public void swapViewMode()
    {
        switch (getViewMode()) {
            case VIEWMODE_LIST: {
                setViewMode(VIEWMODE_ICON);
                mSwitchButton.setImageResource(R.drawable.icon_listview_add);
                break;
            }
            case VIEWMODE_ICON: {
                setViewMode(VIEWMODE_LIST);
                mSwitchButton.setImageResource(R.drawable.icon_gridview_add);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Puts exactly one view into mContentLL. MEMBER_GIRL uses the pull-to-refresh wrapper, and
     * other types use the plain grid. Values other than the two modes are stored but leave the
     * content unchanged.
     */
    public void setViewMode(int viewmode)
    {
        mViewMode = viewmode;
        
        switch (viewmode) {
            case VIEWMODE_LIST: {
                mContentLL.removeAllViews();
                mContentLL.addView(mListView);
                break;
            }
            case VIEWMODE_ICON: {
                mContentLL.removeAllViews();
                if(mType == MEMBER_GIRL) {
                    mContentLL.addView(mPullToRefreshGridView);
                }else {
                    mContentLL.addView(mGridView);
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Closes any open manage drop-down first, then shows or hides the filter menu together with
     * its cancel overlay.
     */
    private void showShoulderMenu(boolean show)
    {
        rl_dropDownMenu.setVisibility(View.GONE);
        mDropDownMenu.setVisibility(View.GONE);
        mDropDownMenu1.setVisibility(View.GONE);
        if (show) {
            mShoulderMenuCancelRL.setVisibility(View.VISIBLE);
            mShoulderMenu.setVisibility(View.VISIBLE);
        } else {
            mShoulderMenuCancelRL.setVisibility(View.GONE);
            mShoulderMenu.setVisibility(View.GONE);
        }
        
        // The filter rows are looked up and their listeners reattached on every call; each handler
        // only sets fields and rebuilds.
        mShoulderMenuAll = (LinearLayout) findViewById(R.id.filter_all);

        mShoulderMenuGirl = (LinearLayout) findViewById(R.id.filter_girl);

        mShoulderMenuBoy = (LinearLayout) findViewById(R.id.filter_boy);

        mShoulderMenuClearAndExit = (LinearLayout) findViewById(R.id.filter_clear_and_exit);
        
        mShoulderMenuAll.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Setting mGender and calling setupListView rebuilds the cursor and both adapters
                // for the chosen filter. The header text follows the same type split.
                mGender = 0;
                setupListView(); // set Adapter
                mShoulderMenuCancelRL.setVisibility(View.GONE);
                if (mType == MEMBER_BOY) {
                    headText.setText("附近的人");
                } else if (mType == MEMBER_GIRL) {
                    headText.setText("聊天成员");
                } else {
                    headText.setText("群组成员");
                }
            }
        });
        mShoulderMenuGirl.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                mGender = 1;
                setupListView(); // set Adapter
                mShoulderMenuCancelRL.setVisibility(View.GONE);
                if (mType == MEMBER_BOY) {
                    headText.setText("附近的人(女)");
                }else if (mType == MEMBER_GIRL) {
                    headText.setText("聊天成员(女)");
                }
                else {
                    headText.setText("群组成员(女)");
                }
            }
        });
        mShoulderMenuBoy.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                mGender = 2;
                setupListView(); // set Adapter
                mShoulderMenuCancelRL.setVisibility(View.GONE);
                if (mType == MEMBER_BOY) {
                    headText.setText("附近的人(男)");
                }else if (mType == MEMBER_GIRL) {
                    headText.setText("聊天成员(男)");
                }
                else {
                    headText.setText("群组成员(男)");
                }
            }
        });
        mShoulderMenuClearAndExit.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Shows the exit dialog and broadcasts action 115. locationClear handles the reply
                // and removes the dialog.
                showDialog(EXIT_DIALOG);
                mShoulderMenuCancelRL.setVisibility(View.GONE);
                Intent intent = new Intent("weiyouUserLogInAndOut");
                intent.putExtra("ActionType", 115);
                mContext.sendBroadcast(intent);
            }
        });
    }
    
    private void showMembers()
    {
        // Inflates the screen, the two "more members" footers and the list or grid. It must run
        // before setupListView, which attaches adapters to these views.
        setContentView(R.layout.group_members);
        mMoreResultsRL = (RelativeLayout) mInflater.inflate(R.layout.rl_more_group, null);
        mMoreProgressBar = (ProgressBar) mMoreResultsRL.findViewById(R.id.more_progress_bar);
        TextView tmp = (TextView) mMoreResultsRL.findViewById(R.id.tv_more_record);
        tmp.setText(R.string.tv_more_members);  
        
        // A second, separately inflated footer. Its visibility and progress bar are toggled
        // together with the first one.
        mMoreResultsRLG = (RelativeLayout) mInflater.inflate(R.layout.rl_more_group, null);
        mMoreProgressBarG = (ProgressBar) mMoreResultsRLG.findViewById(R.id.more_progress_bar);
        TextView tmpG = (TextView) mMoreResultsRLG.findViewById(R.id.tv_more_record);
        tmpG.setText(R.string.tv_more_members);
    
        mNoneTipTextView = (TextView) findViewById(R.id.tv_none);
        headText = (TextView) findViewById(R.id.tv_header);
        mDropDownMenu = (RelativeLayout) findViewById(R.id.dropdownmenu);
        mDropDownMenu1 = (RelativeLayout) findViewById(R.id.dropdownmenu_1);
        rl_dropDownMenu = (RelativeLayout) findViewById(R.id.rl_dropdownmenu);
        tv_operaManage = (TextView) findViewById(R.id.tv_opera_manage);
        ll_removeNumber = (LinearLayout) findViewById(R.id.ll_remove_member);
        ll_removeNumber1 = (LinearLayout) findViewById(R.id.remove_member_1);
        ll_operaManage = (LinearLayout) findViewById(R.id.opera_manager);
        ll_operaAdmin = (LinearLayout) findViewById(R.id.opera_admin);
        // Only MEMBER_BOY and MEMBER_GIRL set a header here; other types keep the layout's default
        // text until a filter is chosen.
        if (mType == MEMBER_BOY) {
            headText.setText("附近的人");
        } 
        if (mType == MEMBER_GIRL) {
            headText.setText("聊天成员");
        } 
        
        mContentLL = (LinearLayout) findViewById(R.id.ll_content);
        mListView = (ListView) mInflater.inflate(R.layout.listview_groupmembers, null);
        // MEMBER_GIRL gets a pull-to-refresh grid, and mPeriGridView is its inner GridView. Other
        // types get mGridView. Code that touches the grid must pick the one that matches mType.
        if(mType == MEMBER_GIRL) {
            mPullToRefreshGridView = (PullToRefreshGridView) mInflater.inflate(R.layout.gridview_groupmembers_pulluprefresh, null);
            mPeriGridView = mPullToRefreshGridView.getRefreshableView();
        }else {
            mGridView = (GridView) mInflater.inflate(R.layout.gridview_groupmembers, null);
        }           
        
        mBackButton = (ImageView) findViewById(R.id.bt_left);
        mBackButton.setVisibility(View.VISIBLE);
        mBackButton.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                MembersView.this.finish();
            }
        });
        
        mSwitchButton = (ImageView) findViewById(R.id.switch_view);
        // The icon shows the mode the button switches to, matching swapViewMode.
        switch (getViewMode()) {
            case VIEWMODE_LIST: {
                mSwitchButton.setImageResource(R.drawable.icon_gridview_add);
                break;
            }
            case VIEWMODE_ICON: {
                mSwitchButton.setImageResource(R.drawable.icon_listview_add);
                break;
            }
            default:
                break;
        }
        mSwitchButton.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Opening a new mode closes any manage drop-down so it cannot point at a row that
                // is no longer on screen.
                mDropDownMenu.setVisibility(View.GONE);
                mDropDownMenu1.setVisibility(View.GONE);
                rl_dropDownMenu.setVisibility(View.GONE);
                swapViewMode();
            }
        });    
        
        mShoulderMenuCancelRL = (RelativeLayout) findViewById(R.id.shoulder_menu_cancel);
        mShoulderMenuCancelRL.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                showShoulderMenu(false);
            }
        });
        
        mShoulderMenu = (LinearLayout) findViewById(R.id.shoulder_menu);
        RelativeLayout HeaderTV = (RelativeLayout) findViewById(R.id.rl_header2);
        HeaderTV.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Tapping the header toggles the filter menu based on whether its cancel overlay
                // is visible.
                if (mShoulderMenuCancelRL.getVisibility() == View.VISIBLE) {
                    showShoulderMenu(false);
                } else {
                    showShoulderMenu(true);
                }
            }
        });
        // Runs last so that every view setupListView touches already exists.
        setupListView();
    }
    private void getMoreMembersForGrid() {
        // Records the current row count before asking for another page. The request carries
        // pageCount and the oldest active time seen so far as "MaxId".
        tempCount = cur.getCount();
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 116);
        intent.putExtra("Count", pageCount);
        intent.putExtra("MaxId", minUserTime );
        mContext.sendBroadcast(intent);
    }
    private String[] memberArray;
    private void setupListView()
    {
        // Each rebuild starts paging over, so the first query reads a single page.
        page = 1;
        minUserTime = (long) 0;
        
        // Picks the query for the type and filter. For MEMBER_GIRL the row limit is pageCount.
        // Types 3 and 4 use the same topic-group query, and MEMBER_ALL falls to the default and
        // keeps whatever cursor cur held.
        switch (mType) {
            case MEMBER_GIRL: {
                switch (mGender) {
                    case 0: {
                        cur = WeiyouService.mTabCollection.getGridMembers(pageCount);
                        break;
                    }
                    case 1: {
                        cur = WeiyouService.mTabCollection.getGridFemaleMembers(pageCount);
                        break;
                    }
                    case 2: {
                        cur = WeiyouService.mTabCollection.getGridMaleMembers(pageCount);
                        break;
                    }
                    default:
                        break;
                }

                break;
            }
            case MEMBER_BOY: {
                switch (mGender) {
                    case 0: {
                        cur = WeiyouService.mTabCollection.getCheckInList(Long.toString(mucid));
                        
                        break;
                    }
                    case 1: {
                        cur = WeiyouService.mTabCollection.getCheckInList(Long.toString(mucid), 1);
                        
                        break;
                    }
                    case 2: {
                        cur = WeiyouService.mTabCollection.getCheckInList(Long.toString(mucid), 2);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 3: {
                switch (mGender) {
                    case 0: {
                        cur = WeiyouService.mTabCollection.getTopicGroupMembersById(String.valueOf(mucid));
                        break;
                    }
                    case 1: {
                        cur = WeiyouService.mTabCollection.getTopicGroupMembersById(String.valueOf(mucid), 1);
                        break;
                    }
                    case 2: {
                        cur = WeiyouService.mTabCollection.getTopicGroupMembersById(String.valueOf(mucid), 2);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 4: { // multichat
                switch (mGender) {
                    case 0: {
                        cur = WeiyouService.mTabCollection.getTopicGroupMembersById(String.valueOf(mucid));
                        break;
                    }
                    case 1: {
                        cur = WeiyouService.mTabCollection.getTopicGroupMembersById(String.valueOf(mucid), 1);
                        break;
                    }
                    case 2: {
                        cur = WeiyouService.mTabCollection.getTopicGroupMembersById(String.valueOf(mucid), 2);
                        break;
                    }
                    default:
                        break;
                }
                
                // Collects every member's weibo id for the invite screen. It walks the cursor once
                // and then restores the original position so the adapters are not disturbed. With
                // 3 rows, ids go to indices 0, 1 and 2.
                memberArray = new String[cur.getCount()];
                int temp = cur.getPosition();
                int i = 0;
                if (cur.moveToFirst()) {
                    memberArray[i] = cur.getString(cur.getColumnIndex("weiboid"));
                    while (cur.moveToNext()) {

                        memberArray[++i] = cur.getString(cur.getColumnIndex("weiboid"));
                    }
                }
                cur.moveToPosition(temp);
                
                break;
            }
            default:
                MyLog.e(TAG, "Cannot find cursor");
                break;
        }
        
        MyLog.d(TAG, "cur = " + cur);
        // With no rows the empty tip is shown; otherwise the count becomes the baseline for
        // paging.
        if (cur.getCount() == 0) {
            mNoneTipTextView.setVisibility(View.VISIBLE);
        } else {
            tempCount = cur.getCount();
            mNoneTipTextView.setVisibility(View.GONE);
        }
        
        // Both adapters are built over the same cursor; the last argument selects the row kind
        // inside FavoritesItemAdapter.
        mListAdapter = new FavoritesItemAdapter(mContext, R.layout.item_list_periphery, cur, 2);
        mGridAdapter = new FavoritesItemAdapter(mContext, R.layout.item_grid_periphery, cur, 3);
        
        mListView.setFastScrollEnabled(true);
        mListView.setOnCreateContextMenuListener(this);
        mListView.setSaveEnabled(false);
        
        if(mType == MEMBER_GIRL) {
            // The footer is added only once, because setupListView runs again on every filter
            // change.
            if (mListView.getFooterViewsCount() == 0) {
                mListView.addFooterView(mMoreResultsRL);
            } 
            // The footer is shown only when at least pageCount - 10 = 18 rows came back. With 15
            // rows there is assumed to be nothing more to load.
            if (cur.getCount() < pageCount - 10) {
                mMoreResultsRL.setVisibility(View.GONE);
                mMoreResultsRLG.setVisibility(View.GONE);
            } else {
                mMoreResultsRL.setVisibility(View.VISIBLE);
                mMoreResultsRLG.setVisibility(View.VISIBLE);
            }
            mListView.setOnScrollListener(new OnScrollListener(){
    
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Loads more only when scrolling stops with the last row in view, no load is
                    // pending, and a footer is showing. isLoading stops repeat triggers until
                    // getGridMembersFinish.
                    if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                            && view.getLastVisiblePosition() == (view.getCount() - 1) && !isLoading) {
                        if (mMoreResultsRL.getVisibility() == View.VISIBLE || mMoreResultsRLG.getVisibility() == View.VISIBLE) {
                            mMoreProgressBar.setVisibility(View.VISIBLE);
                            mMoreProgressBarG.setVisibility(View.VISIBLE);
                            isLoading = true;
                            getMoreMembersForGrid();
                        }
                    }
                }
    
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {

                }
                
            
            });
        }else {
            mListView.setOnScrollListener(new OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    // For other types, any scroll hides the manage drop-down, since it is
                    // positioned against a row that may have moved.
                    rl_dropDownMenu.setVisibility(View.INVISIBLE);
                }
                
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount)
                {
                }
            });
            mGridView.setOnScrollListener(new OnScrollListener(){
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    // Touch-scrolling and flinging set mBusy so bindGridItem shows placeholders.
                    // On idle the adapter rebinds visible cells with real avatars.
                    switch (scrollState)
                    {
                        case OnScrollListener.SCROLL_STATE_FLING:
                            mBusy = true;
                            break;
                        case OnScrollListener.SCROLL_STATE_IDLE:
                            mBusy = false;
                            mGridAdapter.notifyDataSetChanged();
                            break;
                        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            mBusy = true;
                            break;
                    }
                }
                
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
                
            
            });
        }
        
        // Returns false so the long press continues to the context menu registered on the list.
        // The listener only records which member was pressed, using the row's content description
        // set by bindListItem.
        mListView.setOnItemLongClickListener(new OnItemLongClickListener()
        {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                rl_dropDownMenu.setVisibility(View.INVISIBLE);
                CharSequence cs = view.getContentDescription();
                if (cs == null) {
                    MyLog.e(TAG, "long click item with null desp");
                    mSelectedItem = null;
                } else {
                    String weiboid = cs.toString();
                    mSelectedItem = mItemMap.get(weiboid);
                }
                return false;
            }
        });
        
        // A tap opens the member's profile. If the row has no weibo id, it only clears the
        // selection.
        mListView.setOnItemClickListener(new OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                rl_dropDownMenu.setVisibility(View.INVISIBLE);
                CharSequence cs = view.getContentDescription();
                if (cs == null) {
                    MyLog.e(TAG, "long click item with null desp");
                    mSelectedItem = null;
                } else {
                    String weiboid = cs.toString();
                    mSelectedItem = mItemMap.get(weiboid);
                    openUserInfoView();
                }
            }
        });
        
        mListView.setAdapter(mListAdapter);
        mListView.setFastScrollEnabled(true);
        
        if(mType == MEMBER_GIRL) {
            mPeriGridView.setClickable(true);

            mPeriGridView.setOnItemLongClickListener(new OnItemLongClickListener()
            {
                
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                        int position, long id)
                {
                    CharSequence cs = view.getContentDescription();
                    if (cs == null) {
                        MyLog.e(TAG, "long click item with null desp");
                        mSelectedItem = null;
                    } else {
                        String weiboid = cs.toString();
                        mSelectedItem = mItemMap.get(weiboid);
                    }
                    return false;
                }
            });
            mPeriGridView.setAdapter(mGridAdapter);
            // Pulling up on the MEMBER_GIRL grid requests the next page. Unlike the list footer,
            // it does not check isLoading.
            mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){
    
                @Override
                public void onRefresh() {
                    getMoreMembersForGrid();
                }
                
            });
        }else {
            mGridView.setClickable(true);

            mGridView.setOnItemLongClickListener(new OnItemLongClickListener()
            {
                
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                        int position, long id)
                {
                    CharSequence cs = view.getContentDescription();
                    if (cs == null) {
                        MyLog.e(TAG, "long click item with null desp");
                        mSelectedItem = null;
                    } else {
                        String weiboid = cs.toString();
                        mSelectedItem = mItemMap.get(weiboid);
                    }
                    return false;
                }
            });
            mGridView.setAdapter(mGridAdapter);
            
        }
        
        // Installs the view for the current mode and sets the grid's column count for the present
        // orientation.
        setViewMode(mViewMode);
        setGridOrientationChanged();
    }
    
    private void getMembers()
    {
        
        // Sends the first request for the type. The reply arrives as a broadcast. MEMBER_ALL sends
        // nothing.
        switch (mType) {
            case MEMBER_GIRL: {
                Intent intent = new Intent("weiyouUserLogInAndOut");
                intent.putExtra("ActionType", 116);
                intent.putExtra("Count", pageCount);
                mContext.sendBroadcast(intent);
                break;
            }
            case MEMBER_BOY: {
                Intent intent = new Intent("weiyouUserLogInAndOut");
                intent.putExtra("ActionType", 145);
                intent.putExtra("MucId", String.valueOf(mucid));
                mContext.sendBroadcast(intent);
                break;
            }
            case 3: {
                Intent intent = new Intent("weiyouUserLogInAndOut");
                intent.putExtra("ActionType", 144);
                intent.putExtra("MucId", String.valueOf(mucid));
                mContext.sendBroadcast(intent);
                // Uses a local cursor separate from the field cur. For type 3 it only clears
                // isGroupOwner when the chat info row exists.
                Cursor cur = WeiyouService.mTabCollection.getPoiTopicMultiChatInfo(String.valueOf(mucid));
                if (cur.moveToFirst()) {
                    isGroupOwner = false;
                    MyLog.d(TAG, " isGroupOwner " +isGroupOwner);
                }
                cur.close();
                break;
            }
            case 4: {
                Intent intent = new Intent("weiyouUserLogInAndOut");
                intent.putExtra("ActionType", 144);
                intent.putExtra("MucId", String.valueOf(mucid));
                intent.putExtra("CreatorWeiboId", createdId);
                mContext.sendBroadcast(intent);
                // Repeats the owner check from onCreate for type 4, using a local cursor that is
                // closed before returning.
                Cursor cur = WeiyouService.mTabCollection.getPoiTopicMultiChatInfo(String.valueOf(mucid));
                if (cur.moveToFirst()) {
                    String creatorId = StringUtil.parseNull(cur.getString(cur.getColumnIndex("owner_id")));
                    if (!TextUtils.isEmpty(creatorId) && creatorId.equals(XmsConn.getWeiboId(mContext))) {
                        isGroupOwner = true;
                    }
                    MyLog.d(TAG, " isGroupOwner " +isGroupOwner);
                }
                cur.close();
                break;
            }
            default:
                break;
        }
    }
    
    private void openUserInfoView()
    {
        // The current user's own entry opens MyInfoView; anyone else opens UserInfoView with their
        // weibo id. It does nothing when no member is selected.
        if (mSelectedItem != null) {
            String weiboid = (String) mSelectedItem.get("UserWeiboId");
            if (weiboid.equals(XmsConn.getWeiboId(mContext))) {
                Intent intent = new Intent(mContext, MyInfoView.class);
                mContext.startActivity(intent);
            } else {
                Intent intent = new Intent(mContext, UserInfoView.class);
                intent.putExtra("UserWeiboId", weiboid);
                mContext.startActivity(intent);
            }
        }
    }
    
    private void inviteToGroup()
    {
        // Invites just the selected member by broadcasting action 138 with a one-element id array.
        // inviteGroupMembersFinish removes the dialog.
        if (mSelectedItem != null) {
            String weiboid = (String) mSelectedItem.get("UserWeiboId");
            String[] weiboIdArray = { weiboid };
            Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 138);
            intent.putExtra("SmsAddress", weiboIdArray);
            intent.putExtra("MucId", String.valueOf(mucid));
            sendBroadcast(intent);
            mContext.showDialog(GROUP_MEMBER_INVITE_DIALOG);
            
        }
    }
    
    public void refreshView()
    {
        // Clearing mItemMap forces composeDataItemMap to rebuild each item on the next bind. Only
        // the adapter for the current mode is refreshed.
        mItemMap.clear();

        switch (mViewMode) {
            case VIEWMODE_LIST: {
                if (mListAdapter != null) {
                    mListAdapter.getCursor().requery();
                }
                break;
            }
            case VIEWMODE_ICON: {
                if (mGridAdapter != null) {
                    mGridAdapter.notifyDataSetChanged();
                }
                
                break;
            }
            default:
                break;
        }
    }
    
    private void showToast(int res)
    {
        // Reuses one Toast so a new message replaces the previous one instead of queueing.
        if (mToast == null) {
            mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
        }
        mToast.setText(res);
        mToast.show();
    }
    
    @Override
    public boolean onSearchRequested()
    {
        // Returning false disables the search key on this screen.
        return false;
    }
    
    private class RefreshListViewTask extends AsyncTask<Void, Void, Void>
    {
        
        @Override
        protected Void doInBackground(Void... params)
        {
            // Does no background work; it only posts refreshView to the UI thread, which runs
            // after onResume finishes.
            mContext.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshView();
                }
            });
            
            return null;
        }
    }
    
    /**
     * Returns the row view last bound for this member, or null. Lists and grids reuse row views,
     * so a stored view counts only while its content description still equals the id. For example,
     * if the view stored for "A" now shows "B", the check fails and null is returned.
     */
    private View getItemView(String gid)
    {
        HashMap<String, Object> item = mItemMap.get(gid);
        if (item == null) {
            
            MyLog.w(TAG, "Cannot find related item!");
            return null;
            
        }
        
        View view = (View) item.get("View");
        
        if (view == null) {
            MyLog.w(TAG, "Cannot find responding view");
            return null;
        }
        
        String temp = view.getContentDescription().toString();
        boolean visiable = gid.equals(temp);
        
        if (!visiable) {
            MyLog.w(TAG, "Cannot find responding view, or view is invisible");
            return null;
        }
        
        return view;
    }
    
    public void changeAvatar(Intent intent)
    {
        new ChangeAvatarTask().execute(intent);
    }
    
    class ChangeAvatarTask extends AsyncTask<Intent, Void, Bitmap>
    {
        String weiboid;
        String avatarfile;
        
        @Override
        protected Bitmap doInBackground(Intent... params)
        {
            // Decoding runs here, off the UI thread. The item's avatar path is updated so later
            // binds use the new file. Members not in mItemMap are skipped and produce a null
            // result.
            Intent intent = params[0];
            weiboid = intent.getStringExtra("UserWeiboId");
            avatarfile = intent.getStringExtra("UserAvatarId");
            
            HashMap<String, Object> item = mItemMap.get(weiboid);
            if (item != null) {                
                // The stored gender is passed to BitmapUtil along with the file.
                int gender = (Integer) item.get("UserGender");
                
                Bitmap bitmap = BitmapUtil.getAvatarWithMinHeightBitmap(avatarfile, mContext, gender, displayWidth);
                mMemoryCache.put(weiboid, bitmap);
                item.put("UserAvatarPath", avatarfile);
                return bitmap;
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Bitmap result)
        {
            MyLog.d(TAG,"weiboid " + weiboid + " change avatar " + avatarfile);

            // The new bitmap is applied only when the row is idle and still shows this member;
            // otherwise the next bind picks it up from mMemoryCache.
            if (!mBusy) {
                View view = getItemView(weiboid);
                if (view != null) {
                    ImageView imageIcon = (ImageView) view.findViewById(R.id.image_icon);
                    imageIcon.setImageBitmap(result);
                }
            }
           
        }
    }
    
    public void changeOnLine(Intent intent)
    {
        // The adapters are reloaded only when the online state actually changes.
        boolean isOnLine = intent.getBooleanExtra("IsOnLine", true);
        
        if (isOnLine != mOnline) {
            mOnline = isOnLine;
            notifyAdapterDataChanged();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        MyLog.d(TAG, "in onConfigurationChanged");
        // mLastOrientation is updated by setGridOrientationChanged and bindGridItem, so the
        // columns are reset only on a real orientation change.
        if (mLastOrientation != getResources().getConfiguration().orientation) {
            setGridOrientationChanged();
        }
        super.onConfigurationChanged(newConfig);
    }
    
    private void setGridOrientationChanged() {
        // Inflates the grid if it does not exist yet, then uses 4 columns in portrait and 6 in any
        // other orientation.
        mLastOrientation = getResources().getConfiguration().orientation;
        if (mType == MEMBER_GIRL) {
            if (mPullToRefreshGridView == null) {
                mPullToRefreshGridView = (PullToRefreshGridView) mInflater.inflate(R.layout.gridview_groupmembers_pulluprefresh, null);
                mPeriGridView = mPullToRefreshGridView.getRefreshableView();
            }
            if (mLastOrientation == Configuration.ORIENTATION_PORTRAIT) {  
                mPeriGridView.setNumColumns(PORTRAIT_GRID_NUM);
            } else {
                mPeriGridView.setNumColumns(LANDSCAPE_GRID_NUM);
            }
        } else {
            if (mGridView == null) {
                mGridView = (GridView) mInflater.inflate(R.layout.gridview_groupmembers, null);
            }
            if (mLastOrientation == Configuration.ORIENTATION_PORTRAIT) {
                mGridView.setNumColumns(PORTRAIT_GRID_NUM);
            } else {
                mGridView.setNumColumns(LANDSCAPE_GRID_NUM);
            }
        }
    }
    public void getGridMembersFinish(Intent intent) {
        int code = intent.getIntExtra("code", -1);
        
        // Clears the loading state first, so a failed page can be retried by scrolling again.
        mMoreProgressBar.setVisibility(View.GONE);
        mMoreProgressBarG.setVisibility(View.GONE);
        isLoading = false;
        if (code != 0) {
            mPullToRefreshGridView.onRefreshComplete();
            showToast(R.string.get_grid_members_failed);
        } else {
            
            switch (mGender) {
                case 0: {

                    // Reads all pages so far from the database. After the first page, page is 1
                    // and the limit is 28; once page has advanced to 2, the limit is 56.
                    cur = WeiyouService.mTabCollection.getGridMembers(pageCount * page);
                    break;
                }
                case 1: {
                    cur = WeiyouService.mTabCollection.getGridFemaleMembers(pageCount
                            * page);
                    break;
                }
                case 2: {
                    cur = WeiyouService.mTabCollection.getGridMaleMembers(pageCount * page);
                    break;
                }
                default:
                    break;
            }
            // Both adapters take the new cursor, and the pull-to-refresh spinner is stopped. If a
            // later page brings no more rows than tempCount, the footer and pull-up are turned
            // off.
            mListAdapter.changeCursor(cur);
            mGridAdapter.changeCursor(cur);
            mPullToRefreshGridView.onRefreshComplete();
            // no new members were loaded, so stop offering more
            if (cur.getCount() <= tempCount && page != 1) {
                mMoreResultsRL.setVisibility(View.GONE);
                mPullToRefreshGridView.setFlagReadyForPullUp(false);
            }
            
            // Rebuilds the invite id list from the new cursor and restores its position, as in
            // setupListView.
            memberArray = new String[cur.getCount()];
            int temp = cur.getPosition();
            int i = 0;
            if (cur.moveToFirst()) {
                memberArray[i] = cur
                        .getString(cur.getColumnIndex("weiboid"));
                while (cur.moveToNext()) {
                    memberArray[++i] = cur
                            .getString(cur.getColumnIndex("weiboid"));
                }
            }
            cur.moveToPosition(temp);
            // Advancing page only on success means the next query asks for one more page of rows.
            page++;
        }
    }
    public void notifyAdapterDataChanged()
    {
        // Does nothing until the service's table collection exists. Clearing mItemMap makes every
        // row be composed again.
        if (WeiyouService.mTabCollection != null) {
            mItemMap.clear();
            MyLog.d(TAG, "Notify Adapter Data Changed!");
            
            switch (mViewMode) {
                case VIEWMODE_LIST: {
                    if (mListAdapter != null) {
                        // MEMBER_GIRL re-queries with the current limit pageCount * page. Other
                        // types requery the list adapter's cursor in place and hand it to the grid
                        // adapter, so both share it.
                        if(mType == MEMBER_GIRL) {
                            switch (mGender) {
                                case 0: {

                                    cur = WeiyouService.mTabCollection.getGridMembers(pageCount * page);
                                    break;
                                }
                                case 1: {
                                    cur = WeiyouService.mTabCollection.getGridFemaleMembers(pageCount
                                            * page);
                                    break;
                                }
                                case 2: {
                                    cur = WeiyouService.mTabCollection.getGridMaleMembers(pageCount * page);
                                    break;
                                }
                                default:
                                    break;
                            }
                            mGridAdapter.changeCursor(cur);
                            mListAdapter.changeCursor(cur);
                            // Fewer rows than the limit means the server has no more. With page 2
                            // the limit is 56, so 40 rows hide both footers.
                            if (cur.getCount() < pageCount * page) {
                                mMoreResultsRL.setVisibility(View.GONE);
                                mMoreResultsRLG.setVisibility(View.GONE);
                            }
                        }else {
                            mListAdapter.getCursor().requery();
                            cur = mListAdapter.getCursor();
                            mGridAdapter.changeCursor(cur);
                        }
                        
                        // Keeps memberArray in step with the refreshed cursor for the invite
                        // screen.
                        memberArray = new String[cur.getCount()];
                        int temp = cur.getPosition();
                        int i = 0;
                        if (cur.moveToFirst()) {
                            memberArray[i] = cur.getString(cur
                                    .getColumnIndex("weiboid"));
                            while (cur.moveToNext()) {
                                memberArray[++i] = cur
                                    .getString(cur.getColumnIndex("weiboid"));
                            }
                        }
                        cur.moveToPosition(temp);

                    }
                    break;
                }
                // Same as the list branch but led by the grid adapter. In this mode the
                // MEMBER_GIRL branch does not adjust the footers.
                case VIEWMODE_ICON: {
                    if (mGridAdapter != null) {
                        if(mType == MEMBER_GIRL) {
                            switch (mGender) {
                                case 0: {

                                    cur = WeiyouService.mTabCollection.getGridMembers(pageCount * page);
                                    break;
                                }
                                case 1: {
                                    cur = WeiyouService.mTabCollection.getGridFemaleMembers(pageCount
                                            * page);
                                    break;
                                }
                                case 2: {
                                    cur = WeiyouService.mTabCollection.getGridMaleMembers(pageCount * page);
                                    break;
                                }
                                default:
                                    break;
                            }
                            mGridAdapter.changeCursor(cur);
                            mListAdapter.changeCursor(cur);
                        }else {
                            mGridAdapter.getCursor().requery();
                            cur = mGridAdapter.getCursor();
                            mListAdapter.changeCursor(cur);
                        }
                        memberArray = new String[cur.getCount()];
                        int temp = cur.getPosition();
                        int i = 0;
                        if (cur.moveToFirst()) {
                            memberArray[i] = cur.getString(cur.getColumnIndex("weiboid"));
                            while (cur.moveToNext()) {
                                memberArray[++i] = cur.getString(cur.getColumnIndex("weiboid"));
                            }
                        }
                        cur.moveToPosition(temp);
                    }
                    break;
                }
                default:
                    break;
            }
            
        }
    }
    
    /**
     * Fills a list row from the cursor's current row. The member's data comes from mItemMap,
     * composed on first sight. The row and its icons are tagged with the weibo id so click
     * handlers and getItemView can find the member.
     */
    public void bindListItem(View rl, Context context, Cursor cur)
    {
        String weiboid = StringUtil.parseNull(cur.getString(cur.getColumnIndex("weiboid")));
        
        if (!mItemMap.containsKey(weiboid)) {
            composeDataItemMap(cur);
        }
        HashMap<String, Object> item = mItemMap.get(weiboid);
        
        if (item != null) {
            // Remembers the last row bound for the member; getItemView later checks it against the
            // content description.
            item.put("View", rl);
            ((View) rl).setContentDescription(weiboid);
            String fullName = (String) item.get("ContactFullName");
            String favoritesNumber = (String) item.get("FavoritesNumber");
            String nick = (String) item.get("UserNick");
            int gender = (Integer) item.get("UserGender");
            String distance = (String) item.get("UserDistance");
            String introduce = (String) item.get("UserNote");
            String remark = (String) item.get("UserRemark");
            int verifiedtype = (Integer) item.get("UserVerifiedType");
            int favflag = (Integer) item.get("FavoritesFlag");
            int isWeiyou = (Integer) item.get("isWeiyouUser");
            String avatarfile = (String) item.get("UserAvatarPath");
            int relation = (Integer) item.get("UserRelation");
            
            ImageView image_icon = (ImageView) rl.findViewById(R.id.image_icon);    
            // A cached bitmap is reused unless it is absent or recycled. Otherwise it is decoded
            // again and cached.
            Bitmap avatarSoftRef = mMemoryCache.get(weiboid);
            if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
                avatarSoftRef = BitmapUtil.getAvatarWithMinHeightBitmap(avatarfile, mContext, gender, displayWidth);
                mMemoryCache.put(weiboid, avatarSoftRef);
            }
            image_icon.setImageBitmap(avatarSoftRef);
            
            image_icon.setContentDescription(weiboid);
            image_icon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mSelectedItem = mItemMap.get(v.getContentDescription().toString());
                    openUserInfoView();
                }
            });
            
            int flag = cur.getInt(cur.getColumnIndex("flag"));
            // A download is requested when the avatar file is missing and bit 0x20 of the item's
            // flag is clear, or when bit 0x40 of the row's flag column is set. Afterwards the item's
            // flag has bit 0x20 set.
            if ((!UIUtil.isAvatarBitmapExists(avatarfile) && (favflag & 0x20) != 32) || (flag & 0x40) == 64) {
                MyLog.d(TAG, "avatarfile " + avatarfile+ " "+UIUtil.isAvatarBitmapExists(avatarfile));
                // For example, an item flag of 0x01 with no avatar file triggers a download and
                // becomes 0x21, so later binds of the same item do not request it again unless the
                // row's flag has 0x40.
                item.put("FavoritesFlag", (favflag | 0x20));
                UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboid, "180");
            }
            
            ImageView vicon = (ImageView) rl.findViewById(R.id.image_v_icon);
            ImageView manageIcon = (ImageView) rl.findViewById(R.id.iv_manage);
            ImageView groupIcon = (ImageView) rl.findViewById(R.id.iv_group_icon);
            
            UIUtil.setVipIcon(verifiedtype, vicon);
            
            TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
            // A non-blank remark replaces the contact name.
            tv_name.setText(StringUtil.isBlank(remark) ? fullName : remark);
            
            TextView tv_distance = (TextView) rl.findViewById(R.id.tv_distance);
            tv_distance.setText(distance);
            
            TextView tv_statustext = (TextView) rl.findViewById(R.id.tv_statustext);
            tv_statustext.setText(introduce);
            
            ImageView genderIcon = (ImageView) rl.findViewById(R.id.iv_gender);
            genderIcon.setImageResource((gender == 2 ? R.drawable.profile_boy : R.drawable.profile_girl));
            
            ImageView iv_distance = (ImageView) rl.findViewById(R.id.iv_distance);
            
            Button iv_invite = (Button) rl.findViewById(R.id.iv_invite);
            
            // The per-row invite button exists only for MEMBER_BOY.
            if (mType == MEMBER_BOY) {
                iv_invite.setVisibility(View.VISIBLE);
            } else {
                iv_invite.setVisibility(View.GONE);
            }
            
            // Two role lookups run on every bind: one for the current user and one for this
            // member. Roles other than 0, 1 and 127 leave the group icon as the reused row had it.
            int userrole = identifyMember(String.valueOf(mucid), XmsConn.getWeiboId(mContext));
            int targetrole = identifyMember(String.valueOf(mucid), weiboid);
            if(targetrole == 0 ) {
                groupIcon.setVisibility(View.GONE);
            }else if (targetrole == 1) {
                groupIcon.setVisibility(View.VISIBLE);
                groupIcon.setBackgroundResource(R.drawable.group_icon_admin);
            } else if (targetrole == 127) {
                groupIcon.setVisibility(View.VISIBLE);
                groupIcon.setBackgroundResource(R.drawable.group_icon_owner);
            }
            // Stored so setMemberManage and setMemberOwner know the member's current role.
            item.put("UserRole", targetrole);
                    
            final int style = operationStyle(userrole, targetrole);
            // Only type 4 adjusts the manage icon; for other types it keeps the layout's
            // visibility.
            if (mType == 4) {
                if(style == 0) {
                    manageIcon.setVisibility(View.GONE);
                }else {
                    manageIcon.setVisibility(View.VISIBLE);
                }
            }
            
            manageIcon.setContentDescription(weiboid);
            // Shows the drop-down that matches style: style 1 offers only removal, while 2 and 3
            // offer removal plus adding or removing a manager. The drop-down is placed against the
            // icon's screen position.
            manageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                
                    int []locationOnScreen=new int [2]; 
                    int []locationInWindow = new int [2];
                    manageIcon.getLocationOnScreen(locationOnScreen);
                    manageIcon.getLocationInWindow(locationInWindow);
                    MyLog.d(TAG," location on screen:" + locationOnScreen[0] + " " + locationOnScreen[1]);
                    MyLog.d(TAG," location in window:" + locationInWindow[0] + " " + locationInWindow[1]);
                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    if(style == 1) { 
                        rl_dropDownMenu.setVisibility(View.VISIBLE);
                        mDropDownMenu.setVisibility(View.GONE);
                        mDropDownMenu1.setVisibility(View.VISIBLE);
                    }else if (style == 2) {
                        mDropDownMenu1.setVisibility(View.GONE);
                        rl_dropDownMenu.setVisibility(View.VISIBLE);
                        mDropDownMenu.setVisibility(View.VISIBLE);
                        tv_operaManage.setText(R.string.add_manager);
                    }else if(style == 3) {
                        rl_dropDownMenu.setVisibility(View.VISIBLE);
                        mDropDownMenu1.setVisibility(View.GONE);
                        mDropDownMenu.setVisibility(View.VISIBLE);
                        tv_operaManage.setText(R.string.remove_manager);
                    }
                    MyLog.d(TAG,"rl_drowDownMenu:" + rl_dropDownMenu.getHeight()+rl_dropDownMenu.getWidth()+(rl_dropDownMenu.getVisibility() ==View.VISIBLE));
                    // show the menu below the icon in the upper half of the screen, above it otherwise
                    if (locationOnScreen[1] < displayHeight / 2) {
                        // With displayHeight 800 and the icon at y=300, the top margin is 310.
                        // With the icon at y=600 and style 2, it is 600 - 10 - getPixel(150).
                        rl.setMargins(0, locationOnScreen[1] + 10, 20, 0);
                    } else {
                        if (style == 1) {
                            rl.setMargins(0, locationOnScreen[1]
                                    - 10 - UIUtil.getPixel(30, mContext), 20, 0);
                        } else {
                            rl.setMargins(0, locationOnScreen[1]
                                    - 10 - UIUtil.getPixel(150, mContext), 20, 0);
                        }
                    }
                    // The menu listeners are rebound on each tap and capture this icon, so they
                    // act on the member whose icon was tapped last.
                    final View touchV = v;
                    rl_dropDownMenu.setLayoutParams(rl);
                    ll_removeNumber1.setOnClickListener(new View.OnClickListener() {
    
                        @Override
                        public void onClick(View v) {
                            mSelectedItem = mItemMap.get(touchV.getContentDescription().toString());
                            MembersView.this.removeMember();
                            rl_dropDownMenu.setVisibility(View.GONE);
                        }
                        
                    });
                    ll_removeNumber.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mSelectedItem = mItemMap.get(touchV.getContentDescription().toString());
                            MembersView.this.removeMember();
                            rl_dropDownMenu.setVisibility(View.GONE);
                        }
                        
                    });
                    ll_operaManage.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            mSelectedItem = mItemMap.get(touchV.getContentDescription().toString());
                            MembersView.this.setMemberManage();
                            rl_dropDownMenu.setVisibility(View.GONE);
                        }
                        
                    });
                    ll_operaAdmin.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            mSelectedItem = mItemMap.get(touchV.getContentDescription().toString());
                            MembersView.this.setMemberOwner();
                            rl_dropDownMenu.setVisibility(View.GONE);
                        }
                        
                    });
                }
            });
            
            iv_invite.setContentDescription(weiboid);
            iv_invite.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    mSelectedItem = mItemMap.get(v.getContentDescription().toString());
                    inviteToGroup();
                }
            });
            
            // The relation icon is hidden for relation 3 and for every MEMBER_GIRL row. Values 0,
            // 1 and 2 select the drawable, and other values keep the previous image.
            iv_distance.setVisibility((relation == 3 || mType == MEMBER_GIRL ? View.INVISIBLE : View.VISIBLE));
            switch (relation) {
                case 0: {
                    iv_distance.setImageResource(R.drawable.relation1);
                    break;
                }
                case 1: {
                    iv_distance.setImageResource(R.drawable.relation3);
                    break;
                }
                case 2: {
                    iv_distance.setImageResource(R.drawable.relation2);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Same flow as removeUser. mSelectedItem must already be set, which the drop-down handlers do
     * before calling this.
     */
    public void removeMember() {
        String weiboid = ((String) mSelectedItem.get("UserWeiboId"));
        if (XmsConn.getWeiboId(mContext).equals(weiboid)) {
            showToast(R.string.cant_remove_self);
        } else {
            showDialog(LOADING_DIALOG);
            
            Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 142);
            intent.putExtra("UserWeiboId", weiboid);
            intent.putExtra("MucId", mucid);
            
            sendBroadcast(intent);
        }
    }
    
    public void setMemberManage() {
        // Toggles the member between role 0 and role 1 through action 160, with the matching
        // dialog. For any other role the broadcast is still sent, but without a "UserRole" extra
        // and with no dialog shown.
        if (mSelectedItem != null) {
            String weiboid = (String) mSelectedItem.get("UserWeiboId");
            int role = (Integer) mSelectedItem.get("UserRole");
            Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 160);
            intent.putExtra("MucId", String.valueOf(mucid));
            intent.putExtra("UserWeiboId", weiboid);
            if (role == 0) {
                intent.putExtra("UserRole",1);
                showDialog(GROUP_MEMBER_SET_MANAGER);
            } else if (role == 1) {
                intent.putExtra("UserRole",0);
                showDialog(GROUP_MEMBER_CANCEL_MANAGER);
            } 
            sendBroadcast(intent);
        }
    }
    
    public void setMemberOwner() {
        // Requests role 127 for the selected member through action 160. setRoleFinish dismisses
        // the dialog.
        if (mSelectedItem != null) {
            String weiboid = (String) mSelectedItem.get("UserWeiboId");
            int role = (Integer) mSelectedItem.get("UserRole");
            Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 160);
            intent.putExtra("MucId", String.valueOf(mucid));
            intent.putExtra("UserWeiboId", weiboid);
            intent.putExtra("UserRole",127);
            showDialog(GROUP_MEMBER_SET_OWNER);
            sendBroadcast(intent);
        }
    }
    
    /**
     * Worked cases: the owner (127) on a member (0) gives 2 and on a manager (1) gives 3. A
     * manager on a member gives 1, and a manager on a manager gives 0. An unknown user role such
     * as 5 gives -1.
     */
    public int operationStyle(int user ,int target) {
        // roles: 0 member, 1 manager, 127 owner
        // result: 0 hide, 1 remove, 2 remove or add manager, 3 remove or cancel manager, -1 unknown role
        int result = 0;
        if (user == 0) {
            result = 0;
        } else if(user == 1) {
            if(target == 0) {
                result = 1;
            }
        } else if (user == 127) {
            if (target == 0) {
                result = 2;
            }else if (target == 1) {
                result = 3;
            }
        } else {
            result = -1;
        }
        return result;
    }
    
    // role of jid in the group: 0 member, 1 manager, 127 owner
    public int identifyMember(String groupid, String jid) {
        int role = 0;
        // Reads column 2 of the first matching row; with no row the role stays 0. The cursor is
        // always closed before returning.
        Cursor cur = WeiyouService.mTabCollection.getCategory(groupid, jid);
        if (cur.moveToFirst()) {
            role = cur.getInt(2);
        }
        cur.close();
        return role;
    }
    
    /**
     * Grid counterpart of bindListItem. It shows only the avatar, role badge, gender and name, and
     * skips avatar decoding while mBusy is set.
     */
    public void bindGridItem(View rl, Context context, Cursor cur)
    {
        // Each cell is registered so a long press opens the members context menu.
        registerForContextMenu(rl);
        mLastOrientation = getResources().getConfiguration().orientation;
        String weiboid = StringUtil.parseNull(cur.getString(cur
                .getColumnIndex("weiboid")));
        
        if (!mItemMap.containsKey(weiboid)) {
            composeDataItemMap(cur);
        }
        HashMap<String, Object> item = mItemMap.get(weiboid);
        
        if (item != null) {
            item.put("View", rl);
            ((View) rl).setContentDescription(weiboid);
            String fullName = (String) item.get("ContactFullName");
            String remark = (String) item.get("UserRemark");
            String distance = (String) item.get("UserDistance");
            int gender = (Integer) item.get("UserGender");
            String avatarfile = (String) item.get("UserAvatarPath");
            int favflag = (Integer) item.get("FavoritesFlag");
            
            int flag = cur.getInt(cur.getColumnIndex("flag"));
            
            ImageView image_icon = (ImageView) rl.findViewById(R.id.image_icon);
            // While scrolling, a fixed drawable stands in for the avatar. The download check also
            // runs only when not busy.
            if (!mBusy) { 
                Bitmap avatarSoftRef = mMemoryCache.get(weiboid);
                if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
                    avatarSoftRef = BitmapUtil.getAvatarWithMinHeightBitmap(avatarfile, mContext, gender, displayWidth);
                    mMemoryCache.put(weiboid, avatarSoftRef);
                }
                // Same download rule as in bindListItem. For example, an item flag of 0x20 skips
                // the request unless the row's flag column has bit 0x40.
                if ((!UIUtil.isAvatarBitmapExists(avatarfile) && (favflag & 0x20) != 32) || (flag & 0x40) == 64) {
                    MyLog.d(TAG, "avatarfile " + avatarfile + " "+UIUtil.isAvatarBitmapExists(avatarfile));
                    item.put("FavoritesFlag", (favflag | 0x20));
                    UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboid, "180");
                }
                image_icon.setImageBitmap(avatarSoftRef);
            } else {
                image_icon.setImageResource(R.drawable.boy);
            }
            
            image_icon.setContentDescription(weiboid);
            image_icon.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    mSelectedItem = mItemMap.get(v.getContentDescription().toString());
                    openUserInfoView();
                }
            });
            
            ImageView groupIcon = (ImageView) rl.findViewById(R.id.iv_group_icon);
            
            int userrole = identifyMember(String.valueOf(mucid), XmsConn.getWeiboId(mContext));
            int targetrole = identifyMember(String.valueOf(mucid), weiboid);
            if(targetrole == 0 ) {
                groupIcon.setVisibility(View.GONE);
            }else if (targetrole == 1) {
                groupIcon.setVisibility(View.VISIBLE);
                groupIcon.setBackgroundResource(R.drawable.group_icon_admin);
            } else if (targetrole == 127) {
                groupIcon.setVisibility(View.VISIBLE);
                groupIcon.setBackgroundResource(R.drawable.group_icon_owner);
            }
            
            ImageView genderIcon = (ImageView) rl.findViewById(R.id.gender_icon);
            genderIcon.setImageResource((gender == 2 ? R.drawable.profile_boy : R.drawable.profile_girl));
            
            TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
            tv_name.setText(StringUtil.isBlank(remark) ? fullName : remark);

        }
    }

    /**
     * Builds the mItemMap entry for the cursor's current row the first time a weibo id is seen.
     * For an existing entry it only reads cached values for the log line, so the map keeps the
     * data from the first bind until it is cleared.
     */
    public void composeDataItemMap(Cursor cur)
    {
        String fullName;
        String number;
        String nick;
        String weiboid;
        String remark;
        int gender;
        int favflag;
        int verifiedtype;
        int isWeiyou;
        String avatarfile;
        String introduce;
        String distance="";
        int relation;

            number = StringUtil.parseNull(cur.getString(cur
                    .getColumnIndex("phoneno")));
            weiboid = cur.getString(cur
                    .getColumnIndex("weiboid"));
            HashMap<String, Object> item = mItemMap.get(weiboid);
            if (item == null) {
                // The display name is chosen by TableCollection from nick, name and phone number.
                fullName = TableCollection.getContactName(
                    cur.getString(cur.getColumnIndex("nick")),
                    cur.getString(cur
                            .getColumnIndex("name")),
                    cur.getString(cur
                            .getColumnIndex("phoneno")));
                nick = StringUtil.parseNull(cur.getString(cur
                        .getColumnIndex("nick")));
                gender = cur.getInt(cur
                        .getColumnIndex("gender"));
                // The item's "FavoritesFlag" starts as the row's flag; the binders later OR in
                // 0x20 without writing it back to the database.
                favflag = cur.getInt(cur
                        .getColumnIndex("flag"));
                verifiedtype = cur.getInt(cur
                        .getColumnIndex("verifiedtype"));
                isWeiyou = cur.getInt(cur
                        .getColumnIndex("isweibo"));
                avatarfile = StringUtil.parseNull(cur.getString(cur
                        .getColumnIndex("avatarlocalfile")));
                introduce = StringUtil.parseNull(cur.getString(cur
                        .getColumnIndex("intro")));
                remark = StringUtil.parseNull(cur.getString(cur
                        .getColumnIndex("remark")));
                // The distance column is read for every type except MEMBER_GIRL, whose items get
                // an empty distance.
                if ((mType != MEMBER_GIRL)) {
                    distance = StringUtil.parseNull(cur.getString(cur
                            .getColumnIndex("distance")));
                }
                relation = cur.getInt(cur
                        .getColumnIndex("friend"));
                item = new HashMap<String, Object>();
                item.put("ContactFullName", fullName);
                item.put("FavoritesNumber", number);
                item.put("UserNick", nick);
                item.put("UserWeiboId", weiboid);
                item.put("UserGender", gender);
                item.put("UserVerifiedType", verifiedtype);
                item.put("FavoritesFlag", favflag);
                item.put("isWeiyouUser", isWeiyou);
                item.put("UserAvatarPath", avatarfile);
                item.put("UserNote", introduce);
                item.put("UserDistance", distance);
                item.put("UserRelation", relation);
                item.put("UserRemark", remark);
                if (mType == MEMBER_GIRL) {
                    long time = cur.getLong(cur
                        .getColumnIndex("useractivetime"));
                    // keep the oldest active time for paging
                    if (minUserTime == 0L) {
                        minUserTime = time;
                    } else {
                        if (time < minUserTime) {
                            minUserTime = time;
                        }
                    }
                    
                    item.put("time", time);
                }
                
                mItemMap.put(weiboid, item);
            } else {
                fullName = (String) item.get("ContactFullName");
                gender = (Integer) item.get("UserGender");
                nick = StringUtil.parseNull(cur.getString(5));
                weiboid = (String) item.get("UserWeiboId");
                favflag = (Integer) item.get("FavoritesFlag");
                verifiedtype = (Integer) item.get("UserVerifiedType");
                isWeiyou = (Integer) item.get("isWeiyouUser");
                avatarfile = (String) item.get("UserAvatarPath");
                introduce = (String) item.get("UserNote");
                distance = (String) item.get("UserDistance");
                relation = (Integer) item.get("UserRelation");
                if (mType == MEMBER_GIRL) {
                    long time = (Long) item.get("time");
                 
                }

            }
            MyLog.d(TAG, "Bind View " + "weiboid : " + weiboid + " name " + fullName
                    + " avatarfile " + avatarfile + "  distance " + distance);
        }
    
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount)
    {
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // The activity-level scroll listener only tracks mBusy. Unlike the grid listener in
        // setupListView, it does not rebind on idle.
        switch (scrollState)
        {
            case OnScrollListener.SCROLL_STATE_FLING:
                mBusy = true;
                break;
            case OnScrollListener.SCROLL_STATE_IDLE:
                mBusy = false;
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mBusy = true;
                break;
        }
    }
}
