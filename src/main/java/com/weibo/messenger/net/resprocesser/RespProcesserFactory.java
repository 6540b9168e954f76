/*
 * Maps a response's action type to a new processor bound to the given context; the processors
 * shown here cast it to WeiyouService. Several action types can share one processor class. Unknown
 * action types and construction failures both yield null, so callers must check the result.
 */
package com.weibo.messenger.net.resprocesser;

import android.content.Context;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;

public class RespProcesserFactory {
    private static final String TAG = "RespProcesserFactory";

    public static ResponseProcesser create(int actionType, Context context) {
        int action_type_ = actionType;
        ResponseProcesser processer = null;
        try {
            switch (action_type_) {
            case 7:
                processer = new ServerSyncProcesser(context);
                break;
            case 5:
                processer = new SyncSmsProcesser(context);
                break;
            case 3:
            case 9:
            case 10:
            case 24:
            case 25:
            case 77:
            case 100:
            case 122:
            case 143:
                processer = new SendAckProcesser(context);
                break;
            case 86:
                processer = new SyncContactsNewProcesser(context);
                break;
            case 27:
            case 29:
                processer = new SearchFavProcessor(context);
                break;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 138:
            case 139:
            case 140:
            case 141:
                processer = new MucProcessor(context);
                break;
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 171:
            case 172:
            case 201:
                processer = new GroupMucProcessor(context);
                break;
            case 63:
                processer = new WishProcessor(context);
                break;
            // Action type 187 is the one GridMucProcessor puts on each chunk request it queues, so
            // chunk responses come back to that class.
            case 187:
                processer = new GridMucProcessor(context);
                break;
            default:
                MyLog.e(TAG, "RespProcesserFactory: unsolved action type!");
            }
        } catch (Throwable throwable) {
            ErrLog.getInstance().e(TAG, "create", throwable);
        } finally {
            // Returning from finally makes the method return processer in every case, or null if
            // nothing was assigned.
            return processer;
        }
    }
}
