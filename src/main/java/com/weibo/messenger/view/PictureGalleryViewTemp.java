/*
 * Shows the image messages of one conversation as a swipeable full-screen gallery. onCreate reads
 * the opening message id, address, earliest time and category from the launching intent.
 * setupGalleryView queries a cursor of image messages for that category, and composeDataItemMap
 * caches each row's fields in mItemMap keyed by message id. GalleryAdapter then binds each row: if
 * the file exists it decodes and shows it, otherwise it marks the item as downloading and
 * broadcasts a download request. updateDownloadingPictureStatus and updateDownloadingFaild take
 * result intents, update the cached item and refresh the gallery. The ids of finished downloads
 * are returned to the caller on back.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.view.component.DragImageView;
import com.weibo.messenger.view.component.PictureGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PictureGalleryViewTemp extends AbstractView {
	private static final String TAG = "PictureGalleryViewTemp";
	private Button mBackBtn, mSaveBtn;
	private RelativeLayout topButtonBar;
	private PictureGalleryViewTemp mContext;
	private ActionReceiver mActionReceiver;
	private SharedPreferences mRunnings;
	private GalleryAdapter mAdapter;
	private TextView indexTextView;
	private PictureGallery gallery;
	/**
	 * Set from the display size in onCreate. Used to scale decoded bitmaps and to decide whether a
	 * wide image is zoomed out to fit.
	 */
	public static int screenWidth;
	public static int screenHeight;
    private long selectedLid = 0;
    private int threadCategory = 0;
	/**
	 * Conversation address from the launching intent. Incoming update intents are compared against
	 * it so that only this conversation's messages are touched.
	 */
	private String mSmsNumber = "";
    private String path = null;
    /**
     * Id of the message the viewer was opened on, or 0 if absent. It picks mJumpPosition, and it
     * is the only missing file that composeDataItemMap marks as downloading up front.
     */
    private long mSelectedid = 0;	
	/**
	 * Chooses both the query in setupGalleryView and the download branch in bindView; only 0, 1, 4
	 * and 6 select a query.
	 */
	private int mThreadCategory = 0;
	/**
	 * Passed unchanged as the time bound to every category query.
	 */
	private long mEarliestTime = 0;
	/**
	 * Id of the centred image, set by the selection listener from the view's content description
	 * and read by the save button.
	 */
	private long currentSelectId = 0;
    

    /*
     * key: lid, value: the item data of the message
     */
    protected HashMap<Long, HashMap<String, Object>> mItemMap = new HashMap<Long, HashMap<String, Object>>();
    
    /*
     *  lid: sms that downloaded
     */
    private ArrayList<Long> finishIds = new ArrayList<Long>();
    /**
     * Cursor position of mSelectedid, found while composeDataItemMap walks the cursor; stays 0 if
     * that id is not in the result.
     */
    private int mJumpPosition = 0;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Runs before any binding, because bindView reads and fills mMemoryCache for every image
        // it shows.
        initMemoryCache();
    	screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
    	screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
        
    	mSelectedid = getIntent().getLongExtra("SmsId", 0);
        mSmsNumber = getIntent().getStringExtra("SmsAddress");
        mEarliestTime = getIntent().getLongExtra("EarliestTime", 0);
        mThreadCategory = getIntent().getIntExtra("ThreadCategory", 0);
        //register receiver
        registerReceivers();
        showWholeView();
	}
	
    private void showWholeView() {
    	mContext = this;
        setContentView(R.layout.picture_gallery);
        
        indexTextView=(TextView) findViewById(R.id.index_image);
        gallery = (PictureGallery) findViewById(R.id.mygallery);
        
        
        gallery.setVerticalFadingEdgeEnabled(false);
        gallery.setHorizontalFadingEdgeEnabled(false);
        
        mRunnings = getSharedPreferences("PerfRunningInfo", 0);
        
        topButtonBar = (RelativeLayout) findViewById(R.id.top_button_bar);
        mBackBtn = (Button) findViewById(R.id.btnBack);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Back goes through onBackPressed so that the result holding finishIds is always
            	// set.
            	mContext.onBackPressed();
            }
        });
        mSaveBtn = (Button) findViewById(R.id.btnSave);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saves only when the current item's body names an existing file. A
                // not-yet-downloaded image does nothing, and a null path from the copy shows the
                // failure toast.
                if (mItemMap != null) {
                    HashMap<String, Object> item = mItemMap.get(currentSelectId);
                    if (item != null) {
                        String body = (String) item.get("SmsBody");
                        if (FileUtil.isFileExists(body)) {
                            path = FileUtil.saveFileToSavePath(mContext, body);
                            if (path != null) {
                                Toast.makeText(mContext,
                                        String.format(mContext.getString(R.string.save_to_path), path),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mContext, R.string.save_to_path_failed, Toast.LENGTH_SHORT)
                                    .show();
                            }
                        }
                    }
                }
            }
        });
        setupGalleryView();
    }

    private void setupGalleryView() {
        final Cursor cur;
        // Categories 0, 1, 6 and 4 map to the single, multi, POI-topic multi and grid chat
        // queries; any other value leaves the cursor null.
        if(mThreadCategory == 0){	
        	cur = WeiyouService.mTabCollection.getWholeImageThreadByEarliestTime(mSmsNumber,mEarliestTime);
        }
        else if(mThreadCategory == 1){
        	cur = WeiyouService.mTabCollection.getWholeImageMultiChatsByEarliestTime(mSmsNumber,mEarliestTime);
        }else if(mThreadCategory == 6){
        	cur = WeiyouService.mTabCollection.getWholeImagePoiTopicMultiChatsByEarliestTime(mSmsNumber,mEarliestTime);
        } else if(mThreadCategory == 4){
        	cur = WeiyouService.mTabCollection.getWholeImageGridChatsByEarliestTime(mSmsNumber,mEarliestTime);
        } else{
        	cur = null;
        }
        // Must run before the adapter and setSelection, since it fills mItemMap and computes
        // mJumpPosition from the same cursor.
        composeDataItemMap(cur);
        mAdapter =  new GalleryAdapter(mContext, R.layout.gallery_image,cur);
        gallery.setVisibility(View.VISIBLE);
        gallery.setAdapter(mAdapter);
        gallery.setIsc(new SingleClickInstance());
        gallery.setSelection(mJumpPosition);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// bindView stores each view's lid as its content description, so the selected view
				// yields its message id. With the third of ten items selected, the index reads
				// "3/10".
				long lid= Long.parseLong(arg1.getContentDescription().toString());
				
				currentSelectId = lid;
				indexTextView.setText(new StringBuilder().append(arg2+1).append("/").append(mAdapter.getCount()).toString());
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
        	
        });
    }
    
    /**
     * Toggles the top button bar between VISIBLE and GONE on each single tap in the gallery.
     */
    public class SingleClickInstance implements PictureGallery.ISingleClickHandle {

        public void singleClick() {
            if (topButtonBar.getVisibility() == View.GONE) {
                topButtonBar.setVisibility(View.VISIBLE);
            } else {
                topButtonBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Walks the whole cursor and then restores its starting position, because bindView calls this
     * in the middle of binding one row. Entries are only created for ids not yet cached, so a
     * rebuild keeps the existing download state and body of known items.
     */
    private void composeDataItemMap(Cursor cur){
    	MyLog.d(TAG, "composeDataItemMap");
		int position = cur.getPosition();
		cur.moveToFirst();
		for(; cur.isAfterLast() == false; cur.moveToNext()) {
			final long lid = cur.getLong(cur.getColumnIndex("_id"));
			// If the opening id appears more than once, the last matching position wins.
			if (lid == mSelectedid)
				mJumpPosition = cur.getPosition();
			HashMap<String, Object> item = mItemMap.get(lid);
			final String subject = StringUtil.parseNull(cur.getString(cur.getColumnIndex("subject")));
			long date = cur.getLong(cur.getColumnIndex("date"));
			// if do not have
			if (item == null) {
				final int type = cur.getInt(cur.getColumnIndex("type"));
				final String body = StringUtil.parseNull(cur.getString(cur.getColumnIndex("body")));
				long progress = StringUtil.parseNull(Long.valueOf(cur.getLong(cur.getColumnIndex("status"))));
				long size = cur.getLong(cur.getColumnIndex("size"));
				long raw_id = cur.getLong(cur.getColumnIndex("rawId"));
				int flag = cur.getInt(cur.getColumnIndex("flag"));
				final String thumbnail = StringUtil.parseNull(cur.getString(cur.getColumnIndex("thumbnail")));
				final String sha1 = StringUtil.parseNull(cur.getString(cur.getColumnIndex("mid")));
				String fid;
				// On an SQLiteException the fid becomes empty. That later makes a download use the
				// body itself as attachment id when the body has no '.'.
				try {
				    fid = StringUtil.parseNull(cur.getString(cur.getColumnIndex("checksum")));
				} catch(SQLiteException e) {
				    fid = "";
				    MyLog.e(TAG, "fid get error at chechsum column", e);
				}
				item = new HashMap<String, Object>();
				item.put("SmsId", lid);
				item.put("SmsBody", body);
				item.put("SmsType", type);
				item.put("SmsDate", date);
				item.put("SmsSubject", subject);
				item.put("SmsProgress", progress);
				item.put("ContentSize", size);
				item.put("SmsRawId", raw_id);
				// Only the opening message starts flagged. Other missing files start unflagged, so
				// bindView may request them when they are shown.
				if (!FileUtil.isFileExists(body) && lid == mSelectedid) {
                    item.put("isdowloading", true);
                } else {
                    item.put("isdowloading", false);
                }
				item.put("SmsFlag", flag);
				item.put("thumb", thumbnail);
				item.put("SHA1", sha1);
				item.put("fid", fid);
				mItemMap.put(lid, item);
			}
		}
		cur.moveToPosition(position);
    }
    
    /**
     * Download request used for category 0. It flags the item first so rebinding does not request
     * the same file again. If fid is empty and the body has no '.', for example body "abc123", the
     * body becomes AttchId. Otherwise, for example body "/d/p.jpg" with fid "F1", AttchId is "F1"
     * and Suffix is taken from the body.
     */
    private void downloadSms(HashMap<String, Object> item, String body, long lid) {
        MyLog.d(TAG, "downloadSms body " + body + " lid " + lid);
        item.put("isdowloading", true);
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType" , 48);
        intent.putExtra("SHA1", (String)item.get("SHA1"));
        if(TextUtils.isEmpty((String)item.get("fid")) && !body.contains(".")){
            intent.putExtra("AttchId", body);
        }else{
            intent.putExtra("AttchId", (String)item.get("fid"));
            intent.putExtra("Suffix", FileUtil.getSuffixNameOrEmpty(body));
        }
        intent.putExtra("SmsProtocol", 1);
        intent.putExtra("SmsId", lid);
        intent.putExtra("SmsAddress", mSmsNumber);
        mContext.sendBroadcast(intent);
    }
    /**
     * check the progress to judge if need download
     * @param item
     * @param progress
     * @return
     */
    private boolean needDownload(HashMap<String, Object> item, long progress){
        // The unboxing casts rely on composeDataItemMap having set isdowloading and SmsFlag for
        // every cached item. A download is wanted only when Sms.isDownloadNeed agrees and none is
        // already in flight.
        boolean isDownloading = (Boolean)item.get("isdowloading");
        int flag = (Integer)item.get("SmsFlag");
        return (Sms.isDownloadNeed(flag, progress)) && !isDownloading;
    }
	
    /**
     * Binds one cursor row per gallery page, using mItemMap for the cached state and the cursor
     * for subject, size and thumbnail.
     */
    class GalleryAdapter extends ResourceCursorAdapter{

		public GalleryAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cur) {
			final long lid = cur.getLong(cur.getColumnIndex("_id"));
			// if do not have
            HashMap<String, Object> item;
            // Rebuilds the map from this cursor when the row is unknown, so item is looked up
            // again afterwards.
            if((item = mItemMap.get(lid)) == null){
            	composeDataItemMap(cur);
            	item = mItemMap.get(lid);
            }
			final String subject = StringUtil.parseNull(cur.getString(cur.getColumnIndex("subject")));
			final int type = (Integer)item.get("SmsType");
			final String body = (String)item.get("SmsBody");
			long date = (Long)item.get("SmsDate");
			long progress = (Long)item.get("SmsProgress");
			// The live cursor size wins; the cached ContentSize is used only when the cursor
			// reports 0.
			long size = cur.getLong(cur.getColumnIndex("size"));
			if(size == 0)
				size = (Long)item.get("ContentSize");
			int flag = (Integer)item.get("SmsFlag");
			final String thumbnail = StringUtil.parseNull(cur.getString(cur.getColumnIndex("thumbnail")));
			// The stored view and its content description let getItemView tell whether this
			// recycled view still shows this lid.
			item.put("View", view);
			view.setContentDescription(Long.toString(lid));
			final ImageView mDownloadImageView = (ImageView)view.findViewById(R.id.iv_download);
			final ProgressBar bar = (ProgressBar)view.findViewById(R.id.pb_download);
            final RelativeLayout mDownloadProgressBarRL = (RelativeLayout)view.findViewById(R.id.pb_rl_download);
            final TextView notesTV = (TextView)view.findViewById(R.id.notes);
            notesTV.setMovementMethod(ScrollingMovementMethod.getInstance());
            
            notesTV.setText(StringUtil.translateToEditableBottom(subject, mContext, mContext.getResources().getDimensionPixelSize(R.dimen.emoticon_width_in_msg)));
            final DragImageView imageView = (DragImageView)view.findViewById(R.id.myimage);
            imageView.setVisibility(View.GONE);
            // Missing file: show the download icon and progress area, hide the notes, and request
            // the file unless a request is already flagged.
            if (!FileUtil.isFileExists(body)) {
            	mDownloadImageView.setVisibility(View.VISIBLE);
                mDownloadProgressBarRL.setVisibility(View.VISIBLE);
                notesTV.setVisibility(View.GONE);
                if (!(Boolean)item.get("isdowloading")) {
                	
                	// Category 0 uses needDownload. The other categories require bit 4 of the flag
                	// and progress 0: flag 5 gives 5 & 4 = 4 and qualifies, flag 2 does not.
                	if(mThreadCategory == 0 ){
                		if(needDownload(item , progress)){
                			 downloadSms(item, body, lid);
                		}
                	} else if (mThreadCategory == 1){
                		if ((flag & 4) == 4 && progress == 0) {
                			
                            item.put("isdowloading", true);
                            Intent intent = new Intent("weiyouUserLogInAndOut");
                            intent.putExtra("ActionType", 48);
                            // Unlike downloadSms, these requests carry the ThreadCategory extra;
                            // the attachment id rule is the same.
                            intent.putExtra("ThreadCategory", 1);
                            if(TextUtils.isEmpty((String)item.get("fid")) && !body.contains(".")){
                                intent.putExtra("AttchId", body);
                            }else{
                                intent.putExtra("AttchId", (String)item.get("fid"));
                                intent.putExtra("Suffix", FileUtil.getSuffixNameOrEmpty(body));
                            }
                            
                            intent.putExtra("SmsId", lid);
                            intent.putExtra("SHA1", (String)item.get("SHA1"));
                            intent.putExtra("SmsAddress", mSmsNumber);
                            intent.putExtra("SmsProtocol", 1);
                            mContext.sendBroadcast(intent);
                        }
                	}  else if (mThreadCategory == 6){
                		if ((flag & 4) == 4 && progress == 0) {
                			
                            item.put("isdowloading", true);
                            Intent intent = new Intent("weiyouUserLogInAndOut");
                            intent.putExtra("ActionType", 48);
                            intent.putExtra("ThreadCategory", 6);
                            if(TextUtils.isEmpty((String)item.get("fid")) && !body.contains(".")){
                                intent.putExtra("AttchId", body);
                            }else{
                                intent.putExtra("Suffix", FileUtil.getSuffixNameOrEmpty(body));
                                intent.putExtra("AttchId", (String)item.get("fid"));
                            }
                            
                            intent.putExtra("SmsId", lid);
                            intent.putExtra("SHA1", (String)item.get("SHA1"));
                            intent.putExtra("SmsAddress", mSmsNumber);
                            intent.putExtra("SmsProtocol", 1);
                            mContext.sendBroadcast(intent);
                        }
                	}else if (mThreadCategory == 4){
                		if ((flag & 4) == 4 && progress == 0) {
                			
                            item.put("isdowloading", true);
                            Intent intent = new Intent("weiyouUserLogInAndOut");
                            intent.putExtra("ActionType", 48);
                            intent.putExtra("ThreadCategory", 4);
                            if(TextUtils.isEmpty((String)item.get("fid")) && !body.contains(".")){
                                intent.putExtra("AttchId", body);
                            }else{
                                intent.putExtra("AttchId", (String)item.get("fid"));
                                intent.putExtra("Suffix", FileUtil.getSuffixNameOrEmpty(body));
                            }
                            
                            intent.putExtra("SmsId", lid);
                            intent.putExtra("SHA1", (String)item.get("SHA1"));
                            intent.putExtra("SmsAddress", mSmsNumber);
                            intent.putExtra("SmsProtocol", 1);
                            mContext.sendBroadcast(intent);
                        }
                	}
                	
                }
            } else {
            	mDownloadImageView.setVisibility(View.INVISIBLE);
                mDownloadProgressBarRL.setVisibility(View.INVISIBLE);
                notesTV.setVisibility(View.VISIBLE);
                // Bitmaps are cached by file path and reloaded if recycled. A failed decode caches
                // the placeholder under the same path, so it is not decoded again while it stays
                // cached.
                Bitmap bm = mMemoryCache.get(body);
                if (bm == null || bm.isRecycled()) {
                    bm = BitmapUtil.scaleCheckImage(body,screenWidth, screenHeight);
                    MyLog.d(TAG, body);
                    if (bm != null)
                        mMemoryCache.put(body, bm);
                    else {
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.pic_download_fail);
                        mMemoryCache.put(body, bm);
                    }
                }
                imageView.setImageHeight(bm.getHeight());
                imageView.setImageWidth(bm.getWidth());
                imageView.setImageBitmap(bm);
                imageView.setVisibility(View.VISIBLE);
                // Only images wider than the screen are zoomed. For example, screenWidth 720 and
                // bitmap width 1440 give scale 0.5, centred on the screen middle.
                if (bm.getWidth() > screenWidth) {
                    float scale = screenWidth / (bm.getWidth() * 1.0f);
                    imageView.zoomTo(scale, screenWidth/2, screenHeight/2);
                }
            }
		}
    	
    }
    
    
    
    @Override
    protected void onDestroy() {
        // Cleared after unregistering, so a later registerReceivers would create a fresh receiver.
        if (mActionReceiver != null) {
        	mContext.unregisterReceiver(mActionReceiver);
            mActionReceiver = null;
        }
        super.onDestroy();
    }
    
    private void registerReceivers() {
        if (mActionReceiver == null) {
            mActionReceiver = ReceiverFactory.create(195);
        }
        // The receiver listens for the picture download refresh action and the chats box refresh
        // action.
        IntentFilter intentFilter = new IntentFilter("weiyouActionPictureDownloadRefresh");
        intentFilter.addAction("weiyouChatsBoxRefresh");
        registerReceiver(mActionReceiver, intentFilter);
    }

    @Override
    public boolean onSearchRequested() {     
        // Returning false ignores the search key on this screen.
        return false;
    }
    
    @SuppressLint("ParserError")
	@Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // finishIds goes out under "SmsId" as a serializable list, telling the caller which images
        // finished while the viewer was open.
        intent.putExtra("SmsId", finishIds);
        mContext.setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
    
    public void updateDownloadingPictureStatus(Intent intent){
    	long smsId = intent.getLongExtra("SmsId", -1);
    	String smsNumber = StringUtil.parseNull(intent.getStringExtra("SmsAddress"));
        // Intents for other addresses are ignored; a missing address becomes whatever
        // StringUtil.parseNull returns and is compared as is.
        if(smsNumber.equals(mSmsNumber)) {
            final String body = intent.getStringExtra("SmsBody");
            long progress = intent.getLongExtra("SmsProgress", 0);
            boolean isFinish = intent.getBooleanExtra("IsFinish", false);

            // Only finish intents are handled; intermediate progress intents change nothing here.
            if (isFinish) {
                // The id is recorded before the map lookup, so it is returned even if this viewer
                // never cached that item.
                if (!finishIds.contains(smsId))
                    finishIds.add(smsId);
                long size = intent.getLongExtra("ContentSize", 0);
                HashMap<String, Object> item = mItemMap.get(smsId);
                if (item == null) 
                    return;
                item.put("SmsProgress", progress);
                if(size == 0)
                	size = (Long)item.get("ContentSize");
                MyLog.d(TAG, "rid "+smsId+ " progress " + progress+" size "+size+ " finish "+isFinish);

                // A refresh happens only when the item's last bound view still shows this id.
                final View view = getItemView(smsId);
                if(view != null){
                    if (progress >= size || isFinish) {
                        if (body != null) {
                            // The body is replaced only when the intent provides one. Clearing the
                            // flag lets the next bind show the file, or request it again if it is
                            // still missing.
                            item.put("SmsBody", body);
                        }
                        item.put("isdowloading", false);
                        // A Timer thread waits 500 ms and then posts the refresh to the UI thread,
                        // where notifyDataSetChanged has to run.
                        Timer showViewTimer = new Timer();
                        showViewTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {

                                    	mAdapter.notifyDataSetChanged();

                                    }
                                });
                            }
                        }, 500);
                    }
                }
            }
        }
    }
    
    
    /**
     * Returns the item's last bound view only while its content description still equals lid.
     * Gallery views are recycled, so a stored view may now display a different message.
     */
    protected View getItemView(Long lid) {
        HashMap<String, Object> item = mItemMap.get(lid);
        if (item == null) {
            MyLog.w(TAG, "Cannot find related item!");
            return null;
        }
        View view = (View)item.get("View");
        if (view == null) {
            MyLog.w(TAG, "Cannot find responding view");
            return null;
        } else {
            final boolean visible = lid.equals(Long.parseLong(view.getContentDescription().toString()));
            if (visible) {
                return view;
            } else {
                MyLog.w(TAG, "View is invisible");
                return null;
            }
        }
    }
    
	/**
	 * Handles failed downloads for this address. With status 1, every listed id has its
	 * downloading flag cleared so a later bind can request it again; any other status leaves the
	 * items unchanged.
	 */
	public void updateDownloadingFaild(Intent intent){
		String number = intent.getStringExtra("SmsAddress");
		if (!number.equals(mSmsNumber)) {
			MyLog.w(TAG, "Not fit sms address for download failed status " + number);
		} else {
			long[] lidArr = intent.getLongArrayExtra("SmsId");
			int status = intent.getIntExtra("SmsProgress", -1);
			for(long lid:lidArr){
				if (status == 1) {
					HashMap<String, Object> item = mItemMap.get(lid);
					if (item != null)
						item.put("isdowloading", false);
				}
			}
			
		}
	}
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
