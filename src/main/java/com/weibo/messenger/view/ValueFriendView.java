/*
 * Screen that lists the members of the topic named by the "MucId" extra, lets the user tick
 * members, and sends the ticked ids in one broadcast. onCreate builds the list from a member
 * cursor and broadcasts action 144; the public callbacks take result intents, and a success code
 * there reloads the list. Row data and tick state live in mItemMap, keyed by weiboid, beside the
 * ordered selection list mSelectFriendItems. A horizontal strip of avatars, tracked in
 * mSelectedItemBottomMap, mirrors that selection. Ticking a row or tapping a strip avatar updates
 * all three together and requeries the cursor.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ValueFriendView extends AbstractView {

	private static final String TAG = "ValueFriendView";
	/**
	 * Set to this activity in onCreate and used wherever a Context or the activity itself is
	 * needed.
	 */
	private ValueFriendView mContext= null;
	private LayoutInflater mInflater;
	private ActionReceiver   mRefreshRec = null;
	private ListView         mListView   = null;
	private String          topicId = null;
	private String userId = null;
	/**
	 * Width passed to BitmapUtil.getGroupAvatarBitmap when building avatars for the bottom strip.
	 */
	private int             mAvatarWidth = 80;// 转置成imageview之前的缩放宽度
	private TextView mHeaderTextView;
	private Button mFinishImageView;
	private int relation = 0;
	/**
	 * Set to 0 or 1 by the relation click listener; sent with the action 148 and action 73
	 * broadcasts.
	 */
	private int relationchange;

	/**
	 * Ids in the order they were ticked; contains checks before add keep each id at most once, and
	 * the finish button sends them as an array.
	 */
	private ArrayList<String> mSelectFriendItems = new ArrayList<String>();// 存储已选中的 weiboid
							
	/**
	 * Row data per weiboid, built on a row's first bind: nick, id, gender, relation, avatar file,
	 * signature, the "SelectCheckbox" flag and the "View" last bound to it.
	 */
	private HashMap<String, HashMap<String, Object>> mItemMap= new HashMap<String, 
																					HashMap<String, Object>>();
	private String selectWeiboId;
	private HorizontalScrollView mSelectedItemHorizontalScrollView;
	private LinearLayout mSelectedItemBottomLayout ;
	private TopicMemberAdapter mAdapter;
	/**
	 * Maps each selected weiboid to its avatar layout in the bottom strip so it can be removed
	 * later.
	 */
	private HashMap<String, LinearLayout> mSelectedItemBottomMap = 
									new HashMap<String, LinearLayout>();
	private RelativeLayout relationRL;
	private ImageView relationIV;
	private TextView relationTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMemoryCache();
		mContext=this;
		mInflater = getLayoutInflater();
		
		topicId=getIntent().getStringExtra("MucId");
		MyLog.d(TAG, " topicId:"+topicId);
		registerReceivers();
		showWholeView();
		setupListView();
		
		// Asks for this topic's members with action 144; a reply carrying code 0 reaches
		// getQunMembersFinished, which rebuilds the list.
		Intent tempintent = new Intent("weiyouUserLogInAndOut");
		tempintent.putExtra("ActionType", 144);
		tempintent.putExtra("MucId", topicId);
		mContext.sendBroadcast(tempintent);
	}
	
	@Override
	public void onDestroy() {
		MyLog.d(TAG, "FavoritesView - OnDestroy()!");
		unregisterReceivers();
		super.onDestroy();
	}

	private void registerReceivers() {
		// The receiver is created once by ReceiverFactory and reused; the same instance is later
		// unregistered.
		if (mRefreshRec == null) {
			mRefreshRec = ReceiverFactory.create(181);
		}
		// One receiver handles three actions: member loading done, avatar changed, and batch
		// attention result.
		IntentFilter mFilter = new IntentFilter(
				"weiyouActionQunMembersFinish");
		mFilter.addAction("weiyouChangeAvatar");
		mFilter.addAction("weiyouActionAttentionBatch");
		registerReceiver(mRefreshRec, mFilter);
	}
	public void attentionBatchFinish(Intent intent){
		// A missing StatusCode defaults to -1, so only an explicit 0 closes the screen; any other
		// code shows the failure toast.
		int code  =intent.getIntExtra("StatusCode", -1);
		MyLog.d(TAG, "code:"+code);
		if(code==0){
			mContext.finish();
		}else{
			Toast.makeText(mContext, "关注成员失败", Toast.LENGTH_SHORT).show();
		}
	}
	public void showWholeView() {
		// Inflating the layout first is required, because every findViewById below depends on it.
		setContentView(R.layout.list_value_friend);
		
		mSelectedItemBottomLayout = (LinearLayout)this.findViewById(R.id.selected_favs_linear);
		mSelectedItemHorizontalScrollView = (HorizontalScrollView)this.findViewById(R.id.selected_favs_bottom_scrollview);
		
		mHeaderTextView = (TextView)findViewById(R.id.tv_header);
		mListView = (ListView) findViewById(R.id.lv_content);
		mFinishImageView = (Button) findViewById(R.id.bt_right);
		
		ImageView backBtn = (ImageView) findViewById(R.id.bt_left);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mFinishImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The array is sized to the current selection and keeps the order of ticking; with
				// nothing selected it is empty.
				String[] weiboIdArray = mSelectFriendItems.toArray(new String[mSelectFriendItems.size()]);
				Intent myIntent = new Intent("weiyouUserLogInAndOut");
				myIntent.putExtra("ActionType",
						148);
				myIntent.putExtra("changerelation", relationchange);
				myIntent.putExtra("UserWeiboIdArray", weiboIdArray);
				MyLog.d(TAG, "request attention");
				mContext.sendBroadcast(myIntent);
			}
		});
	
		
	}
	
	private void unregisterReceivers() {
		// Clearing the field makes a second call a no-op instead of unregistering twice.
		if (mRefreshRec != null) {
			unregisterReceiver(mRefreshRec);
			mRefreshRec = null;
		}
	}
	/**
	 * 显示组成员列表
	 */
	private void setupListView(){
		MyLog.d(TAG, "setupListView --start");
		// Each call creates a new cursor and adapter for topicId and the current user's id,
		// replacing the earlier ones.
		userId=XmsConn.getWeiboId(mContext);
		Cursor cur = WeiyouService.mTabCollection.getTopicMembers(topicId,userId);
		MyLog.d(TAG, "count:"+cur.getCount());
		mAdapter =
				new TopicMemberAdapter(mContext, R.layout.item_favs_value_invite, cur);
				mListView.setAdapter(mAdapter);
				// set on item click listener
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// A row's content description holds its weiboid, set in bindView; rows
						// without one are ignored.
						if (view.getContentDescription() != null) {
							MyLog.d(TAG, "Group Item clicked");

							selectWeiboId = view.getContentDescription().toString();
							HashMap<String, Object> selectItem = mItemMap.get(selectWeiboId);
							// Toggles the stored flag: a row stored as false becomes true, is
							// appended to the selection, gets a strip avatar and enables the
							// finish button.
							boolean isSelect = (Boolean)selectItem.get("SelectCheckbox");
							isSelect = isSelect ? false : true;

							if (isSelect) {
								// add
								if (!mSelectFriendItems.contains(selectWeiboId)) {
									mSelectFriendItems.add(selectWeiboId);
									addBottomLinearLayout(selectWeiboId);

									MyLog.d(TAG, "add " + selectWeiboId);
								}
								if (mSelectFriendItems.size() > 0) {
									mFinishImageView.setEnabled(true);
								}

							} 
							else {
								// remove
								if (mSelectFriendItems.contains(selectWeiboId)) {
									// This path deselects from the list itself, so
									// removeBottomLinearLayout gets false and leaves the header,
									// button and checkbox to the code below.
									mSelectFriendItems.remove(selectWeiboId);
									removeBottomLinearLayout(selectWeiboId, false);

									MyLog.d(TAG, "delete " + selectWeiboId);

								}
								if (mSelectFriendItems.size() == 0)
									mFinishImageView.setEnabled(false);
							}


							// Header is the attention label plus the formatted count, so with
							// three members ticked the count argument is 3.
							mHeaderTextView.setText(getString(R.string.group_member_attention)+ String.format(
									ValueFriendView.this.getString(R.string.favorites_view_already_choose), 
									getSelectedGroupsCount()));
							MyLog.d(TAG, "weiboid " + selectWeiboId + "  selectItem " + isSelect);
							changeCheckBoxBackground((ImageView) view.findViewById(R.id.select_checkbox), isSelect);

							// The flag is stored only after the checkbox image is redrawn, so the
							// next click flips this new value.
							selectItem.put("SelectCheckbox", isSelect);

						}
					}
				});
	}
	/**
	 * 获取组成员完成
	 * @param intent
	 */
	public void getQunMembersFinished(Intent intent) {
		// A missing "code" extra defaults to -1; only 0 reloads the list.
		int code  =intent.getIntExtra("code", -1);
		MyLog.d(TAG, "code:"+code);
		if (code == 0) {
			setupListView();
		}
	}
	/**
	 * 已选中的好友头像展示
	 * @param weiboid
	 */
	private void addBottomLinearLayout(String weiboid) {

		// Guards against a second strip avatar for the same id.
		if (!mSelectedItemBottomMap.containsKey(weiboid)) {
			HashMap<String, Object> item = mItemMap.get(weiboid);
			LinearLayout imageLayout = (LinearLayout)mInflater.inflate(R.layout.image_avatar, null);
			ImageView image_icon = (ImageView) imageLayout.findViewById(R.id.img_avatar);
		

			String avatarfile = (String) item.get("UserAvatarId");
			// The cache is shared with list rows under the same weiboid key, so whichever bitmap
			// was loaded first is reused here; null or recycled entries are loaded again and
			// stored back.
			Bitmap avatarSoftRef = mMemoryCache.get(weiboid);
			if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
				avatarSoftRef = BitmapUtil.getGroupAvatarBitmap(avatarfile, mAvatarWidth, 
						ValueFriendView.this.mContext);
	
				mMemoryCache.put(weiboid, avatarSoftRef);
			}
			image_icon.setImageBitmap(avatarSoftRef);
			image_icon.setContentDescription(weiboid);

			
			image_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The strip avatar's content description carries its weiboid; true tells
					// removal to also update the header, button and list checkbox.
					removeBottomLinearLayout(v.getContentDescription().toString(), true);
				}
			});
			mSelectedItemBottomMap.put(weiboid, imageLayout);
			// Inserting at childCount-1 keeps the strip's last child at the end; with one existing
			// child the avatar goes in at index 0, before it.
			mSelectedItemBottomLayout.addView(imageLayout, mSelectedItemBottomLayout.getChildCount()-1);
			
			// Posted so the scroll runs after the new child is laid out; scrolling to the measured
			// width brings the newest avatar into view.
			mSelectedItemHorizontalScrollView.post(new Runnable() {
		         @Override
		         public void run() {
		        	 mSelectedItemHorizontalScrollView.measure(0, 0);
		        	 mSelectedItemHorizontalScrollView.smoothScrollTo(
		        			 mSelectedItemHorizontalScrollView.getMeasuredWidth(), 0);
		        		
		         }
			});

			notifyAdapterDataChanged();	

		}
	}
	public void notifyAdapterDataChanged() {
		if (WeiyouService.mTabCollection != null) {
			MyLog.d(TAG, "Notify Adapter Data Changed!");
			// Requerying makes the list rebind its rows, so checkboxes redraw from the selection
			// list.
			mAdapter.getCursor().requery();
		}
	}
	
	/**
	 * 修改头像
	 * @param intent
	 */

	public void changeAvatar(Intent intent) {
		// Updates the cached bitmap and the stored avatar file for an id already seen, then
		// redraws the row icon if that row is still on screen.
		String weiboid = intent.getStringExtra("UserWeiboId");
		String avatarfile = intent.getStringExtra("UserAvatarId");
		HashMap<String, Object> item = mItemMap.get(weiboid);
		if (item != null) {
			int gender = (Integer) item.get("UserGender");
			Bitmap avatarSoftRef = BitmapUtil.getAvatarBitmap(avatarfile, mContext, gender);
			mMemoryCache.put(weiboid, avatarSoftRef);
			item.put("UserAvatarId", avatarfile);
		}
		MyLog.d(TAG, "weiboid " + weiboid + " change avatar " + avatarfile);
		// getItemView returns null when the stored row view now shows a different id, so
		// off-screen rows are left to the next bind.
		View view = getItemView(weiboid);
		if (view != null) {
			ImageView imageIcon = (ImageView) view.findViewById(R.id.image_icon);
			imageIcon.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarfile, mContext));
		}
	}
	private void removeBottomLinearLayout( String weiboid, boolean needUpdateListviewItem) {

		// Ids without a strip avatar are ignored, so repeated removal is harmless.
		if (mSelectedItemBottomMap.containsKey(weiboid)) {
			LinearLayout imageLayout = mSelectedItemBottomMap.get(weiboid);
			mSelectedItemBottomLayout.removeView(imageLayout);
			
			mSelectedItemBottomMap.remove(weiboid);
			// On the list-click path the id was already removed, and this remove finds nothing.
			mSelectFriendItems.remove(weiboid);
			
			notifyAdapterDataChanged();


			if (needUpdateListviewItem) {
				if (mSelectFriendItems.size() == 0) {
					mFinishImageView.setEnabled(false);
				}
				mHeaderTextView.setText(getString(R.string.group_member_attention) + String.format(
						ValueFriendView.this.getString(R.string.favorites_view_already_choose), 
						getSelectedGroupsCount()));
				HashMap<String, Object> selectItem = mItemMap.get(weiboid);
				if (selectItem != null) {
					// The row view stored at its last bind is used to clear its checkbox directly.
					View view = (View)selectItem.get("View");
					if (view != null) {
						ImageView selectCheckboxIV = (ImageView)view.findViewById(R.id.select_checkbox);
						changeCheckBoxBackground(selectCheckboxIV, false);
					}
					selectItem.put("SelectCheckbox", false);
				}
			}

		} 
	}
			
	/**
	 * Binds each member row from the cursor, caching its values in mItemMap and linking the row
	 * view to its weiboid.
	 */
	class TopicMemberAdapter extends ResourceCursorAdapter {

		public TopicMemberAdapter (Context context,
					int layout, Cursor c) {
			super(context, layout, c);
			
			
		}
		
		@SuppressLint({ "NewApi", "NewApi" })
		@Override
		public void bindView(View view, Context context, Cursor cur) {
			String nick = "";
			String weiboid = "";
			String avatarfile = "";
			String signature = "";
			int gender;
			HashMap<String, Object> item;
			weiboid = StringUtil.parseNull(cur.getString(cur.getColumnIndex("weiboid")));
			MyLog.d(TAG, weiboid);
	
			item = mItemMap.get(weiboid);
	
			// Only a row's first bind reads the cursor; later binds reuse the map, so only avatar
			// changes through changeAvatar reach an id already cached.
			if (item == null) {
				nick = StringUtil.parseNull(cur.getString(cur.getColumnIndex("nick")));
				avatarfile = StringUtil.parseNull(cur.getString(
	
						cur.getColumnIndex("avatarlocalfile")));
				signature = StringUtil.parseNull(cur.getString(
	
						cur.getColumnIndex("intro")));
				gender = cur.getInt(cur.getColumnIndex("gender"));
				int relation = cur.getInt(cur.getColumnIndex("friend"));
				item = new HashMap<String, Object>();
				// 基本信息

				item.put("UserNick", nick);
				item.put("UserWeiboId", weiboid);
				item.put("UserGender", gender);
				item.put("UserRelation", relation);
	
				item.put("UserAvatarId", avatarfile);
				item.put("UserSignature", signature);
	
				mItemMap.put(weiboid, item);
				
				// The new entry's flag starts from the current selection, so it agrees with ids
				// ticked earlier.
				if (mSelectFriendItems.contains(weiboid)) {
					item.put("SelectCheckbox", true);
				}
				else {
					item.put("SelectCheckbox", false);
				}
			}
			else {
				nick = (String) item.get("UserNick");
				avatarfile = (String) item.get("UserAvatarId");
				signature = (String) item.get("UserSignature");
				gender = (Integer) item.get("UserGender");
				int relation = (Integer) item.get("UserRelation");
			}
			// Storing the view and tagging it with the id lets the click handler and getItemView
			// find the row by weiboid.
			item.put("View", view);
			view.setContentDescription(weiboid);
			ImageView image_icon = (ImageView) view.findViewById(R.id.image_icon);
			Bitmap avatarSoftRef = mMemoryCache.get(weiboid);
			// Same shared cache as the strip; the row loads a gender-aware bitmap only when the
			// entry is missing or recycled.
			if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
	
				avatarSoftRef = BitmapUtil.getAvatarBitmap(avatarfile, ValueFriendView.this.mContext, gender);
	
				mMemoryCache.put(weiboid, avatarSoftRef);
			}
			image_icon.setImageBitmap(avatarSoftRef);
			image_icon.setContentDescription(weiboid);
			image_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
	
			// When the avatar file is not present locally, a background download is requested for
			// this id.
			if (!UIUtil.isAvatarBitmapExists(avatarfile)) {
				MyLog.d(TAG, "avatarfile " + avatarfile+" "+UIUtil.isAvatarBitmapExists(avatarfile));
	
				UIUtil.notifyBackgroundDownloadAvatar(ValueFriendView.this.mContext, weiboid,
						"50",
						1);
			}
	
			TextView nickTV = (TextView) view.findViewById(R.id.tv_name);
			TextView signatureTV = (TextView) view.findViewById(R.id.tv_signature);
			nickTV.setText(nick);
			signatureTV.setText(signature);
	
			ImageView genderIcon = (ImageView) view.findViewById(R.id.iv_gender);
			// Gender 2 selects profile_boy; every other value, including 0, selects profile_girl.
			genderIcon.setImageResource(gender == 2 ? R.drawable.profile_boy : R.drawable.profile_girl);
			
			ImageView selectedCheckbox = (ImageView) view.findViewById(R.id.select_checkbox);
			selectedCheckbox.setVisibility(View.VISIBLE);
			// The checkbox is drawn from mSelectFriendItems, not the stored flag, so recycled rows
			// always show the right state.
			changeCheckBoxBackground(selectedCheckbox, mSelectFriendItems.contains(weiboid));

		}
		
	}
	private void changeCheckBoxBackground(ImageView view, boolean isCheck) {
		view.setImageResource(isCheck ? 
		R.drawable.checkbox_2 : R.drawable.checkbox_1);
	}
	/**
	 * Returns 0 when the list is null.
	 */
	private int getSelectedGroupsCount() {
		int count = 0;
		if (mSelectFriendItems != null) {
			count += mSelectFriendItems.size();
		}
		return count;
	}
	/**
	 * Relation 0 shows the icon alone; the others show their text label. A click sets
	 * relationchange to 0 for relations 0 and 2 or 1 for relations 1 and 3, and other values leave
	 * it unchanged.
	 */
	private void setRelationShipLayout(final int relation, final String weiboid) {
		int relationRes = getRelationResource(relation);
		relationRL.setVisibility(View.VISIBLE);
		relationRL.setBackgroundResource(relationRes);

		if (relation == 0) {
			// 好友
			relationIV.setVisibility(View.VISIBLE);
			relationTV.setVisibility(View.GONE);

		}
		else {
			relationIV.setVisibility(View.GONE);
			relationTV.setVisibility(View.VISIBLE);
			relationTV.setText(getRelationTextResource(relation));
		}

		relationRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (relation) {
			    case 0:
				case 2:
					relationchange = 0;
					break;
				case 1:
				case 3:
					relationchange = 1;

				}
				changeRelation(relation, weiboid);
			}
		});
	}
	public void changeRelationShip(int relation,int status) {
		// Both arguments are ignored; only result code 14 is set.
		setResult(14);
	}
	
	private void changeRelation(int relation, String weiboid) {
		MyLog.d(TAG, "好友关注更改");
		// Relations 0 and 2 send nothing; the others broadcast action 73 with the id, current
		// relation and relationchange.
		if (relation != 0 && relation != 2) {
			Intent myIntent = new Intent("weiyouUserLogInAndOut");
			myIntent.putExtra("ActionType", 
					73);
			myIntent.putExtra("UserWeiboId", weiboid);
			myIntent.putExtra("changerelation", relationchange);

			myIntent.putExtra("UserRelation", relation);
			this.sendBroadcast(myIntent);
		}

	}
	/**
	 * Maps relations 0 to 3 to background selectors; any other value yields -1.
	 */
	private int getRelationResource(int relation) {
		switch (relation) {
		case 0:
			return R.drawable.relation_friends_selector;
		case 1:
			return R.drawable.relation_fans_selector;
		case 2:
			return R.drawable.relation_fellows_selector;
		case 3:
			return R.drawable.relation_stranger_selector;
		}
		return -1;
	}
	/**
	 * Relation 0 has no text and yields -1; setRelationShipLayout never asks for it, since it
	 * shows the icon for 0.
	 */
	private int getRelationTextResource(int relation) {
		switch (relation) {
		case 1:
			return R.string.relation_fan;
		case 2:
			return R.string.relation_fellow;
		case 3:
			return R.string.relation_stranger;
		}
		return -1;
	}
	
	private View getItemView(String wid) {
		View vew = null;
		HashMap<String, Object> item = mItemMap.get(wid);
		if (item == null) {
			MyLog.w(TAG, "Cannot find related item!");
			return null;
		}
		vew = (View)item.get("View");
		if (vew == null){
			MyLog.w(TAG, "Cannot find responding view");
			return null;
		}

		// ListView recycles row views, so the stored view counts only while its content
		// description still equals this id.
		boolean vis = wid.equals(vew.getContentDescription().toString());

		if (!vis) {
			MyLog.w(TAG, "Cannot find responding view, or view is invisible");
			return null;
		}

		return vew;

	}
}
