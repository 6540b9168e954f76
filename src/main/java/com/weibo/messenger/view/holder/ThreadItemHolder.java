/*
 * Holds references to the child views of one conversation list row, each resolved once from the
 * row view by resource id in the constructor; a field stays null when the row layout lacks that
 * id.
 */
package com.weibo.messenger.view.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weibo.messenger.R;

public class ThreadItemHolder {
    public ImageView iv_notification;
    public ImageView imageIcon;
    public TextView memCountTV;
    public TextView tv_summary;
    public TextView tv_unread;
    public TextView tv_name;
    public TextView tv_date;

    public ThreadItemHolder(View view) {
        super();
        memCountTV = (TextView) view.findViewById(R.id.tv_member_count);
        imageIcon = (ImageView) view.findViewById(R.id.image_icon);
        iv_notification = (ImageView) view.findViewById(R.id.image_notification);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_summary = (TextView) view.findViewById(R.id.tv_summary);
        tv_date = (TextView) view.findViewById(R.id.tv_date);
        tv_unread = (TextView) view.findViewById(R.id.tv_unread);
    }
}
