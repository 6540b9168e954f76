/*
 * Runs a screen where the user searches groups by keyword, picks from hot keywords shown as tags,
 * and pages through results in a list. Requests go out as broadcasts carrying an ActionType extra.
 * Replies come back as intents to the public callbacks: getHotWordsFinished fills the tag list,
 * searchGroupFinished builds or refreshes the result list, and changeAvatar redraws icons.
 * searchGroup must raise mPageIndex before each request, because the reply handling and the "load
 * more" test both depend on it. mItemMap caches each bound row by group id so that click handlers
 * and changeAvatar can look it up.
 */
package com.weibo.messenger.view.favs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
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
import com.weibo.messenger.view.MyInfoView;
import com.weibo.messenger.view.POIIntroduceView;
import com.weibo.messenger.view.UserInfoView;
import com.weibo.messenger.view.component.TagListView;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements TagListView.TagListener so that a tap on a hot-word tag reaches onClicked, which runs
 * a search for that word.
 */
@SuppressLint("ParserError")
public class SearchGroupView extends AbstractView implements TagListView.TagListener {

    private static final String TAG = "SearchGroupView";

    /**
     * Dialog ids go to showDialog and removeDialog, and onCreateDialog builds the matching
     * ProgressDialog for each.
     */
    private static final int GET_HOT_WORD_DIALOG = 1;

    private static final int SEARCH_GROUP_PROGRESS_DIALOG = 0;

    /**
     * Sizes in dp, converted with UIUtil.getPixel; they become the close icon's bounds, 43 wide by
     * 26 tall.
     */
    public static final float SEARCH_ICON_WIDTH = 26f;
    public static final float SEARCH_ICON_BIG_WIDTH = 43f;

    /**
     * Sent as the Count of each page request, and also used by setIsMoreResults to tell whether
     * the last page came back full.
     */
    public static final int PAGE_COUNT = 20;

    private SearchGroupView mContext;

    private GroupSearchAdapter mAdapter;

    /**
     * Maps a group id string to that row's fields plus its bound "View", so clicks, getItemView
     * and changeAvatar can find rows; refreshCursor(true) clears it.
     */
    private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();

    private ActionReceiver mRefreshRec = null;

    private ListView mListView;

    private HashMap<String, Object> mSelectedItem = null;

    private SharedPreferences mRunnings;

    private boolean mOnLine = true;

    private TextView mHeadTextView;

    /**
     * True while results or the no-result tip are shown; onBackPressed uses it to return to the
     * search form instead of leaving the activity.
     */
    private boolean mSearchResultShow = false;

    private Toast mToast;

    private Button mSearchButton = null;

    private ProgressDialog mSearchGroupProgressDialog = null;

    private ProgressDialog mGetHotWordProgressDialog = null;

    private LayoutInflater mInflater;

    private EditText mSearchET = null;

    private Drawable closeDraw = null;

    /**
     * Current search text, kept in step by the text watcher; searchGroup sends it and ignores it
     * when blank.
     */
    protected String mFilterStr = "";

    private TextView mNoneTipTextView;

    private LinearLayout mContentLL;

    /**
     * Number of the last page requested; starts at 0, and searchGroup increments it before
     * sending, so the first request asks for page 1; back resets it and a failed reply decrements
     * it.
     */
    private int mPageIndex = 0;

    protected InputMethodManager mInputMM;

    private TagListView mTagList;

    private LinearLayout mSearchRL;

    @SuppressLint("ParserError")
    private int mSearchType = 2;

    /**
     * "Load more" footer row; setupListView replaces it with a fresh one each time a list is
     * built.
     */
    private RelativeLayout mMoreResultsRL = null;

    protected boolean isFirstClick = true;

    /**
     * Set by setIsMoreResults and read by setLoadMoreResultsShow to show or hide the footer
     * content.
     */
    private boolean mIsMoreResults = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initMemoryCache();

        mContext = this;
        // Private preferences where recordPageIndex stores the current page under
        // search_group_page_index.
        mRunnings = getSharedPreferences("PerfRunningInfo", MODE_PRIVATE);
        mInflater = this.getLayoutInflater();
        // Online flag from the starting intent, true when the extra is missing; changeOnLine
        // updates it later.
        mOnLine = getIntent().getBooleanExtra("IsOnLine", true);
        // One toast is reused by both showToast methods, so a new message replaces the text of the
        // old one.
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        mInputMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        MyLog.d(TAG, "MobileFavoritesView - onCreate()!  mOnLine " + mOnLine);
        // doInBackground does no work; onPostExecute runs on the UI thread afterwards, so the
        // hot-word request and its dialog follow once the task finishes.
        new CreateTask().execute(new Void[] { null, null, null });
        // The receiver is registered here, before any reply to the requests below can arrive.
        registerReceivers();
        showWholeView();
    }

    class CreateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            MyLog.d(TAG, "CreateTask - doInBackground()!");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Request with ActionType 156; its reply is awaited under the hot-word progress
            // dialog, which getHotWordsFinished removes.
            Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 156);
            intent.putExtra("VersionString", 0);
            mContext.sendBroadcast(intent);

            showDialog(GET_HOT_WORD_DIALOG);
        }

    }

    @Override
    public void onBackPressed() {
        // From the results, back returns to the search form and resets the page to 0, so the next
        // search starts again at page 1.
        if (mSearchResultShow) {
            mPageIndex = 0;
            mContentLL.removeAllViews();
            mSearchResultShow = !mSearchResultShow;
            mSearchRL.setVisibility(View.VISIBLE);
            mSearchButton.setVisibility(View.VISIBLE);
            mNoneTipTextView.setVisibility(View.GONE);
            // mSearchResultShow was just set to false, which is what lets showVirturalKeyboard go
            // ahead.
            showVirturalKeyboard();
            mHeadTextView.setText(R.string.group_search);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case SEARCH_GROUP_PROGRESS_DIALOG:
            mSearchGroupProgressDialog = new ProgressDialog(mContext);
            mSearchGroupProgressDialog.setMessage(mContext.getText(R.string.nick_search_progress));
            dialog = mSearchGroupProgressDialog;
            break;
        case GET_HOT_WORD_DIALOG:
            mGetHotWordProgressDialog = new ProgressDialog(mContext);
            mGetHotWordProgressDialog.setMessage(mContext.getText(R.string.get_hot_word));
            dialog = mGetHotWordProgressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        MyLog.d(TAG, "Favs - onStart() ");
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.d(TAG, "Favs - onResume() ");
        // Requeries the adapter's cursor on resume so rows changed while paused are shown.
        notifyAdapterDataChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Reloads the result cursor and clears the item cache, but only while the service is running.
     */
    public void refreshFavoritesView() {
        if (!UIUtil.serviceStopped(this)) {
            refreshCursor(true);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false ignores the search key on this screen.
        return false;
    }

    /**
     * Toggles the soft keyboard after a 100 ms timer, and only while the search form is showing.
     */
    private void showVirturalKeyboard() {
        if (!mSearchResultShow) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (mInputMM != null) {
                        mInputMM.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }
            }, 100);
        }
    }

    // called by onCreate
    private void showWholeView() {
        setContentView(R.layout.search_group);

        mContentLL = (LinearLayout) findViewById(R.id.ll_content);

        mSearchRL = (LinearLayout) findViewById(R.id.ll_search_group);
        mSearchRL.setVisibility(View.VISIBLE);

        mSearchET = (EditText) mSearchRL.findViewById(R.id.et_search);

        // The close icon gets explicit bounds because setCompoundDrawables, used below, draws a
        // drawable only within bounds that are already set.
        closeDraw = mContext.getResources().getDrawable(R.drawable.close_btn);
        closeDraw.setBounds(0, 0, UIUtil.getPixel(SEARCH_ICON_BIG_WIDTH, mContext),
                UIUtil.getPixel(SEARCH_ICON_WIDTH, mContext));

        mSearchET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // The check ignores case, so editing "abc" into "ABC" leaves mFilterStr as "abc";
                // any other change copies the new text.
                if (!mFilterStr.equalsIgnoreCase(arg0.toString()) && arg0.toString() != null) {
                    MyLog.d(TAG, "after changed " + arg0.toString());
                    mFilterStr = arg0.toString();
                }
                // Shows the close icon at the right end only while the box holds text.
                mSearchET.setCompoundDrawables(null, null, arg0.length() > 0 ? closeDraw : null, null);
            }

        });

        mSearchButton = (Button) findViewById(R.id.bt_right);
        mSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchGroup();
            }

        });

        mHeadTextView = (TextView) findViewById(R.id.tv_header);

        mNoneTipTextView = (TextView) findViewById(R.id.tv_none);

        mTagList = (TagListView) findViewById(R.id.taglist);

        // Inflated here so setLoadMoreResultsShow has a footer before the first list exists;
        // setupListView later replaces it.
        mMoreResultsRL = (RelativeLayout) mInflater.inflate(R.layout.rl_more_record, null);
        ImageView ivRecord = (ImageView) mMoreResultsRL.findViewById(R.id.iv_tip);
        ivRecord.setImageResource(R.drawable.more_icon_down);

        ImageView backButton = (ImageView) findViewById(R.id.bt_left);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });
        mTagList.addTagListener(this);
    }

    /**
     * A blank text does nothing. Otherwise it hides the keyboard, shows progress, moves to the
     * next page, saves it and broadcasts ActionType 130 with the text, Count 20 and Page. The
     * first search sends Page 1, and each footer tap sends the next page.
     */
    protected void searchGroup() {
        if (StringUtil.isNotBlank(mFilterStr)) {
            if (mInputMM != null) {
                mInputMM.hideSoftInputFromWindow(mSearchET.getWindowToken(), 0);
            }
            showDialog(SEARCH_GROUP_PROGRESS_DIALOG);
            // The same increment serves a new search and "load more"; only onBackPressed sets the
            // page back to 0.
            mPageIndex++;
            recordPageIndex();
            Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 130);
            intent.putExtra("SearchGroup", mFilterStr);
            intent.putExtra("Count", PAGE_COUNT);
            intent.putExtra("Page", mPageIndex);
            mContext.sendBroadcast(intent);
        }
    }

    private void recordPageIndex() {
        // commit writes synchronously, so the stored page is current before the broadcast goes
        // out.
        mRunnings.edit().putInt("search_group_page_index", mPageIndex).commit();
    }

    /**
     * Puts a new ListView in place of the content, adds the footer and binds an adapter over the
     * search-result cursor; it only runs while the service is up.
     */
    private void setupListView() {
        if (!UIUtil.serviceStopped(this)) {
            mListView = null;
            mListView = (ListView) mInflater.inflate(R.layout.listview_favs, null);
            mContentLL.removeAllViews();
            mContentLL.addView(mListView);
            ViewGroup.LayoutParams layoutParams = mListView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Closes the previous adapter's cursor and drops that adapter before a new one is
            // made.
            closeCursor();

            // 添加更多记录
            mMoreResultsRL = (RelativeLayout) mInflater.inflate(R.layout.rl_more_record, null);
            ImageView ivRecord = (ImageView) mMoreResultsRL.findViewById(R.id.iv_tip);
            ivRecord.setImageResource(R.drawable.more_icon_down);

            mListView.addFooterView(mMoreResultsRL);
            TextView tvMoreRecord = (TextView) findViewById(R.id.tv_more_record);
            tvMoreRecord.setText("点击加载更多");
            Cursor cur = WeiyouService.mTabCollection.getSearchGroupList();
            // Must run before setLoadMoreResultsShow, which reads the flag set here.
            setIsMoreResults(cur);
            setLoadMoreResultsShow();
            mAdapter = new GroupSearchAdapter(mContext, R.layout.item_group_search, cur);
            mListView.setAdapter(mAdapter);
            mListView.setFastScrollEnabled(true);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @SuppressLint({ "ParserError", "ParserError" })
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                    // the last row is the "load more" footer
                    if ((position == (mListView.getCount() - 1)) && (mListView.getFooterViewsCount() > 0) && isFirstClick) {
                        MyLog.d(TAG, "Footer view is clicked!");
                        isFirstClick = false;
                        SearchMoreResults(true);
                        isFirstClick = true;
                    } else if (view.getContentDescription() != null) {
                        // bindView set the row's content description to its group id, which is
                        // also the mItemMap key.
                        mSelectedItem = mItemMap.get(view.getContentDescription().toString());
                        String id = String.valueOf(mSelectedItem.get("SubjectId"));
                        // 判断订阅还是群
                        String poiGroupId = String.valueOf(mSelectedItem.get("PoiGroupId"));
                        // A row whose SubjectId equals its PoiGroupId opens POIIntroduceView with
                        // MucId. For example, 501 and 501 go to the intro, while 501 and 0 go to
                        // the topic page.
                        if (id.equals(poiGroupId)) {
                            // 订阅，跳往简介页面,进入简介界面
                            Intent intent = new Intent(SearchGroupView.this.mContext, POIIntroduceView.class);
                            intent.putExtra("MucId", id);
                            mContext.startActivity(intent);
                        } else {
                            // 群
                            UIUtil.goIntoTopicPage(id, mContext);
                        }
                    }
                }
            });
            mListView.setOnCreateContextMenuListener(this);
            // A cache color hint of 0 is transparent.
            mListView.setCacheColorHint(0);
            mListView.setSaveEnabled(false);
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    view.getContentDescription();
                    return false;
                }
            });
        }
    }

    private boolean isMoreReults() {
        return mIsMoreResults;
    }

    /**
     * More pages are assumed only when the row count equals exactly mPageIndex * 20. For example,
     * page 2 with 40 rows gives true, and page 2 with 33 rows gives false. Zero rows shows the
     * none tip, and a null cursor leaves everything unchanged.
     */
    private void setIsMoreResults(Cursor cur) {
        if (null != cur) {
            MyLog.d(TAG, "curCount : " + cur.getCount() + " pageIndex : " + mPageIndex + " pageCount : " + PAGE_COUNT);
            mNoneTipTextView.setVisibility(cur.getCount() == 0 ? View.VISIBLE : View.GONE);
            if (cur.getCount() == mPageIndex * PAGE_COUNT) {
                mIsMoreResults = true;
            } else {
                mIsMoreResults = false;
            }
        }
    }

    /**
     * Repeats searchGroup with the current text; since the page was not reset, it requests the
     * next page. isMore is not read.
     */
    private void SearchMoreResults(boolean isMore) {
        searchGroup();

    }

    /**
     * The receiver is created once and hears three actions: search finished, custom image changed
     * and hot words finished.
     */
    private void registerReceivers() {
        if (mRefreshRec == null) {
            mRefreshRec = ReceiverFactory.create(158);
        }
        IntentFilter intentFilter = new IntentFilter("weiyouActionSearchGroupFinish");
        intentFilter.addAction("weiyouChangeCustomImage");
        intentFilter.addAction("weiyouGetHotWordFinish");
        registerReceiver(mRefreshRec, intentFilter);

    }

    @Override
    public void onDestroy() {
        MyLog.d(TAG, "FavoritesView - OnDestroy()!");
        // The cursor is closed before the receivers go, and both happen before the superclass
        // teardown.
        closeCursor();
        unregisterReceivers();
        super.onDestroy();
    }

    /**
     * Closes the adapter's cursor if it is still open, and drops the adapter only when it has a
     * cursor.
     */
    private void closeCursor() {
        if (mAdapter != null && mAdapter.getCursor() != null) {
            if (!mAdapter.getCursor().isClosed()) {
                mAdapter.getCursor().close();
            }
            mAdapter = null;
        }
    }

    private void unregisterReceivers() {
        if (mRefreshRec != null) {
            unregisterReceiver(mRefreshRec);
            mRefreshRec = null;
        }
    }

    public void getHotWordsFinished(Intent intent) {
        // The dialog is removed first so that it closes on failure as well.
        this.removeDialog(GET_HOT_WORD_DIALOG);
        // A missing code reads as -1, which counts as failure.
        int code = intent.getIntExtra("code", -1);
        if (code != 0) {
            showToast(R.string.group_hot_word_failed);
        } else {
            String[] keywords = intent.getStringArrayExtra("keywords");
            int[] states = intent.getIntArrayExtra("State");
            // The loop reads keywords[i] and states[i] up to Count, so both arrays must hold at
            // least Count entries.
            int count = intent.getIntExtra("Count", 0);
            mTagList.clear();
            // ++ 设置热搜词不同颜色
            for (int i = 0; i < count; i++) {
                // States 1 to 3 each pick a tag drawable; any other state keeps 0.
                int img_id = 0;
                switch (states[i]) {
                case 1:
                    img_id = R.drawable.tag_hot_1;
                    break;
                case 2:
                    img_id = R.drawable.tag_hot_2;
                    break;
                case 3:
                    img_id = R.drawable.tag_hot_3;
                    break;
                }
                mTagList.addTag(keywords[i], img_id);
            }
            // -- 设置热搜词不同颜色
        }
    }

    public void searchGroupFinished(Intent intent) {
        MyLog.d(TAG, "searchGroupFinished");
        // A missing RespCode reads as 0, which is handled as success.
        int code = intent.getIntExtra("RespCode", 0);
        MyLog.d(TAG, "searchGroupFinishedcode:" + code);
        // The header switches to the result title only if the search dialog was still showing.
        if (mSearchGroupProgressDialog != null && mSearchGroupProgressDialog.isShowing()) {
            removeDialog(SEARCH_GROUP_PROGRESS_DIALOG);
            mHeadTextView.setText(R.string.favorites_view_search_result);
        }
        if (code == 0) {
            mSearchResultShow = true;
            // Page 1 hides the search bar and builds a new list; later pages keep the list and
            // swap in a refreshed cursor.
            if (UIUtil.getSearchGroupPageIndex(mContext) == 1) {
                hideSearchBar();
                setupListView();
            } else {
                refreshFavoritesView();
            }

        } else if (code == -2) {// no result
            // Code -2 clears the content and shows only the none tip; back then restores the form.
            mSearchResultShow = true;
            hideSearchBar();
            mContentLL.removeAllViews();
            mSearchRL.setVisibility(View.GONE);
            mSearchButton.setVisibility(View.GONE);
            mNoneTipTextView.setVisibility(View.VISIBLE);
        } else {
            // Any other code undoes the increment, so a retry asks for the same page again. For
            // example, a failed page 2 sets the index back to 1, and the next tap asks for 2
            // again.
            mPageIndex--;
            recordPageIndex();
            showToast(R.string.nick_search_failed);
        }
    }

    // called by searchGroupFinished
    private void hideSearchBar() {
        // Each view is checked for null before use.
        if (mSearchRL != null) {
            mSearchRL.setVisibility(View.GONE);
        }
        if (mSearchButton != null) {
            mSearchButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens MyInfoView when the selected item's UserWeiboId matches the logged-in id; otherwise it
     * opens UserInfoView with that id and UserType 3.
     */
    private void openUserInfoView() {
        String weiboid = (String) mSelectedItem.get("UserWeiboId");
        if (weiboid.equals(XmsConn.getWeiboId(mContext))) {
            Intent intent = new Intent(mContext, MyInfoView.class);
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent(mContext, UserInfoView.class);
            intent.putExtra("UserWeiboId", weiboid);
            intent.putExtra("UserType", 3);
            mContext.startActivity(intent);
        }
    }

    /**
     * Binds search-result rows through the item_group_search layout and caches each row's fields
     * in mItemMap.
     */
    class GroupSearchAdapter extends ResourceCursorAdapter {

        public GroupSearchAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
        }

        @SuppressLint({ "NewApi", "NewApi" })
        @Override
        public void bindView(View view, Context context, Cursor cur) {
            // The groupid column supplies the row id; on first sight its columns are read from the
            // cursor and stored as a new map entry keyed by the id string.
            int id = cur.getInt(cur.getColumnIndex("groupid"));
            HashMap<String, Object> item = mItemMap.get(id);

            int maxCount;
            String location;
            String subject;
            String avatarUrl;
            String description;
            int count;
            int poiGroupId;
            if (item == null) {
                location = StringUtil.parseNull(cur.getString(cur.getColumnIndex("location")));
                subject = StringUtil.parseNull(cur.getString(cur.getColumnIndex("subject")));
                avatarUrl = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarurl")));
                poiGroupId = cur.getInt(cur.getColumnIndex("poigroupid"));

                count = cur.getInt(cur.getColumnIndex("member_count"));
                maxCount = cur.getInt(cur.getColumnIndex("max_member_count"));
                description = StringUtil.parseNull(cur.getString(cur.getColumnIndex("signature")));
                item = new HashMap<String, Object>();
                item.put("Location", location);
                item.put("Subject", subject);
                item.put("AvatarUrl", avatarUrl);
                item.put("GroupMemberCount", count);
                item.put("GroupMaxMemberCount", maxCount);
                item.put("SubjectId", id);
                item.put("PoiGroupId", poiGroupId);
                item.put("Description", description);

                mItemMap.put(String.valueOf(id), item);
            } else {
                location = (String) item.get("Location");
                subject = (String) item.get("Subject");
                avatarUrl = (String) item.get("AvatarUrl");
                maxCount = (Integer) item.get("GroupMemberCount");
                count = (Integer) item.get("GroupMaxMemberCount");
                description = (String) item.get("Description");
                poiGroupId = (Integer) item.get("PoiGroupId");
            }
            // Storing the view, and tagging it with the id, lets getItemView tell later whether a
            // recycled view still shows this row.
            item.put("View", view);
            view.setContentDescription(String.valueOf(id));

            // 头像
            ImageView image_icon = (ImageView) view.findViewById(R.id.image_icon);
            showImage(image_icon, avatarUrl);
            image_icon.setContentDescription(String.valueOf(id));
            // The icon carries the same id in its content description, so its click resolves the
            // item the same way as a row click.
            image_icon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mSelectedItem = mItemMap.get(v.getContentDescription().toString());
                    mSelectedItem = mItemMap.get(v.getContentDescription().toString());
                    String id = String.valueOf(mSelectedItem.get("SubjectId"));
                    // 判断订阅还是群
                    String poiGroupId = String.valueOf(mSelectedItem.get("PoiGroupId"));
                    if (id.equals(poiGroupId)) {
                        // 订阅，跳往简介页面,进入简介界面
                        Intent intent = new Intent(mContext, POIIntroduceView.class);
                        intent.putExtra("MucId", id);
                        mContext.startActivity(intent);
                    } else {
                        // 群
                        UIUtil.goIntoTopicPage(id, SearchGroupView.this.mContext);
                    }
                }
            });

            // 名称或者地点
            MyLog.d(TAG, "location:" + location);
            TextView poiName = (TextView) view.findViewById(R.id.tv_poiName);
            // Subscription rows, where id equals poiGroupId, show only the location. Groups show
            // the subject, or "location | subject" with the width capped at 6 ems; for example
            // "Park" and "Chat" give "Park | Chat".
            if (id == poiGroupId) {
                // 是订阅
                poiName.setMaxEms(100);
                poiName.setText(location);
            } else {
                if (location.equals("")) {
                    poiName.setMaxEms(100);
                    poiName.setText(subject);
                } else {
                    poiName.setMaxEms(6);
                    poiName.setText(location + " | " + subject);
                }
            }

            // 人数
            TextView memberCount = (TextView) view.findViewById(R.id.tv_count);
            // Shown as count/max, for example "12/50".
            memberCount.setText(String.valueOf(count) + "/" + maxCount);
            // 描述
            TextView summarize = (TextView) view.findViewById(R.id.tv_description);
            summarize.setText(description);
        }
    }

    /**
     * Returns the cached view only while its content description still holds gid; a view rebound
     * to another row gives null.
     */
    private View getItemView(String gid) {
        HashMap<String, Object> item = mItemMap.get(gid);
        View view = null;
        if (item == null) {
            MyLog.w(TAG, "Cannot find related item!");
        } else {
            view = (View) item.get("View");
            if (view == null) {
                MyLog.w(TAG, "Cannot find responding view");
            } else {
                boolean visiable = gid.equals(view.getContentDescription().toString());
                if (!visiable) {
                    MyLog.w(TAG, "Cannot find responding view, or view is invisible");
                    view = null;
                }
            }
        }
        return view;
    }

    /**
     * Finds the first cached item whose AvatarUrl equals image_url and redraws its icon if its
     * view still shows it, then stops at that first match.
     */
    public void changeAvatar(Intent intent) {
        String avatarurl = intent.getStringExtra("image_url");
        if (mItemMap != null && mItemMap.size() > 0) {
            Iterator<String> itr = mItemMap.keySet().iterator();
            while (itr.hasNext()) {
                String lid = itr.next();
                String url = (String) mItemMap.get(lid).get("AvatarUrl");
                if (avatarurl.equals(url)) {
                    View view = getItemView(lid);
                    if (view != null) {
                        ImageView imageIcon = (ImageView) view.findViewById(R.id.image_icon);
                        showImage(imageIcon,url);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Decodes the local image file when it exists. Otherwise it shows a loading image and
     * broadcasts ActionType 131 with the URL under image_url, the same extra changeAvatar reads.
     */
    public void showImage(ImageView imageView, String imageUrl) {
        File imageFile = BitmapUtil.getImageFile(imageUrl);
        if (imageFile.exists()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));

        } else {
            imageView.setImageResource(R.drawable.group_type_loading);
            Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 131);
            intent.putExtra("image_url", imageUrl);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Requeries only when the online state actually changes.
     */
    public void changeOnLine(Intent intent) {
        boolean isOnLine = intent.getBooleanExtra("IsOnLine", true);
        if (isOnLine != mOnLine) {
            mOnLine = isOnLine;
            notifyAdapterDataChanged();
        }
    }

    /**
     * Does nothing until the service's collection exists and an adapter has been built.
     */
    private void notifyAdapterDataChanged() {
        if (WeiyouService.mTabCollection != null) {
            MyLog.d(TAG, "Notify Adapter Data Changed!");
            if (mAdapter != null) {
                mAdapter.getCursor().requery();
            }
        }
    }

    /**
     * Reloads the result cursor, optionally clears the item cache, and updates the footer;
     * changeCursor closes the cursor it replaces.
     */
    public void refreshCursor(boolean isClear) {
        if (!UIUtil.serviceStopped(this)) {
            if (isClear) {
                mItemMap.clear();
            }
            Cursor cur = WeiyouService.mTabCollection.getSearchGroupList();
            setIsMoreResults(cur);
            setLoadMoreResultsShow();
            if (mAdapter != null) {
                mAdapter.changeCursor(cur);
            }
        }
    }

    /**
     * Hides only the inner content of the footer; the footer row itself stays in the list.
     */
    private void setLoadMoreResultsShow() {
        RelativeLayout rlMoreRecordContent = (RelativeLayout) mMoreResultsRL.findViewById(R.id.rl_more_record);
        rlMoreRecordContent.setVisibility(isMoreReults() ? View.VISIBLE : View.GONE);
    }

    public void showToast(int res) {
        mToast.setText(res);
        mToast.show();
    }

    public void showToast(String str) {
        mToast.setText(str);
        mToast.show();
    }

    @Override
    public void onAddedTag(String tagName) {

    }

    @Override
    public void onRemovedTag(String tagName) {

    }

    /**
     * 点击热词的时候触发的方法
     */

    @Override
    public void onClicked(String hotWord) {
        // setText fires afterTextChanged at once, so mFilterStr already holds the word when
        // searchGroup runs.
        mSearchET.setText(hotWord);
        searchGroup();

    }

}
