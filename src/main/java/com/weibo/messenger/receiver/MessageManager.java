/*
 * Provides an in-process broadcast bus: receivers register per action string, and sendBroadcast
 * queues an intent on a background looper thread that looks up that action's records and delivers
 * to each. A record with a handler has delivery posted to that handler's looper, which is the main
 * thread via registerMReceiver. A record without a handler is called directly on the worker
 * thread. The singleton owns a normal and an urgent looper thread; broadcasts use the normal one,
 * while the post methods schedule runnables on either.
 */
package com.weibo.messenger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MessageManager {
    private static MessageManager sMessageManager = null;

    final static String TAG = "MessageManager";

    /**
     * One registration of one receiver for one action; a receiver listening to several actions
     * gets one record per action.
     */
    class BroadcastRecord {
        String action;
        Handler handler;
        BroadcastReceiver receiver;
        /**
         * Held weakly, so registration does not keep the context alive; once it is cleared,
         * receivers get null.
         */
        WeakReference<Context> context;

        /**
         * Records match when they hold the same receiver instance, whatever the action, handler or
         * context; registration uses this to replace an existing entry instead of adding a
         * duplicate.
         */
        public boolean equals(BroadcastRecord record) {
            return record.receiver == this.receiver;
        }

        @Override
        public String toString() {
            return "  action=" + action + " handler=" + handler + " receiver="
                   + receiver + "  class=" + receiver.getClass().getName();
        }
    }

    /**
     * Carries one delivery onto a record's own handler; the context is dereferenced when the
     * runnable runs, not when it was queued.
     */
    class ReceiverRunnable implements Runnable {

        BroadcastRecord mRecord;
        Intent mIntent;

        ReceiverRunnable(BroadcastRecord record, Intent intent) {
            mRecord = record;
            mIntent = intent;
        }

        public void run() {
            if (mRecord != null && mIntent != null) {
                if (mRecord.receiver != null) {
                    mRecord.receiver.onReceive(mRecord.context == null ? null
                                               : mRecord.context.get(),
                                               mIntent);
                }
            }
        }
    }

    class MessageHandler extends Handler {
        public static final int NORMAL_MESSAGE = 1;
        public static final int URGENT_MESSAGE = 2;

        public MessageHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what only separates normal from urgent for logging; routing uses the intent's
            // action alone.
            Intent data = (Intent) msg.obj;
            Log.i(TAG, "receive msg id=" + msg.what + " intent=" + data);
            ArrayList<BroadcastRecord> list;
            // The list is copied under the lock and iterated after the lock is released. Receivers
            // can therefore register or unregister during delivery without disturbing this loop or
            // blocking other threads.
            synchronized (mMessageBroadcasts) {
                list = mMessageBroadcasts.get(data.getAction());
                if (list != null) {
                    list = new ArrayList<BroadcastRecord>(list);
                }
            }
            if (list == null || list.size() == 0) {
                return;
            }

            int N = list.size();
            for (int i = 0; i < N; i++) {
                BroadcastRecord record = list.get(i);
                if (record.handler != null) {
                    record.handler.post(new ReceiverRunnable(record, data));
                } else {
                    Log.i(TAG, "receiver " + record + " receive " + data);
                    record.receiver.onReceive(record.context == null ? null
                                              : record.context.get(), data);
                }
            }
        }
    }

    /**
     * Maps an action string to its records in registration order; every read and write
     * synchronizes on the map itself.
     */
    final HashMap<String, ArrayList<BroadcastRecord>> mMessageBroadcasts = new HashMap<String, ArrayList<BroadcastRecord>>();

    private Handler mMainHandler;
    private MessageHandler mWorkHandler;
    private MessageHandler mWorkPrioHandler;
    private HandlerThread mWorkThread;
    private HandlerThread mWorkPrioThread;

    /**
     * Handshake flag for the constructor: each new looper thread sets it once its handler exists,
     * and it is reset before the next thread starts.
     */
    private boolean mInitComplete = false;

    private MessageManager() {
        mWorkThread = new HandlerThread("NormalMessage") {
            @Override
            protected void onLooperPrepared() {
                mWorkHandler = new MessageHandler(mWorkThread.getLooper());
                synchronized (mWorkThread) {
                    mInitComplete = true;
                    mWorkThread.notifyAll();
                }
            }
        };
        mWorkThread.start();
        // Blocks until the normal handler is built, so it exists when getInstance returns. The
        // loop guards against spurious wake-ups, and an interrupt just resumes waiting.
        synchronized (mWorkThread) {
            while (!mInitComplete) {
                try {
                    mWorkThread.wait();
                } catch (InterruptedException e) {

                }
            }
        }

        // Reset so that the second wait below really waits for the urgent thread.
        mInitComplete = false;

        mWorkPrioThread = new HandlerThread("UrgentMessage") {
            @Override
            protected void onLooperPrepared() {
                mWorkPrioHandler = new MessageHandler(
                    mWorkPrioThread.getLooper());
                synchronized (mWorkPrioThread) {
                    mInitComplete = true;
                    mWorkPrioThread.notifyAll();
                }
            }
        };
        mWorkPrioThread.start();
        synchronized (mWorkPrioThread) {
            while (!mInitComplete) {
                try {
                    mWorkPrioThread.wait();
                } catch (InterruptedException e) {

                }
            }
        }
    }

    public static synchronized MessageManager getInstance() {
        if (sMessageManager == null) {
            sMessageManager = new MessageManager();
        }
        return sMessageManager;
    }

    public void setMainThreadLooper(Looper looper) {
        if (mMainHandler == null) {
            // On Android the main thread's id equals the process id, so calls from any other
            // thread are ignored; once the handler is set, later calls change nothing.
            if (Process.myPid() == Process.myTid()) {
                mMainHandler = new Handler(looper);
            }
        }
    }

    public Handler getMainThreadHandler() {
        return mMainHandler;
    }

    public void registerAReceiver(BroadcastReceiver receiver, IntentFilter filter, Context c) {
        this.registerBCReceiver(receiver, filter, null, c);
    }

    public void registerMReceiver(BroadcastReceiver receiver, IntentFilter filter, Context c) {
        // Needs setMainThreadLooper to have run on the main thread first; otherwise the
        // registration is dropped with a warning.
        if (mMainHandler != null) {
            this.registerBCReceiver(receiver, filter, mMainHandler, c);
        } else {
            Log.w(TAG, "registerMReceiver but mainthread handler is null");
        }
    }

    // 指定Handler时，广播在该Handler所在的Looper中分发；为null时直接在工作线程中分发
    public void registerBCReceiver(BroadcastReceiver receiver, IntentFilter filter, Handler handler,
                                   Context c) {
        // Creates one record per action: a filter with actions A and B adds the receiver to both
        // lists.
        int actionCount = filter.countActions();
        for (int i = 0; i < actionCount; i++) {
            final String action = filter.getAction(i);
            BroadcastRecord record = new BroadcastRecord();
            record.action = action;
            record.handler = handler;
            record.receiver = receiver;
            if (c != null) {
                record.context = new WeakReference<Context>(c);
            }
            synchronized (mMessageBroadcasts) {
                ArrayList<BroadcastRecord> list = mMessageBroadcasts
                                                  .get(action);
                if (list == null) {
                    list = new ArrayList<BroadcastRecord>(10);
                    mMessageBroadcasts.put(record.action, list);
                }

                int N = list.size();
                int j = 0;
                // If this receiver is already in the list, its record is replaced in place,
                // keeping its delivery order but taking the new handler and context. When the loop
                // finds no match, j equals N afterwards and the record is appended.
                for (j = 0; j < N; j++) {
                    BroadcastRecord i_record = list.get(j);
                    if (i_record.equals(record)) {
                        Log.d(TAG, "add receiver " + list.get(j));
                        list.set(j, record);
                        break;
                    }
                }
                if (j >= N) {
                    list.add(record);
                }
            }

        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mMessageBroadcasts) {
        for (Map.Entry<String, ArrayList<BroadcastRecord>> ent : mMessageBroadcasts
                 .entrySet()) {
            ArrayList<BroadcastRecord> list = ent.getValue();
            int N = list.size();
            // Every action's list is scanned, and at most one record for this receiver is removed
            // per list. Breaking right after remove also avoids indexing past the shrunken list,
            // and emptied lists stay in the map.
            for (int i = 0; i < N; i++) {
                BroadcastRecord record = list.get(i);
                if (record.receiver == receiver) {
                    Log.i(TAG, "remove receiver " + list.get(i));
                    list.remove(i);
                    break;
                }
            }
        }
        }
    }

    public void sendBroadcast(final Intent intent) {
        if (intent.getAction() == null) {
            Log.w(TAG, "the message's action is null,return");
        }
        // selectWorkHandler always returns the normal handler and hasMessagePriority is always
        // false. Every broadcast is therefore appended to the normal thread's queue and delivered
        // in send order.
        final Handler h = selectWorkHandler(intent.getAction());
        if (hasMessagePriority(intent.getAction())) {
            h.sendMessageAtFrontOfQueue(h.obtainMessage(
                                            MessageHandler.URGENT_MESSAGE, intent));
        } else {
            h.sendMessage(h.obtainMessage(MessageHandler.NORMAL_MESSAGE,
                                          intent));
        }
    }

    private Handler selectWorkHandler(String messageId) {
        // 都使用单线程工作，用handler实现
        return mWorkHandler;
    }

    private boolean hasMessagePriority(String messageId) {
        // 都使用单线程工作，用handler实现
        return false;
    }

    public void postA(Runnable r) {
        mWorkHandler.post(r);
    }

    public void postADelayed(Runnable r, long delayMillis) {
        mWorkHandler.postDelayed(r, delayMillis);
    }

    public void postAWithPri(Runnable r) {
        mWorkPrioHandler.post(r);
    }

    /**
     * Pending posts of the same Runnable are removed first, so at most one stays queued: three
     * calls within the delay run it once, timed from the last call.
     */
    public void postAUniqueDelayed(Runnable r, long delayMillis) {
        mWorkHandler.removeCallbacks(r);
        mWorkHandler.postDelayed(r, delayMillis);
    }

    public void postAWithPri(Runnable r, long delayMillis) {
        mWorkPrioHandler.postDelayed(r, delayMillis);
    }

    public void postAPriDelayed(Runnable r, long delayMillis) {
        mWorkPrioHandler.postDelayed(r, delayMillis);
    }

    /**
     * Urgent-thread counterpart of postAUniqueDelayed.
     */
    public void postAPriUniqueDelayed(Runnable r, long delayMillis) {
        mWorkPrioHandler.removeCallbacks(r);
        mWorkPrioHandler.postDelayed(r, delayMillis);
    }
}
