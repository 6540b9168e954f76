/*
 * Holds the views of one chat message row, which has a left and a right bubble layout with the
 * same child ids. The constructor picks one side as the visible bubble (smsRL and the unprefixed
 * fields) and the other as the hidden one (hideRL and the h- or hide-prefixed fields), based on
 * the message type. setType lets a recycled row take a message of another type: when the side
 * changes, it swaps every visible/hidden pair, so callers can keep filling the unprefixed fields.
 * Views found directly on the row, such as the time, nick and status views, belong to neither side
 * and are never swapped.
 */
package com.weibo.messenger.view.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weibo.messenger.R;
import com.weibo.messenger.view.gif.GifView;

public class MessageItemHolder {

    /**
     * Only whether this equals 1 matters here: type 1 puts the visible bubble on the left, and any
     * other value puts it on the right.
     */
    private int mType;

    public LinearLayout timeTextView;

    public TextView newsTV;

    public LinearLayout unreadCountTagTextView;

    public ImageView statusImageView;

    public ImageView iconIVSelf;

    public ImageView iconIV;

    public ProgressBar statusSendingPB;
    public ImageView iv_tip;
    public ProgressBar pb_tip;
    public TextView statusBottomTV;

    public ImageView iv_unread;

    public TextView nickTV;

    public ViewGroup hideRL;

    public ViewGroup smsRL;

    public LinearLayout picll;

    public LinearLayout hpicll;

    public TextView subjectTV;

    public TextView hidesubjectTV;

    public ImageView piciv;
    public ImageView hpiciv;

    public GifView gifView;
    public GifView hidegifView;

    public TextView smsContentView;
    public TextView hsmsContentView;

    public RelativeLayout smsContentRL;
    public RelativeLayout hideSmsContentRL;

    public TextView tv_tip;
    public TextView htv_tip;
    public TextView tv_duration;
    public TextView htv_duration;
    public ImageView iv_audio;
    public ImageView hiv_audio;
    public ProgressBar downloadingProgressBar;
    public ProgressBar hdownloadingProgressBar;


    public RelativeLayout rlSizeDuration;
    public RelativeLayout hrlSizeDuration;
    public TextView tvVideoDuration;
    public TextView htvVideoDuration;
    public ImageView ivVideo;
    public ImageView hivVideo;
    public RelativeLayout rl_download;
    public RelativeLayout hrl_download;
    public ProgressBar downloadingBottomProgressBar;
    public ProgressBar hdownloadingBottomProgressBar;
    public ImageView iv_cancel_download;
    public ImageView hiv_cancel_download;

    public ImageView iv_dice;
    public ImageView hiv_dice;

    /**
     * The row must contain both rl_left and rl_right; if either lookup returns null, the scoped
     * lookups below throw a NullPointerException.
     */
    public MessageItemHolder(final View view, final int type) {
        super();

        mType = type;

        // These lookups search the whole row, so they rely on ids that occur once in the layout
        // and belong to neither bubble.
        timeTextView = (LinearLayout) view.findViewById(R.id.sms_time);

        newsTV = (TextView) view.findViewById(R.id.tv_news);

        unreadCountTagTextView = (LinearLayout) view.findViewById(R.id.tv_smsunreadcounttag);

        statusImageView = (ImageView) view.findViewById(R.id.img_sms_status);

        iconIVSelf = (ImageView) view.findViewById(R.id.image_icon_self);

        iconIV = (ImageView) view.findViewById(R.id.image_icon);

        statusSendingPB = (ProgressBar) view.findViewById(R.id.img_sms_sending_progress_bar);
        iv_tip = (ImageView) view.findViewById(R.id.iv_cancleandresent);
        pb_tip = (ProgressBar) view.findViewById(R.id.pb_tip);
        statusBottomTV = (TextView) view.findViewById(R.id.tv_last_mark);

        iv_unread = (ImageView) view.findViewById(R.id.iv_unread);

        nickTV = (TextView) view.findViewById(R.id.tv_nick);

        // For example, type 1 hides rl_right, while type 0 or 2 hides rl_left; smsRL below always
        // takes the opposite side.
        hideRL = (ViewGroup) view.findViewById(type == 1 ? R.id.rl_right : R.id.rl_left);

        smsRL = (ViewGroup) view.findViewById(type == 1 ? R.id.rl_left : R.id.rl_right);

        // Both bubbles reuse the same child ids, so each lookup is scoped to smsRL or hideRL to
        // get two distinct views; every pair made here must also be swapped in setType.
        picll = (LinearLayout) smsRL.findViewById(R.id.ll_piccontent);

        hpicll = (LinearLayout) hideRL.findViewById(R.id.ll_piccontent);

        subjectTV = (TextView) smsRL.findViewById(R.id.tv_subject);

        hidesubjectTV = (TextView) hideRL.findViewById(R.id.tv_subject);

        piciv = (ImageView) smsRL.findViewById(R.id.iv_piccontent);

        hpiciv = (ImageView) hideRL.findViewById(R.id.iv_piccontent);

        gifView = (GifView) smsRL.findViewById(R.id.gv_piccontent);

        hidegifView = (GifView) hideRL.findViewById(R.id.gv_piccontent);

        smsContentView = (TextView) smsRL.findViewById(R.id.tv_smstext);
        hsmsContentView = (TextView) hideRL.findViewById(R.id.tv_smstext);

        smsContentRL = (RelativeLayout) smsRL.findViewById(R.id.rl_text_msg);
        hideSmsContentRL = (RelativeLayout) hideRL.findViewById(R.id.rl_text_msg);

        tv_tip = (TextView) smsRL.findViewById(R.id.tv_tip);
        htv_tip = (TextView) hideRL.findViewById(R.id.tv_tip);

        tv_duration = (TextView) smsRL.findViewById(R.id.tv_duration);
        htv_duration = (TextView) hideRL.findViewById(R.id.tv_duration);

        iv_audio = (ImageView) smsRL.findViewById(R.id.iv_audio);
        hiv_audio = (ImageView) hideRL.findViewById(R.id.iv_audio);

        downloadingProgressBar = (ProgressBar) smsRL.findViewById(R.id.downloading_progress_bar);
        hdownloadingProgressBar = (ProgressBar) hideRL.findViewById(R.id.downloading_progress_bar);



        rlSizeDuration = (RelativeLayout)smsRL.findViewById(R.id.rl_size_duration);
        hrlSizeDuration = (RelativeLayout)hideRL.findViewById(R.id.rl_size_duration);
        tvVideoDuration = (TextView)smsRL.findViewById(R.id.tv_video_duration);
        htvVideoDuration = (TextView)hideRL.findViewById(R.id.tv_video_duration);
        ivVideo = (ImageView)smsRL.findViewById(R.id.iv_video);
        hivVideo = (ImageView)hideRL.findViewById(R.id.iv_video);
        rl_download = (RelativeLayout)smsRL.findViewById(R.id.download_rl);
        hrl_download = (RelativeLayout)hideRL.findViewById(R.id.download_rl);
        downloadingBottomProgressBar = (ProgressBar)smsRL.findViewById(R.id.pb_download);
        hdownloadingBottomProgressBar = (ProgressBar)hideRL.findViewById(R.id.pb_download);
        iv_cancel_download = (ImageView)smsRL.findViewById(R.id.iv_canceldownload);
        hiv_cancel_download = (ImageView)hideRL.findViewById(R.id.iv_canceldownload);

        iv_dice = (ImageView)smsRL.findViewById(R.id.iv_dice);
        hiv_dice = (ImageView)hideRL.findViewById(R.id.iv_dice);
    }

    /**
     * Moves the holder to a new message type, exchanging the visible and hidden references only
     * when the bubble side changes.
     */
    public void setType(int type) {
        // The guard holds when both types are 1 or neither is, so the side stays the same and only
        // mType is updated; e.g. going from mType 2 to type 3 returns here, while going from mType
        // 1 to type 2 falls through to the swaps.
        if (!((mType == 1 && type != 1) || (type == 1 && mType != 1))) {
            mType = type;
            return;
        }

        // Each three-line block exchanges one visible field with its hidden twin; all seventeen
        // bubble pairs from the constructor are swapped, and a new pair added there but not here
        // would keep pointing at the wrong side.
        ViewGroup tmp = smsRL;
        smsRL = hideRL;
        hideRL = tmp;

        LinearLayout tmpll = picll;

        picll = hpicll;

        hpicll = tmpll;

        GifView tmpgv = gifView;

        gifView = hidegifView;

        hidegifView = tmpgv;

        TextView tmptv = subjectTV;

        subjectTV = hidesubjectTV;

        hidesubjectTV = tmptv;

        ImageView tmpiv = piciv;

        piciv = hpiciv;

        hpiciv = tmpiv;

        ImageView tmpiv2 = iv_dice;

        iv_dice = hiv_dice;

        hiv_dice = tmpiv2;

        TextView tmpTv2 = smsContentView;

        smsContentView = hsmsContentView;

        hsmsContentView = tmpTv2;

        RelativeLayout tmpRL2 = smsContentRL;

        smsContentRL = hideSmsContentRL;

        hideSmsContentRL = tmpRL2;

        TextView tmptv2 = tv_tip;

        tv_tip = htv_tip;

        htv_tip = tmptv2;

        TextView tmptv3 = tv_duration;

        tv_duration = htv_duration;

        htv_duration = tmptv3;

        ImageView tmpiv3 = iv_audio;

        iv_audio = hiv_audio;

        hiv_audio = tmpiv3;

        ProgressBar pbr = downloadingProgressBar;

        downloadingProgressBar = hdownloadingProgressBar;

        hdownloadingProgressBar = pbr;

        RelativeLayout rlr = rlSizeDuration;

        rlSizeDuration = hrlSizeDuration;

        hrlSizeDuration = rlr;

        TextView tvr = tvVideoDuration;

        tvVideoDuration = htvVideoDuration;

        htvVideoDuration = tvr;

        ImageView ivr = ivVideo;

        ivVideo = hivVideo;

        hivVideo = ivr;

        RelativeLayout rlrl = rl_download;

        rl_download = hrl_download;

        hrl_download = rlrl;

        ProgressBar pbrr = downloadingBottomProgressBar;

        downloadingBottomProgressBar = hdownloadingBottomProgressBar;

        hdownloadingBottomProgressBar = pbrr;

        ImageView ivrr = iv_cancel_download;

        iv_cancel_download = hiv_cancel_download;

        hiv_cancel_download = ivrr;

        // mType changes only after the swaps, so the next call compares against the side the
        // references now describe.
        mType = type;
    }

}
