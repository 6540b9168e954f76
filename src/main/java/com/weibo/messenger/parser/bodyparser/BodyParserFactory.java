/*
 * Maps a numeric command code from the server to a fresh parser for the message body that follows,
 * either for the binary stream format (create) or for the JSON format (createJsonParser). Both
 * methods build a new instance on every call, so per-parser state such as the error code on
 * EmptyBodyParser is never shared between messages. A code with no case is logged as an error and
 * yields null, so the caller must check the result before parsing. Several codes share one parser
 * class, and most group-chat codes appear in both methods, so those classes serve as both
 * BiBodyParser and JsonBodyParser.
 */
package com.weibo.messenger.parser.bodyparser;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.parser.JsonBodyParser;

public class BodyParserFactory {
	
	/**
	 * Tag used for every log line written by both factory methods.
	 */
	private static final String TAG = "BodyParserFactory";
	
	/**
	 * Returns a new BiBodyParser chosen by cmd, or null when no case matches.
	 */
	public static BiBodyParser create(int cmd) {
		// Logs the code in hex with a 0x prefix, zero-padded to four characters, so cmd 2 prints
		// 0x02 and cmd 4096 prints 0x1000.
		MyLog.d(TAG, String.format("parse received cmd %1$#04x", cmd));
		BiBodyParser parser = null;
		switch(cmd) {
			case 2:
				parser = new ReceivedMsgParser();
				break;
			case 6:
				parser = new ReceiveImageParser();
				break;
			case 20:
				parser = new ChangeStatusBatchParser();
				break;
			case 22:
				parser = new IdListParser();
				break;
			case 23:
				parser = new favAvatarRefresh();
				break;
			case 24:
				parser = new SyncReqParser();
				break;
			case 34:
				parser = new BigMsgParser();
				break;
			case 35:
				parser = new BigMsgForwardParser();
				break;
			case 36:
				parser = new MucBigMsgForwardParser();
				break;
			case 52:
				parser = new NewPushFavoritesParser();
				break;
			case 53:
				parser = new AddBuddyVerificationParser();
				break;
			case 54:
				parser = new BuddyRemovedParser();
				break;
			case 55:
				parser = new FriendAssistantParser();
				break;
			case 58:
				parser = new AddBuddyVerificationApprovedParser();
				break;
			case 64:
				parser = new SetSignatureParser();
				break;
			case 80:
				parser = new UpdateMsgStatusParser();
				break;
			// Codes 81 and 82 fall through to one parser, as do several pairs and triples below,
			// so each such group of codes must share one body layout.
			case 81:
			case 82:
				parser = new UpdateGlobalIdParser();
				break;
			case 83:
				parser = new MsgStatusNotifyGlobalParser();
				break;
			case 84:
				parser = new MsgTypingParser();
				break;
			case 85:
				parser = new MsgStatusNotifyGlobalBatchParser();
				break;
			case 112:
				parser = new SysBannerParser();
				break;
			case 128:
				parser = new MucCreateInviteParser();
				break;
			case 129:
				parser = new MucSubjectSetParser();
				break;
			case 130:
				parser = new MucMemberJoinParser();
				break;
			case 131:
				parser = new MucMemberExitParser();
				break;
			case 132:
				parser = new MucMsgReceiveParser();
				break;
			case 133:
				parser = new MucBigMsgSendParser();
				break;
			case 134:
				parser = new MucMsgStatusNotifyParser();
				break;
			case 135:
				parser = new MucShareParser();
				break;
			case 136:
				parser = new MucChangePrivacyParser();
				break;
			case 137:
				parser = new MucSelfJoinParser();
				break;
			case 138:
				parser = new MucMemberRemoveParser();
				break;
			case 139:
				parser = new MucSuggestParser();
				break;
			case 160:
				parser = new GroupCreationVerifiedParser();
				break;
			case 161:
				parser = new GroupModificationVerifiedParser();
				break;
			case 162:
				parser = new GroupMemberApplyParser();
				break;
			case 163:
				parser = new GroupMemberApplyResponseParser();
				break;
			case 164:
				parser = new GroupMemberInviteParser();
				break;
			case 165:
				parser = new GroupMemberInviteResponseParser();
				break;
			case 166:
				parser = new GroupMemberExitParser();
				break;
			case 167:
				parser = new GroupMemberRemoveParser();
				break;
			case 168:
				parser = new GroupMsgReceiveParser();
				break;
			case 169:
			case 170:
				parser = new GroupBigMsgSendParser();
				break;
			case 171:
				parser = new GroupMsgStatusNotifyParser();
				break;
			case 172:
				parser = new GroupShareParser();
				break;
			case 173:
				parser = new GroupNewMemberParser();
				break;
			case 174:
				parser = new GroupSuggestParser();
				break;
			case 175:
				parser = new GroupDismissParser();
				break;
			case 176:
				parser = new GroupMemberInviteByMemberParser();
				break;
			case 177:
				parser = new GroupFreezeParser();
				break;
			case 178:
				parser = new GroupCommonActivityParser();
				break;
			case 180:
				parser = new GroupMemberRoleSetParser();
				break;
			case 193:
				parser = new GridMsgReceiveParser();
				break;
			case 194:
			case 195:
				parser = new GridBigMsgSendParser();
				break;
			case 196:
				parser = new GridNewMemberParser();
				break;
			case 197:
				parser = new GridMemberExitParser();
				break;
			case 256:
				parser = new RangeParser();
				break;
			case 258:
				parser = new ServerSyncReqParser();
				break;
			case 4096:
			case 4103:
			case 4144:
				parser = new RespCodeParser();
				break;
			case 4097:
				parser = new RespTxtParser();
				break;
			case 4098:
			case 4105:
				parser = new RegistrationParser();
				break;
			case 4099:
				parser = new BroadcastParser();
				break;
			case 4100:
			case 4101:
				parser = new SyncRespParser();
				break;
			case 4102:
				parser = new BindRespParser();
				break;
			case 4106:
				parser = new DoSyncRespParser();
				break;
			case 4107:
				parser = new MsgSendBatchRespParser();
				break;
			case 4108:
				parser = new MsgSendRespParser();
				break;
			// These three codes log an error and return a parser that reads nothing from the
			// stream and always yields RespCode 99 with no error key.
			case 4109:
			case 4352:
			case 4353:
				MyLog.e(TAG, "Receive Error " + cmd + " from Server!");
				parser = new EmptyBodyParser();
				break;
			case 4126:
				parser = new SyncRespNewParser();
				break;
			case 4145:
			case 4149:
				parser = new getProfileParser();
				break;
			case 4146:
				parser = new SearchFavsByIdParser();
				break;
			case 4152:
				parser = new AddBuddyByMobileParser();
				break;
			case 4192:
				parser = new NewGetFavoritesParser();
				break;
			case 4194:
				parser = new GetRecentBuddiesParser();
				break;
			case 4196:
				parser = new GetBuddiesWithGroupParser();
				break;
			case 4224:
				parser = new MucCreateRespParser();
				break;
			case 4225:
				parser = new MucSujectSetRespParser();
				break;
			case 4226:
				parser = new MucMemberJoinRespParser();
				break;
			case 4227:
				parser = new MucMemberExitRespParser();
				break;
			case 4228:
				parser = new MucMsgSendRespParser();
				break;
			case 4264:
				parser = new GroupMsgSendRespParser();
				break;
			// Differs from the error codes above only in tagging the parser with this code, so its
			// result also carries error set to 4354.
			case 4354:
				MyLog.e(TAG, "Receive Error " + cmd + " from Server!");
				parser = new EmptyBodyParser();
				((EmptyBodyParser)parser).setErrorCode(4354);
				break;
			// Unknown codes are only logged; no exception is thrown, and the null parser is
			// returned to the caller.
			default:
				MyLog.e(TAG, "Unsolved command " + cmd); //$NON-NLS-1$
		}
		return parser;
	}
	
	/**
	 * Returns a new JsonBodyParser chosen by cmd, or null when the code is not listed; the set is
	 * much smaller than the binary one.
	 */
	public static JsonBodyParser createJsonParser(int cmd){
		JsonBodyParser parser = null;
		switch(cmd) {
		// 69 appears only on the JSON side; every other code here also has a binary parser in
		// create, built from the same class.
		case 69:
			parser = new MucItemStatusParser();
			break;
		case 128:
			parser = new MucCreateInviteParser();
			break;
		case 129:
			parser = new MucSubjectSetParser();
			break;
		case 130:
			parser = new MucMemberJoinParser();
			break;
		case 131:
			parser = new MucMemberExitParser();
			break;
		case 132:
			parser = new MucMsgReceiveParser();
			break;
		case 135:
			parser = new MucShareParser();
			break;
		case 136:
			parser = new MucChangePrivacyParser();
			break;
		case 137:
			parser = new MucSelfJoinParser();
			break;
		case 138:
			parser = new MucMemberRemoveParser();
			break;
		case 166:
			parser = new GroupMemberExitParser();
			break;
		case 167:
			parser = new GroupMemberRemoveParser();
			break;
		case 168:
			parser = new GroupMsgReceiveParser();
			break;
		case 172:
			parser = new GroupShareParser();
			break;
		case 173:
			parser = new GroupNewMemberParser();
			break;
		case 180:
			parser = new GroupMemberRoleSetParser();
			break;
		case 193:
			parser = new GridMsgReceiveParser();
			break;
		default:
			// Unlike create, this method does not log the incoming code beforehand, only the
			// failure.
			MyLog.e(TAG, "Json Unsovled command " + cmd); //$NON-NLS-1$
		}
		return parser;
	}
}
