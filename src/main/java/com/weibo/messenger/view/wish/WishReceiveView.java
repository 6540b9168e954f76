/*
 * Shows one received or sent wish: onCreate reads the message from intent extras, then
 * showWholeThreadView builds either the inbox layout (mSmsType 1) or the outbox layout, and each
 * fills names from a database cursor before calling setWishSmsViewId to bind the shared content
 * widgets. mSmsProtocol picks the panel: 0 shows body text, 1 a scaled image loaded from the
 * mSmsBody path, and 2 an audio file played through MediaPlayer. Playback state lives in
 * mAudioOpen and mMediaPlayer. onStop pauses the player, onStart resumes it, and closeAudioPlayer
 * releases it. A proximity sensor listener is registered only while audio plays. A context menu
 * offers copy and forward of the body.
 */
package com.weibo.messenger.view.wish;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.DBConst;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.AbstractView;
import com.weibo.messenger.view.FavoritesView;
import com.weibo.messenger.view.SingleChatsBox;

import java.io.IOException;
import java.util.ArrayList;

public class WishReceiveView extends AbstractView{
	private static final String TAG = "WishReceiveView";
	/**
	 * Holds this activity itself, assigned in onCreate, and is used as the Context for intents,
	 * resources and helper calls, including from anonymous listeners.
	 */
	private WishReceiveView mContext = null;
	private static final int IMAGE_WIDTH = 120;
	
	public ImageView image_avatar_mask;
	public Button btn_reply,btn_confirm;
	public RelativeLayout rl_sms, rl_image, rl_audio,rl_wish_back;
	public  RelativeLayout mAudioBgRL;
	public Button btn_audio;
	public TextView tv_name,tv_avater_file;
	public TextView tv_sms;
	public TextView tv_image_subject;
	public ImageView iv_image;
	public ImageView iv_audio;
	public TextView tv_duration;
	/**
	 * The avatar file, signature and gender are filled only by the inbox query, and each cursor
	 * row overwrites them, so the last row's values are shown.
	 */
	public String avatar_mask;
	public String avatersingnature;
	public int gender;
	/**
	 * Display names collected from the query cursor. The inbox view uses entry 0 for the title and
	 * the reply target, and the outbox view joins several entries into one line.
	 */
	public ArrayList<String> name = new ArrayList<String>();
	public ImageView btn_message;
	public ImageView btn_back;
	public ImageView btn_r_playaudio;   
	private TextView tv_people_contact;
	private ImageView mGenderIV;
	
	private String mSmsBody;
	private String mSmsSubject;
	/**
	 * 0, 1 or 2 select the text, image or audio panel, the context menus registered and the menu
	 * resource inflated. Other values leave all three panels at their layout defaults.
	 */
	private int mSmsProtocol;
	/**
	 * Only 1 selects the inbox view. Any other value selects the outbox view, and a missing extra
	 * defaults to 1.
	 */
	private int mSmsType;
	private long mSmsId = 0;
	private String[] mMembersIdList;
	/**
	 * Checked against the literal 1 before sending the mark-read broadcast, then set to
	 * DBConst.READ so a second audio play in the same visit does not broadcast again.
	 */
	private int mSmsRead;
	private AudioManager am;
	private MediaPlayer mMediaPlayer;
	/**
	 * True only between a successful start in playAudio and the next closeAudioPlayer. The
	 * lifecycle methods test it before touching the player.
	 */
	private boolean mAudioOpen;
	private ClipboardManager mClipboard;
	
	/**
	 * Guard flag so register and unregister each reach the SensorManager once per play session,
	 * however often they are called.
	 */
	private Boolean mIsSensorListenerRegistered = false;
	private SensorManager mSensorManager;
    private Sensor mProximity;
    private static final int MAX_NAME_TO_DISPLAY = 10;
    
    // the same instance must be passed to register and unregister
    private final SensorEventListener mSensorListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {

		}
	};
    
    /**
     * The "Background" extra minus one, so the extra is one-based: Background=3 gives index 2 and
     * style_3. A missing extra gives -1, which the index clamp turns into 0.
     */
    private long mBackId = 0;
    private int[] mInputBackId = {R.drawable.style_1,R.drawable.style_2,R.drawable.style_3,R.drawable.style_4};
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
    	// Key code 227 is swallowed by returning true so the base class never sees its release.
    	// Every other key goes to super.
    	if (event.getKeyCode() == 227) {
    		return true;
    	}
    	
    	return super.onKeyUp(keyCode, event);
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState); 
		 
		 Intent intent = getIntent();
		 mContext = this;
		 mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		 am = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
	     mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		 // Defaults when extras are absent: id 0, protocol 0 (text), type 1 (inbox) and read state
		 // DBConst.READ. Address, body and subject stay null.
		 mSmsId = intent.getLongExtra("SmsId", 0);
		 mMembersIdList = intent.getStringArrayExtra("SmsAddress");
		 mSmsProtocol = intent.getIntExtra("SmsProtocol", 0);
		 mSmsBody = intent.getStringExtra("SmsBody");
		 mSmsSubject = intent.getStringExtra("SmsSubject");
		 mSmsType = intent.getIntExtra("SmsType", 1);
		 mSmsRead = intent.getIntExtra("SmsRead", DBConst.READ);
		 mBackId = intent.getLongExtra("Background", 0)-1;
		 
		 mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		 MyLog.d(TAG, "mSmsProtocol " + mSmsProtocol);
		 // Must run after every extra is read, because both layouts branch on mSmsType and
		 // mSmsProtocol and read the body and member ids.
		 showWholeThreadView();
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	UIUtil.serviceStopped(mContext);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    @Override
	public void onStart() {
    	super.onStart();
    	// Resumes a player that onStop paused. The player object survives between the two calls,
    	// so playback continues from where it stopped.
    	if (mAudioOpen && mMediaPlayer != null) {
    		regiseterSensorListener();
    		mMediaPlayer.start();
    	}
	}

    @Override
	public
	void onStop() {
    	// Pauses rather than releases the player, so onStart can resume it. The sensor is
    	// unregistered while the activity is hidden.
    	if (mAudioOpen && mMediaPlayer != null) {
    		mMediaPlayer.pause();
    		unregisterSensorListener();
    	}
    	super.onStop();
	}

    @Override
	public void onDestroy() {
    	// Releases the player and unregisters the sensor before the activity is torn down.
    	closeAudioPlayer();
    	super.onDestroy();
	}

	private void setWishSmsViewId(){
		rl_sms = (RelativeLayout)findViewById(R.id.rl_sms);
		rl_image = (RelativeLayout)findViewById(R.id.rl_image);
		rl_audio = (RelativeLayout)findViewById(R.id.rl_audio);
		
		mAudioBgRL = (RelativeLayout)findViewById(R.id.rl_audio_bg);
		mAudioBgRL.setBackgroundResource(UIUtil.getRandomWishAudioBackground());
		tv_image_subject = (TextView)findViewById(R.id.tv_image_subject);
		iv_image = (ImageView)findViewById(R.id.iv_image);
		tv_sms = (TextView)findViewById(R.id.tv_sms);
		iv_audio = (ImageView)findViewById(R.id.iv_audio_icon);
		// The play icon starts empty. changeAudioPlayIcon switches it to the stop image while
		// audio plays and clears it again afterwards.
		iv_audio.setImageResource(0);
		tv_duration =(TextView)findViewById(R.id.tv_duration);
		
    	// Context-menu registration follows the protocol: the text panel for 0, the image (plus
    	// the text panel when a subject exists) for 1, and the audio panel for 2.
    	switch (mSmsProtocol) {
			case 0:
				registerForContextMenu(rl_sms);
				break;
			case 1:
				if(mSmsSubject != null) {
					registerForContextMenu(rl_sms);
				}
				registerForContextMenu(iv_image);
				break;
			case 2:
				registerForContextMenu(rl_audio);
				break;
    	}
    
    	iv_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIUtil.openImageViewer(mContext, mSmsBody, mSmsSubject);
			}
		});
    	
    	// Toggles playback. When nothing is playing it starts mSmsBody as an audio file and, for
    	// an unread inbox wish, marks it read. A second tap closes the player. A null body makes
    	// the tap do nothing.
    	rl_audio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyLog.d(TAG, "play audio");
				if(mSmsBody != null) {
					if(!mAudioOpen) {
						playAudio(mSmsBody);
						if(mSmsRead != 1) {
							if(mSmsType == 1) {
								//in box
								markWishAsRead(mSmsId);
								mSmsRead = DBConst.READ;
							}
						}
					}
					else {
						closeAudioPlayer();
					}
				}
			}
		});
    	
    	// Returns false so the long press is not consumed and can still reach the context menu
    	// registered on the audio panel.
    	iv_audio.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return false;		
			}
		});
	}
	

	private void showInBoxView() {
		// Text and image wishes are marked read as soon as the inbox view opens. Audio wishes are
		// marked read only when first played, in the audio click handler.
		if(mSmsProtocol != 2) {
			  if(mSmsRead != 1) {
				 markWishAsRead(mSmsId);
			 }
		}
		    // The member id array supplies the selection arguments for the single weiboid
		    // placeholder.
		    Cursor cur =WeiyouService.mTabCollection.weiFavsTable.query(
		    		null,
		    		"weiboid=?",
		    		mMembersIdList,
		    		null
		    		);
		    cur.moveToFirst();
			while( !cur.isAfterLast() ){
				// The remark is preferred as the display name, and the nick is used when the
				// remark is null or empty.
				name.add(TextUtils.isEmpty( cur.getString(cur.getColumnIndex("remark"))) ? cur.getString(cur.getColumnIndex("nick"))
						:cur.getString(cur.getColumnIndex("remark")));
				avatersingnature = cur.getString( cur.getColumnIndex("signature"));
				avatar_mask = cur.getString( cur.getColumnIndex( "avatarlocalfile" ) );
				gender = cur.getInt(cur.getColumnIndex("gender"));
				cur.moveToNext();
			}
			cur.close();
		
		// The layout must be set after the data is gathered and before setWishSmsViewId, because
		// findViewById needs the inflated layout.
		setContentView(R.layout.main_friendsinfromention);
		setWishSmsViewId();

		rl_wish_back = (RelativeLayout)findViewById(R.id.rl_wish_back);
        // Uses mBackId as the index only when it lies within 0..3 for the four styles. Any other
        // value, including -1 from a missing extra, falls back to style_1.
        rl_wish_back.setBackgroundResource(mInputBackId[(int)(mBackId < mInputBackId.length && mBackId >= 0 ? mBackId : 0)]);
		
		tv_name = (TextView)findViewById(R.id.tv_name);
		tv_avater_file = (TextView)findViewById(R.id.tv_avaterfile);
		// Requires at least one cursor row, since name.get(0) is read unconditionally here and in
		// the reply handler.
		tv_name.setText(name.get(0));
		tv_avater_file.setText(avatersingnature);
    	btn_r_playaudio = (ImageView)findViewById(R.id.iv_audio);
		
		btn_confirm = (Button)findViewById(R.id.btn_left);
		btn_reply = (Button)findViewById(R.id.btn_right);
		image_avatar_mask = (ImageView)findViewById(R.id.image_avatar);
		
		image_avatar_mask.setImageBitmap(BitmapUtil.getAvatarBitmap(avatar_mask, mContext, gender));
	    mGenderIV = (ImageView)findViewById(R.id.iv_gender_icon);
	    UIUtil.setGenderView(gender, mGenderIV);
		
        switch (mSmsProtocol) {
        case 0:
        	 rl_sms.setVisibility(View.VISIBLE);
        	 rl_image.setVisibility(View.GONE);
        	 rl_audio.setVisibility(View.GONE);
        	 tv_sms.setText(StringUtil.translateToEditable(mSmsBody,mContext,UIUtil.getPixel(15,mContext)));
            break;
        case 1:
	           rl_sms.setVisibility(View.GONE);
		       rl_image.setVisibility(View.VISIBLE);
		       rl_audio.setVisibility(View.GONE);
		       // Width and height limits both come from IMAGE_WIDTH, so the image is scaled to fit
		       // a square box.
		       int maxW = UIUtil.getPixel(IMAGE_WIDTH, mContext);
	           int maxH = UIUtil.getPixel(IMAGE_WIDTH, mContext);
	           Bitmap bitmap = BitmapUtil.scaleImage(mSmsBody, maxW, maxH);
	           iv_image.setImageBitmap(bitmap);
	           tv_image_subject.setText(StringUtil.translateToEditable(mSmsSubject,mContext,UIUtil.getPixel(15,mContext)));
	       break;  
        case 2:
        	    rl_sms.setVisibility(View.GONE);
	            rl_image.setVisibility(View.GONE);
	            rl_audio.setVisibility(View.VISIBLE);
		        int duration = UIUtil.getFileDuration(2, mSmsBody);
	            // Appends a double-quote mark to the duration value, for example 7 becomes 7".
	            tv_duration.setText(new StringBuilder(String.valueOf(duration)).append("\"").toString());
			 break;
      }
        
		 btn_confirm.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			onBackPressed();		
		}
		});
	
		btn_reply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reply opens a chat with the first member, using protocol 0, and finishes this
				// activity.
				openWholeThreadView(name.get(0), mMembersIdList[0], 0);
			}
		});	
	}
	
	
	private void showOutBoxView() {
		// The outbox view needs only names, taken with the same remark-or-nick rule as the inbox
		// view.
		Cursor cur = WeiyouService.mTabCollection.getNameAndAvatars(mMembersIdList);
		 cur.moveToFirst();
		 while( !cur.isAfterLast() ){
			  name.add(TextUtils.isEmpty(cur.getString(cur.getColumnIndex( "remark"))) ? cur.getString(cur.getColumnIndex("nick"))
						:cur.getString(cur.getColumnIndex("remark")));
				cur.moveToNext();
			 }
			 cur.close();
		 
		setContentView(R.layout.main_wishes_view);
		setWishSmsViewId();
		
		rl_wish_back = (RelativeLayout)findViewById(R.id.rl_wish_back);
        rl_wish_back.setBackgroundResource(mInputBackId[(int)(mBackId < mInputBackId.length && mBackId >= 0 ? mBackId : 0)]);
        
		btn_message = (ImageView)findViewById(R.id.bt_right);
		btn_back = (ImageView)findViewById(R.id.bt_left);
		tv_people_contact = (TextView)findViewById(R.id.tv_allcontactPeople);

		String allcontactPeople = "";
		// Joins names with "、", for example A, B and C give "A、B、C". Because the condition uses
		// <=, indices 0 through MAX_NAME_TO_DISPLAY are included, which allows up to eleven names.
		for (int i = 0; i< name.size() && i <= MAX_NAME_TO_DISPLAY; i++) {
			String prefix = "、";
			if (i ==0 ) {
				prefix = "";
			}
			// StringUtil.parseNull is applied to each name before it is appended.
			allcontactPeople += prefix + StringUtil.parseNull(name.get(i));
		}
		
		tv_people_contact.setText(String.format(mContext.getString(R.string.sendto_someone_detail), allcontactPeople));
        switch (mSmsProtocol) {
        case 0:
        	 rl_sms.setVisibility(View.VISIBLE);
        	 rl_image.setVisibility(View.GONE);
        	 rl_audio.setVisibility(View.GONE);
        	 tv_sms.setText(StringUtil.translateToEditable(mSmsBody,mContext,UIUtil.getPixel(15,mContext)));
            break;
        case 1:
	            rl_sms.setVisibility(View.GONE);
		        rl_image.setVisibility(View.VISIBLE);
		        rl_audio.setVisibility(View.GONE);
		        int maxW = UIUtil.getPixel(IMAGE_WIDTH, mContext);
	            int maxH = UIUtil.getPixel(IMAGE_WIDTH, mContext);
	            Bitmap bitmap = BitmapUtil.scaleImage(mSmsBody, maxW, maxH);
	            iv_image.setImageBitmap(bitmap);
	            tv_image_subject.setText(StringUtil.translateToEditable(mSmsSubject,mContext,UIUtil.getPixel(15,mContext)));
	       break;  
        case 2:
        	    rl_sms.setVisibility(View.GONE);
	            rl_image.setVisibility(View.GONE);
	            rl_audio.setVisibility(View.VISIBLE);
		        int duration = UIUtil.getFileDuration(2, mSmsBody);
	            tv_duration.setText(new StringBuilder(String.valueOf(duration)).append("\"").toString());
			 break;
      }
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		btn_message.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the whole member id array so WishMembersView can list every recipient.
				// The WishReceive flag marks where the call came from.
				Intent intent = new Intent(mContext.getApplicationContext(),WishMembersView.class);
				MyLog.d(TAG, "length "+mMembersIdList.length + "  "+mMembersIdList.toString());
				intent.putExtra("UserWeiboId", mMembersIdList);
				intent.putExtra("WishReceive", true);
				mContext.startActivity(intent);
			}
		});
	}
	
	private void showWholeThreadView() {
		if(mSmsType == 1) {
			showInBoxView();
		} else {
			showOutBoxView();
		}
	}
	
	
	protected void changeAudioPlayIcon(){
		final ImageView iv_audio = (ImageView)findViewById(R.id.iv_audio_icon);
		// Looks the icon up again instead of using the iv_audio field, and shows the stop image
		// only while mAudioOpen is true. Resource 0 clears the image.
		iv_audio.setImageResource(mAudioOpen ? R.drawable.mic_stop_btn : 0);
	}
	
	private void markWishAsRead(long id) {
		// Marks the wish read indirectly by broadcasting to the "weiyouUserLogInAndOut" receiver
		// with action type 18, thread category 2 and the message id.
		Intent intent = new Intent("weiyouUserLogInAndOut"); 
		intent.putExtra("ActionType", 18);
		intent.putExtra("ThreadCategory", 2);
		intent.putExtra("SmsId", id);
		mContext.sendBroadcast(intent); 
	}
	
	private void playAudio(String filePath) {
		try {
			regiseterSensorListener();
			
			// Any earlier player is released first, so only one MediaPlayer exists at a time.
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
            } 		
			
		    mMediaPlayer = new MediaPlayer();
		    mMediaPlayer.reset();
		    mMediaPlayer.setDataSource(filePath);
		    
		    // An explicit player volume is set only when the music stream volume is 0. Otherwise
		    // the player keeps its default volume.
		    int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		    if(volume == 0) {
		    	mMediaPlayer.setVolume(volume, volume);
		    }
		    
		    // When the clip ends naturally, the player is released, the sensor unregistered and
		    // the icon reset, exactly as on a manual stop.
		    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		         public void onCompletion(MediaPlayer arg0) {
		             closeAudioPlayer();   
		   
		         }
		    });
		    // prepare runs synchronously. If it or setDataSource throws IOException, the error is
		    // only logged and mAudioOpen stays false.
		    mMediaPlayer.prepare();
		    mMediaPlayer.start();
		    mAudioOpen = true;
		    changeAudioPlayIcon();
		} catch (IOException e) {
			MyLog.e(TAG, "playAudio prepare() failed", e);
		}
	}
	
	/**
	 * Can be called repeatedly. After the first call, the sensor guard flag and the null check
	 * leave only the flag and icon reset.
	 */
	private void closeAudioPlayer() {
		unregisterSensorListener();
		mAudioOpen = false;
		if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
		changeAudioPlayIcon();
	}
	
	private void unregisterSensorListener() {
		if(mIsSensorListenerRegistered){
			mIsSensorListenerRegistered = false;
			mSensorManager.unregisterListener(mSensorListener);
			
		}
	}
	
	private void regiseterSensorListener() {
		if(!mIsSensorListenerRegistered){
			mIsSensorListenerRegistered = true;
			mSensorManager.registerListener(mSensorListener, mProximity, SensorManager.SENSOR_DELAY_UI);
			
		}
	}

    @Override
    public void onBackPressed() {
		  // Only audio wishes hold a player, so only they need releasing before leaving.
		  if(mSmsProtocol == 2) {
			  closeAudioPlayer();
		  } 
		  super.onBackPressed();
  }
	
	private void openWholeThreadView(String name, String weiId, int protocol) {
		MyLog.d(TAG, "openWholeThreadView "+ name +" " + weiId);
		Intent intent = new Intent(mContext.getApplicationContext(), SingleChatsBox.class);
		// REORDER_TO_FRONT brings an existing chat activity forward instead of stacking a new one.
		// This view then finishes so it is not left behind the chat.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("name", name);
		intent.putExtra("phoneno", weiId);
		intent.putExtra("SmsProtocol", protocol);
		startActivity(intent);

		mContext.finish();
	}
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		// The text protocol uses the chat menu, and image and audio use the attachment menu. Both
		// must contain item_remove_sms, because the lookup result below is used without a null
		// check.
		inflater.inflate(mSmsProtocol == 0 ? R.menu.chats_context_menu : R.menu.wish_chatsattach_context_menu, menu);

		menu.setHeaderTitle(R.string.menu_operation);
		
		//remove the delete item
		MenuItem deleteItem = menu.findItem(R.id.item_remove_sms);
		deleteItem.setVisible(false);
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.item_copy:
			// Copies mSmsBody as is. For image and audio wishes this is the file path that the
			// display and playback code read.
			mClipboard.setText(mSmsBody);
			break;

		case R.id.item_forward: {
			Intent intent = new Intent(mContext, FavoritesView.class);
			intent.putExtra("SmsBody", mSmsBody);
			intent.putExtra("SmsProtocol", mSmsProtocol);
			intent.putExtra("Title", mContext.getText(R.string.forward_to_fav));
			mContext.startActivity(intent);
			}
			break;
			
		case R.id.item_forward_attachment:
			// Handled only when the item's title equals the menu_forward string. Otherwise control
			// falls through to default, because the break sits inside the if.
			if(item.getTitle().equals(mContext.getText(R.string.menu_forward))) {
				Intent intent = new Intent(mContext, FavoritesView.class);
				intent.putExtra("SmsBody", mSmsBody);
				intent.putExtra("SmsProtocol", mSmsProtocol);
				intent.putExtra("Title", mContext.getText(R.string.forward_to_fav));
				intent.putExtra("SmsSubject", mSmsSubject);
				mContext.startActivity(intent);
				break;
			}
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onSearchRequested() {//no search input here
		return false;
	}

}
