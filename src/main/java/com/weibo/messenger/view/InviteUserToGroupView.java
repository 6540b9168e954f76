/*
 * A screen for inviting one user, whose id comes from the "UserWeiboId" intent extra, into one or
 * more of the signed-in user's groups. Groups come from a cursor shown through GroupAdapter, and
 * tapping a row toggles its selection. Selected groups appear as avatars in a bottom horizontal
 * strip, and tapping one of those deselects it. Three structures must stay in step: mGroupItemMap
 * (per-group data plus the "SelectCheckbox" flag and last bound "View"), mSelectGroupItems
 * (ordered selected ids) and mSelectedItemBottomMap (id to strip avatar). The finish button
 * broadcasts an invite request and shows a loading dialog, and the broadcast receiver is
 * registered for the result, network-failure and avatar-change actions.
 */
package com.weibo.messenger.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import java.util.Iterator;

public class InviteUserToGroupView extends AbstractView {

	private static final String TAG = "InviteUserToGroupView";
	/**
	 * Dialog id passed to showDialog and removeDialog for the invite progress dialog.
	 */
	private static final int LOADING_DIALOG = 0;
	private InviteUserToGroupView mContext;
	private ActionReceiver mRefreshRec = null;
	private String userWeiboId;
	private LayoutInflater mInflater;
	private LinearLayout mSelectedItemBottomLayout;
	private HorizontalScrollView mSelectedItemHorizontalScrollView;
	private Toast mToast;
	private ListView mListView;
	private GroupAdapter mGroupAdapter = null;
	/**
	 * Keyed by group id as a string, and filled lazily by composeGroupItemMap the first time a row
	 * is bound.
	 */
	private HashMap<String, HashMap<String, Object>> mGroupItemMap = new HashMap<String, HashMap<String, Object>>();
	/**
	 * Target width handed to BitmapUtil when decoding group avatars for both the list and the
	 * bottom strip.
	 */
	private int mGroupAvatarWidth = 80;
	/**
	 * Selection in tap order; its first entry becomes the "MucId" of the invite request.
	 */
	private ArrayList<String> mSelectGroupItems = new ArrayList<String>();
	/**
	 * Presence of an id here means its avatar is currently in the bottom strip.
	 */
	private HashMap <String, LinearLayout> mSelectedItemBottomMap = new HashMap<String, LinearLayout>();
	private TextView mHeaderTextView;
	private Button mFinishButton;
	public ProgressDialog mLoadingDialog = null;
	
	
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case LOADING_DIALOG:
            mLoadingDialog = new ProgressDialog(mContext);
            mLoadingDialog.setMessage(mContext.getString(R.string.invite_to_weiyou));
            mLoadingDialog.setCancelable(true);
            dialog = mLoadingDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMemoryCache();
		MyLog.d(TAG, "onCreate()");
		mContext = this;
		mInflater = getLayoutInflater();
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		userWeiboId = getIntent().getStringExtra("UserWeiboId");
		registerReceivers();
		showWholeView();
		setupListView();
	}
	
	
	
	/**
	 * Acts only on code 0 with a non-blank URL. Every group whose stored avatar URL equals it gets
	 * its own refresh task. The same intent's "GroupId" is overwritten on each match, but each
	 * task copies the id in its constructor, so each task keeps the right group.
	 */
	public void changeCustomAvatar(Intent intent) {
		  int code = intent.getIntExtra("code", -1);
		  if (code == 0) {
		   String avatarurl = intent.getStringExtra("image_url");
		   MyLog.d(TAG, "change Group Avatar Url " + avatarurl);
		   if (!StringUtil.isBlank(avatarurl)) {
		    if (mGroupItemMap != null) {
		     if (mGroupItemMap.size() > 0) {
		      Iterator<String> itr = mGroupItemMap.keySet().iterator();
		      while (itr.hasNext()) {
		       String lid = (String) itr.next();
		       HashMap<String, Object> item = mGroupItemMap.get(lid);
		       String url = (String) item.get("GroupAvatarFile");
		       if (avatarurl.equals(url)) {
		        MyLog.d(TAG, "url " + url + " lid " + lid
		          + " avatar url " + url);
		        intent.putExtra("GroupId", lid);
		        new GroupAvatarRefreshTask(intent, mContext).execute(new String[] { avatarurl });
		       }
		      }
		     }
		    }
		   }
		  }
	}
	
	/**
	 * Returns the list row last bound for gid, or null. Rows are recycled, so the stored View may
	 * now show another group; comparing its content description with gid filters that case out.
	 */
	private View getGroupItemView(String gid) {
        View view = null;
        HashMap<String, Object> item = mGroupItemMap.get(gid);
        if (item == null) {
            MyLog.w(TAG, "Cannot find related item!");
        } else {
            view = (View)item.get("View");
            if (view == null) {
                MyLog.w(TAG, "Cannot find responding view");
            } else {
                boolean visiable = gid.equals(view.getContentDescription().toString());
                if (visiable == false) {
                    MyLog.w(TAG, "Cannot find responding view, or view is invisible");
                    view = null;
                }
            }
        }
        return view;
    }
	

	
	/**
	 * Reuses one Toast so a quick second message replaces the text instead of queueing.
	 */
	public void showToast(int res) {
        mToast.setText(res);
        mToast.show();
    }
	
	/**
	 * "RespCode" 0 means success: toast and close the screen. Any other value keeps the screen
	 * open. The loading dialog is removed in both cases.
	 */
	public void inviteUserToGroupFinish(Intent intent) {
	    int code = intent.getIntExtra("RespCode", -1);
	    if (code == 0) {
	        showToast(R.string.invite_to_weiyou_successful);
	        finish();
	    } else {
	        showToast(R.string.invite_to_weiyou_faild);
	    }
	    removeDialog(LOADING_DIALOG);
	}
	
    public void networkFails(Intent intent) {
        // Only failures for command number 164 are handled here; others leave the dialog as is.
        int type = intent.getIntExtra("CmdNum", -1);
        if (type == 164) {
            removeDialog(LOADING_DIALOG);
            showDialog(R.string.toast_net_error);
        }
    }
	
	
	
	/**
	 * The receiver is created once and reused, then registered for the avatar-change,
	 * invite-finish and network-fail actions.
	 */
	private void registerReceivers() {
		if (mRefreshRec == null) {
			mRefreshRec = ReceiverFactory
					.create(180);
		}
		IntentFilter intentFilter = new IntentFilter("weiyouChangeCustomImage");
		intentFilter.addAction("weiyouActionGroupMemberInviteFinish");
		intentFilter.addAction("weiyouActionNetworkFail");
		registerReceiver(mRefreshRec, intentFilter);
	}

	// 释放广播
	@Override
	public void onDestroy() {
		// Unregistering before super.onDestroy keeps the receiver from outliving the activity.
		MyLog.d(TAG, "FavoritesView - OnDestroy()!");
		unregisterReceivers();
		super.onDestroy();
	}

	private void unregisterReceivers() {
		if (mRefreshRec != null) {
			// Clearing the field stops a second unregister call on an already removed receiver.
			unregisterReceiver(mRefreshRec);
			mRefreshRec = null;
		}
	}
	

	
	/**
	 * Inflates the layout and wires the back and finish buttons; the other views are cached in
	 * fields for later updates.
	 */
	private void showWholeView() {
		setContentView(R.layout.list_invite_user_to_group);
		ImageView backBtn = (ImageView) findViewById(R.id.bt_left);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mSelectedItemBottomLayout = (LinearLayout)findViewById(R.id.selected_favs_linear);
		mSelectedItemHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.selected_favs_bottom_scrollview);
		mListView = (ListView) findViewById(R.id.lv_alpha_content);
		mListView.setCacheColorHint(0);
		// The list's own state is not saved or restored by the framework.
		mListView.setSaveEnabled(false); 
		mHeaderTextView = (TextView) findViewById(R.id.tv_header);
		mFinishButton = (Button) findViewById(R.id.bt_right);
		mFinishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    finishSelectItems();
			}
		});
	}
	
	/**
	 * With no selection only a toast is shown. Otherwise action type 138 is broadcast with the
	 * invited user as a one-element "SmsAddress" array. For more than one group, "MucListId"
	 * carries every selected id as well; for example [g1, g2] gives MucId g1 and MucListId [g1,
	 * g2].
	 */
	public void finishSelectItems(){	
	    if (mSelectGroupItems.size() == 0) {
	        showToast(R.string.please_choose_a_group);
	    } else {
	        showDialog(LOADING_DIALOG);
	        if (mSelectGroupItems.size() == 1) {
	            Intent intent = new Intent("weiyouUserLogInAndOut");
	            intent.putExtra("ActionType", 138);
	            intent.putExtra("SmsAddress", new String[] {userWeiboId});
	            intent.putExtra("MucId", mSelectGroupItems.get(0));
	            sendBroadcast(intent);
	        }else{
	            Intent intent = new Intent("weiyouUserLogInAndOut");
	            intent.putExtra("ActionType", 138);
	            intent.putExtra("SmsAddress", new String[] {userWeiboId});
	            intent.putExtra("MucId", mSelectGroupItems.get(0));
                String[] array = new String[mSelectGroupItems.size()];
	            intent.putExtra("MucListId", mSelectGroupItems.toArray(array));
	            sendBroadcast(intent);
	        }
	    }
	}
	
	/**
	 * Loads the groups of the signed-in user. The finish button starts disabled because nothing is
	 * selected yet.
	 */
	private void setupListView() {
		Cursor cur = WeiyouService.mTabCollection
				.getGroupsListInInviteView(XmsConn.getWeiboId(mContext));
		if(mSelectGroupItems.size() == 0){
			mFinishButton.setEnabled(false);
		}
		mGroupAdapter = new GroupAdapter(mContext,
				R.layout.item_group_inviteuser, cur);
		mListView.setAdapter(mGroupAdapter);
		mListView.setFastScrollEnabled(true);
		// 注册点击事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
					if (view.getContentDescription() != null) {
						MyLog.d(TAG, "Group Item clicked");
						boolean selectItem;
						String selectID = view.getContentDescription().toString();
						// Relies on composeGroupItemMap having created the entry, with its flag,
						// when the row was bound.
						if ( (Boolean) mGroupItemMap.get(selectID).get("SelectCheckbox")){
							selectItem = false;
						}else{
							selectItem = true;
						}
						
						if (selectItem) {
							if (!mSelectGroupItems.contains(selectID)) {
								mSelectGroupItems.add(selectID);
								addBottomLinearLayout(selectID);
								MyLog.d(TAG, "add " + selectID);
							}
							// The button is enabled on any selection and disabled only when the
							// last one is removed.
							if (mSelectGroupItems.size() > 0) {
								mFinishButton.setEnabled(true);
							}
						} else {
							if (mSelectGroupItems.contains(selectID)) {
								mSelectGroupItems.remove(selectID);
								removeBottomLinearLayout(selectID, false);
								MyLog.d(TAG, "delete " + selectID);
							}
							if (mSelectGroupItems.size() == 0) {
								mFinishButton.setEnabled(false);
							}
						}
						// Header shows the base title followed by the formatted selected count.
						mHeaderTextView.setText(getString(R.string.invite_user_to_group) + String.format(
								mContext.getString(R.string.favorites_view_already_choose), getSelectedGroupsCount()));
						MyLog.d(TAG, "weiboid " + selectID + "  selectItem " + selectItem);
						changeCheckBoxBackground((ImageView)view.findViewById(R.id.select_checkbox), selectItem);
						// The flag is stored last so the next tap on this row inverts the state
						// just shown.
						mGroupItemMap.get(view.getContentDescription().toString()).put("SelectCheckbox", selectItem);
					}
			}
		});

	}
	
	/**
	 * Does nothing if the group already has a strip avatar. The avatar comes from the memory cache
	 * keyed by group id, or is decoded at mGroupAvatarWidth and cached.
	 */
	private void addBottomLinearLayout(String weiboid) {
		if (!mSelectedItemBottomMap.containsKey(weiboid)) {
			HashMap<String, Object> item = mGroupItemMap.get(weiboid);
			LinearLayout imageLayout = (LinearLayout) mInflater.inflate(
					R.layout.image_avatar, null);
			ImageView image_icon = (ImageView) imageLayout
					.findViewById(R.id.img_avatar);
			String avatar_url = (String) item.get("GroupAvatarFile");
			String avatarfile = BitmapUtil.getImageFilePath(avatar_url);
			Bitmap avatarSoftRef = mMemoryCache.get(weiboid);

			if (avatarSoftRef == null
					|| avatarSoftRef.isRecycled()) {
				avatarSoftRef = BitmapUtil.getGroupAvatarBitmap(avatarfile, mGroupAvatarWidth, mContext);
				mMemoryCache.put(weiboid, avatarSoftRef);
			}

			image_icon.setImageBitmap(avatarSoftRef);
			// The id in the content description tells the click handler which group to drop. It
			// passes true so the list row is unchecked too.
			image_icon.setContentDescription(weiboid);
			image_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeBottomLinearLayout(
							v.getContentDescription().toString(), true);
				}
			});
			mSelectedItemBottomMap.put(weiboid, imageLayout);
			// Inserts before the last child, so that child stays at the end. With two avatars plus
			// that child, the new avatar goes to index 2.
			mSelectedItemBottomLayout.addView(imageLayout,
					mSelectedItemBottomLayout.getChildCount() - 1);
			// Scrolling is posted to run after layout. It measures unconstrained and scrolls to
			// that width, so the newest avatar is in view.
			mSelectedItemHorizontalScrollView.post(new Runnable() {
				
				@Override
				public void run() {
                    mSelectedItemHorizontalScrollView.measure(0, 0);
					mSelectedItemHorizontalScrollView.smoothScrollTo(mSelectedItemHorizontalScrollView.getMeasuredWidth(), 0);
				}
			});
			// Requerying rebinds visible rows so their checkboxes match the selection.
			notifyAdapterDataChanged();
		}
	}
	
	private int  getSelectedGroupsCount() {
		int count = 0; 
		// A null list counts as zero selected.
		if (mSelectGroupItems != null) {
			count += mSelectGroupItems.size();
		}	
		return count;
	}
	
	public void notifyAdapterDataChanged() {
		// The cursor is only requeried while the service's table collection exists.
		if (WeiyouService.mTabCollection != null) {
			MyLog.d(TAG, "Notify Adapter Data Changed!");
			mGroupAdapter.getCursor().requery();
		}
	}
	
	/**
	 * Acts only if the group is in the strip. It removes the avatar and the selection entry and
	 * rebinds the list. When called from the strip (true), it also updates the button, header, row
	 * checkbox and stored flag, which the list-click path already does itself.
	 */
	private void removeBottomLinearLayout(String weiboid, boolean needUpdateListviewItem){
		if (mSelectedItemBottomMap.containsKey(weiboid)) {
			LinearLayout imageLayout = mSelectedItemBottomMap.get(weiboid);
			mSelectedItemBottomLayout.removeView(imageLayout);
			mSelectedItemBottomMap.remove(weiboid);
			mSelectGroupItems.remove(weiboid);
			notifyAdapterDataChanged();
			if (needUpdateListviewItem){
				if (mSelectGroupItems.size() == 0 ){
					mFinishButton.setEnabled(false);
				}
				mHeaderTextView.setText(getString(R.string.invite_user_to_group) + String.format(
						mContext.getString(R.string.favorites_view_already_choose), getSelectedGroupsCount()));
				HashMap<String, Object> selectItem = mGroupItemMap.get(weiboid);
				if(selectItem != null){
				   View view = (View)selectItem.get("View");
				   if(view != null){
				     changeCheckBoxBackground((ImageView)view.findViewById(R.id.select_checkbox), false);
				   }
				   selectItem.put("SelectCheckbox", false);
				}
			}
		}
			
	}

	

	
	private void changeCheckBoxBackground(ImageView view, boolean selected){
		view.setImageResource(selected ? R.drawable.checkbox_2 : R.drawable.checkbox_1);	
	}
	

	
	
	/**
	 * Walks the whole cursor once and builds an entry for every group not yet in the map. It then
	 * restores the original position so the adapter keeps binding the row it was on. Existing
	 * entries are skipped, so their selection flag survives requeries.
	 */
	private void composeGroupItemMap(Cursor cur) {
		int position = cur.getPosition();
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			long lid = cur.getLong(cur.getColumnIndex("_id"));

			if (mGroupItemMap.get(String.valueOf(lid)) != null) {
				cur.moveToNext();
				continue;
			}

			HashMap<String, Object> groupItem = mGroupItemMap.get(String.valueOf(lid));
			if (groupItem == null) {
				int member_count = cur.getInt(cur.getColumnIndex("member_count"));
				int max_member_count = cur.getInt(cur.getColumnIndex("max_member_count"));
				String topic = StringUtil.parseNull(cur.getString(cur.getColumnIndex("subject")));
				String signature = StringUtil.parseNull(cur.getString(cur.getColumnIndex("signature")));
				String distance = StringUtil.distanceFormat(cur.getInt(cur.getColumnIndex("distance")));
				String avatar_url = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarurl")));
				String location = StringUtil.parseNull(cur.getString(cur.getColumnIndex("location")));
				int type = cur.getInt(cur.getColumnIndex("type"));
                int poi_group_id = cur.getInt(cur.getColumnIndex("poigroupid"));
                String ownerid = cur.getString(cur.getColumnIndex("owner_id"));
                int state = cur.getInt(cur.getColumnIndex("state"));
                
                // When the signed-in user is not the owner, including when owner_id is null, the
                // state is stored as 99.
                if(XmsConn.getWeiboId(mContext).equals(ownerid)==false){
                    state = 99;
                }
				groupItem = new HashMap<String, Object>();
				groupItem.put("GroupCount", member_count);
				groupItem.put("GroupMaxMemberCount", max_member_count);
				groupItem.put("GroupDistance", distance);
				groupItem.put("GroupAvatarFile", avatar_url);
				groupItem.put("GroupLocation", location);
				groupItem.put("GroupSignature", signature);
				groupItem.put("GroupTopic", topic);
				groupItem.put("GroupType", type);
                groupItem.put("GroupPoiId", poi_group_id);
				groupItem.put("GroupId", String.valueOf(lid));
                groupItem.put("GroupState", state);
                MyLog.d(TAG, " location " + location + " distance "
                        + distance + " state " + state + "");
				mGroupItemMap.put(String.valueOf(lid), groupItem);
				// A new entry starts selected only if its id is already in the selection list.
				if (mSelectGroupItems.contains(String.valueOf(lid))) {
					groupItem.put("SelectCheckbox", true);
				}else{
					groupItem.put("SelectCheckbox", false);
				}
				
			}
			cur.moveToNext();
		}
		cur.moveToPosition(position);
	}

	
	/**
	 * Binds each cursor row from the cached map entry rather than reading the columns again, and
	 * records the bound view for later avatar updates.
	 */
	public class GroupAdapter extends ResourceCursorAdapter {

		public GroupAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		// 当cursor改变时调用。
		@Override
		public void changeCursor(Cursor cur) {
			super.changeCursor(cur);
		}

		// 将Cursor中的数据绑定到UI
		@Override
		public void bindView(View rl, Context context, Cursor cur) {
			String lid = String.valueOf(cur.getLong(cur
					.getColumnIndex("_id")));
			// The first unknown id fills the map for the whole cursor, so later rows find their
			// entries directly.
			if (mGroupItemMap.get(lid) == null) {
				composeGroupItemMap(cur);
			}
			HashMap<String, Object> groupItem = mGroupItemMap.get(lid);
			int member_count = (Integer) groupItem.get("GroupCount");
            int max_member_count = (Integer) groupItem.get("GroupMaxMemberCount");
			String topic = (String) groupItem.get("GroupTopic");
			String signature = (String) groupItem.get("GroupSignature");
			String distance = (String) groupItem.get("GroupDistance");
			String location = (String) groupItem.get("GroupLocation");
			String avatar_url = (String) groupItem.get("GroupAvatarFile");
			int poi_group_id = (Integer) groupItem.get("GroupPoiId");
			int type = (Integer) groupItem.get("GroupType");
            int state = (Integer) groupItem.get("GroupState");
			// The bound view and the id in its content description let the click handler and
			// getGroupItemView find the group.
			groupItem.put("View", rl);
			mGroupItemMap.put(lid, groupItem);
			rl.setContentDescription(lid);
			MyLog.d(TAG, " topic " + topic + " avatar_url "+ avatar_url + " id "
							+ lid + " type " + type
                            + " state " + state + "");
			
			ImageView group_icon = (ImageView) rl.findViewById(R.id.image_icon);
			Bitmap avatarSoftRef = mMemoryCache.get(lid);
			String avatarfile = BitmapUtil.getImageFilePath(avatar_url);
			
			// 更新图像
			if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
				avatarSoftRef = BitmapUtil.getGroupAvatarBitmap(avatarfile,
                        mGroupAvatarWidth, mContext);
				mMemoryCache.put(lid, avatarSoftRef);
			}
			MyLog.d(TAG, "group_icon null " + (group_icon == null)
					+ " ref null " + (avatarSoftRef == null));
			group_icon.setImageBitmap(avatarSoftRef);
			group_icon.setContentDescription(lid);
			// A blank avatar URL triggers request type 134 for the group. A URL whose file is not
			// on disk triggers download request type 131 for that URL.
			if (StringUtil.isBlank(avatar_url)) {
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 134);
				intent.putExtra("MucId", lid);
				mContext.sendBroadcast(intent);
			} else if (!UIUtil.isAvatarBitmapExists(avatarfile)) {
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 131);
				intent.putExtra("image_url", avatar_url);
				mContext.sendBroadcast(intent);
				MyLog.d(TAG, "download group avatar ");
			}
			
			TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
			// For types other than 1, location and topic are joined: location "A" with topic "T"
			// gives "A | T", and a blank location shows just "T".
			if(type!=1){
				if(StringUtil.isBlank(location)){
					location = topic;
				}else{
					location = location + " | "+topic;
				}
			}
			tv_name.setText(location);
            TextView tv_count = (TextView) rl.findViewById(R.id.tv_count);
            // A count of zero or less hides the field; otherwise it reads like "5/50".
            if (member_count <= 0) {
                tv_count.setVisibility(View.INVISIBLE);
            } else{
                tv_count.setVisibility(View.VISIBLE);
            tv_count.setText(String.valueOf(member_count) +  "/" +String.valueOf(max_member_count));
            }
			TextView tv_signature = (TextView)rl.findViewById(R.id.tv_signature);
			tv_signature.setText(signature);
			ImageView selectedCheckbox = (ImageView)rl.findViewById(R.id.select_checkbox);
			selectedCheckbox.setVisibility(View.VISIBLE);
			// The checkbox follows the selection list, so recycled rows never keep another group's
			// state.
			changeCheckBoxBackground(selectedCheckbox, mSelectGroupItems.contains(String.valueOf(lid)));
		}
	}
	
	/**
	 * Decodes a changed group avatar off the UI thread. The group id is taken from the intent when
	 * the task is created.
	 */
	class GroupAvatarRefreshTask extends AsyncTask<String, Void, Bitmap> {
		private String mKey;

		public GroupAvatarRefreshTask(Intent intent, Activity context) {
			mKey = intent.getStringExtra("GroupId");
			MyLog.d(TAG, "Init mKey " + mKey);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String avatarfile = BitmapUtil.getImageFilePath(params[0]);
			MyLog.d(TAG, "change avatarfile " + avatarfile);
			Bitmap drawable = BitmapUtil.getGroupAvatarBitmap(avatarfile, mGroupAvatarWidth, mContext);
			HashMap<String, Object> item = mGroupItemMap.get(mKey);
			if (item != null) {
				// Records the new URL on the group's entry under "UserAvatarId" when the group is
				// still in the map.
				item.put("UserAvatarId", params[0]);
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null bitmap leaves the cache and views unchanged.
			if (result != null) {
				mMemoryCache.put(mKey, result);
				// The list row is updated only if it is still showing this group.
				View view = getGroupItemView(mKey);
				if (view != null){
				    ImageView imageIcon = (ImageView) view.findViewById(R.id.image_icon);
				    imageIcon.setImageBitmap(result);
				}
				
				// A selected group's strip avatar is refreshed as well.
				if (mSelectedItemBottomMap.containsKey(mKey)){
					LinearLayout imageLayout = mSelectedItemBottomMap.get(mKey);
					ImageView image_icon = (ImageView) imageLayout.findViewById(R.id.img_avatar);
					image_icon.setImageBitmap(result);
				}
				MyLog.d(TAG, "onPostExecute() - mKey " + mKey
						+ " Change Group Avatar view isNull " + (view == null));
				super.onPostExecute(result);
			}
		}
	}

}
