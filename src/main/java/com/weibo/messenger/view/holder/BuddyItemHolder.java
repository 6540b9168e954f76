/*
 * Holds references to the child views of one buddy list row, each resolved once from the row view
 * by resource id in the constructor so later code can fill the row without searching again; a
 * field stays null when the row layout lacks that id.
 */
package com.weibo.messenger.view.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weibo.messenger.R;

public class BuddyItemHolder {
    public TextView tv_signature;
    public ImageView selectView;
    public ImageView image_icon;
    public TextView tv_statusText;
    public ImageView image_isOnline;
    public TextView tv_name;
    public TextView bt_add;
    public ImageView imageGoto;

    public BuddyItemHolder(View view) {
        super();
        tv_signature = (TextView) view.findViewById(R.id.tv_signature);
        selectView = (ImageView) view.findViewById(R.id.select_checkbox);
        image_icon = (ImageView) view.findViewById(R.id.image_icon);
        tv_statusText = (TextView) view.findViewById(R.id.tv_statustext);
        image_isOnline = (ImageView) view.findViewById(R.id.image_isonline);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        // bt_add is cast to TextView, so the layout may declare it as any TextView subclass, such
        // as a Button.
        bt_add = (TextView) view.findViewById(R.id.bt_add);
        imageGoto = (ImageView) view.findViewById(R.id.image_goto);
    }
}
