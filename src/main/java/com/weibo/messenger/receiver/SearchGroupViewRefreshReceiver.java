/*
 * Passes group-search results, custom-avatar changes and hot-word results to a SearchGroupView.
 * Each action maps to one view method that receives the whole intent.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.favs.SearchGroupView;

/**
 * 用户查找群组结果显示界面刷新的RECEIVER
 */
public class SearchGroupViewRefreshReceiver extends ActionReceiver{
    private static final String TAG = "SearchGroupViewRefreshReceiver";
    public SearchGroupView mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reassigned on every broadcast, so it always tracks the delivering SearchGroupView; any
        // other Context type fails the cast, and unlisted actions do nothing.
        mContext = (SearchGroupView) context;
        String action = intent.getAction();
        if (action.equals("weiyouActionSearchGroupFinish")) {
            MyLog.d(TAG,"SearchGroupFinished refresh GroupSearchView");
            mContext.searchGroupFinished(intent);
        }
        else if (action.equals("weiyouChangeCustomImage")) {
            mContext.changeAvatar(intent);
        }
        else if (action.equals("weiyouGetHotWordFinish")) {
            mContext.getHotWordsFinished(intent);
        }
    }
}
