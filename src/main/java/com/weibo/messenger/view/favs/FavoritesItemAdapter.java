/*
 * A cursor adapter shared by several people lists. The type code is read once in the constructor
 * and picks both the row layout and the activity class the context is cast to. bindView later
 * sends each row to that activity's bind method. Rows are inflated with the activity's own
 * inflater. The context must be an instance of the activity that matches the type, or the cast
 * throws.
 */
package com.weibo.messenger.view.favs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;

public class FavoritesItemAdapter extends ResourceCursorAdapter
{
    private final static String TAG = "FavoritesItemAdapter";
    
    /**
     * These are the type codes the constructor accepts; each maps to one host activity and one row
     * layout.
     */
    public static final int MOBILE_FAVS_VIEW = 0;
    public static final int SEARCH_NICK_VIEW = 1;
    public static final int PERIPHERY_LIST_VIEW = 2;
    public static final int PERIPHERY_GRID_VIEW = 3;
    public static final int ADD_BUDDY_SUGGEST = 4;
    
    private LayoutInflater mInflater = null;
    private Activity mContext = null;
    private int mType = -1;
    private int mItemLayoutId = 0;
    
    public FavoritesItemAdapter(Context context, int layout, Cursor c, int type)
    {
        super(context, layout, c);
        mType = type;
        switch (type)
        {
            case MOBILE_FAVS_VIEW:
                mContext = (MobileFavsView) context;
                mItemLayoutId = R.layout.item_mobile_favorite;
                break;
            case SEARCH_NICK_VIEW:
                mContext = (SearchNickView) context;
                mItemLayoutId = R.layout.item_nick;
                break;
            case ADD_BUDDY_SUGGEST:
                mContext = (FirstRecommandFriendView) context;
                mItemLayoutId = R.layout.item_favorite_suggest;
                break;
            case PERIPHERY_LIST_VIEW:
                mContext = (MembersView) context;
                mItemLayoutId = R.layout.item_list_periphery;
                break;
            case PERIPHERY_GRID_VIEW:
                mContext = (MembersView) context;
                mItemLayoutId = R.layout.item_grid_periphery;
                break;
            // An unknown type is only logged; no activity or layout is assigned to it.
            default:
                MyLog.e(TAG, "unsolved type" + type);
        }
        
        mInflater = mContext.getLayoutInflater();
    }
    
    @Override
    public void setViewResource(int layout)
    {
        super.setViewResource(layout);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Inflates the layout picked per type in the constructor, not the layout given to the
        // superclass. attachToRoot is false because the list attaches the row itself.
        View v = mInflater.inflate(mItemLayoutId, parent, false);
        return v;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // Dispatches on the type stored at construction. For an unknown type the row is left as it
        // was.
        switch (mType)
        {
            case MOBILE_FAVS_VIEW:
                ((MobileFavsView) mContext).bindFavoriteItem(view, context, cursor);
                break;
            case SEARCH_NICK_VIEW:
                ((SearchNickView) mContext).bindFavoriteItem(view, context, cursor);
                break;
            case PERIPHERY_LIST_VIEW:
                ((MembersView) mContext).bindListItem(view, context, cursor);
                break;
            case PERIPHERY_GRID_VIEW:
                ((MembersView) mContext).bindGridItem(view, context, cursor);
                break;
            case ADD_BUDDY_SUGGEST:
                ((FirstRecommandFriendView) mContext).bindListItem(view, context, cursor);
                break;
            default:
                break;
        }
    }
}
