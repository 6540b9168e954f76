/*
 * Shows the friend-assistant suggestion list: it reads rows from WeiyouService.mTabCollection
 * through a cursor, marks every row of friendAssistantTable read, and binds each row through the
 * inner ResourceCursorAdapter. While binding, the adapter builds one HashMap entry per row in
 * mItemMap, keyed by the row's _id as a string, and writes that key into the row view's content
 * description so the click, long-click and context-menu handlers can recover the entry into
 * mSelectedItem. openUserInfoView then picks the profile screen to start from the entry's type. A
 * broadcast receiver is registered in onCreate and removed in onDestroy; changeAvatar, given an
 * intent with a weibo id and avatar file, patches the cached entry and the visible row, then
 * requeries the cursor.
 */
package com.weibo.messenger.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.DBConst;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import java.util.HashMap;
import java.util.Iterator;

public class BuddySuggestView extends AbstractView {

    private static final String TAG = "BuddySuggestView";
    private ListView mListView;
    private BuddySuggestAdapter mAdapter;
    /**
     * Holds this activity so anonymous listeners and the adapter can use it as the Context.
     */
    private BuddySuggestView mContext;
    /**
     * Created once by ReceiverFactory and reset to null on unregister, so registerReceivers reuses
     * an existing instance and unregisterReceivers never unregisters twice.
     */
    private ActionReceiver mRefreshRec;

    /**
     * Row data keyed by the row's _id as a string; each value maps field names such as
     * "UserWeiboId", "type" and "View" to objects. Entries are only built in bindView, and
     * onResume clears the map so they are rebuilt from fresh cursor data.
     */
    private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();
    /**
     * Entry of the row last clicked or long-clicked; openUserInfoView, the context menu and
     * CloseCurrentThread all read it.
     */
    private HashMap<String, Object> mSelectedItem = null;
    /**
     * Taken from the "flag" intent extra; when true the right-hand title button is hidden.
     */
    private boolean mCalledFromThreads = false;

    /**
     * Taken from the "IsOnLine" extra, default true; bindView passes 1 or 0 from it to the gray
     * color filter on every avatar.
     */
    private Boolean mOnLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The memory cache must exist before any row is bound, because bindView reads and fills
        // mMemoryCache keyed by weibo id.
        initMemoryCache();
        mContext = this;
        mOnLine = getIntent().getBooleanExtra("IsOnLine", true);
        mCalledFromThreads = getIntent().getBooleanExtra("flag", false);

        // Receivers are registered before the list is built, so avatar or refresh broadcasts
        // arriving during setup are already covered.
        registerReceivers();
        showFriendAssistantListView();
    }

    /**
     * Rebuilds the whole screen: sets the layout, wires the two title buttons and then creates a
     * fresh cursor and adapter; CloseCurrentThread calls it again to reload after a delete.
     */
    public void showFriendAssistantListView() {
        setContentView(R.layout.list_friendassistant);
        mListView = (ListView) findViewById(R.id.lv_content);
        ImageView leftButton = (ImageView) findViewById(R.id.bt_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ImageView rightButton = (ImageView) findViewById(R.id.bt_right);
        if (mCalledFromThreads) {
            rightButton.setVisibility(View.GONE);
        }
        // The listener is attached even when the button is hidden, so it only matters when
        // mCalledFromThreads is false.
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mContext, FriendAssistant.class);
                intent.putExtra("duplicate", true);
                startActivity(intent);
            }
        });

        // Called before setUpListView on purpose: the Runnable is posted to the list's message
        // queue and runs after this method returns, by which time setUpListView has assigned
        // mAdapter; running it inline on first creation would find mAdapter null.
        scrollToBottom();
        setUpListView();
    }

    private void registerReceivers() {
        if (mRefreshRec == null) {
            mRefreshRec = ReceiverFactory.create(109);
        }

        // One filter covers both actions, so the single receiver gets avatar changes and list
        // refresh requests.
        IntentFilter intentFilter = new IntentFilter("weiyouChangeAvatar");
        intentFilter.addAction("weiyouBuddySuggestRefresh");
        registerReceiver(mRefreshRec, intentFilter);
    }

    private void unregisterReceivers() {
        if (mRefreshRec != null) {
            unregisterReceiver(mRefreshRec);
            mRefreshRec = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refresh view
        mItemMap.clear();
        // Clearing the map first makes the requery rebind every row from current database values
        // instead of reusing stale entries. This relies on onCreate having set mAdapter before the
        // first onResume.
        notifyAdapterDataChanged();
    }

    @Override
    public void onDestroy() {
        MyLog.d(TAG, "FavoritesView - OnDestroy()!");
        // The cursor is closed before the receiver is removed, and closeCursor also drops
        // mAdapter.
        closeCursor();
        unregisterReceivers();
        super.onDestroy();
    }

    /**
     * Closes the adapter's cursor if still open and drops the adapter; if the adapter has no
     * cursor, mAdapter is left as is.
     */
    private void closeCursor() {
        if (mAdapter != null && mAdapter.getCursor() != null) {
            if (!(mAdapter.getCursor().isClosed())) {
                mAdapter.getCursor().close();
            }
            mAdapter = null;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // mSelectedItem is null when no row was picked yet, for example a long press on a row
        // without a content description; then no menu items are added.
        if (mSelectedItem == null) {
            MyLog.d(TAG, "null!");
        } else {
            // set context menu
            getMenuInflater().inflate(R.menu.buddysuggest_context_menu, menu);
            menu.setHeaderTitle((String) mSelectedItem.get("ContactFullName"));
            // The info entry is added in code on top of the inflated menu items.
            menu.add(0, R.id.item_info, 0, R.string.menu_info);
        }
    }

    /**
     * Returns true for the two handled items and defers any other id to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean value = true;
        switch (item.getItemId()) {
            case R.id.item_info:
                openUserInfoView();
                break;
            case R.id.item_remove_thread:
                CloseCurrentThread();
                break;
            default:
                value = super.onContextItemSelected(item);
                break;
        }
        return value;
    }

    /**
     * Deletes the rows whose weiboid and time match the selected entry, then reloads the screen.
     * The stored "time" is a Long, so it is turned into its decimal string for the SQL argument,
     * for example 1500 becomes "1500".
     */
    private void CloseCurrentThread() {
        String weiboid = (String) mSelectedItem.get("UserWeiboId");
        long time = (Long) mSelectedItem.get("time");
        int num = WeiyouService.mTabCollection.friendAssistantTable.delete(
                "weiboid=? AND time=?",
                new String[] { weiboid, String.valueOf(time) });
        MyLog.d(TAG, "delete " + num + " item");
        // refresh view
        showFriendAssistantListView();
    }

    /**
     * The old cursor is closed first so repeated calls from CloseCurrentThread leave only one open
     * cursor.
     */
    private void setUpListView() {
        closeCursor();
        Cursor cursor = WeiyouService.mTabCollection.getFriendAssistantList();
        ContentValues cv = new ContentValues();
        cv.put("read", DBConst.READ);
        // Passing null for the where clause updates every row, so opening this screen marks all
        // suggestions read.
        WeiyouService.mTabCollection.friendAssistantTable.update(cv, null, null);
        mAdapter = new BuddySuggestAdapter(mContext, R.layout.add_friend_assistant, cursor);

        TextView mListNullTextView = (TextView) findViewById(R.id.tv_none);
        // The empty-list text is shown only when the cursor has zero rows and hidden otherwise.
        if (cursor.getCount() == 0) {
            mListNullTextView.setVisibility(View.VISIBLE);
        } else {
            mListNullTextView.setVisibility(View.GONE);
        }

        mListView.setAdapter(mAdapter);
        mListView.setOnCreateContextMenuListener(this);
        // A plain click resolves the entry through the view's content description, which bindView
        // set to the _id key, and opens the profile at once.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                if (view.getContentDescription() != null) {
                    mSelectedItem = mItemMap.get(view.getContentDescription().toString());
                    openUserInfoView();
                }
            }
        });

        // Long click only records the selection; returning false lets the list go on to build the
        // context menu registered above.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.getContentDescription() != null) {
                    mSelectedItem = mItemMap.get(view.getContentDescription().toString());
                }
                return false;
            }
        });
    }

    /**
     * Expects mSelectedItem to be set by one of the click handlers. Type 0 rows go to
     * MobileUserInfoView when "isWeiyouFavs" is 1, passing the note as mobile number, and
     * otherwise to UserInfoView with UserType 1; types 1 to 3 open UserInfoView by weibo id, type
     * 4 adds "type" 3, and any other type starts nothing.
     */
    private void openUserInfoView() {
        // The stored value is an Integer put by bindView; it is unboxed here for the switch.
        int type = Integer.valueOf((Integer) mSelectedItem.get("type"));
        String name = (String) mSelectedItem.get("ContactFullName");
        String avatarlocalfile = (String) mSelectedItem.get("UserAvatarPath");
        String note = (String) mSelectedItem.get("note");
        String weiboid = (String) mSelectedItem.get("UserWeiboId");
        Intent intent = new Intent();
        MyLog.d(TAG, Integer.toString(type) + " " + name + " " + avatarlocalfile + " " + note + " "
                + weiboid);
        switch (type) {
            case 0: {
                int isFriend = (Integer) mSelectedItem.get("isWeiyouFavs");
                if (isFriend == 1) {
                    Intent intent1 = new Intent(mContext, MobileUserInfoView.class);
                    intent1.putExtra("mobile_number", note);
                    intent1.putExtra("UserContactName", name);
                    intent1.putExtra("isWeiyouUser", true);
                    intent1.putExtra("isWeiyouFavs", false);
                    intent1.putExtra("UserAvatarId", avatarlocalfile);
                    startActivityForResult(intent1, 0);
                } else {
                    intent = new Intent(mContext, UserInfoView.class);
                    intent.putExtra("UserType", 1);
                    intent.putExtra("mobile_number", note);
                    intent.putExtra("UserContactName", name);
                    intent.putExtra("UserWeiboId", weiboid);
                    startActivityForResult(intent, 0);
                }
                break;
            }
            case 1:
            case 2:
            case 3:
                intent.setClass(mContext, UserInfoView.class);
                intent.putExtra("UserWeiboId", weiboid);
                mContext.startActivity(intent);
                break;
            case 4:
                intent.setClass(mContext, UserInfoView.class);
                intent.putExtra("UserWeiboId", weiboid);
                intent.putExtra("type", 3);
                mContext.startActivity(intent);
                break;
        }
    }

    /**
     * Updates "UserAvatarPath" on every entry with the given weibo id, then redraws the row
     * directly if its view still shows that entry.
     */
    public void changeAvatar(Intent intent) {
        String weiboid = intent.getStringExtra("UserWeiboId");
        String avatarfile = intent.getStringExtra("UserAvatarId");
        MyLog.d(TAG, "weiboid " + weiboid + " change avatar " + avatarfile);

        // change item data
        Iterator iter = mItemMap.keySet().iterator(); 
        while (iter.hasNext()) { 
            String time = (String) iter.next(); 
            HashMap<String, Object> val = mItemMap.get(time);
            // Several rows can share a weibo id, so the loop keeps going after a match instead of
            // stopping at the first one.
            if (val != null && val.get("UserWeiboId").equals(weiboid)) {
                ((HashMap<String, Object>) val).put("UserAvatarPath", avatarfile);

                // change view
                View view = getItemView(time);
                if (view != null) {
                    ImageView imageMask = (ImageView) view.findViewById(R.id.image_icon_mask);
                    // The mask is only made visible here when the new avatar file exists; it is
                    // never hidden in this method.
                    if (UIUtil.isAvatarBitmapExists(avatarfile)) {
                        imageMask.setVisibility(View.VISIBLE);
                    }
                    ImageView imageIcon = (ImageView) view.findViewById(R.id.iv_avatar);
                    imageIcon.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarfile, mContext));
                }
            }
        } 
        // clean cache
        mMemoryCache.remove(weiboid);

        // The cache entry was removed above so the requery's bindView loads the new bitmap instead
        // of reusing the old one.
        notifyAdapterDataChanged();
    }

    /**
     * Returns the view last bound for the given key, or null. List rows are recycled, so a view
     * stored in an entry may now show another row; comparing its content description with the key
     * detects that.
     */
    private View getItemView(String gid) {
        HashMap<String, Object> val = (HashMap<String, Object>) mItemMap.get(gid);
        if (val == null) {
            MyLog.w(TAG, "Cannot find related item!");
            return null;
        }
        View view = (View) val.get("View");
        // check correctness
        boolean check = gid.equals(view.getContentDescription().toString());
        if (view == null || check == false) {
            MyLog.w(TAG, "Cannot find responding view, or view is invisible");
            return null;
        }
        return view;
    }

    /**
     * Selects the position equal to the adapter's count, which lies one past the last row index.
     */
    private void scrollToBottom() {
        MyLog.d(TAG, "scroll to bottom!");
        mListView.post(new Runnable() {
            public void run() {
                mListView.setSelection(mAdapter.getCount());
            }
        });
    }

    /**
     * Requerying the adapter's cursor makes the adapter rebind the rows; it is skipped when the
     * service's table collection is not set.
     */
    private void notifyAdapterDataChanged() {
        if (WeiyouService.mTabCollection != null) {
            MyLog.d(TAG, "Notify Adapter Data Changed!");
            mAdapter.getCursor().requery();
        }
    }

    /**
     * Returning false ignores search key presses on this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Binds one friend-assistant row: reads the cursor columns, creates or reuses the row's
     * mItemMap entry, sets the avatar from the cache, and fills the source label, icon and
     * nickname text by type.
     */
    class BuddySuggestAdapter extends ResourceCursorAdapter {

        public BuddySuggestAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cur) {
            String weiboid = StringUtil.parseNull(cur.getString(cur
                    .getColumnIndex("weiboid")));
            String name = StringUtil.parseNull(cur.getString(cur
                    .getColumnIndex("name")));
            String avatarurl = StringUtil.parseNull(cur.getString(cur
                    .getColumnIndex("avatarurl")));
            String avatarlocalfile = StringUtil.parseNull(cur.getString(cur
                    .getColumnIndex("avatarlocalfile")));
            int id = StringUtil.parseNull(cur.getInt(cur
                    .getColumnIndex("_id")));
            String note = StringUtil.parseNull(cur.getString(cur
                    .getColumnIndex("note")));
            int type = StringUtil.parseNull(cur.getInt(cur
                    .getColumnIndex("type")));
            long time = StringUtil.parseNull(cur.getLong(cur
                    .getColumnIndex("time")));
            int flag = StringUtil.parseNull(cur.getInt(cur
                    .getColumnIndex("flag")));
            int read = StringUtil.parseNull(cur.getInt(cur
                    .getColumnIndex("read")));
            // These two columns are read directly, without StringUtil.parseNull, and stored as
            // "isWeiyouUser" and "isWeiyouFavs".
            int isWeiyou = cur.getInt(cur.getColumnIndex("isweibo"));
            int isFriend = cur.getInt(cur.getColumnIndex("ishisfriend"));

            String key = String.valueOf(id);
            MyLog.d(TAG, "id " + id + " name " + name + " note " + note + " isFriend " + isFriend);

            // Entries are stored in mItemMap under the row's _id as a string. That same key
            // becomes the content description of the row and avatar views, and the click handlers
            // use it to find the entry.
            HashMap<String, Object> item = mItemMap.get(String.valueOf(id));
            // An existing entry is kept as is, so values changed in it (such as the avatar path
            // set by changeAvatar) survive rebinding until onResume clears the map.
            if (item == null) {
                item = new HashMap<String, Object>();
                item.put("FavoritesId", id);
                item.put("ContactFullName", name);
                item.put("UserWeiboId", weiboid);
                item.put("note", note);
                item.put("type", type);
                item.put("time", time);
                item.put("flag", flag);
                item.put("read", read);
                item.put("UserAvatarId", avatarurl);
                item.put("UserAvatarPath", avatarlocalfile);
                item.put("isWeiyouUser", isWeiyou);
                item.put("isWeiyouFavs", isFriend);

                mItemMap.put(key, item);
            }

            // The entry always points at the latest view bound for it, which getItemView relies
            // on.
            item.put("View", view);
            view.setContentDescription(key);

            // set avatar image
            ImageView image_icon = (ImageView) view.findViewById(R.id.iv_avatar);
            // Bitmaps are cached per weibo id; a missing or recycled bitmap is reloaded from the
            // local file and put back into the cache.
            Bitmap avatarSoftRef = mMemoryCache.get(weiboid);
            if (avatarSoftRef == null || avatarSoftRef.isRecycled() == true) {
                avatarSoftRef = BitmapUtil.getAvatarBitmap(avatarlocalfile, mContext, 0);
                mMemoryCache.put(weiboid, avatarSoftRef);
            }
            image_icon.setImageBitmap(avatarSoftRef);
            image_icon.setContentDescription(key);
            // The avatar has its own click listener with the same key, so tapping the image opens
            // the profile just as tapping the row does.
            image_icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mSelectedItem = mItemMap.get(v.getContentDescription().toString());
                    MyLog.d(TAG, "mSelectedItem " + String.valueOf(mSelectedItem));
                    openUserInfoView();
                }
            });

            // A background avatar download is requested only when the local avatar file does not
            // exist and bit 0x20 of the row's flag is clear.
            if (!UIUtil.isAvatarBitmapExists(avatarlocalfile)
                && (flag & 0x20) != 0x20) {
                MyLog.d(TAG, "avatarlocalfile " + avatarlocalfile + " "
                        + UIUtil.isAvatarBitmapExists(avatarlocalfile));
                UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboid,
                        "180", 4);
                item.put("flag", flag & 0x20);
            }

            // weibo v icon
            ImageView view1 = (ImageView) view.findViewById(R.id.image_v_icon);

            // processing user online/offline status
            UIUtil.setGrayColorFilter(image_icon, mOnLine ? 1 : 0, avatarlocalfile);

            // set text view
            TextView tv_friend_from = (TextView) view.findViewById(R.id.tv_friend_from);
            TextView tv_nick_title = (TextView) view.findViewById(R.id.tv_nick_title);
            TextView tv_nick = (TextView) view.findViewById(R.id.tv_nick);
            ImageView tv_friend_from_icon = (ImageView) view.findViewById(R.id.tv_friend_from_icon);
            // Each type from 0 to 4 sets its own source text and icon; for types 0, 2, 3 and 4 the
            // nickname line shows the note when "ishisfriend" is 1, while type 1 shows a fixed
            // string instead. Other types leave these views as they were in the recycled row.
            switch (type) {
                case 0:
                    tv_friend_from.setText(R.string.friendassistant_mobile);
                    if (isFriend == 1) {
                        tv_nick.setText(note);
                    } else {
                        tv_nick.setText(R.string.after_add);
                    }
                    tv_friend_from_icon.setImageResource(R.drawable.friend_assistant_icon_mobile);
                    break;
                case 1:
                    tv_friend_from.setText(R.string.friendassistant_weibo);
                    if (isFriend == 1) {
                        tv_nick.setText(R.string.friendassistant_unadded);
                    } else {
                        tv_nick.setText(R.string.after_add);
                    }
                    tv_friend_from_icon.setImageResource(R.drawable.friend_assistant_icon_weibo);
                    break;
                case 2:
                    tv_friend_from.setText(R.string.friendassistant_possiblefriend);
                    if (isFriend == 1) {
                        tv_nick.setText(note);
                    } else {
                        tv_nick.setText(R.string.after_add);
                    }
                    tv_friend_from_icon.setImageResource(R.drawable.friend_assistant_icon_may_know);
                    break;
                case 3:
                    tv_friend_from.setText(R.string.friendassistant_checkfriend);
                    if (isFriend == 1) {
                        tv_nick.setText(note);
                    } else {
                        tv_nick.setText(R.string.after_add);
                    }
                    tv_friend_from_icon.setImageResource(R.drawable.friend_assistant_icon_friend);
                    break;
                case 4:
                    tv_friend_from.setText(R.string.friendassistant_someone_add_me);
                    if (isFriend == 1) {
                        tv_nick.setText(note);
                    } else {
                        tv_nick.setText(R.string.after_add);
                    }
                    tv_friend_from_icon.setImageResource(R.drawable.friend_assistant_icon_friend);
                    break;
            }
            // The title always shows the row's name, whatever the type.
            tv_nick_title.setText(name);
        }
    }
}
