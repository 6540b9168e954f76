/*
 * Maps a numeric command code to a new builder that serializes that command's body, and separately
 * maps a numeric HTTP request type to a new builder that produces an HttpUriRequest. Both static
 * methods work the same way: a switch assigns one newly constructed builder for each recognised
 * number. Any unrecognised number is logged through MyLog.e and yields null. The two number spaces
 * are independent, so the same integer can select unrelated builders in each method. Callers get a
 * builder here and then call its build method with their ContentValues.
 */
package com.weibo.messenger.builder.bodybuilder;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;

/**
 * A factory creates builders to do serialization according to the cmd number.
 */
public class BodyBuilderFactory {
    /**
     * Log tag passed to MyLog.e in both factory methods, so unknown-code errors from either switch
     * appear under the one tag.
     */
    private static final String TAG = "BodyBuilderFactory";

    /* Intended to return null as default */
    public static BodyBuilder create(int cmd) {
        // Starts as null so that any code without a case, which only logs in the default branch,
        // reaches the final return as null; callers must check for null before using the builder.
        BodyBuilder builder = null;
        // Each call constructs a new builder instance, so builders returned here are not shared
        // between callers. Case order carries no meaning, every case ends in break, and Java
        // rejects duplicate labels, so each command code maps to exactly one builder class;
        // several codes may share a class by stacking labels.
        switch (cmd) {

            case 7:
                builder = new LoginMsgBuilder();
                break;

            case 3:
                builder = new PollMsgBuilder();
                break;

            case 2:
                builder = new SmsSendBuilder();
                break;

            case 5:
                builder = new VerificationMsgBuilder();
                break;

            // Codes 1 and 16 both produce a BindMsgBuilder, so any change to that builder's layout
            // affects both commands.
            case 1:
            case 16:
                builder = new BindMsgBuilder();
                break;

            case 6:
                builder = new OAUTH2LoginMsgBuilder();
                break;

            // Code 84 here picks MsgTypingBuilder, while type 84 in createHttpRequestBuilder picks
            // AddBlackListBuilder; the two tables do not depend on each other.
            case 84:
                builder = new MsgTypingBuilder();
                break;

            case 11:
                builder = new MsgSendBatchBuilder();
                break;

            case 12:
                builder = new BigMsgSendBatchBuilder();
                break;

            case 13:
                builder = new BigMsgForwardBatchBuilder();
                break;

            case 30:
                builder = new ContactsSyncNewAllBuilder();
                break;

            case 65:
                builder = new DoSyncBuilder();
                break;

            case 4:
                builder = new PingPacketBuilder();
                break;

            // CheckUpdateBuilder is also returned by createHttpRequestBuilder for type 76, since
            // that class is both a body builder and an HTTP request builder.
            case 8:
                builder = new CheckUpdateBuilder();
                break;

            case 19:
                builder = new PresenceProbeBuilder();
                break;

            case 22:
                builder = new FeedBackBuilder();
                break;

            case 20:
                builder = new StatusChangeBuilder();
                break;

            case 53:
                builder = new AddBuddyBuilder();
                break;

            case 59:
                builder = new AddBuddyBatchBuilder();
                break;

            case 58:
                builder = new AddBuddyApprovedBuilder();
                break;

            case 56:
                builder = new AddBuddyByMobileBuilder();
                break;

            // Codes 128 to 136 here select the Muc builders, but in createHttpRequestBuilder the
            // same numbers select other builders such as GridGetBuilder, so a code must be looked
            // up in the table that matches how it will be sent.
            case 128:
                builder = new MucCreateBuilder();
                break;

            case 129:
                builder = new MucSubjectSetBuilder();
                break;

            case 130:
                builder = new MucMemberJoinBuilder();
                break;

            case 131:
                builder = new MucMemberExitBuilder();
                break;

            case 132:
                builder = new MucMsgSendBuilder();
                break;

            case 133:
                builder = new MucBigMsgSendBuilder();
                break;

            case 134:
                builder = new MucMsgStatusNotifyBuilder();
                break;

            case 136:
                builder = new MucChangePrivacyBuilder();
                break;

            case 64:
                builder = new UploadSignatureBuilder();
                break;

            // These five codes share EmptyBodyBuilder, whose buildBodyArray returns a zero-length
            // array, so these commands are sent with no body bytes.
            case 10:
            case 96:
            case 97:
            case 98:
            case 100:
                builder = new EmptyBodyBuilder();
                break;

            case 80:
                builder = new UpdateMsgStatusBuilder();
                break;

            case 32:
                builder = new ActiveChangeBuilder();
                break;

            // Code 25 selects SmsSyncBuilder, a separate class from the SmsSendBuilder selected by
            // code 2, so a change to one layout does not affect the other.
            case 25:
                builder = new SmsSyncBuilder();
                break;

            case 57:
                builder = new DelBuddyBuilder();
                break;

            case 34:
                builder = new BigMsgSendBuilder();
                break;

            case 35:
                builder = new BigMsgForwardBuilder();
                break;

            case 48:
                builder = new UploadUserInfoBuilder();
                break;

            case 193:
                builder = new GridMsgSendBuilder();
                break;

            case 194:
                builder = new GridBigMsgSendBuilder();
                break;

            case 198:
                builder = new GridSendGenMsgBuilder();
                break;

            case 138:
                builder = new MucMemberRemoveBuilder();
                break;

            case 135:
                builder = new MucShareBuilder();
                break;

            case 14:
                builder = new MsgSendDiceBuilder();
                break;

            case 137:
                builder = new MucSelftJoinBuilder();
                break;

            // Codes 49 and 51 share OnlyIdBuilder, so both commands get the same body layout.
            case 49:
            case 51:
                builder = new OnlyIdBuilder();
                break;

            case 166:
                builder = new GroupMemberExitBuilder();
                break;

            case 167:
                builder = new GroupMemberRemoveBuilder();
                break;

            case 164:
                builder = new GroupMemberInviteBuilder();
                break;

            case 163:
                builder = new GroupMemberApplyResponseBuilder();
                break;

            case 165:
                builder = new GroupMemberInviteResponseBuilder();
                break;

            case 50:
                builder = new SearchFavsByGIdBuilder();
                break;

            case 171:
                builder = new GroupMsgStatusNotifyBuilder();
                break;

            case 172:
                builder = new GroupShareBuilder();
                break;

            case 168:
                builder = new GroupMsgSendBuilder();
                break;

            case 162:
                builder = new GroupMemberApplyBuilder();
                break;

            case 180:
                builder = new GroupSetRoleBuilder();
                break;

            case 175:
                builder = new GroupDismissBuilder();
                break;

            case 144:
                builder = new GreetingsMsgSendBuilder();
                break;

            case 145:
                builder = new GreetingsBigMsgSendBuilder();
                break;

            case 169:
                builder = new GroupBigMsgSendBuilder();
                break;

            // Reached for any code not listed above, including negative numbers; the builder stays
            // null.
            default:
                // Only logs the unknown code and throws no exception, so the failure reaches the
                // caller only as the null return.
                MyLog.e(TAG, "BodyBuilder - create(): unsolved cmd number: " + cmd);
                break;
        }

        // Returns the one builder chosen above or null; each call creates its own instance.
        return builder;
    }

    /**
     * Create a HttpRequestBuilder according to HTTP request type in flavor of
     * Factory Pattern.
     * 
     * @param tableType the HTTP request type
     * @return the builder, or null if the type is unknown
     */
    public static HttpRequestBuilder createHttpRequestBuilder(int tableType) {
        // Stays null unless one of the cases below assigns a builder, which gives the documented
        // null result for unknown types.
        HttpRequestBuilder builder = null;
        // Like create, this switch builds a new instance per call and every case breaks. Its type
        // numbers are separate from the command codes in create: for example, 58 yields
        // GetMucInfoBuilder here but AddBuddyApprovedBuilder there, and 144 yields
        // UsersSuggestBuilder here but GreetingsMsgSendBuilder there.
        switch (tableType) {
            case 82:
                builder = new SearchNickBuilder();
                break;
            case 78:
                builder = new GetFavsListBuilder();
                break;
            case 85:
                builder = new ModifyRemarkBuilder();
                break;
            case 70:
                builder = new PrivateUploadBuilder();
                break;
            case 71:
                builder = new PrivateGetBuilder();
                break;
            case 124:
                builder = new GetWeiboPushBuilder();
                break;
            case 79:
                builder = new FriendAssistantCheckBuilder();
                break;
            case 123:
                builder = new GetLatestWeiboStatusesBuilder();
                break;
            case 102:
                builder = new PhotoVerifyBuilder();
                break;
            case 87:
                builder = new RegistMobileBuilder();
                break;
            case 68:
                builder = new GetMucListBuilder();
                break;
            case 58:
                builder = new GetMucInfoBuilder();
                break;
            case 107:
                builder = new RegisterPasswordBuiler();
                break;
            case 147:
                builder = new WeiboTextTemplatesBuilder();
                break;
            case 146:
                builder = new WeiboShareUsingBuilder();
                break;
            case 144:
                builder = new UsersSuggestBuilder();
                break;
            case 136:
                builder = new NewPostWeiboBuilder();
                break;
            case 145:
                builder = new UsersMucSuggestBuilder();
                break;
            case 154:
                builder = new GetLocationListsBuilder();
                break;
            case 129:
                builder = new LocationUpdateBuilder();
                break;
            case 130:
                builder = new LocationClearBuilder();
                break;
            case 128:
                builder = new GridGetBuilder();
                break;
            case 80:
                builder = new ChangeRelationBuilder();
                break;
            case 84:
                builder = new AddBlackListBuilder();
                break;
            case 111:
                builder = new InviteBuddyBuilder();
                break;
            case 110:
                builder = new GetMobileWeiyouListBuilder();
                break;
            case 90:
                builder = new SaveMultiChatsBuilder();
                break;
            case 101:
                builder = new CancelMultiBuilder();
                break;
            case 131:
                builder = new MucMessagesPushBuilder();
                break;
            case 120:
                builder = new GetMucMembersListBuilder();
                break;
            case 114:
                builder = new ClearThreadBuilder();
                break;
            case 105:
                builder = new UpdateVerifyCodeBuilder();
                break;
            case 96:
                builder = new MobileSendSettingBuilder();
                break;
            case 98:
                builder = new MobileStopBuilder();
                break;
            case 97:
                builder = new MobileVerifySettingBuilder();
                break;
            case 113:
                builder = new BackgroundListGetBuilder();
                break;
            case 32:
                builder = new UploadAvatarBuilder();
                break;
            case 24:
                // Type 24 picks UploadUserInfosBuilder, a different class from the
                // UploadUserInfoBuilder that create returns for command 48.
                builder = new UploadUserInfosBuilder();
                break;
            case 151:
                builder = new SearchGroupBuilder();
                break;

            // Type 183 is matched by value like every other case, so its place among the Qun types
            // in the source has no effect on dispatch.
            case 183:
                builder = new GridMembersBuilder();
                break;

            case 169:
                builder = new QunCheckinMembersBuilder();
                break;

            case 202:
                builder = new QunPropertyBuilder();
                break;

            case 157:
                builder = new QunCreateBuilder();
                break;
            case 155:
                builder = new QunListBuilder();
                break;
            case 156:
                builder = new QunInfoBuilder();
                break;
            case 168:
                builder = new QunMembersBuilder();
                break;
            case 174:
                builder = new QunUpdateBuilder();
                break;
            case 188:
                builder = new QunCreateCancelBuilder();
                break;
            case 185:
                builder = new QunCreateVerifyBuilder();
                break;
            case 186:
                builder = new QunJoinVerifyBuilder();
                break;
            case 189:
                builder = new QunEditCancelBuilder();
                break;
            case 170:
                builder = new QunHotTopicInfoBuilder();
                break;
            case 73:
                builder = new GetWeiboFavsListBuilder();
                break;
            case 197:
                builder = new GetHotWordBuilder();
                break;
            case 198:
                builder = new GroupStealthCheckBuilder();
                break;
            case 199:
                builder = new GetWeiboPhotoBuilder();
                break;
            case 182:
                builder = new AttentionBatchBuilder();
                break;
            // Type 76 returns CheckUpdateBuilder, the same class that create returns for command
            // 8; here its buildHttpUriRequest is used, which issues a GET rather than a binary
            // body.
            case 76:
                builder = new CheckUpdateBuilder();
                break;

            // Any type without a case is logged with its number, and the method returns null
            // instead of throwing.
            default:
                MyLog.e(TAG, "BodyBuilderFactory - createHttpRequestBuilder(): unsolved type number: "
                        + tableType);
                break;
        }
        // Callers must check this for null before calling buildHttpUriRequest.
        return builder;
    }

}
