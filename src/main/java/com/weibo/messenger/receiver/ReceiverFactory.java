/*
 * Maps an integer type code to a new ActionReceiver instance through a single switch.
 * ReceiverCollection requests the service-level codes in the first block. The remaining codes name
 * receivers bound to individual views. An unknown code is logged and yields null, so every caller
 * must handle a null result.
 */
package com.weibo.messenger.receiver;

import com.weibo.messenger.error.log.MyLog;

public class ReceiverFactory {
    private static final String TAG = "ReceiverFactory";

    /**
     * Builds a new receiver on every call; nothing is cached. Two calls with the same code return
     * distinct objects, and the caller owns the one it gets and must unregister it.
     */
    public static ActionReceiver create(int type) {
        ActionReceiver receiver;
        switch (type) {
        // Codes are not contiguous and their order has no meaning; only the matching label counts.
        // A new type needs an unused code, because a duplicate case label does not compile.
        case 3:
            receiver = new SmsSendReceiver();
            break;
        case 4:
            receiver = new SmsDeliverReceiver();
            break;
        // Codes 8 and 7 share a label group, so both create an UnSyncCheckReceiver;
        // ReceiverCollection asks for 8.
        case 8:
        case 7:
            receiver = new UnSyncCheckReceiver();
            break;
        case 6:
            receiver = new SmsPackReceiver();
            break;
        case 2:
            receiver = new ContactsPackReceiver();
            break;
        case 11:
            receiver = new DataPostReceiver();
            break;
        case 14:
            receiver = new UIActionReceiver();
            break;
        case 17:
            receiver = new SystemStatusChangedReceiver();
            break;
        case 18:
            receiver = new WipeDataReceiver();
            break;

        // WeiboFavsRefreshReceiver
        case 72:
            receiver = new WeiboFavsRefreshReceiver();
            break;
        // FavsRefreshReceiver
        case 26:
            receiver = new FavsRefreshReceiver();
            break;
        // ViewRefreshReceiver
        case 13:
            receiver = new ViewRefreshReceiver();
            break;

        // ThreadRefreshReceiver
        case 20:
            receiver = new ThreadsShowReceiver();
            break;

        // SigalChatRefreshReceiver
        case 23:
        case 35:
            receiver = new SingleChatsBoxRefreshReceiver();
            break;

        // MultiChatsBoxRefreshReceiver
        case 51:
            receiver = new MultiChatsBoxRefreshReceiver();
            break;

        // WishThreadReceiver
        case 60:
            receiver = new WishThreadReceiver();
            break;

        // WishMembersRefreshReceiver
        case 61:
            receiver = new WishMembersRefreshReceiver();
            break;

        // WishChatBoxRefreshReceiver
        case 62:
            receiver = new WishChatBoxRefreshReceiver();
            break;

        // WishSettingRefreshReceiver
        case 65:
            receiver = new WishSettingRefreshReceiver();
            break;

        // FriendAssistantReceiver
        case 79:
            receiver = new FriendAssistantReceiver();
            break;

        // FirstRecommandFriendReceiver
        case 143:
            receiver = new FirstRecommandFriendReceiver();
            break;

        // ValueFriendReceiver
        case 181:
            receiver = new ValueFriendReceiver();
            break;

        // ContactsMatchViewRefreshReceiver
        case 104:
            receiver = new ContactsMatchViewRefreshReceiver();
            break;

        // BuddySuggestViewRefreshReceiver
        case 109:
            receiver = new BuddySuggestViewRefreshReceiver();
            break;

        // InputIdentifyCodeVerifyMobileReceiver
        case 87:
            receiver = new InputIdentifyCodeVerifyMobileReceiver();
            break;

        // MobileUserInfoRefreshReceiver
        case 99:
            receiver = new MobileUserInfoRefreshReceiver();
            break;

        // SetPassWordReceiver
        case 94:
            receiver = new SetPassWordReceiver();
            break;

        // BindTelephoneNumberReceiver
        case 96:
            receiver = new BindTelephoneNumberReceiver();
            break;

        // UserInfoRefreshReceiver
        case 39:
            receiver = new UserInfoRefreshReceiver();
            break;

        // SearchNickViewRefreshReceiver
        case 81:
            receiver = new SearchNickViewRefreshReceiver();
            break;

        // ContactsFavsRefreshReceiver
        case 91:
            receiver = new ContactsFavsRefreshReceiver();
            break;

        // SettingViewRefreshReceiver
        case 37:
            receiver = new SettingViewRefreshReceiver();
            break;

        // SecondSettingViewRefreshReceiver
        case 40:
            receiver = new SecondSettingViewRefreshReceiver();
            break;

        // RegistChecktelephoneNumberReceiver
        case 102:
            receiver = new RegistChecktelephoneNumberReceiver();
            break;

        // ChatMembersRefreshReceiver
        case 50:
            receiver = new ChatMembersRefreshReceiver();
            break;
        // BindTelephoneNumberVerificationReceiver
        case 97:
            receiver = new BindTelephoneNumberVerificationReceiver();
            break;
            
       // BlackListViewRefreshReceiver
        case 112:
            receiver = new BlackListViewRefreshReceiver();
            break;
            
       // HeadImageViewerReceiver
        case 119:
            receiver = new HeadImageViewerReceiver();
            break;
            
       // SelectBackgroundReceiver
        case 116:
            receiver = new SelectBackgroundReceiver();
            break;
      // PictureViewerReceiver
        case 115:
            receiver = new PictureViewerReceiver();
            break;

            
        // ChatMembersRefreshIntroduceReceiver
        case 121: 
            receiver = new ChatMembersRefreshIntroduceReceiver();
            break;

        // AddFavoriteViewRefreshReceiver
        case 126:
            receiver = new AddFavoriteViewRefreshReceiver();
            break;

        // MyInfoRefreshReceiver
        case 203:
            receiver = new MyInfoRefreshReceiver();
            break;

        // SplashViewRefreshReceiver
        case 59:
            // The break sits at a shallower indent, but it still ends this case like every other
            // break.
            receiver = new SplashViewRefreshReceiver();
        break;
 
        // MembersViewRefreshReceiver
        case 132:
            receiver = new MembersViewRefreshReceiver();
            break;

        // GroupsViewRefreshReceiver
        case 148:
            receiver = new GroupsViewRefreshReceiver();
            break;

        // SelectFavsRefreshRecerver
        case 184:
            receiver = new SelectFavsRefreshRecerver();
            break;
        // InviteUserToGroupReceiver
        case 180:
            receiver = new InviteUserToGroupReceiver();
            break;
        // CreateTopicGroupReceiver
        case 157:
            receiver = new CreateTopicGroupReceiver();
            break;
        // UpdateTopicGroupReceiver
        case 174:
            receiver = new UpdateTopicGroupReceiver();
            break;
        // TopicGroupInfoShowReceiver
        case 153:
            receiver = new TopicGroupInfoShowReceiver();
            break;
        // PoiGroupInfoShowReceiver
        case 149:
            receiver = new PoiGroupInfoShowReceiver();
            break;
        // Codes from here on have no label comment; the class created is the only guide to what
        // each code means.
        case 158:
            receiver = new SearchGroupViewRefreshReceiver();
            break;
        case 175:
            receiver = new MultiPoiTopicChatsBoxRefreshReceiver();
            break;
        case 137:
            receiver = new GroupTrendsRefreshReceiver();
            break;
        case 191:
            receiver = new ForwardViewReceiver();
            break;
        
        case 125:
            receiver = new MultiGridChatsBoxRefreshReceiver();
            break;
            
        case 193:
            receiver = new LatestChatsForwardViewReceiver();
            break;
            
        case 118:
            receiver = new SecondaryFlingSettingViewRefreshReceiver();
            break;
            
            
        case 199:
            receiver = new WeiboPhotoReceiver();
            break;            

        case 190:
            receiver = new MoreViewReceiver();
            break;

        case 176:
            receiver = new TopicGroupSettingShowReceiver();
            break;
            
        // Code 177 creates POISettingReveiver; the class name is spelled that way in code, so any
        // reference must keep that spelling.
        case 177:
            receiver = new POISettingReveiver();
            break;
            
        case 178:
            receiver = new TopicGroupSettingSecondShowReceiver();
            break;
            
        case 159:
            receiver = new PictureSlideViewReceiver();
            break;
        case 196:
            receiver = new CreateMultiChatsViewReceiver();
            break;
        case 194:
            receiver = new PictureGalleryViewReceiver();
            break; 
        case 195:
            receiver = new PictureGalleryViewTempReceiver();
            break;
        // Any code without a case, for example 0 or 5, logs an error and returns null instead of
        // throwing.
        default:
            MyLog.e(TAG, "ReceiverFactory - create(): unsolved action type!");
            receiver = null;
            break;
        }
        // The result is null only for an unknown code; every listed case assigns a new instance.
        return receiver;
    }
}
