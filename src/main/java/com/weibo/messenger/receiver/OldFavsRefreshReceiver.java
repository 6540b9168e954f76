/*
 * Forwards the broadcasts that drive an OldFavoritesView to matching methods on that view, one
 * branch per action string. The receiving Context is cast to the view on every call, and all work
 * is done through that view's methods. A private debounce pair, delayChangeListData and
 * closeRefreshTask, shares refreshTimer and refreshTask: each request cancels the pending task and
 * schedules a fresh one, so only the last request in a burst reaches the adapter.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.OldFavoritesView;

import java.util.Timer;
import java.util.TimerTask;

public class OldFavsRefreshReceiver extends ActionReceiver {

    private static final String TAG = "OldFavsRefreshReceiver";

    public static final String STATUS_NEW_FAVS = "StatusNewFavorites"; // new
                                                                       // fav
    private OldFavoritesView fv; // fav view handler
    /**
     * One Timer per receiver instance, created with the field; its background thread runs the
     * delayed adapter refresh.
     */
    private Timer refreshTimer = new Timer();
    /**
     * The refresh that is still pending, or null when none is waiting; closeRefreshTask uses it to
     * cancel the previous request.
     */
    private TimerTask refreshTask = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reassigned on every broadcast so fv always points at the Context that delivered this
        // intent; registering the receiver from any other Context type makes this cast throw
        // ClassCastException.
        fv = (OldFavoritesView) context;
        String action = intent.getAction();

        if (action.equals("weiyouFavoritesRefresh")) {
            fv.filterContent();
        } else if (action.equals("weiyouActionChangeFavorites")) {
            fv.refreshFavoritesView();
        } else if (action.equals("weiyouChangeAvatar")) {
            fv.changeAvatar(intent);
        } else if (action.equals("weiyouActionFavsTabChange")) {
            MyLog.d(TAG, "fv.mIsShowGroups" + fv.mIsShowGroups);
            // The tab change toggles the view by its current flag: when groups are showing it
            // switches to favorites, otherwise to groups.
            if (fv.mIsShowGroups) {
                fv.showFavorites();
            } else {
                fv.showGroups();
            }
        } else if (action.equals("weiyouActionOpenQuickSearch")) {
            fv.onSearchRequested();
        } else if (action.equals("weiyouActionOnLine")) {
            fv.changeOnLine(intent);
        } else if (action.equals("weiyouActionNewFavPush")) {
            String newFavName = intent.getStringExtra("ContactFullName");
            // The name is appended to the localized prefix; a missing ContactFullName extra
            // concatenates as the text "null".
            fv.showToast(fv.getString(R.string.find_new_fav) + newFavName);
            fv.refreshFavoritesView();
        } else if (action.equals("weiyouActionFavSignatureChange")) {
            fv.changeSignature(intent);
        } else if (action.equals("weiyouActionFavContentUpdate")) {
            // Content updates and nickname updates (the next branch) both reload the cursor with
            // the same true argument.
            fv.refreshCursor(true);
        } else if (action.equals("weiyouActionFavNickUpdate")) {
            fv.refreshCursor(true);
        } else if (action.equals("weiyouActionFavsStatusRefresh")) {
            fv.changeStatus(intent);
        } else if (action.equals("weiyouActionActiveExit")) {
            fv.finish();
        } else if (action.equals("weiyouActionCreateMultiChatsFinish")) {
            fv.openNewMultiChats(intent);
        } else if (action.equals("weiyouActionJoinMultiChatsFinish")) {
            fv.joinMucMembersResult(intent);
        } else if (action.equals("weiyouActionNetworkFail")) {
            fv.networkFails(intent);
        } else if (action.equals("weiyouActionDelBuddy")) {
            // A missing RespCode reads as -1 here, while the add-buddy branch below defaults the
            // same extra to 0.
            int code = intent.getIntExtra("RespCode", -1);
            fv.parseDelBuddyResult(code);
        } else if (action.equals("weiyouActionCancelMultiFinish")) {
            fv.cancelMultiChatsFinish(intent);
        } else if (action.equals("weiyouFavoritesPullDownRefresh")) {
            // The pull-down refresh indicator is closed before every cursor is reloaded.
            fv.closeRefreshUpdate();
            fv.refreshAllCursors();
        } else if (action.equals("weiyouRefreshLastestWeiboList")) {
            fv.notifyAdapterDataChanged();
        } else if (action.equals("weiyouActionShareMultiChatsFinish")) {
            fv.openAfaterShareWeibo(intent);
        } else if (action.equals("weiyouActionAddBuddy")) {
            int code = intent.getIntExtra("RespCode", 0);
            boolean again = intent.getBooleanExtra("again", false);
            fv.parseAddBuddyResult(code, again);
        } else if (action.equals("weiyouChangeCustomImage")) {
            fv.changeCustomAvatar(intent);
        } else if (action.equals("weiyouActionGroupCreationVerified")) {
            // Creation and modification verification results both go to changeGroupVerifyState;
            // the intent carries the details.
            fv.changeGroupVerifyState(intent);
        } else if (action.equals("weiyouActionGroupModificationVerified")) {
            fv.changeGroupVerifyState(intent);
        } else if (action.equals("weiyouActionGroupMemberInviteFinish")) {
            fv.inviteGroupMembersFinish(intent);
        } else if (action.equals("weiyouActionChangeMyGroupState")) {
            fv.refreshAllCursors();
        } else if (action.equals("weiyouActionGridGet")) {
            int code = intent.getIntExtra("code", -1);
            // A code of 0 opens the periphery view; any other value, including the -1 used when
            // the extra is missing, reports a failure. Both paths act only while the locate
            // progress dialog is showing, so a result that arrives after the dialog closes is
            // dropped.
            if (0 ==  code) {
                if (fv.isLocateProgressDialogOn()) {
                    fv.openPeriphery();
                }
            }
            else {
                if (fv.isLocateProgressDialogOn()) {
                    fv.geoMucGetFailed();
                }
            }
        }
    }

    /**
     * Cancels the pending task and purges the timer queue so cancelled tasks are not kept, then
     * clears the field so a later call cannot cancel twice.
     */
    private void closeRefreshTask() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTimer.purge();
            refreshTask = null;
        }
    }

    // delay the adapter list data changing
    private void delayChangeListData() {
        // Cancelling first collapses bursts into one refresh. For example, calls at 0 ms and 1000
        // ms leave a single notify at about 2500 ms.
        closeRefreshTask();

        refreshTask = new TimerTask() {

            @Override
            public void run() {
                // The TimerTask runs on the Timer thread, so the adapter notification is posted
                // back to the UI thread of fv.
                fv.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fv.notifyAdapterDataChanged();
                    }
                });
            }
        };

        // Delay in milliseconds before the adapter is told that its data changed.
        refreshTimer.schedule(refreshTask, 1500);
    }
}
