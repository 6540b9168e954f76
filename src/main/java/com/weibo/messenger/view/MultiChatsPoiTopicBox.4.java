package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

@SuppressLint({"ParserError", "ParserError"})
public class MultiChatsPoiTopicBox extends ChatsBoxView implements SensorEventListener {

    private MultiChatsPoiTopicBox mContext;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (mSelectedItem != null) {
            Integer protocol = (Integer) mSelectedItem.get("SmsProtocol");

            // A missing protocol is treated as 0 (plain text), so the menu choice and the
            // comparisons below never unbox null.
            if (protocol == null) {
                protocol = Integer.valueOf(0);
            }
            MenuInflater inflater = getMenuInflater();
            // 0 selects the text menu, 5 the dice menu, and any other protocol the attachment
            // menu.
            if (0 == protocol) {
                inflater.inflate(R.menu.chats_context_menu, menu);
            } else if (5 == protocol) {
                inflater.inflate(R.menu.chats_dice_menu, menu);
            } else {
                inflater.inflate(R.menu.chatsattach_context_menu, menu);
            }
            menu.setHeaderTitle(R.string.menu_operation);
            Long progress = (Long) mSelectedItem.get("SmsProgress");
            Long contentSize = (Long) mSelectedItem.get("ContentSize");
            int type = (Integer) mSelectedItem.get("SmsType");
            String sha1 = mSelectedItem.get("SHA1").toString();
            String path = mSelectedItem.get("SmsBody").toString();

            // attachment messages
            if (protocol >= 1 && protocol != 5) {
                MenuItem mitem = menu.findItem(R.id.item_forward_attachment);

                // Forward
                if (type == 5 || type == 6
                    || type == 4) { //forward Sending & fail case
                    mitem.setVisible(false);
                }

                if (type == 4) {
                    mitem.setVisible(false);
                }

                // Forwarding an attachment needs either a stored SHA1 or the local file to hash,
                // so the item is hidden only when both are absent.
                if (TextUtils.isEmpty(sha1) && (!new File(path).exists())) {
                    mitem.setVisible(false);
                }
                
            } else if (type == 5) {
                MenuItem mitem = menu.findItem(R.id.item_resend);
                if (mitem != null) {
                    mitem.setVisible(true);
                }
            }

            // Play and save apply only to protocol 3; save is offered only when the file already
            // exists locally.
            if (protocol != 0 && protocol != 5) {
                MenuItem mitem = menu.findItem(R.id.item_play_video);
                MenuItem sitem = menu.findItem(R.id.item_save_video);

                mitem.setVisible(false);
                sitem.setVisible(false);

                if (protocol == 3) {
                    mitem.setVisible(true);
                    if (new File(path).exists()) {
                        sitem.setVisible(true);
                    }
                }
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case 1:
                // A true value of SettingCommon1 means the speaker is off. Each branch flips the
                // flag and sets the item title to offer the opposite mode. The sensor listener is
                // registered only while the speaker is on.
                if (mPrefs.getBoolean("SettingCommon1", false)) {
                    mPrefs.edit().putBoolean("SettingCommon1", false).commit();
                    showToast(R.string.speaker_on);
                    item1.setTitle(R.string.item_microphone);
                    mIsSpeakerOn = true;
                    runSpeakerMode();
                    regiseterSensorListener();
                } else {
                    mPrefs.edit().putBoolean("SettingCommon1", true).commit();
                    showToast(R.string.speaker_off);
                    item1.setTitle(R.string.item_loudspeaker);
                    mIsSpeakerOn = false;
                    runSpeakerMode();
                    unregisterSensorListener();
                }
                handled = true;
                break;

            case 2:
                // call backgroundselect
                UIUtil.openSelectBackgroundViewPoiTopic(mContext,
                        getChatNumber(), WeiyouService.mTabCollection.
                        poiTopicMultiChatsTable.getBackgroundId(
                                        getChatNumber()));
                handled = true;
                break;

            case 3:
                showDialog(9);
                handled = true;
                break;

            case 4:
                this.showDialog(4);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        	case R.id.item_resend:
        		resendTextSms();
        		handled = true;
        		break;
            case R.id.item_copy:
                if (mSelectedItem != null) {
                    mClipboard.setText(mSelectedItem.get("SmsBody").toString());
                }
                handled = true;
                break;

            case R.id.item_forward: {
                // call lastest chats and pick one person then send to him/her
                Intent intent = new Intent(mContext,
                        LatestChatsForwardView.class);
                intent.putExtra("PoiGroupId", getChatNumber());
                intent.putExtra("SmsBody", mSelectedItem.get("SmsBody").toString());
                intent.putExtra("SmsProtocol", (Integer)mSelectedItem.get("SmsProtocol"));
                intent.putExtra("Title", mContext.getText(R.string.forward_to_fav));
                intent.putExtra("ThreadCategory", 6);
                intent.putExtra("IsOnLine", mOnLine);
                mContext.startActivity(intent);
                handled = true;
            }
                break;
            case R.id.item_remove_sms:
                // The dialog is built once and reused. Its OK button calls removeCurrentSms, which
                // reads mSelectedItem at click time rather than at build time.
                if (mConfirmDialog == null) {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.title_remove)
                    .setIcon(R.drawable.alertdialog_icon)
                    .setMessage(R.string.msg_remove)
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            removeCurrentSms();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null);

                    mConfirmDialog = builder.create();
                }
                mConfirmDialog.show();;
                handled = true;
                break;

            case R.id.item_play_video: {
                String pathName = (String) mSelectedItem.get("SmsBody");
                // A local file plays at once; with no SD card nothing can be fetched; otherwise
                // the download path decides what to do using the stored progress.
                if (FileUtil.isFileExists(pathName)) {
                    UIUtil.callSystemVideoPlayer(mContext, pathName);
                } else if (UIUtil.isSdcardAbsent()) {
                    showToast(R.string.sdcard_removed);
                } else {
                    Long progress = (Long) mSelectedItem.get("SmsProgress");
                    Long lid = (Long) mSelectedItem.get("SmsId");
                    int protocol = 3;
                    decideWhetherDownload(mSelectedItem, progress, pathName, lid, protocol);
                }
            }
                handled = true;
                break;
            case R.id.item_save_video:
                if (UIUtil.isSdcardAbsent()) {
                    showToast(R.string.sdcard_removed);
                } else {
                    VideoSaveThread videoSaveThread =
                            new VideoSaveThread((String) mSelectedItem.get("SmsBody"));
                    videoSaveThread.start();
                }
                handled = true;
                break;

            case R.id.item_forward_attachment: {
                // if can find SHA1 address use SHA1 address directly.
                if (item.getTitle().equals(mContext.getText(R.string.menu_forward))) {
                    // call lastest chats and pick one person then send to him/her
                    Intent intent = new Intent(mContext,
                            LatestChatsForwardView.class);
                    intent.putExtra("PoiGroupId", getChatNumber());
                    intent.putExtra("SmsBody", mSelectedItem.get("SmsBody").toString());
                        intent.putExtra("SmsProtocol",
                                (Integer) mSelectedItem.get("SmsProtocol"));
                        intent.putExtra("Title", mContext.getText(R.string.forward_to_fav));
                        intent.putExtra("SmsSubject",
                                (String) mSelectedItem.get("SmsSubject"));
                    // With no stored SHA1, the hash is computed from the file at SmsBody. If
                    // hashing fails, the break leaves the switch before startActivity, so nothing
                    // is forwarded, yet the item still counts as handled.
                    if (TextUtils.isEmpty(mSelectedItem.get("SHA1").toString())) {
                        try {
                            String sha1 = StringUtil.getByteArraySHA1String(mSelectedItem.
                                    get("SmsBody").toString());
                            intent.putExtra("SHA1", sha1);
                        } catch (IOException e) {
                            e.printStackTrace();
                            handled = true;
                            break;
                        }
                    } else {
                        intent.putExtra("SHA1", mSelectedItem.get("SHA1").toString());
                    }

                    intent.putExtra("ThreadCategory", 6);
                    intent.putExtra("ContentSize", (Long) mSelectedItem.get("ContentSize"));
                    intent.putExtra("thumb",mSelectedItem.get("thumb").toString());
                    intent.putExtra("duration", (Integer) mSelectedItem.get("duration"));
                    MyLog.d("MultiChatsPoiTopicBox", "Forward Subject " + (String) mSelectedItem.get("SmsSubject")); 
                    intent.putExtra("IsOnLine", mOnLine);
                    intent.putExtra("ContentSize",  (Long) mSelectedItem.get("ContentSize"));
                    mContext.startActivity(intent);
                }
                handled = true;
                break;
            }
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }
    
    private void resendDiceSms() {
        String[] poitopicchatsIds = new String[1];
        String[] poitopicSmsLids = new String[1];
        Long lid = (Long) mSelectedItem.get("SmsId");
        String smsBody = (String) mSelectedItem.get("SmsBody");

        MyLog.d("MultiChatsPoiTopicBox", "lid:" +lid + "body:" + smsBody);
        // The item is marked type 4 right after the service resend call, so the row shows the
        // sending state before the broadcast goes out.
        WeiyouService.mTabCollection.resendPoiTopicMultiChatSms(lid);
        changeItemStatus(mSelectedItem, 4, lid);
        poitopicchatsIds[0] = getChatNumber();
        poitopicSmsLids[0] = String.valueOf(lid);
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 162);
        // The ids and local ids are sent as one-element arrays, in matching order.
        intent.putExtra("poitopic_ids", poitopicchatsIds);
        intent.putExtra("poitopic_locals", poitopicSmsLids);
        intent.putExtra("SmsBody", smsBody);
        intent.putExtra("SmsProtocol", 5);
        mContext.sendBroadcast(intent);
    }
    
    private void resendTextSms() {
        
        Long lid = (Long) mSelectedItem.get("SmsId");
        String smsBody = (String) mSelectedItem.get("SmsBody");
        
        // The id goes to the task as a string alongside the body.
        new resendPoiTopicMultiChatSmsTask().execute(String.valueOf(lid), smsBody);
        
    }
 
    private void changeItemStatus(HashMap<String, Object> item, int type, Long lid) {
        item.put("SmsType", type);
        
        View view = (View)item.get("View");
        // only update the row view that still shows this message
        boolean check = view != null
                && lid.equals(Long.parseLong(view.getContentDescription().toString()));
        if (!check) {
            return;
        }
        ImageView statusIV = (ImageView) view.findViewById(R.id.img_sms_status);
        ProgressBar statusSendingPB = (ProgressBar) view.findViewById(R.id.img_sms_sending_progress_bar);
        statusSendingPB.setVisibility(View.GONE);
        
        // Only type 4 changes the row: the status icon is hidden, and the spinner appears only for
        // protocols other than 1 to 4.
        switch (type) {
        case 4:
            statusIV.setVisibility(View.GONE);

            
            int protocol = (Integer) item.get("SmsProtocol");
            if ((2 != protocol) && (1 != protocol)
                    && (4 != protocol) 
                    && (3 != protocol)) {
                statusSendingPB.setVisibility(View.VISIBLE);
            
            }
            break;
            
        default:
            break;
        }
    }
    
    private void removeCurrentSms() {
        long lid = Long.parseLong(mSelectedItem.get("SmsId").toString());
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 22);
        intent.putExtra("par1", lid);
        intent.putExtra("par2", getChatNumber());
        intent.putExtra("ThreadCategory", 6);
        // SmsProgress is sent as a boolean: true only when the transferred amount equals
        // ContentSize, meaning the transfer finished.
        intent.putExtra("SmsProgress", 
                (((Long) mSelectedItem.get("SmsProgress")).equals((Long)mSelectedItem.get("ContentSize"))));

        // For attachment protocols (1 and above), the file path and subject go along so the
        // receiver can deal with the attachment too.
        if (((Integer) mSelectedItem.get("SmsProtocol")).intValue() >= 1) {
            intent.putExtra("par3", (String) mSelectedItem.get("SmsBody"));
            intent.putExtra("par4", (String) mSelectedItem.get("SmsSubject"));
        }
        mContext.sendBroadcast(intent);
        // The selection is cleared after the remove broadcast, so later handlers must not expect
        // it.
        mSelectedItem = null;
    }
    
    @Override
    protected void addEmoticonAt(int position) {
		// In text-and-image mode, the emoticon code is inserted at the cursor with an image span
		// over the whole code; the text itself stays the code. Otherwise the code is sent right
		// away as a message.
		if (mTextAndImageInputMode) {
			Spannable span = new SpannableString(StringUtil.EMOTION_TEXT[position]);

			Drawable draw = mContext.getResources().getDrawable(StringUtil.EMOTICON_DRAW[position]);
			draw.setBounds(0, 0, UIUtil.getPixel(EDITTEXT_EMOTICON_WIDTH, mContext), UIUtil.getPixel(
					EDITTEXT_EMOTICON_WIDTH, mContext));
			ImageSpan imageSpan = new ImageSpan(draw,
					ImageSpan.ALIGN_BOTTOM);
			span.setSpan(imageSpan, 0, span.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			int index = mSendEditText.getSelectionStart();

			mSendEditText.getEditableText().insert(index, span);
		} else {
			sendTextSms(StringUtil.EMOTION_TEXT[position]);
		}
	};

	@Override
	protected void addLxhAt(int position) {
		if (mTextAndImageInputMode) {
			Spannable span = new SpannableString(StringUtil.FACE_LXH_TEXT[position]);

			Drawable draw = mContext.getResources().getDrawable(StringUtil.FACE_LXH_DRAW[position]);
			draw.setBounds(0, 0, UIUtil.getPixel(EDITTEXT_EMOTICON_WIDTH, mContext), UIUtil.getPixel(
					EDITTEXT_EMOTICON_WIDTH, mContext));
			ImageSpan imageSpan = new ImageSpan(draw,
					ImageSpan.ALIGN_BOTTOM);
			span.setSpan(imageSpan, 0, span.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			int index = mSendEditText.getSelectionStart();

			mSendEditText.getEditableText().insert(index, span);
		} else {
			sendTextSms(StringUtil.FACE_LXH_TEXT[position]);
		}
	}

	@Override
	protected void addGifAt(int position) {
		// position 0 is the dice: send a random number from 1 to 6

		MyLog.d("MultiChatsPoiTopicBox", "position:" + position);
		if (position == 0) {
			// calc random number
			int randomY = (int) (Math.random() * 6) + 1;
			MyLog.d("MultiChatsPoiTopicBox", "random dice:" + randomY);
			sendDiceSms(String.valueOf(randomY));
		} else {
			// Position 0 is taken by the dice, so GIF entries are shifted down by one: position 3
			// sends GIF_TEXT[2].
			sendTextSms(StringUtil.GIF_TEXT[position - 1]);
		}
	}
}
