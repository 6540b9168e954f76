/*
 * Owns the service-wide broadcast receivers of a WeiyouService and registers or unregisters them
 * as one set. registerAllReceivers creates each missing receiver through ReceiverFactory by type
 * code, then registers it against its own intent filter. unregisterAllReceivers releases each one
 * and clears its field, so the next registration builds fresh instances. Both methods log any
 * Throwable through ErrLog instead of passing it on.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.net.wifi.WifiManager;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.service.WeiyouService;

public class ReceiverCollection {
    private static final String TAG = "ReceiverCollection";

    /**
     * Each field holds a live receiver between registration and unregistration; null means not
     * created yet or already released.
     */
    private ActionReceiver smsSendRec       = null;
    private ActionReceiver smsDeliverRec    = null;

    private ActionReceiver checkUnSyncRec       = null;
    private ActionReceiver smsPackRec           = null;
    private ActionReceiver conPackRec       = null;
    private ActionReceiver dataPostRec      = null;

    private ActionReceiver uiActionRec            = null;
    private ActionReceiver sysStatusChangedRec    = null;

    private ActionReceiver wipeDataRec    = null;

    /**
     * All register and unregister calls go through this service.
     */
    private WeiyouService service = null;

    public ReceiverCollection(Context context) {
        // The context must be a WeiyouService, or construction fails with ClassCastException.
        service = (WeiyouService) context;
    }

    public void registerAllReceivers() {
        try {
            // A receiver that already exists is kept and only re-registered;
            // ReceiverFactory.create runs only for fields that are null.
            if (smsSendRec == null) {
                smsSendRec = ReceiverFactory.create(3);
            }

            if (smsDeliverRec == null) {
                smsDeliverRec = ReceiverFactory.create(4);
            }

            if (checkUnSyncRec == null) {
                checkUnSyncRec = ReceiverFactory.create(8);
            }

            if (smsPackRec == null) {
                smsPackRec = ReceiverFactory.create(6);
            }

            if (conPackRec == null) {
                conPackRec = ReceiverFactory.create(2);
            }

            if (dataPostRec == null) {
                dataPostRec = ReceiverFactory.create(11);
            }

            if (uiActionRec == null) {
                uiActionRec = ReceiverFactory.create(14);
            }

            if (sysStatusChangedRec == null) {
                sysStatusChangedRec = ReceiverFactory.create(17);
            }

            if (wipeDataRec == null) {
                wipeDataRec = ReceiverFactory.create(18);
            }

            // register intent
            IntentFilter smsSendFlt = new IntentFilter("weiyouSMS_SENT");
            // Registration follows the order of the blocks below. If one call throws, the catch
            // stops the rest, so later receivers stay unregistered and the failure is only logged.
            service.registerReceiver(smsSendRec, smsSendFlt);

            IntentFilter smsDeliverFlt = new IntentFilter("weiyouSMS_DELIVERED");
            service.registerReceiver(smsDeliverRec, smsDeliverFlt);

            IntentFilter checkflt = new IntentFilter("weiyouCheckUnSyncSms");
            // One receiver handles both the unsynced-SMS check and the unsynced-contacts check.
            checkflt.addAction("weiyouCheckUnSyncContacts");
            service.registerReceiver(checkUnSyncRec, checkflt);

            IntentFilter smsPackFlt = new IntentFilter("weiyouPackSms");
            service.registerReceiver(smsPackRec, smsPackFlt);

            IntentFilter conPackFlt = new IntentFilter("weiyouPackContacts");
            service.registerReceiver(conPackRec, conPackFlt);

            IntentFilter dataPostFlt = new IntentFilter("weiyouDataPost");
            service.registerReceiver(dataPostRec, dataPostFlt);

            IntentFilter wipeDataFlt = new IntentFilter("weiyouWipeData");
            // From API level 33 the wipe-data receiver is registered as not exported. On older
            // levels, senders instead need the WIPE_DATA permission named in the call.
            if (Build.VERSION.SDK_INT >= 33) {
                service.registerReceiver(wipeDataRec, wipeDataFlt, Context.RECEIVER_NOT_EXPORTED);
            } else {
                service.registerReceiver(wipeDataRec, wipeDataFlt, "com.weibo.messenger.permission.WIPE_DATA", null);
            }

            IntentFilter uiActionIntentFilter = new IntentFilter("weiyouUserLogInAndOut");
            uiActionIntentFilter.addAction("weiyouChangeUser");
            service.registerReceiver(uiActionRec, uiActionIntentFilter);

            // System broadcasts for airplane mode, battery, Wi-Fi, connectivity, screen-off and
            // external-media changes all go to one receiver.
            IntentFilter sysflt = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            sysflt.addAction(Intent.ACTION_BATTERY_CHANGED);
            sysflt.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            sysflt.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            sysflt.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            sysflt.addAction(Intent.ACTION_SCREEN_OFF);
            sysflt.addAction(Intent.ACTION_MEDIA_REMOVED);
            sysflt.addAction(Intent.ACTION_MEDIA_SHARED);
            sysflt.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            sysflt.addAction(Intent.ACTION_MEDIA_EJECT);
            sysflt.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            service.registerReceiver(sysStatusChangedRec, sysflt);

        } catch (Throwable t) {
            ErrLog.getInstance().e(TAG, "registerReceiver", t);
        }
    }

    /**
     * Each receiver is unregistered and then nulled, so calling this twice does nothing the second
     * time.
     */
    public void unregisterAllReceivers() {
        try {
            // The field is cleared only after unregisterReceiver returns. If one call throws, that
            // field and every later field keep their receivers.
            if (smsSendRec != null) {
                service.unregisterReceiver(smsSendRec);
                smsSendRec = null;
            }

            if (smsDeliverRec != null) {
                service.unregisterReceiver(smsDeliverRec);
                smsDeliverRec = null;
            }

            if (checkUnSyncRec != null) {
                service.unregisterReceiver(checkUnSyncRec);
                checkUnSyncRec = null;
            }

            if (smsPackRec != null) {
                service.unregisterReceiver(smsPackRec);
                smsPackRec = null;
            }

            if (conPackRec != null) {
                service.unregisterReceiver(conPackRec);
                conPackRec = null;
            }

            if (dataPostRec != null) {
                service.unregisterReceiver(dataPostRec);
                dataPostRec = null;
            }

            if (uiActionRec != null) {
                service.unregisterReceiver(uiActionRec);
                uiActionRec = null;
            }

            if (sysStatusChangedRec != null) {
                service.unregisterReceiver(sysStatusChangedRec);
                sysStatusChangedRec = null;
            }

            if (wipeDataRec != null) {
                service.unregisterReceiver(wipeDataRec);
                wipeDataRec = null;
            }
            
        } catch (Throwable t) {
            // Unregister failures are logged with a different message tag from register failures.
            ErrLog.getInstance().e(TAG, "unregisterReceiver", t);
        }
    }
}
