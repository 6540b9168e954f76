/*
 * Shows a grid of photo thumbnails for one weibo id, read from the local photo table through
 * WeiyouService. Loading starts when onCreate registers a receiver and builds the grid from rows
 * already stored. It then broadcasts a fetch request with action type 158 and a page number;
 * pulling the grid asks for the next page. getPhotoFinish handles each fetch result by requerying
 * the table, rebuilding the parallel thumbnail and full-size URL lists, and swapping the adapter
 * cursor. Missing thumbnail files are requested with action type 159, and changePhoto decodes the
 * downloaded file in the background. The new bitmap is placed in the grid cell that still shows
 * that row.
 */
package com.weibo.messenger.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.LruCache;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.PullToRefreshBase;
import com.weibo.messenger.view.component.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.HashMap;

public class WeiboPhotoView extends AbstractView implements AbsListView.OnScrollListener{
	private static final String TAG = "WeiboPhotoView";
	private WeiboPhotoView mContext;
	private ActionReceiver mRefreshReceiver = null;
	private LayoutInflater mInflater;
	private LinearLayout mContentLL;
	//图片的内存缓存
	protected LruCache<String, Bitmap> mMemoryCache;
	private String weiboid;
	private PhotosGridAdapter mGridAdapter = null;
	private ImageView mBackImageView;

	/**
	 * Cell size in pixels, the larger of a quarter of the portrait width and a sixth of the
	 * portrait height; it is passed as the minimum height when thumbnails are decoded.
	 */
	private int displayWidth;
	private TextView mNullTextView = null;

	/**
	 * True while the grid is being touch-scrolled or flung; while it is set, bindView and
	 * ChangePhotoTask skip putting decoded bitmaps into cells.
	 */
	private boolean mBusy = false;
	private HashMap<String, Object> mSelectedItem = null;

	private boolean firstEntrance = true; //记录是否是进入activity时候的初次加载
	private int scroll_height = 0;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = true;
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	private static final int WEIBO_PHOTO_DIALOG = 1;
	private ProgressDialog progressDialog;
	private Cursor cur ;
	private Toast mToast = null;
	/**
	 * Page number of the latest fetch request; it is raised before each pull-to-refresh request
	 * and lowered again when a fetch fails.
	 */
	private int pageCount = 1;
	/**
	 * Set by the refresh listener and cleared by getPhotoFinish, so only one paged request is
	 * outstanding at a time.
	 */
	private boolean isLoading = false;
	/**
	 * Kept in the same order as imageUrls, index for index, because the click handler looks up a
	 * position here and the viewer reads both lists at that position.
	 */
	private ArrayList<String> imageThumbUrls = new ArrayList<String>();
	private ArrayList<String> imageUrls = new ArrayList<String>();
	private int latestCount = 28;
	/**
	 * Keyed by the row _id as a string; each entry holds the cell last bound to that row under
	 * "View", and "UserAvatarPath" once ChangePhotoTask has a file.
	 */
	private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();

	private PullToRefreshGridView mPullToRefreshGridView = null;
	private GridView mGridView = null;
	@Override
	protected void initMemoryCache() {
		// Sizes are in KB. For example, a 64 MB heap gives 65536 KB, so the cache may hold 8192 KB
		// of bitmaps.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024); //允许的最大内存（KB）  
		int cacheSize = maxMemory / 8;  
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {  

			@Override  
			protected int sizeOf(String key, Bitmap bitmap) {  
				// 返回Bitmap对象包含的内存大小（KB）  
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;  
			}  

			// 在删除一个旧Bitmap，会调用该方法  
			@Override  
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,  
					Bitmap newValue) {  
				// Only evicted bitmaps that are not already recycled get freed, so an entry
				// removed in any other way keeps its bitmap.
				if (evicted && oldValue != null && !oldValue.isRecycled())  
					oldValue.recycle();//回收Bitmap，将缓存在native内存的Bitmap回收掉  
			}  
		};  
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// Creating the toast up front lets showToast reuse a single instance, so a new message
		// replaces the text instead of queueing another toast.
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		// Width and height are swapped when the device is in landscape, so the cell size is the
		// same in either orientation. For example, 720x1280 gives 180 and 213, so displayWidth is
		// 213.
		if (width > height) {
			int temp = width;
			width = height;
			height = temp;
		}
		int width_image = width / 4;
		int height_image = height / 6;
		if (width_image < height_image) {
			displayWidth = height_image;
		} else {
			displayWidth = width_image;
		}

		weiboid = getIntent().getStringExtra("UserWeiboId2");
		MyLog.d(TAG, "weiboid:" + weiboid);
		// The receiver is registered and the grid built before the first request goes out, because
		// getPhotoFinish needs mGridAdapter and mPullToRefreshGridView in place.
		registerReceivers();
		showMembers();
		getPhotos(pageCount);
	}


	/**
	 * Unlike getMorePhotoGrid, this also shows the progress dialog, which getPhotoFinish removes.
	 */
	public void getPhotos(int pageCount) {
		Intent mIntent = new Intent("weiyouUserLogInAndOut");
		mIntent.putExtra("ActionType", 158);
		mIntent.putExtra("Count", pageCount);
		mIntent.putExtra("UserWeiboId2", weiboid);
		mContext.sendBroadcast(mIntent);
		mContext.showDialog(WEIBO_PHOTO_DIALOG);

	}
	
	/**
	 * Sends the same request as getPhotos but shows no dialog, because the pull-to-refresh header
	 * already shows progress.
	 */
	private void getMorePhotoGrid(int pageCount) {
		Intent mIntent = new Intent("weiyouUserLogInAndOut");
		mIntent.putExtra("ActionType", 158);
		mIntent.putExtra("Count", pageCount);
		mIntent.putExtra("UserWeiboId2", weiboid);
		mContext.sendBroadcast(mIntent);

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case WEIBO_PHOTO_DIALOG:
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setMessage(WeiboPhotoView.this.getString(R.string.get_weibo_photo));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;

	}
	
	/**
	 * An existing receiver is reused; it listens both for fetch results and for downloaded single
	 * photos.
	 */
	private void registerReceivers() {
		if(mRefreshReceiver == null) {
			mRefreshReceiver = ReceiverFactory.create(199);
		}

		IntentFilter mIntentFilter = new IntentFilter("weiyouActionGetPhotoFinish");
		mIntentFilter.addAction("weiyouChangeWeiboPhoto");
		registerReceiver(mRefreshReceiver, mIntentFilter);
	}
	
	/**
	 * Expects the "code" and "Count" extras; a code of 0 means success, and a missing code counts
	 * as a failure.
	 */
	public void getPhotoFinish(Intent intent) {
		int code = intent.getIntExtra("code", -1);
		int count = intent.getIntExtra("Count", 0);
		isLoading = false;
		latestCount = count;
		MyLog.d(TAG, "getPhotoFinishCode:" + code);
		if (code == 0) {
			cur = WeiyouService.mTabCollection.photoWeiboTable.getImageUrls(weiboid);
			if(cur.moveToFirst())
			{
				imageThumbUrls.clear();
				imageUrls.clear();
				do{
					String thumbUrl = cur.getString(cur.getColumnIndex("thumb_url"));
					String url = cur.getString(cur.getColumnIndex("avatarurl"));
					imageThumbUrls.add(thumbUrl);
					imageUrls.add(url);
				}//调用moveToNext()判定有没有数据
				while(cur.moveToNext());
			}
			// changeCursor on a CursorAdapter closes the cursor it replaces, so the earlier query
			// result is released here.
			mGridAdapter.changeCursor(cur);
		} else {
			// Winding the page back means the next pull asks again for the page that failed.
			pageCount--;
			showToast(R.string.get_weibo_photo_fail);
		}
		// Runs on success and failure alike, so the refresh header and the dialog never stay on
		// screen.
		mPullToRefreshGridView.onRefreshComplete();
		removeDialog(WEIBO_PHOTO_DIALOG);
	}

	/**
	 * mToast is normally already made in onCreate; the null check only covers a call made before
	 * that.
	 */
	private void showToast(int res) {
		if(mToast == null) {
			mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
		}
		mToast.setText(res);
		mToast.show();

	}
	
	public void changePhoto(Intent intent) {
		new ChangePhotoTask().execute(intent);
	}

	/**
	 * Reads "IdArray" and "image_url", the same extra names that bindView puts on its download
	 * request. The file is decoded off the UI thread, and the result is applied in onPostExecute.
	 */
	class ChangePhotoTask extends AsyncTask<Intent, Void, Bitmap> {
		String lid;
		String url;
		String avatarfile;

		@Override
		protected Bitmap doInBackground(Intent... params) {
			Intent intent = params[0];
			lid = intent.getStringExtra("IdArray");
			url = intent.getStringExtra("image_url");
			MyLog.d(TAG, "lid:" + lid + "avatarfile:" + avatarfile);
			HashMap<String, Object> item = mItemMap.get(lid);
			Bitmap bitmap = null;
			avatarfile = BitmapUtil.getImageFilePath(url);
			// If no cell was ever bound for this id, nothing is decoded and null is returned;
			// onPostExecute then finds no view, so the cell is left alone.
			if (item != null) {
				bitmap = BitmapUtil.getAvatarWithMinHeightBitmap(avatarfile, mContext, 0, displayWidth);
				item.put("UserAvatarPath", avatarfile);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			MyLog.d(TAG, "lid " + lid + " change avatar " + avatarfile);
			// While scrolling, the bitmap is dropped; the cell picks up the file when bindView
			// runs again for it after scrolling stops.
			if (!mBusy) {
				View view = getItemView(lid);
				if (view != null) {
					ImageView group_icon = (ImageView)view.findViewById(R.id.image_icon);
					group_icon.setImageBitmap(result);  
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void unregisterReceivers() {
		if(mRefreshReceiver != null) {
			mContext.unregisterReceiver(mRefreshReceiver);
			mRefreshReceiver = null;
		}
	}
	@Override
	public void onDestroy() {
		MyLog.d(TAG, "onDestroy()!");

		recyleAllBitmaps();
		unregisterReceivers();
		closeCursor();
		super.onDestroy();
	}

	/**
	 * The adapter's cursor and cur may be the same object, so each close is guarded by isClosed.
	 */
	private void closeCursor() {
		if (mGridAdapter != null && mGridAdapter.getCursor() != null) {
			if (!mGridAdapter.getCursor().isClosed()) {
				mGridAdapter.getCursor().close();
			}
		}
		if (cur != null && !cur.isClosed()) {
			cur.close();
		}
	}

	private void recyleAllBitmaps() {
		if (mMemoryCache != null && mMemoryCache.size() > 0) {
			mMemoryCache.evictAll();
		}
	}
	/**
	 * Returns null when the row's stored cell has been recycled for another row. bindView stamps
	 * each cell's content description with its row id, so a mismatch means the view now belongs to
	 * a different row.
	 */
	private View getItemView(String gid) {
		HashMap<String, Object> item = mItemMap.get(gid);
		if (item == null) {
			MyLog.w(TAG, "Cannot find related item!");
			return null;
		}
		View view =  (View)item.get("View");
		if (view == null) {
			MyLog.w(TAG, "Cannot find responding view");
			return null;
		}
		boolean visiable = gid.equals(view.getContentDescription().toString());
		if (!visiable) {
			MyLog.w(TAG, "Cannot find responding view, or view is invisible");
			return null;
		}
		return view;
	}
	public class PhotosGridAdapter extends ResourceCursorAdapter {


		public PhotosGridAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}
		/**
		 * Records this cell as the current view for its row id, loads the local thumbnail unless
		 * scrolling, and requests a download when no file exists yet.
		 */
		@Override
		public void bindView(View rl, Context context, Cursor cur) {
			String url = cur.getString(cur.getColumnIndex("thumb_url"));
			// The _id is turned into a string so it matches the "IdArray" value that comes back
			// from the download request.
			String lid = String.valueOf(cur.getInt(cur.getColumnIndex("_id")));
			HashMap<String, Object> item = mItemMap.get(lid);
			if (item == null) {
				item = new HashMap<String, Object>();
			}
			mItemMap.put(lid, item);
			item.put("View", rl);
			rl.setContentDescription(lid);
			ImageView photo_iv = (ImageView)rl.findViewById(R.id.image_icon);
			RelativeLayout bottom_bar = (RelativeLayout)rl.findViewById(R.id.bottom_bar);
			bottom_bar.setVisibility(View.GONE);
			Bitmap ref;
			final String avatarfile = BitmapUtil.getImageFilePath(url);
			// The decode runs on the UI thread, so it is skipped during a scroll; the ImageView
			// keeps whatever it showed before.
			if (!mBusy) {
				Drawable drawable = BitmapUtil.getGroupAvatarDrawable(avatarfile, 300.0F, mContext);
				UIUtil.drawableToBitmap(drawable);
				ref = BitmapUtil.getAvatarWithMinHeightBitmap(avatarfile, mContext, 0, displayWidth);
				MyLog.d(TAG, "group_icon null " + (photo_iv == null) + " ref null " + (ref == null));
				photo_iv.setImageBitmap(ref); 
		
			}
			photo_iv.setContentDescription(lid);
			MyLog.d(TAG, "imageUrls:" + imageUrls.toArray().length);

			// The position sent to the viewer comes from matching this thumbnail URL in
			// imageThumbUrls, not from the cursor position.
			photo_iv.setOnClickListener( new View.OnClickListener() {
				int index = 0;

				@Override
				public void onClick(View v) {
					for(index = 0; index < imageThumbUrls.size(); index++) {
						if(url.equals(imageThumbUrls.get(index))) {
							Intent mIntent = new Intent(mContext,
									PictureSlideView.class);
							mIntent.putExtra("CurrentSelected", Integer.valueOf(index));
							mIntent.putExtra("ImageThumbUrls", imageThumbUrls);
							mIntent.putExtra("ImageUrls", imageUrls);
							mIntent.putExtra("flag",true);
							mContext.startActivity(mIntent);
						}

					}
				}
			});
			// A missing file triggers a broadcast with action type 159; changePhoto later fills
			// the cell once the file has arrived.
			boolean fileExists = UIUtil.isAvatarBitmapExists(avatarfile);
			if (!fileExists) {
				Intent mIntent = new Intent("weiyouUserLogInAndOut");
				mIntent.putExtra("ActionType", 159);
				mIntent.putExtra("image_url", url);
				mIntent.putExtra("IdArray", lid);
				mContext.sendBroadcast(mIntent);
				MyLog.d(TAG, "download group avatar ");
			}

			MyLog.d(TAG, "url：" + url);
		}



	}

	private void showMembers() {
		setContentView(R.layout.weibo_photo);
		mInflater = getLayoutInflater();
		mBackImageView = (ImageView)findViewById(R.id.bt_left);
		mContentLL = (LinearLayout)findViewById(R.id.ll_content);
		mNullTextView = (TextView)findViewById(R.id.tv_none);
		mBackImageView.setOnClickListener( new View.OnClickListener() {   
			@Override
			public void onClick(View v) {    
				WeiboPhotoView.this.onBackPressed();
			}
		});				
		// The pull-to-refresh grid is inflated on its own and added to ll_content, and mGridView
		// is the inner GridView that it wraps.
		mPullToRefreshGridView = (PullToRefreshGridView)mInflater.inflate(R.layout.gridview_weibophotos_pulluprefresh, null);
		mGridView =  mPullToRefreshGridView.getRefreshableView();
		mContentLL.addView(mPullToRefreshGridView);
		setGridView();


	}

	/**
	 * Fills the grid at once from rows already in the local table, before any network result, and
	 * rebuilds the two URL lists from them.
	 */
	public void setGridView() {
		//show all photos in this weiboid 
		cur = WeiyouService.mTabCollection.photoWeiboTable.getImageUrls(weiboid);
		mNullTextView.setVisibility(View.GONE);
		if(cur.moveToFirst()) {
			imageThumbUrls.clear();
			imageUrls.clear();
			do {
				String thumbUrl = cur.getString(cur.getColumnIndex("thumb_url"));
				String url = cur.getString(cur.getColumnIndex("avatarurl"));
				imageThumbUrls.add(thumbUrl);
				imageUrls.add(url);
			} while(cur.moveToNext());
		}
		
		// latestCount starts at the number of stored rows only on the first build; after that,
		// getPhotoFinish sets it from the result's "Count".
		if (firstEntrance) {
			firstEntrance = false;
			latestCount = cur.getCount();
		}
		
		mGridAdapter = new PhotosGridAdapter(mContext, R.layout.item_grid_periphery, cur);

		// Pulling the grid asks for the next page; while isLoading is set, further pulls send
		// nothing.
		mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				if (!isLoading) {
					isLoading = true;
					pageCount += 1;
					getMorePhotoGrid(pageCount);
				}
			}
		});

		mGridView.setAdapter(mGridAdapter);
	}
}
