/*
 * Supplies rows for a favorites cursor. Each row is inflated from a fixed item layout and filled
 * in by the hosting MobileFavsView activity, so the context passed in must be that activity.
 */
package com.weibo.messenger.view.favs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;

import com.weibo.messenger.R;

public class ContactsFavoritesItemAdapter extends ResourceCursorAdapter
{
    private Activity mContext = null;
    private int mItemLayoutId = 0;
    
    public ContactsFavoritesItemAdapter(Context context, int layout, Cursor c)
    {
        super(context, layout, c);
        mContext = (MobileFavsView) context;
        // Rows use this layout. The layout argument goes only to the superclass.
        mItemLayoutId = R.layout.item_mobile_favorite;
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View v = mContext.getLayoutInflater().inflate(mItemLayoutId, parent, false);
        return v;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        ((MobileFavsView) mContext).bindFavoriteItem(view, context, cursor);
    }
}
