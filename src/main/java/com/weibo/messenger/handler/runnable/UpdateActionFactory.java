/*
 * Turns a numeric code and its ContentValues payload into a Runnable that handles it, using two
 * separate switch tables. create covers command ids and createAction covers action types. The two
 * numbering spaces overlap, so the same number yields unrelated classes depending on which method
 * is called: 24 gives MarkSmsRead from create but UserinfoUpload from createAction. Most built
 * objects receive the code along with the payload and context, so one class can serve several
 * codes and branch on them later. Both methods return null for an unknown code, for a skipped
 * code, or when a constructor throws, and log the reason instead of propagating it.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;

/**
 * Holds only static factory methods and keeps no state of its own; every successful call
 * constructs a new object.
 */
public class UpdateActionFactory {
    /** The constant log tag of current class. */
    private static final String TAG = "UpdateActionFactory";

    /**
     * Create runnable command.
     * 
     * @param cmd
     *            The command id.
     * @param ct
     *            The context.
     * @param res
     *            The result.
     * @return The runnable object.
     */
    public static Runnable create(final int cmd, final Context ct,
            final ContentValues res) {
        // Stays null unless a case constructs something, and that null is what callers receive for
        // ignored or unrecognised commands.
        Runnable action = null;
        // Any Throwable raised while constructing, including unchecked exceptions and errors, is
        // caught here. A constructor that fails leaves action null, and the method returns that
        // null instead of rethrowing.
        try {
            // Cases fall through where several ids share a class, and each group ends with break,
            // so at most one object is built per call.
            switch (cmd) {
            // Twelve command ids share ReceiveMessage, and each one is passed along unchanged as
            // cmd.
            case 2:
            case 34:
            case 35:
            case 36:
            case 132:
            case 133:
            case 168:
            case 169:
            case 170:
            case 193:
            case 194:
            case 195:
                action = new ReceiveMessage(cmd, res, ct);
                break;
            case 13:
            case 22:
            case 24:
                action = new MarkSmsRead(cmd, res, ct);
                break;
            case 20:
                action = new UpdatePresenceBatch(cmd, res, ct);
                break;
            case 23:
                action = new FavAvatarRefresh(cmd, res, ct);
                break;
            case 29:
            case 89:
            case 142:
                action = new GetSearchFavInfo(cmd, res, ct);
                break;
            case 41:
                action = new GetDmMessageList(cmd, res, ct);
                break;
            case 42:
                action = new GetDmUserList(cmd, res, ct);
                break;
            case 47:
                action = new DMRemoveSms(cmd, res, ct);
                break;
            case 48:
                action = new PostWeibo(cmd, res, ct);
                break;
            case 49:
                action = new QueryEntrance(cmd, res, ct);
                break;
            case 52:
                action = new NewBuddySuggest(cmd, res, ct);
                break;
            case 53:
                action = new AddBuddyVerification(cmd, res, ct);
                break;
            case 54:
                action = new RemoveBuddy(cmd, res, ct);
                break;
            case 55:
                action = new BuddySuggest(cmd, res, ct);
                break;
            case 58:
                action = new AddOrModFavoritesNewApi(cmd, res, ct);
                break;
            case 64:
                action = new SetSignature(cmd, res, ct);
                break;
            case 66:
                action = new GetOfflineMsg(cmd, res, ct);
                break;
            case 80:
                action = new UpdateMsgStatus(cmd, res, ct);
                break;
            // UpdateGlobalId receives both 81 and 82 and branches on cmd itself: 82 matches the
            // local message by rawId, and 81 matches it by _id.
            case 81:
            case 82:
                action = new UpdateGlobalId(cmd, res, ct);
                break;
            // 83 and 85 carry differently shaped payloads. 83 holds one GlobalId_0 with a
            // SmsProgress status, while 85 holds Count indexed entries and always marks them read.
            case 83:
                action = new UpdateGlobalMsgStatus(cmd, res, ct);
                break;
            case 84:
                action = new MsgTyping(cmd, res, ct);
                break;
            case 85:
                action = new UpdateGlobalMsgStatusBatch(cmd, res, ct);
                break;
            case 112:
                action = new SysBanner(cmd, res, ct);
                break;
            case 127:
                action = new GetPeripheryDmMessageList(cmd, res, ct);
                break;
            // Ids 128 through 139 each map to one Muc class, except 132 and 133, which go to
            // ReceiveMessage above.
            case 128:
                action = new MucCreateInvite(cmd, res, ct);
                break;
            case 129:
                action = new MucSetSubject(cmd, res, ct);
                break;
            case 130:
                action = new MucMemberJoin(cmd, res, ct);
                break;
            case 131:
                action = new MucMemberExit(cmd, res, ct);
                break;
            case 134:
                action = new MucStatusNotify(cmd, res, ct);
                break;
            case 135:
                action = new MucShare(cmd, res, ct);
                break;
            case 136:
                action = new MucChangePrivacy(cmd, res, ct);
                break;
            case 137:
                action = new MucSelfJoin(cmd, res, ct);
                break;
            case 138:
                action = new MucMemberRemove(cmd, res, ct);
                break;
            case 139:
                action = new MucSuggest(cmd, res, ct);
                break;
            // Ids 160 to 180 map to Group classes, except 168 to 170, which are handled by
            // ReceiveMessage above.
            case 160:
                action = new GroupCreationVerified(cmd, res, ct);
                break;
            case 161:
                action = new GroupModificationVerified(cmd, res, ct);
                break;
            case 162:
                action = new GroupMemberApply(cmd, res, ct);
                break;
            case 163:
                action = new GroupMemberApplyResponse(cmd, res, ct);
                break;
            case 164:
                action = new GroupMemberInvite(cmd, res, ct);
                break;
            case 165:
                action = new GroupMemberInviteResponse(cmd, res, ct);
                break;
            case 166:
                action = new GroupMemberExit(cmd, res, ct);
                break;
            case 167:
                action = new GroupMemberRemove(cmd, res, ct);
                break;
            case 171:
                action = new GroupStatusNotify(cmd, res, ct);
                break;
            case 172:
                action = new GroupShare(cmd, res, ct);
                break;
            case 173:
                action = new GroupNewMember(cmd, res, ct);
                break;
            case 174:
                action = new GroupSuggest(cmd, res, ct);
                break;
            case 175:
                action = new GroupDismiss(cmd, res, ct);
                break;
            case 176:
                action = new GroupMemberInviteByMember(cmd, res, ct);
                break;
            case 177:
                action = new GroupFreeze(cmd, res, ct);
                break;
            case 178:
                action = new GroupCommonActivity(cmd, res, ct);
                break;
            case 179:
                action = new GroupOfflineMsg(cmd, res, ct);
                break;
            case 180:
                action = new GroupMemberRoleSet(cmd, res, ct);
                break;
            case 192:
                action = new GetTopicTenSms(cmd, res, ct);
                break;
            case 196:
                action = new GridNewMember(cmd, res, ct);
                break;
            case 197:
                action = new GridMemberExit(cmd, res, ct);
                break;
            // From here the ids jump to larger values: 258, then 4096 to 4109 (0x1000 to 0x100d),
            // then 4352 to 4354 (0x1100 to 0x1102), then 8192 (0x2000).
            case 258:
                action = new ServerSyncReq(cmd, res, ct);
                break;
            case 4096:
                action = new ReactResp(cmd, res, ct);
                break;
            // 4099 is recognised but produces no Runnable. Only a debug line is logged and null is
            // returned, whereas unknown ids log an error.
            case 4099:
                MyLog.d(TAG, "Skip Poll resp now!");
                break;
            case 4109:
            case 4354:
                action = new ForceExit(cmd, res, ct);
                break;
            case 4352:
            case 4353:
                action = new ServerError(cmd, res, ct);
                break;
            // PackUnSyncContactsOnlyMobileNo is the one class in this switch built without the
            // command id; it receives only the payload and the context.
            case 8192:
                action = new PackUnSyncContactsOnlyMobileNo(res, ct);
                break;
            // The unknown id is appended in hex with a 0x prefix and zero-padded to a width of
            // four characters that includes the prefix. So 7 logs as 0x07, 300 as 0x12c and 8193
            // as 0x2001, directly after the exclamation mark with no space.
            default:
                MyLog.e(TAG, TAG
                        + " - create(): unsolved command!" + String.format("%1$#04x", cmd));
            }
        } catch (Throwable t) {
            // Construction failures in create go to ErrLog, while createAction below reports its
            // failures through MyLog.
            ErrLog.getInstance().e(TAG, "create", t);
        }
        // Callers must check for null here before running or queuing the result.
        return action;
    }

    /**
     * Create runnable type.
     * 
     * @param type
     *            The type id.
     * @param ct
     *            The context.
     * @param res
     *            The result.
     * @return The runnable object.
     */
    public static Runnable createAction(final int type, final Context ct,
            final ContentValues res) {
        // Declared as UpdateRunnable rather than Runnable, so every class listed in this switch
        // must extend UpdateRunnable or the code will not compile. create has no such requirement.
        UpdateRunnable action = null;
        try {
            switch (type) {
            // The listed types are sparse. Gaps such as 25 to 31 fall through to the default
            // branch and return null.
            case 24:
                action = new UserinfoUpload(type, res, ct);
                break;
            case 32:
                action = new UploadAvatar(type, res, ct);
                break;
            case 58:
                action = new MucInfoQuery(type, res, ct);
                break;
            case 68:
                action = new GetMucList(type, res, ct);
                break;
            case 70:
                action = new PrivateUpload(type, res, ct);
                break;
            case 71:
                action = new PrivateGet(type, res, ct);
                break;
            case 73:
                action = new GetWeiboFavsList(type, res, ct);
                break;
            case 76:
                action = new CheckUpdate(type, res, ct);
                break;
            case 78:
                action = new GetFavsList(type, res, ct);
                break;
            case 79:
                action = new FriendAssistantCheck(type, res, ct);
                break;
            // ChangeRelation takes the context before the payload, and so do
            // GetLatestWeiboStatuses and AttentionBatch below. Keep each argument order matching
            // its own constructor.
            case 80:
                action = new ChangeRelation(type, ct, res);
                break;
            case 82:
                action = new SearchFavsByNick(type, res, ct);
                break;
            case 84:
                action = new AddBlackList(type, res, ct);
                break;
            case 85:
                action=new ModifyRemark(type, res, ct);
                break;
            case 87:
                action = new RegistMobile(type, res, ct);
                break;
            case 90:
                action = new SaveMultiChats(type, res, ct);
                break;
            case 94:
                action = new SetPassword(type, res, ct);
                break;
            case 96:
                action = new MobileSendSetting(type, res, ct);
                break;
            case 97:
                action = new MobileVerifySetting(type, res, ct);
                break;
            case 98:
                action = new MobileStop(type, res, ct);
                break;
            case 101:
                action = new CancelMultiChats(type, res, ct);
                break;
            case 102:
                action = new PhotoVerify(type, res, ct);
                break;
            case 105:
                action = new UpdateVerifyCode(type, res, ct);
                break;
            case 107:
                action = new RegisterPassword(type, res, ct);
                break;
            case 110:
                action = new GetMobileFavsList(type, res, ct);
                break;
            case 111:
                action = new InviteBuddy(type, res, ct);
                break;
            case 113:
                action = new BackgroundListGet(type, res, ct);
                break;
            case 114:
                action = new ClearThread(type, res, ct);
                break;
            case 120:
                action = new GetMucMembersList(type, res, ct);
                break;
            case 123:
                action = new GetLatestWeiboStatuses(type, ct, res);
                break;
            case 124:
                action = new GetWeiboPush(type, res, ct);
                break;
            case 128:
                action = new GridGet(type, res, ct);
                break;
            case 130:
                action = new LocationClear(type, res, ct);
                break;
            case 131:
                action = new MucMessagePush(type, res, ct);
                break;
            case 136:
                action=new NewPostWeibo(type, res, ct);
                break;
            case 144:
                action = new UsersSuggest(type, res, ct);
                break;
            case 145:
                action = new UsersMucSuggest(type, res, ct);
                break;
            case 146:
                action = new WeiboShareUsing(type, res, ct);
                break;
            case 147:
                action = new WeiboTextTemplates(type,res,ct);
                break;
            case 150:
                action = new MarkAllSmsRead(type, res, ct);
                break;
            case 151:
                action = new SearchGroupByTheme(type, res, ct);
                break;
            case 154:
                action = new GetLocationsList(type, res, ct);
                break;
            case 155:
                action = new QunList(type, res, ct);
                break;
            case 156:
                action = new QunInfo(type, res, ct);
                break;
            case 157:
                action = new QunCreate(type, res, ct);
                break;
            case 168:
                action = new QunMembers(type, res, ct);
                break;
            case 169:
                action = new QunCheckinMembers(type, res, ct);
                break;
            case 170:
                action = new QunHotTopicInfo(type,res,ct);
                break;
            case 174:
                action = new QunUpdate(type, res, ct);
                break;
            case 182:
                action =new AttentionBatch(type, ct, res);
                break;
            case 183:
                action = new GridMembers(type, res, ct);
                break;
            case 185:
                action = new QunCreateVerity(type, res, ct);
                break;
            case 186:
                action = new QunJoinVerify(type, res, ct);
                break;
            case 188:
                action = new QunCreateCancel(type,res,ct);
                break;
            case 189:
                action = new QunEditCancel(type,res,ct);
                break;
            case 197:
                action = new GetHotWord(type, res, ct);
                break;
            case 198:
                action = new GroupStealthCheck(type,res,ct);
                break;
            case 199:
                action=new GetWeiboPhoto(type, res, ct);
                break;
            case 202:
                action = new GroupVerifyCheck(type,res,ct);
                break;
            // Unlike create, this branch logs the unknown type in decimal with no separator.
            default:
                MyLog.e(TAG, TAG
                        + " - createAction(): unsolved type!" + type);
            }
        } catch (Throwable t) {
            // Any Throwable from a constructor is logged here and swallowed, leaving action null.
            MyLog.e(TAG, TAG
                    + " - createAction()", t);
        }
        // Returns null for unknown types or failed construction; the declared return type widens
        // the UpdateRunnable to Runnable.
        return action;
    }
}
