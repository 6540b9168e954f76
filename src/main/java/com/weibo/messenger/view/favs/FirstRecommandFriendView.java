/*
 * Shows a list of suggested people and lets the user tick some of them and send the ticked ids off
 * to be added in one batch. setupListView takes the suggestion cursor and a preselected id list
 * from the service's shared collection. It hands rows to FavoritesItemAdapter, which calls back
 * into bindListItem for each row. Per-row state lives in mItemMap, keyed by weibo id, while
 * mSelectFavoriteItems holds the ids currently ticked; row clicks keep the two in step. The right
 * button broadcasts the ticked ids and shows a progress dialog, and changeAvatar redraws a single
 * row if it is still on screen.
 */
package com.weibo.messenger.view.favs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.AbstractView;

import java.util.ArrayList;
import java.util.HashMap;

public class FirstRecommandFriendView extends AbstractView
{

    private final static String TAG = "FirstRecommandFriendView";
    private final static int FIRST_RECOMMAND_FRIEND_DIALOG = 0;

    private FavoritesItemAdapter mAdapter;
    private LayoutInflater mInflater;
    private FirstRecommandFriendView mContext;
    private ListView mListView;
    private LinearLayout mContentLL;
    private Toast mToast;
    private SharedPreferences mFirstLogins;

    private ProgressDialog mAddBuddyBatchProgressDialog = null;

    /**
     * Per-row state keyed by weibo id: UserNick, UserWeiboId, FavoritesFlag, UserAvatarId,
     * SelectCheckbox and the View last bound for that id. Entries are created on first bind and
     * are not removed here.
     */
    private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();

    private ActionReceiver mRefreshRec = null;
    /**
     * Holds the weibo ids currently ticked. setupListView replaces it with the service's list, so
     * those ids start out ticked, and the right button reads it to build the batch request.
     */
    private ArrayList<String> mSelectFavoriteItems = new ArrayList<String>();

    private boolean calledFromAddfavorite = false;

    /**
     * Order matters here. The memory cache, mContext and mInflater must all exist before
     * showWholeView, which inflates the list and builds the adapter whose binds use the cache.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initMemoryCache();
        mContext = this;
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        mInflater = this.getLayoutInflater();
        registerReceivers();
        showWholeView();
    }

    @Override
    public void onDestroy()
    {
        closeCursor();
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        MyLog.d(TAG, "onResume()");
        super.onResume();
    }

    private void unregisterReceivers()
    {
        if (mRefreshRec != null)
        {
            unregisterReceiver(mRefreshRec);
            mRefreshRec = null;
        }
    }

    private void registerReceivers()
    {
        // The receiver is created once and reused. The filter subscribes it to four actions until
        // onDestroy unregisters it.
        if (mRefreshRec == null)
        {
            mRefreshRec = ReceiverFactory.create(143);
        }
        IntentFilter intentFilter = new IntentFilter("weiyouActionAddBuddyBatch");
        intentFilter.addAction("weiyouChangeAvatar");
        intentFilter.addAction("weiyouActionNetworkFail");
        intentFilter.addAction("weiyouActionSearchNickRefresh");
        registerReceiver(mRefreshRec, intentFilter);
    }

    private void showWholeView()
    {
        setContentView(R.layout.first_recommanded_friends);
        mFirstLogins = this.getSharedPreferences("PerfFirstLogin", 0);
        mContentLL = (LinearLayout) findViewById(R.id.ll_content);

        ImageView mBTLeft = (ImageView) findViewById(R.id.bt_left);
        mBTLeft.setVisibility(View.VISIBLE);
        mBTLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }

        });

        Button mBTRight = (Button) findViewById(R.id.bt_right);
        mBTRight.setVisibility(View.VISIBLE);
        mBTRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Converts the ticked id strings to longs in list order. Each id must be a decimal
                // string that fits a long, or Long.valueOf throws. An empty selection still sends
                // an empty array.
                long[] idarray = new long[mSelectFavoriteItems.size()];
                for (int i = 0; i < idarray.length; i++)
                {
                    idarray[i] = Long.valueOf(mSelectFavoriteItems.get(i));
                }
                Intent intent = new Intent("weiyouUserLogInAndOut");
                intent.putExtra("ActionType", 124);
                intent.putExtra("IdArray", idarray);
                sendBroadcast(intent);
                // The progress dialog stays up until finishAddBuddyBatch removes it or
                // networkFails dismisses it.
                showDialog(FIRST_RECOMMAND_FRIEND_DIALOG);
            }
        });

        setupListView();
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed runs first, so the refresh broadcast is sent while the activity is
        // already finishing. The broadcast is skipped when the screen was opened with
        // called_from_addfriend set to true.
        super.onBackPressed();
        Intent it1 = null;
        if (!getIntent().getBooleanExtra("called_from_addfriend", false))
        {
            it1 = new Intent("weiyouViewRefresh");
            it1.putExtra("ParStatus", 1);
            it1.putExtra("DataType", 2);
            sendBroadcast(it1);
        }
    }

    public void finishAddBuddyBatch(Intent intent)
    {
        // A RespCode of 0 counts as success and closes the screen through onBackPressed, so the
        // refresh broadcast goes out as on a normal back press. A missing code reads as -1 and
        // counts as failure. In both cases the progress dialog is removed.
        int code = intent.getIntExtra("RespCode", -1);
        if (code == 0)
        {
            onBackPressed();
        }
        else
        {
            showToast(R.string.add_buddy_fails);
        }
        removeDialog(FIRST_RECOMMAND_FRIEND_DIALOG);
    }

    public void networkFails(Intent intent)
    {
        // Acts only while the batch-add dialog is showing, so a network failure at any other time
        // shows no toast.
        if (mAddBuddyBatchProgressDialog != null && mAddBuddyBatchProgressDialog.isShowing())
        {
            mAddBuddyBatchProgressDialog.dismiss();
            showToast(R.string.toast_network_fails);
        }
    }

    public void showToast(int res)
    {
        mToast.setText(res);
        mToast.show();
    }

    @Override
    public Dialog onCreateDialog(int id)
    {
        // The local variable shadows the field. The field is assigned as well so that networkFails
        // can later reach and dismiss the same dialog.
        Dialog mAddBuddyBatchProgressDialog;
        switch (id)
        {
            case FIRST_RECOMMAND_FRIEND_DIALOG:
                this.mAddBuddyBatchProgressDialog = new ProgressDialog(mContext);
                this.mAddBuddyBatchProgressDialog.setMessage(mContext.getText(R.string.adding_buddy));
                mAddBuddyBatchProgressDialog = this.mAddBuddyBatchProgressDialog;
                break;
            default:
                mAddBuddyBatchProgressDialog = super.onCreateDialog(id);
                break;
        }
        return mAddBuddyBatchProgressDialog;
    }

    private void closeCursor()
    {
        if (mAdapter != null && mAdapter.getCursor() != null)
        {
            if (!mAdapter.getCursor().isClosed())
            {
                mAdapter.getCursor().close();
            }
            mAdapter = null;
        }
    }

    public void setupListView()
    {
        MyLog.d(TAG, "setupListView()");
        mListView = null;
        // A fresh ListView replaces whatever the content area held, so calling this again rebuilds
        // the whole list.
        mListView = (ListView) mInflater.inflate(R.layout.listview_favs, null);
        mContentLL.removeAllViews();
        mContentLL.addView(mListView);
        mListView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        // The previous cursor is closed before a new cursor and selection list are taken from the
        // service.
        closeCursor();
        mSelectFavoriteItems = WeiyouService.mTabCollection.getSearchNickWeiboidList();
        Cursor cur = WeiyouService.mTabCollection.getSearchNickFavsList();
        // ADD_BUDDY_SUGGEST makes the adapter inflate item_favorite_suggest and route every bind
        // to bindListItem here.
        mAdapter = new FavoritesItemAdapter(mContext, R.layout.item_favorite, cur, FavoritesItemAdapter.ADD_BUDDY_SUGGEST);
        mListView.setAdapter(mAdapter);
        mListView.setFastScrollEnabled(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                boolean selectItem;
                // The row's content description holds the weibo id set in bindListItem. The
                // mItemMap entry must already exist, because a row is bound before it can be
                // clicked.
                String selectID = view.getContentDescription().toString();
                // Toggles the row: a ticked row becomes unticked and the reverse. The contains
                // checks below keep duplicate ids out of the list.
                if ((Boolean) mItemMap.get(selectID).get("SelectCheckbox") == true)
                {
                    selectItem = false;
                }
                else
                {
                    selectItem = true;
                }

                if (selectItem)
                {
                    if (!mSelectFavoriteItems.contains(selectID))
                    {
                        mSelectFavoriteItems.add(selectID);
                    }
                }
                else
                {
                    if (mSelectFavoriteItems.contains(selectID))
                    {
                        mSelectFavoriteItems.remove(selectID);
                        MyLog.d(TAG, "delete " + selectID);
                    }
                }
                changeCheckBoxBackground((ImageView) view.findViewById(R.id.select_checkbox), selectItem);
                // The map flag is updated too, so the next click toggles from the new state.
                mItemMap.get(view.getContentDescription().toString()).put("SelectCheckbox", selectItem);
            }
        });
        mListView.setDividerHeight(0);
        mListView.setCacheColorHint(0);
        mListView.setSaveEnabled(false);
        // Writes false under a key that includes the current account's weibo id, so the flag is
        // stored per account.
        mFirstLogins.edit().putBoolean("UserFirstSuggest" + XmsConn.getWeiboId(mContext), false).commit();
    }

    /**
     * 设置选择框背景
     * 
     * @param view 选择框视图view
     * @param selected 是否选择
     */
    private void changeCheckBoxBackground(ImageView view, boolean selected)
    {
        view.setImageResource(selected ? R.drawable.checkbox_2 : R.drawable.checkbox_1);
    }

    /**
     * 绑定仅显示列表的item
     * 
     * @param itemView 每个item绑定的view
     * @param context 上下文
     * @param cursor 游标
     */
    public void bindListItem(View itemView, Context context, Cursor cursor)
    {
        String weiboid = cursor.getString(cursor.getColumnIndex("weiboid"));
        String avatarfile;
        String nick;
        int favflag;
        HashMap<String, Object> item = mItemMap.get(weiboid);

        TextView tvName = (TextView) itemView.findViewById(R.id.tv_name); // 昵称

        // The first time a weibo id is seen, its row data is read from the cursor and cached in
        // mItemMap. Later binds reread only the nick and take the flag and avatar from the cached
        // entry, so the download mark set below survives rebinds.
        if (item == null)
        {
            nick = StringUtil.parseNull(cursor.getString(cursor.getColumnIndex("nick")));
            favflag = cursor.getInt(cursor.getColumnIndex("flag"));
            avatarfile = StringUtil.parseNull(cursor.getString(cursor.getColumnIndex("avatarlocalfile")));

            item = new HashMap<String, Object>();
            item.put("UserNick", nick);
            item.put("UserWeiboId", weiboid);
            item.put("FavoritesFlag", favflag);
            item.put("UserAvatarId", avatarfile);

            if (mSelectFavoriteItems.contains(weiboid))
            {
                item.put("SelectCheckbox", true);
            }
            else
            {
                item.put("SelectCheckbox", false);
            }
            mItemMap.put(weiboid, item);
        }
        else
        {
            nick = StringUtil.parseNull(cursor.getString(cursor.getColumnIndex("nick")));
            weiboid = (String) item.get("UserWeiboId");
            favflag = (Integer) item.get("FavoritesFlag");
            avatarfile = (String) item.get("UserAvatarId");
        }

        tvName.setText(nick);
        ImageView checkBox = (ImageView) itemView.findViewById(R.id.select_checkbox);
        checkBox.setVisibility(View.VISIBLE);
        // The checkbox image follows mSelectFavoriteItems rather than the map's SelectCheckbox;
        // the click handler keeps the two equal.
        changeCheckBoxBackground(checkBox, mSelectFavoriteItems.contains(weiboid) ? true : false);

        // Records the view together with the id in its content description. If the view is
        // recycled for another id it gets a new description, and getItemView uses that to tell it
        // no longer shows this id.
        item.put("View", itemView);
        itemView.setContentDescription(weiboid);
        ImageView image_icon = (ImageView) itemView.findViewById(R.id.image_icon);
        // Avatars are cached in memory by weibo id and reloaded from the local file when absent or
        // recycled.
        Bitmap avatarSoftRef = (Bitmap) mMemoryCache.get(weiboid);
        if (avatarSoftRef == null || avatarSoftRef.isRecycled())
        {
            avatarSoftRef = BitmapUtil.getAvatarBitmap(avatarfile, mContext, 2);
            mMemoryCache.put(weiboid, avatarSoftRef);
        }
        image_icon.setImageBitmap(avatarSoftRef);
        image_icon.setContentDescription(weiboid);
        image_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            }
        });

        // 0x20 标记头像已请求下载，避免重复请求
        if (!UIUtil.isAvatarBitmapExists(avatarfile) && ((favflag & 0x20) != 0x20))
        {
            MyLog.d(TAG, "avatarfile " + avatarfile + " " + UIUtil.isAvatarBitmapExists(avatarfile));
            // The mark goes into the cached entry, not the local. With a flag of 0x01 the entry
            // becomes 0x21, so the next bind reads 0x21 and skips the request even if the file
            // still does not exist.
            item.put("FavoritesFlag", favflag | 0x20);
            UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboid, "50", 3);
        }
    }

    /**
     * 获取weiboid对应的列表显示的view
     * 
     * @param gid 微友ID
     */
    private View getItemView(String gid)
    {
        // Returns null when the id was never bound, has no stored view, or its last view now shows
        // a different id.
        HashMap<String, Object> item = mItemMap.get(gid);
        if (item == null)
        {
            MyLog.w(TAG, "Cannot find related item!");
            return null;
        }
        View view = (View) item.get("View");
        if (view == null)
        {
            MyLog.w(TAG, "Cannot find responding view");
            return null;
        }
        /* 该View尚未被隐藏 */
        boolean visiable = gid.equals(view.getContentDescription().toString());
        if (!visiable)
        {
            MyLog.w(TAG, "Cannot find responding view, or view is invisible");
            return null;
        }
        return view;
    }

    /**
     * 刷新头像
     * 
     * @param intent UserWeiboId：微友ID<br>
     *            UserAvatarId：头像文件名
     */
    public void changeAvatar(Intent intent)
    {
        String weiboid = intent.getStringExtra("UserWeiboId");
        String avatarfile = intent.getStringExtra("UserAvatarId");
        HashMap<String, Object> item = mItemMap.get(weiboid);
        Bitmap avatarSoftRef;
        // The cache and the stored file name are updated only for ids already bound. After that,
        // the row is redrawn only if it still shows this id.
        if (item != null)
        {
            avatarSoftRef = BitmapUtil.getAvatarBitmap(avatarfile, mContext, 2);
            mMemoryCache.put(weiboid, avatarSoftRef);
            item.put("UserAvatarId", avatarfile);
        }
        MyLog.d(TAG, "weiboid " + weiboid + " change avatar " + avatarfile);
        View view = getItemView(weiboid);
        if (view == null)
            return;
        ImageView imageIcon = (ImageView) view.findViewById(R.id.image_icon);
        imageIcon.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarfile, mContext));
    }
}
