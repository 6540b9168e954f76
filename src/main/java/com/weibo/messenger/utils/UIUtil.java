/*
 * Static helpers shared by the app's screens and service, grouped loosely by concern. Display
 * helpers convert dp to pixels and pick sizes by screen density. File helpers build paths under
 * external storage, using two-level folders derived from an MD5 of the file name, and write or
 * move attachments into them. Intent helpers open pickers, the camera and viewers, and send
 * broadcasts carrying an "ActionType" extra. Alert helpers play sounds and vibrate only inside a
 * stored hour window. Shared static state is limited to two reused MediaPlayers and
 * sLastBackgroundBitmap, which getBackground sets. Several methods read
 * WeiyouService.mTabCollection and assume it is already non-null.
 */
package com.weibo.messenger.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.listener.MyMediaScannerClient;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.view.OperatePictureActivity;
import com.weibo.messenger.view.POIIntroduceView;
import com.weibo.messenger.view.POISettingView;
import com.weibo.messenger.view.PictureGalleryView;
import com.weibo.messenger.view.PictureGalleryViewTemp;
import com.weibo.messenger.view.PictureViewer;
import com.weibo.messenger.view.SelectBackground;
import com.weibo.messenger.view.TopicGroupIntroduceView;
import com.weibo.messenger.view.TopicGroupSettingView;
import com.weibo.messenger.view.component.BackgroundView;
import com.weibo.messenger.view.cropimage.Util;
import com.weibo.messenger.view.video.VideoViewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class UIUtil {
	static final String TAG ="UIUtil";
	/**
	 * Request codes for startActivityForResult. Some values repeat (PICK_IMAGE and TAKE_VIDEO are
	 * both 1, PICK_VIDEO and UNINSTALL_PLUGIN_FINISH are both 10), so an onActivityResult handler
	 * can only tell apart the codes that its own activity launched.
	 */
	public static final int TAKE_CAMERA =0;
	public static final int TAKE_VIDEO = 1;
	public static final int PICK_IMAGE = 1;
	public static final int PICK_FAVORITE = 2;
	public static final int TAKE_PICTURE = 3;
	public static final int GET_AVATAR = 4;
	public static final int DOODLE = 4;
	public static final int PREVIEW_IMAGE = 5;
	public static final int SELECT_BUDDY = 6;
	public static final int EXIT_PARENT = 7;
	public static final int SCROLL_BACK = 8;
	public static final int ADD_WISH_BUDDY = 9;
	public static final int UNINSTALL_PLUGIN_FINISH = 10;
	public static final int PICK_VIDEO = 10;
	public static final int SELECT_NONE = 11;
	public static final int PICK_IMAGE_OR_VIDEO = 11;
	public static final int SELECT_VIDEO_OR_PHOTO = 2;
	public static final int CHOOSE_COUNTRY = 12;
	public static final int CROP_IMAGE = 13;
	public static final int REFRESH_VIEW = 14;
	public static final int FILTER_PICTURE = 15;
	public static final int DOWNLOAD_IMAGE = 16;
	public static final int SELECT_BACKGROUD_FINISH = 17;
	public static final int DOODLE_FINISIH = 18 ;
	public static final int DOWNLOAD_IMAGES = 19;
	public static final int TALKBACK = 3;
	
	
	
 	public static final String AVATAR_SMALL_SIZE ="50";
	public static final String AVATAR_BIG_SIZE ="180";
	public static final float FACIAL_WIDTH = 15;
	public static final float IMAGE_WIDTH_IN_INPUTBOX = 48;
	public static final float IMAGE_HEIGHT_IN_INPUTBOX = 48;
	public static final float MIN_IMAGE_RATIO = (float)0.35;
	public static final float FACIAL_WIDTH_CHATBOX = 20;
	public static final float FIXED_IMAGE_HEIGHT = 800;
	public static final float FIXED_IMAGE_WIDTH = 600;
	
	/**
	 * Byte thresholds: 200 KiB = 204800, 80 KiB = 81920, 20 KiB = 20480, 70 KiB = 71680.
	 */
	static final int MAX_SIZE = 200 * 1024;
	static final int MIDDLE_SIZE = 80 * 1024;
	static final int MIN_SIZE = 20 * 1024;
	static final int MAX_SIZE_BIGGER = 70 * 1024;

	public static int AVATAR_WIDTH = 120;
	
	public boolean isUploadImage = false;
	public static int ROUND_CORNER_RADIUS = 8;
	public static int ANIMATION_SPEED = 200;
	public static final float THREAD_IMAGE_WIDTH = 80;
	public static final float FAVORITES_IMAGE_WIDTH = 44;
	public static final int THREAD_IMAGE_MARGIN = 2;
	/**
	 * One player is shared by the three perform*Sound methods. Each of them calls reset() on it
	 * first, so starting a new alert stops any alert that is still playing.
	 */
	private static MediaPlayer mediaPlayer = null;
	/**
	 * Kept apart from mediaPlayer so that getFileDuration, which resets its player, never
	 * interrupts an alert sound that is playing.
	 */
	private static MediaPlayer measureMediaPlayer = null; 
	/**
	 * Holds the last bitmap that getBackground applied, so it stays referenced after the view
	 * changes.
	 */
	public static Bitmap sLastBackgroundBitmap = null;
	
	/**
	 * Rounds dp times display density to the nearest pixel by adding 0.5 before truncating. For
	 * example, 15 dp at density 1.5 gives 22.5 + 0.5 = 23 px.
	 */
	public static int getPixel(float dp, Context mContext)
    {
                  Resources resources = mContext.getResources();
                  float scale = resources.getDisplayMetrics().density;
                  int pixel = (int) (dp * scale + 0.5f);
                  return pixel;
    }


	
	/**
	 * Pool of three drawable ids that getRandomWishAudioBackground picks from at random.
	 */
	private static int [] audioBack = {
			R.drawable.voice_style_1,R.drawable.voice_style_2,R.drawable.voice_style_3
	};
	
	/**
	 * Low-density screens get 5 emoticon columns; every other density keeps the default of 6.
	 */
	public static int getEmoticonColumnNumber(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int columns = 6;
		switch(dm.densityDpi)
		{
		case DisplayMetrics.DENSITY_LOW:
			columns = 5;
			break;
		default:
		    break;
		}
		return columns;
	}
	
	/**
	 * Returns a dimension resource in pixels, already scaled by getDimension. Low and medium
	 * density use their own entries; high density and every other density, including higher ones,
	 * fall to the hdpi entry. The initial 16 is overwritten on every path.
	 */
	public static float getMessagePixelTextSize(Context context)
	{
		 MyLog.d(TAG ,"Desity dpi "+context.getResources().getDisplayMetrics().densityDpi);
		 float text_size = 16;
		 switch(context.getResources().getDisplayMetrics().densityDpi)
		 {
		 case DisplayMetrics.DENSITY_LOW:
			 text_size = context.getResources().getDimension(R.dimen.text_size_ldpi);
			 break;
		 case DisplayMetrics.DENSITY_MEDIUM:
			 text_size = context.getResources().getDimension(R.dimen.text_size_mdpi);
			 break;
		 case DisplayMetrics.DENSITY_HIGH:
		 default:
			 text_size = context.getResources().getDimension(R.dimen.text_size_hdpi);
			 break;
		 }
	
		 return text_size;
	}
	
	/**
	 * Renders the drawable at its intrinsic size into a new bitmap. The drawable must report a
	 * positive intrinsic width and height, or createBitmap cannot build the bitmap.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
	    int w = drawable.getIntrinsicWidth();
	    int h = drawable.getIntrinsicHeight();
	    
	    // Non-opaque drawables get ARGB_8888 so their alpha is kept. Opaque ones use RGB_565,
	    // which needs 2 bytes per pixel instead of 4.
	    Bitmap bitmap = Bitmap.createBitmap(w, h,
            drawable.getOpacity() != PixelFormat.OPAQUE ? 
            Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
	    
	    Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0, 0, w, h);
	    drawable.draw(canvas);
	    
	    return bitmap;
	}
	
	public static int getDensityDpi(Context context)
	 {
		 DisplayMetrics dm = context.getResources().getDisplayMetrics();
		 int density = dm.densityDpi;
		 return density;
	 }

	 
		/**
		 * Returns the magnitude of the velocity, so a negative fling speed such as -800 becomes
		 * 800.
		 */
		public static float estimateFlingDistance(float vy)
		{		
			if (vy < 0) return -vy;
			else return vy;
		}
		
		
		/**
		 * Sets a saturation matrix on the view itself: 0 renders grayscale and 1 leaves the
		 * colours unchanged. The avatarid argument does not affect the result.
		 */
		public static void setGrayColorFilter(ImageView image_icon, float saturation, long avatarid)
		{
			ColorMatrix cMatrix = new ColorMatrix();
			cMatrix.setSaturation(saturation);
			
			image_icon.setColorFilter(new ColorMatrixColorFilter(cMatrix));
		}
		
		/**
		 * Saturation is reduced to two outcomes. Any value below 1 gives saturation 0.1 with alpha
		 * 200; 1 or more gives full colour with alpha 255. The filter and alpha live on the
		 * drawable, so the returned bitmap pixels themselves are not changed.
		 */
		public static Bitmap setGrayColorFilter(BitmapDrawable bd, float saturation)
		{
			ColorMatrix cMatrix = new ColorMatrix();
			cMatrix.setSaturation(saturation < 1 ? 0.1f :1.0f);
			
			bd.setColorFilter(new ColorMatrixColorFilter(cMatrix));
			
			bd.setAlpha(saturation < 1 ? 200 : 255);
			
			return bd.getBitmap();
					
		}
		
		public static void setGrayColorFilter(ImageView image_icon, float saturation, String avatarfile)
		{
		}
		
	
	

	 
	/**
	 * Writes one chunk of a received attachment and returns its absolute path, or null on any
	 * failure. An offset of 0 or less truncates the file and starts over. A positive offset
	 * appends only when the file's current length equals that offset, so chunks must arrive in
	 * order. For example, after 4096 bytes an offset of 4096 appends, while an offset of 8192 is
	 * logged and rejected.
	 */
	public static String saveAttachmentPieces(byte[] data, String filename, long offset)
	{	   	
		      String s = null;
		      try
		      {
		    	// The folder comes from the MD5 of the file name, so every chunk of the same name
		    	// lands in the same folder.
		    	File path = new File(Environment.getExternalStorageDirectory(),getMD5FolderString(filename)); 
				path.mkdirs();
				FileUtil.createNoMediaFile(path);
				File attfile = new File(path, filename);
				
				// A name that contains separators or ".." could resolve outside the hashed folder.
				// Such a name is refused before any bytes are written.
				if(!isInsideFolder(path, attfile))
				{
					MyLog.e(TAG, "Attachment name outside of folder "+filename);
					return s;
				}
				
				boolean append = offset > 0 ? true: false;
				
				long size = attfile.length();
				
				// On a mismatch nothing is written and s stays null, so the caller sees a failure.
				if(append && size != offset)
				{
					MyLog.e(TAG, "Attachment disorder! size "+size+" offset " +offset);
					ErrLog.getInstance().d(TAG, "Attachment disorder! size "+size+" offset " +offset);
				}
				else
				{ 
					MyLog.d(TAG, (append ? "Append": "Receive")+" to file "+attfile.getName());
				
				  // The append flag chosen above decides between truncating and appending, which
				  // is what makes the offset check meaningful.
				  FileOutputStream fout = new FileOutputStream(attfile,append);
				  fout.write(data);
				  fout.flush();
				  fout.close();
				  s = attfile.getAbsolutePath();
				}
				
		      }catch(Throwable e)
		      {
		    	  MyLog.e("ExternalStorage", "Error writing attachment ", e);
		      }
		      return s;
	}
	
	/**
	 * Compares canonical paths, so "..", "." and symlinks are resolved first. A separator is added
	 * to the base before the prefix test, so "/x/ab/f" is not taken to be inside "/x/a".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	

	public static void scanFile(Context context, String path, boolean ifShowAfterComplete) {		
		MyMediaScannerClient client = new MyMediaScannerClient(path, "image/*", context);
		
		MediaScannerConnection msc = new MediaScannerConnection(context, client);
		
		client.setMediaScannerConnection(msc);
		
		client.setCompleteDisplay(ifShowAfterComplete);
		
		msc.connect();	
		
	}
	
	public static boolean checkNeedDownload(String body)
	{
		  String head = "http://";
		  
		  return body.length() < head.length() ? true : body.substring(0, head.length()).equals(head);
	}
	
	/**
	 * Decodes the file only to prove that it is a readable image, then frees the bitmap straight
	 * away. The viewer opens only when decoding succeeded; otherwise the call does nothing.
	 */
	public static void openImageViewer(Context context, String path, String subject)
	{
		Bitmap bmp = BitmapUtil.loadBitmapFromFilePath(path);
		
		if(bmp != null)
		{
			bmp.recycle();
			
		Intent intent = new Intent(context.getApplicationContext(), PictureGalleryView.class);  
        intent.putExtra("PATH", path);
        intent.putExtra("mode", 0);
        intent.putExtra("SmsSubject", StringUtil.parseNull(subject));
                
        context.startActivity(intent);
		}
	}
	
	/**
	 * Uses the same decode check as openImageViewer, but opens PictureViewer. The SmsProtocol
	 * extra is the constant 4 rather than the protocol argument.
	 */
	public static void openDoodleViewer(Context context, String path, Integer protocol, String subject)
	{
		Bitmap bmp = BitmapUtil.loadBitmapFromFilePath(path);
		
		if(bmp != null)
		{
			bmp.recycle();
			
		Intent intent = new Intent(context.getApplicationContext(), PictureViewer.class);  
        intent.putExtra("PATH", path);
        intent.putExtra("mode", 0);
        intent.putExtra("SmsSubject", StringUtil.parseNull(subject));
        intent.putExtra("SmsProtocol", 4);
        context.startActivity(intent);
		}
	
   } 
	
	/* select picture from common native photo albums */
	public static void selectPictureFromAlbum(Activity activity)
	{
		// Picks from the internal media store; the result returns under PICK_IMAGE.
		Intent i = new Intent( 
                Intent.ACTION_PICK, 
                android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);         
	    i.setType("image/*"); 
		activity.startActivityForResult(i, PICK_IMAGE);

	}
	
	public static void selectVideoFromAlbum(Activity activity)
	{
		// The result returns under PICK_VIDEO.
		Intent i = new Intent( 
                Intent.ACTION_PICK, 
              android.provider.MediaStore.Video.Media.INTERNAL_CONTENT_URI);           
	    i.setType("video/*"); 
		activity.startActivityForResult(i, PICK_VIDEO);
	}
	
	public static void selectVideoAndPhotoFromAlbum(Activity activity)
	{
		// Queries the image store with a combined MIME type string; the result returns under
		// PICK_IMAGE_OR_VIDEO.
		Intent i = new Intent( 
                Intent.ACTION_PICK, 
                android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);   
	    i.setType("image/* video/*"); 
		activity.startActivityForResult(i, PICK_IMAGE_OR_VIDEO);
	}
	
	/* get thumb file uri */
	public static Uri getThumbUri()
	{
		return Uri.fromFile(getThumbFile());	
	}
	
	
	/* get audio path*/
	public static String getAudioFilePathFromName(String name)
	{
	   
	   	   // Creates the audio folder if needed but not the file, so the returned path may not
	   	   // exist yet.
	   	   File path = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou audio"); 
	   	   path.mkdirs();
	   	   			
		   File f = new File(path,name);
		   
		   return f.getAbsolutePath();

	}	

	public static String getAudioTempFilePath()
	{
		   // Always returns the same fixed file name, so each new temporary recording replaces the
		   // previous one.
		   File path = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou audio"); 
	   	   path.mkdirs();
	   	   			
		   File f = new File(path, "cap_tmp.jpg.amr");
		   return f.getAbsolutePath();
	}
	
	

	/**
	 * Uses one fixed name inside its hashed folder and creates it if absent; an existing file is
	 * left as is. Returns null if the file cannot be created.
	 */
	public  static File getThumbFile()
	{
		File f = null;
		
		try{
		File path = new File(Environment.getExternalStorageDirectory(), getMD5FolderString("cap_tmp.jpg.jpg"));
		
		path.mkdirs();
		
	    f =new File(path,"cap_tmp.jpg.jpg");	
	    f.createNewFile();
		}catch(IOException e)
		{
			f = null;
		}
		return f;
	}

			
	/**
	 * In SimpleDateFormat a run of s letters means seconds padded to that width. At 14:05:07 this
	 * pattern therefore ends in "_1405000007".
	 */
	public static String  getDateString()
	{
		Date date =new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd_HHmmssssss");
	    return  dateFormat.format(date);   
	}
	/* create new file with date name */
	public static File createDateNameImageFile()
	{
		// The name has one-second resolution, so two calls within the same second resolve to the
		// same file. createNewFile then leaves the existing file in place and that same File is
		// returned.
		File f = null;
		
		try
		{
			Date date =new Date(System.currentTimeMillis());
			SimpleDateFormat dateFormat=new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
			File path = new File(Environment.getExternalStorageDirectory(),getMD5FolderString(dateFormat.format(date)+".png"));
	 	 
			path.mkdirs();
		
			f = new File(path, dateFormat.format(date)+".png");
			f.createNewFile();
		}
		catch(IOException e)
		{
			f = null;
		}
		return f;
	}
	
	/**
	 * Two-level folder from the hex MD5 of the input: characters 0–1 name the first level and 2–3
	 * the second. A hash starting "3fa2" gives ".../3f/a2". The hash string must be at least 4
	 * characters long.
	 */
	public static String getMD5FolderString(String convertString)
	{
		String md5String = StringUtil.generalMD5ByString(convertString);
		
		  return "weiyou/images/"+md5String.substring(0, 2)+"/"+md5String.substring(2, 4);
	}

	
	public static File createDoodleImageFile()
	{
		// Fixed name, so every doodle reuses and overwrites the same file in its hashed folder.
		File f = null;
		try
		{
			f = new File(Environment.getExternalStorageDirectory(),getMD5FolderString("mdoodleimage.jpg"));
			f.mkdirs();		
			
			f = new File(f,"mdoodleimage.jpg");
			f.createNewFile();
		}catch(IOException e)
		{
			f = null;
		}
		return f;
	}
	

	public static String getPhotoFileName() 
    {		
    	// Returns a bare file name with no folder, at second resolution, for example
    	// "IMG_20240101_120000.jpg".
    	Date date =new Date(System.currentTimeMillis());
    	SimpleDateFormat dateFormat= new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
    	
    	return  dateFormat.format(date)+".jpg";
	}
	
	public static String createDateFilePathForVideo()
	{
		// Returns the created file's absolute path, or null when creating the file throws an
		// IOException.
		String s = null;
		try
		{
			File path = new File(Environment.getExternalStorageDirectory(),"weiyou/weiyou video");
	    
			path.mkdirs();
		
	    	Date date =new Date(System.currentTimeMillis());
	    	SimpleDateFormat dateFormat= new SimpleDateFormat("'VIDEO'_yyyyMMdd_HHmmss");
		
			File f=new File(path,dateFormat.format(date)+".3gp");
		
			f.createNewFile();
		    s = f.getAbsolutePath();
		}
		catch(IOException e)
		{	
		}
		
		return s;
	}
	/**
	 * Returns null for a null video path. On SDK 7 or lower it returns an empty string, because
	 * ThumbnailUtils exists only from API level 8. Otherwise it returns the PNG thumbnail's path
	 * when both the micro thumbnail and the target file were obtained, and null when either is
	 * missing.
	 */
	@SuppressLint("NewApi")
	public static String  saveThumbnailToFile(String videoPath)
	{
		String defaultPath = "";
                String retPath = null;
		 if (videoPath != null)
         {
             if (Build.VERSION.SDK_INT > 7) 
             {
                 File saveFile = UIUtil.createDateNameImageFile();
                 Bitmap mBitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
                         MediaStore.Images.Thumbnails.MICRO_KIND);	
		if(mBitmap !=null && saveFile != null)
		{
                 try
                 {
                     FileOutputStream outStream = new FileOutputStream(saveFile);
                     mBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                     outStream.flush();
                     outStream.close();
                 } catch (Exception e)
                 {

                 }
                 retPath = saveFile.getAbsolutePath();
		}
                

             } else
             {
                 retPath = defaultPath;
             }
         }

		 return retPath;
	}
	
	
	
	
    
    
    
	public static void takeCamera(Activity activity)
	{
		// The camera writes the photo to a fixed cap_tmp.jpg in its hashed folder; the result
		// returns under TAKE_PICTURE, and the caller reads that same path.
		File path = new File(Environment.getExternalStorageDirectory(),getMD5FolderString("cap_tmp.jpg"));
	    
		path.mkdirs();
	
		File file = new File(path,"cap_tmp.jpg");
   	
		Uri outputFileUri = Uri.fromFile(file);
		
		MyLog.d(TAG, "Camera save uri "+outputFileUri.toString());
		
   	    Intent i = 
			      new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);   	    

		  i.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			activity.startActivityForResult(i, UIUtil.TAKE_PICTURE);
	}
	

	public static boolean isAvatarBitmapExists(String avatarfile)
	{
		// The single-character values "1" and "2" count as existing without touching the file
		// system; any other value is checked as a file path.
		if(avatarfile.length() == 1 && (avatarfile.equals(Integer.toString(1)) 
		   || avatarfile.equals(Integer.toString(2))))
		   {
			     return true;
		   }
		
		File file = new File(avatarfile);
		    return file.exists();		
	
	}

	
	public static void sendStatus2TabView(Context mContext, int status)
	{
		// Broadcast to refresh views, carrying the status and a fixed DataType of 2.
		Intent viewIntent = new Intent("weiyouViewRefresh");
		viewIntent.putExtra("ParStatus", status);
		viewIntent.putExtra("DataType", 2);
		mContext.sendBroadcast(viewIntent);
	}
	
	
	/**
	 * Plays a bundled raw sound on the notification stream, and does nothing when that stream's
	 * volume is 0. reset() must come before setDataSource because MediaPlayer only accepts a data
	 * source in its idle state. Any failure is printed and swallowed.
	 */
	public static void performMyNotificationSound(Context context)
	{
        try 
        {
        	AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.alert);
        	if(mediaPlayer == null) mediaPlayer = new MediaPlayer();
        	mediaPlayer.reset();
        	mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getDeclaredLength());
        
            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            int volume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            
            MyLog.d(TAG, "volumn "+volume);
            
            if (volume != 0) 
            {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    	public void onPrepared(MediaPlayer mp) {
                    	mediaPlayer.seekTo(0);
                    		mediaPlayer.start();
                    	}});
             }
        } catch (Throwable t) {
            t.printStackTrace();
        }
	}
	
	/**
	 * Same flow as performMyNotificationSound, using a different raw resource and the same shared
	 * player.
	 */
	public static void performSmsOverSound(Context context)
	{
        try 
        {
        	AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.smsoversound);
        	if(mediaPlayer == null) mediaPlayer = new MediaPlayer();
        	mediaPlayer.reset();
        	mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getDeclaredLength());
        
            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            int volume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            
            MyLog.d(TAG, "volumn "+volume);
            
            if (volume != 0) 
            {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    	public void onPrepared(MediaPlayer mp) {
                    	mediaPlayer.seekTo(0);
                    		mediaPlayer.start();
                    	}});
             }
        } catch (Throwable t) {
            t.printStackTrace();
        }
	}
	

	/**
	 * Plays the system's default notification ringtone through the shared player, again skipped
	 * when notification volume is 0.
	 */
	public static void performNotificationSound(Context context)
	{
        try 
        {
        	    Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        	    if(mediaPlayer == null) mediaPlayer = new MediaPlayer();
        	    mediaPlayer.reset();
                
                mediaPlayer.setDataSource(context, alert);
                final AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                
                MyLog.d(TAG, "volumn "+volume);
                
                if (volume != 0) 
                {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    mediaPlayer.prepare();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	                    @Override
	                    	public void onPrepared(MediaPlayer mp) {
	                    		mediaPlayer.seekTo(0);
	                    		mediaPlayer.start();
	                    	}});
                }
        } catch (Throwable t) {
                t.printStackTrace();
        }
	}
	

	/**
	 * Vibrates for 200 ms; the caller's app needs the VIBRATE permission.
	 */
	public static void performVibrate(Context context)
	{
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}
	

	/**
	 * Sound is allowed only while the current hour is inside the stored window [start, end), and
	 * then only if the NotificationSound preference is set, which defaults to true. The defaults
	 * of 0 and 24 cover every hour.
	 */
	public static boolean decideWhetherSoundIsOn(Context context)
	{
		boolean isInPeriod = false;
		boolean isSoundOn = false;
		SharedPreferences mPrefs = context.getSharedPreferences("PerfStatus",0);
		int startHour = mPrefs.getInt("NotifyTimeStart", 0);
		int endHour = mPrefs.getInt("NotifyTimeEnd", 24);
		int mHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

		if(endHour > startHour)
		{
			if(mHour >= startHour && mHour < endHour)
			{
				isInPeriod = true;
			}
			else
			{
				isInPeriod =false;
			}
		}
		else
		{
			// When end is not after start, the window wraps past midnight. With start 22 and end
			// 7, the hours 22–23 and 0–6 are inside; with start equal to end, every hour is
			// inside.
			if(mHour >= startHour && mHour < 24)
				isInPeriod = true;
			else if(mHour >= 0 && mHour < endHour)
				isInPeriod = true;
			else
				isInPeriod = false;
		}
		if(isInPeriod)
		{
			isSoundOn = mPrefs.getBoolean("NotificationSound", true);
		}	
		return isSoundOn;
	}
	
	/**
	 * Uses the same hour window as decideWhetherSoundIsOn, but NotificationVibrate defaults to
	 * false, so vibration stays off until it is enabled.
	 */
	public static boolean decideWhetherVibrateIsOn(Context context)
	{
		boolean isInPeriod = false ;
		boolean isVibrateOn = false;
		SharedPreferences mPrefs = context.getSharedPreferences("PerfStatus",0);
		int startHour = mPrefs.getInt("NotifyTimeStart", 0);
		int endHour = mPrefs.getInt("NotifyTimeEnd", 24);
		int mHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if(endHour > startHour)
		{
			if(mHour >= startHour && mHour < endHour)
			{
				isInPeriod = true;
			}
			else
			{
				isInPeriod = false;
			}
		}
		else
		{
			if(mHour >= startHour && mHour < 24)
				isInPeriod = true;	
			else if(mHour >= 0 && mHour < endHour)
				isInPeriod = true;
			else
				isInPeriod = false;
		}
		if(isInPeriod)
		{
			isVibrateOn = mPrefs.getBoolean("NotificationVibrate", false);
		}	
		return isVibrateOn;
	}
	
	/**
	 * Checks sound and vibration independently, so either one, both or neither may fire.
	 */
	public static void performNotification(WeiyouService mService)
	{
		boolean isSoundOn = UIUtil.decideWhetherSoundIsOn(mService);
		boolean isVibrateOn = UIUtil.decideWhetherVibrateIsOn(mService);
		
		
		if(isSoundOn)
		{
		 performMyNotificationSound(mService);
		}
		if(isVibrateOn)
		{
		 performVibrate(mService);
		}
	}
	
	/**
	 * True when filePath lies under the folder for its protocol and is not that folder's temporary
	 * file. The temporary name is cap_tmp.jpg for protocols 1, 3 and 4, and cap_tmp.jpg.amr for
	 * every other protocol. The folder is created as a side effect.
	 */
	public static boolean alreadyExistInVliaoDirButNotTmpFile(String filePath, int protocol)
	{
		File path = new File(Sms.getProtocolPath(protocol, filePath));
		path.mkdirs();
		
		File tmpFile = new File(path, protocol == 1 || protocol == 4 
				|| protocol == 3 ? "cap_tmp.jpg":"cap_tmp.jpg.amr");
		MyLog.d(TAG, "tmpFile " +tmpFile.getAbsolutePath() +" path "+ path.getAbsolutePath());
		return filePath.startsWith(path.getAbsolutePath()) && !tmpFile.getAbsolutePath().equals(filePath);
	}
	
	/**
	 * Measures duration only for protocols 2 and 3 and returns 0 for every other protocol or on
	 * any failure. Milliseconds are divided by 1000 and then 1 is added, so 4500 ms gives 5 and
	 * exactly 4000 ms also gives 5.
	 */
	public static int getFileDuration(int protocol, String path)
	{
		int duration = 0;
		switch(protocol)
		{
		case 2:
		case 3:
	           try{
	        	   // Lazily creates the dedicated measuring player, which is reused and reset on
	        	   // every call.
	        	   if(measureMediaPlayer == null)  measureMediaPlayer = new MediaPlayer();
	        	   
	                measureMediaPlayer.reset();
	                measureMediaPlayer.setDataSource(path);
	                measureMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	                measureMediaPlayer.prepare();
	                
	                int length = measureMediaPlayer.getDuration();
	                
	                duration = length/1000 + 1;
	                
	            } catch (Exception e) {
	                MyLog.e(TAG , "getAudioDuration failed!", e);
	                e.printStackTrace();
	            }
			
		   break;
		default:
			break;
			
		}
		return duration;
	}
	
	
	
	
	/**
	 * Moves an existing file into the audio folder (protocol 2, .amr) or the video folder
	 * (protocol 3, .3gp). The new name is a SHA-1 of the source path string, so the same source
	 * path always maps to the same target name. Returns the new path, or null if the source is
	 * missing or renameTo fails.
	 */
	public static String saveAttachmentToSDCard(Context context, String filePath, int protocol)
	{
		String s = null;
		
		try
		{
			File tmpfile = new File(filePath);
			
			if(!tmpfile.exists())
			{
				MyLog.w(TAG, "attachment file doesn't exist!");
			}
			else
			{
				File path = null;
				
				if(protocol == 2)
				{
				    path = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou audio");
				}
				else if(protocol == 3)
				{
					path = new File(Environment.getExternalStorageDirectory(), "weiyou/weiyou video");
				}
				
				path.mkdirs();				
				FileUtil.createNoMediaFile(path);
				
				String newname = StringUtil.getByteArraySHA1String(filePath);
				
				switch(protocol)
				{
				case 2:
					newname = newname+".amr";
					break;
				case 3:
					newname = newname+".3gp";
					break;
				default:
					break;
				}
				
				File newFile = new File(path,newname);
				boolean result = tmpfile.renameTo(newFile);

				if(result)
				{
					s = newFile.getAbsolutePath();
				}
			}		
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return s;
		
	}
	
	/**
	 * Maps 1 to the female string id, 2 to the male one, and any other value to unknown.
	 */
	public static int getGender(int gender)
	{
		int id = R.string.gender_unknow;
		switch(gender)
		{
		case 1:
			 id = R.string.gender_female;
			 break;
		case 2:	
			 id = R.string.gender_male;
			 break;
		default:
			 break;
		}
		return id;
	}

	/**
	 * Broadcasts only when the code changes from the stored one, and stores it first. The stored
	 * default is 1, so a first call with code 1 sends nothing.
	 */
	public static void notifyServerFrontBackStatus(Context context, int code, Class<?> clazz)
	{
		SharedPreferences userInfo = context.getSharedPreferences("PerfUserInfo", 0);
		
		int nowcode = userInfo.getInt("front_back_code", 1);
		
		if(nowcode != code)
		{
			userInfo.edit().putInt("front_back_code", code).commit();
			
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 49);
			intent.putExtra("RespCode", code);
			intent.putExtra("ClassName", clazz.getName());
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Only the shared, removed and unmounted states count as absent; every other state, including
	 * read-only, counts as present.
	 */
	public static boolean isSdcardAbsent()
	{
		String state = Environment.getExternalStorageState();
		return 	
				   state.equals(Environment.MEDIA_SHARED) ||
				   state.equals(Environment.MEDIA_REMOVED) ||
				   state.equals(Environment.MEDIA_UNMOUNTED);
	}
	
    /**
     * Starts from the measured duration. When that is over 20 s and the byte length is below
     * duration × 3000, the duration is replaced by bytes / 1500. For example, 30 s with 36000
     * bytes gives 36000 < 90000, so the result is 24.
     */
    public static int getEstimatedFileDuration(int protocol, String storePath, int byteLen)
    {
    	int duration = getFileDuration(protocol, storePath);
		
		
	    MyLog.d(TAG, "Duration "+duration +" byteLen "+byteLen);
		
		if(byteLen < duration * 1000 * 3 && duration > 20)
		{
			duration = byteLen/1500;
		}	
		
		return duration;
    }

	
	  /**
	   * Reads the single top running task and reports true when its package is not this app's. An
	   * empty task list would make get(0) throw.
	   */
	  public static boolean isTaskSwitch2Background(Context context) 
	    {
	        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
	        List<?> taskInfo = am.getRunningTasks(1);  
	        

	        ComponentName componentInfo = ((ActivityManager.RunningTaskInfo)taskInfo.get(0)).topActivity;
	        
	        MyLog.d(TAG, "TopTask package name "+componentInfo.getPackageName());  
	        
	        return !(componentInfo.getPackageName().equals("com.weibo.messenger"));
	    }


	    /**
	     * Asks the background side to fetch an avatar, with UserType fixed to 1. It sends nothing
	     * for a null id or when external storage is absent.
	     */
	    public static void notifyBackgroundDownloadAvatar(Context context, String weiboid, String size)
	    {
	    	if(weiboid == null) return;
	    	
	    	if(UIUtil.isSdcardAbsent()) return;
	    	
	    	Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 51);
			intent.putExtra("GlobalId", weiboid);
			intent.putExtra("AvatarSize", size);
			intent.putExtra("UserType", 1);
			context.sendBroadcast(intent);
	    }

	    /**
	     * Same as the three-argument form, but the caller chooses UserType.
	     */
	    public static void notifyBackgroundDownloadAvatar(Context context, String weiboid, String size, int type)
	    {
	    	if(weiboid == null) return;
	    	
	    	if(UIUtil.isSdcardAbsent()) return;
	    	
	    	Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 51);
			intent.putExtra("UserType", type);
			intent.putExtra("GlobalId", weiboid);
			intent.putExtra("AvatarSize", size);
			context.sendBroadcast(intent);
	    }

		
		/**
		 * 1 shows one gender image, 2 the other, and any other value hides the view. The default
		 * branch is listed first, but the switch still matches cases by value.
		 */
		public static void setGenderView(int gender, ImageView genderIV) {
			switch (gender) {
			default:
				genderIV.setVisibility(View.INVISIBLE);
				break;
			case 1:
				genderIV.setVisibility(View.VISIBLE);
				genderIV.setImageResource(R.drawable.profile_girl);
				break;
			case 2:
				genderIV.setVisibility(View.VISIBLE);
				genderIV.setImageResource(R.drawable.profile_boy);
				break;
			}
			
		}
		
		/**
		 * verifiedtype 0 shows one badge, 1 through 8 a second, 200 or 220 a third, and anything
		 * else hides the view. The verified argument does not take part in the choice.
		 */
		public static void setVipIcon(int verified, int verifiedtype, ImageView vicon) {
			if (verifiedtype == 0) {
				vicon.setVisibility(View.VISIBLE);
				vicon.setImageResource(R.drawable.v);
			} else if (verifiedtype >= 1 && verifiedtype <= 8) {
				vicon.setVisibility(View.VISIBLE);
				vicon.setImageResource(R.drawable.enterprise_vip);
			} else if (verifiedtype == 200 || verifiedtype == 220){
				vicon.setVisibility(View.VISIBLE);
				vicon.setImageResource(R.drawable.daren_vip);
			}else {
				vicon.setVisibility(View.INVISIBLE);
			}
		}
		
		/**
		 * Hides the badge whatever arguments are passed.
		 */
		public static void setNoneVipIcon(int verified, int verifiedtype, ImageView vicon) {
			vicon.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Same mapping as the three-argument setVipIcon.
		 */
		public static void setVipIcon(int verifiedtype, ImageView vicon) {
			if (verifiedtype == 0) {
				vicon.setVisibility(View.VISIBLE);
				vicon.setImageResource(R.drawable.v);
			} else if (verifiedtype >= 1 && verifiedtype <= 8) {
				vicon.setVisibility(View.VISIBLE);
				vicon.setImageResource(R.drawable.enterprise_vip);
			} else if (verifiedtype == 200 || verifiedtype == 220){
				vicon.setVisibility(View.VISIBLE);
				vicon.setImageResource(R.drawable.daren_vip);
			}else {
				vicon.setVisibility(View.INVISIBLE);
			}
		}
		
		public static void notifyServerFetchUserInfo(Context context, String weiboid)
		{
			// Broadcast with ActionType 20, asking for the user's info by id.
			Intent queryIntent = new Intent("weiyouUserLogInAndOut");
			queryIntent.putExtra("ActionType", 20);
			queryIntent.putExtra("UserWeiboId", weiboid);
			context.sendBroadcast(queryIntent);
		}
		
	    public static boolean isChatsBoxActiveAndRight(Context context, String number)
	    {
	    	 // True only when the stored "phoneno" equals this number exactly and
	    	 // Util.isChatViewOn reports true.
	    	 return context.getSharedPreferences("PerfStatus", 0)
	                             .getString("phoneno", "").equals(number) 
	                             && Util.isChatViewOn(context);
	    }
	    
	    public static boolean isPoiTopicChatsBoxActiveAndRight(Context context, String number)
	    {
	    	 // Same check, but the stored key carries a "_poi" suffix, so plain and poi chats with
	    	 // the same number are told apart.
	    	 return context.getSharedPreferences("PerfStatus", 0)
	                             .getString("phoneno", "").equals(number+"_poi") 
	                             && Util.isChatViewOn(context);
	    }
	    
	    
	    public static boolean isGridChatsBoxActiveAndRight(Context context, String number)
	    {
	    	 // Same check with a "_grid" suffix.
	    	 return context.getSharedPreferences("PerfStatus", 0)
	                             .getString("phoneno", "").equals(number+"_grid") 
	                             && Util.isChatViewOn(context);
	    }

		public static int getAddOnImage(int type)
		{
			// 2 and 3 map to specific icons; any other type falls back to the default big avatar.
			int id = R.drawable.avatar_default_big;
			switch(type)
			{
			case 2:
				id = R.drawable.icon_vzhufu;
				break;
			case 3:
				id = R.drawable.icon_friend;
				break;
			default:
				break;
			}
			return id;
		}

        
        /**
         * Treats the service as stopped when the "Active" preference key is missing or the table
         * collection is null. In that case it starts the service and returns true. startService
         * returns before the service is running, so the caller must wait rather than use the
         * tables right away.
         */
        public static boolean serviceStopped(Activity activity)
        {
    	      boolean stopped = false;
    	      if(!activity.getSharedPreferences("PerfRunningInfo", 0)
		    	         .contains("Active")
		    	          || WeiyouService.mTabCollection == null)
    	      {
    	    	  MyLog.e(TAG, "Service is stopped, wait!");
		    	  activity.startService(new Intent(activity.getApplication()
		                .getBaseContext(),WeiyouService.class));
		    	  stopped = true;
    	      }
		      return stopped;
	     }
        
        
        public static int getRandomWishAudioBackground()
        {
        	  Random r = new Random();
        	  int index = r.nextInt(audioBack.length);
        	  
        	  return audioBack[index];
        }
        
       public static float REST_LENGTH_DP = 170;
        
        
        /**
         * Any distance over 3000 counts as not close. Otherwise a distance strictly below the
         * sensor range is close, so distance 0 with range 5 is close, while distance 5 with range
         * 5 is not.
         */
        public static boolean decideSpeakerClose(float distance, float maximumRange)
        {
        	if(distance > 3000)
        	{
        		return false;
        	}
        	else if(distance < maximumRange)
        	{
        		return true;
        	}
        	else
        	{
        		return false;
        	}
        }
        
        
        
	    /**
	     * Variant that passes a MucId key and sets no UserType extra.
	     */
	    public static void notifyBackgroundDownloadAvatar(Context context, String weiboid, String size, String key)
	    {
	    	if(weiboid == null) return;
	    	
	    	if(UIUtil.isSdcardAbsent()) return;
	    	
	    	Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 51);
			intent.putExtra("GlobalId", weiboid);
			intent.putExtra("AvatarSize", size);
			intent.putExtra("MucId", key);
			context.sendBroadcast(intent);
	    }
	    
	    public static void setActiveExitPreference(Context context, boolean flag)
	    {
	    	SharedPreferences mRunnings = context.getSharedPreferences("PerfRunningInfo", 0);
	    	
	    	// commit() writes synchronously, so a later getActiveExitPreference in the same
	    	// process sees the new value.
	    	mRunnings.edit()
	    	                 .putBoolean("InActiveExitProgress", flag)
	    	                 .commit();
	    }
	    
	    public static boolean getActiveExitPreference(Context context)
	    {
	    	  SharedPreferences mRunnings = context.getSharedPreferences("PerfRunningInfo", 0);
	    	  
	    	  return mRunnings.getBoolean("InActiveExitProgress", false);
	    }
	    
	    public static int getRelation(boolean following, boolean follow_me)
	    {
	    	// Encodes the follow pair: following and followed back gives 0, only following gives
	    	// 2, only followed gives 1, neither gives 3.
	    	return following ? (follow_me ? 0 : 2)
	    			                 : (follow_me ? 1 : 3);
	    }
	    
	    public static int getSearchNickPageIndex(Context context)
	    {
	    	  // Stored page index, which starts at 1 when none was saved.
	    	  return context.getSharedPreferences("PerfRunningInfo", 0)
	    		              .getInt("search_nick_page_index", 1);
	    }
	    
	    public static int getSearchGroupPageIndex(Context context)
	    {
	    	  return context.getSharedPreferences("PerfRunningInfo", 0)
	    		              .getInt("search_group_page_index", 1);
	    }
	    
	    public static int getBrightness(Activity context)
	    {
	      // Falls back to 1 when the system brightness setting cannot be read; the system value
	      // lies on the 0–255 scale.
	      int initialBrightness = 1;
	    	  ContentResolver contentResolver = context.getContentResolver();
		      try {

		    	  initialBrightness = android.provider.Settings.System.getInt(
		              contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS);
		    	  
		    	 
		      } catch (Settings.SettingNotFoundException e) {

		        e.printStackTrace();
		      }
		      
		      return initialBrightness;
	    }
      /**
       * Sets brightness for this window only. With the speaker on, the saved level is restored as
       * a fraction, for example 128 / 255 ≈ 0.50; otherwise the window is dimmed to 0.1.
       */
      public static void setBrightness(Activity context, boolean mIsSpeakerOn, int initialBrightness)
      {
          WindowManager.LayoutParams lp = context.getWindow().getAttributes();  
          lp.screenBrightness = mIsSpeakerOn ? (initialBrightness / 255.0f) : 0.1f;  
          context.getWindow().setAttributes(lp);  
      }
      
	public static void filterPicture(Activity context, String filePath, int photoType, String className) {
		
		// Passes the class name so the picture screen can tell which caller opened it.
		Intent intent = new Intent();
		intent.setClass(context, OperatePictureActivity.class);
		intent.putExtra("picture_path", filePath);
		intent.putExtra("from_activity", className);
		intent.putExtra("photo_type", photoType);
		context.startActivity(intent);
		
	}

	
	public static void openDownloadImageView(Activity mContext, long lid,String subject,String number,int protocol)
	{
		Intent pictureIntent;
		// Protocol 1 opens the gallery and any other protocol opens the single viewer; both return
		// under DOWNLOAD_IMAGE.
		if(protocol == 1)
		{
		    pictureIntent = new Intent(mContext, PictureGalleryView.class);
		    
		}
		else
		{
			pictureIntent = new Intent(mContext, PictureViewer.class);
		}
	        pictureIntent.putExtra("needDownLoad", 0);
	        pictureIntent.putExtra("SmsId", lid);
	        pictureIntent.putExtra("SmsAddress", number);
	        pictureIntent.putExtra("SmsSubject", subject);
	        pictureIntent.putExtra("SmsProtocol", protocol);
	        mContext.startActivityForResult(pictureIntent, DOWNLOAD_IMAGE);
	}
	
	public static void openDownloadImageGallery(Activity mContext, long lid,long earliestTime,int threadCategory, String number)
	{
		// The result returns under DOWNLOAD_IMAGES.
		Intent pictureIntent = new Intent(mContext,PictureGalleryViewTemp.class);
		pictureIntent.putExtra("SmsId", lid);
		pictureIntent.putExtra("SmsAddress", number);
		pictureIntent.putExtra("ThreadCategory", threadCategory);
		pictureIntent.putExtra("EarliestTime", earliestTime);
		
		mContext.startActivityForResult(pictureIntent, DOWNLOAD_IMAGES);
		
	}
	
	public static void openSelectBackgroundView(Activity mContext, String threadid, int backid)
	{
		// Opened with request code 0.
		Intent intent = new Intent(mContext,SelectBackground.class);
        intent.putExtra("_id", threadid);
        intent.putExtra("backgroundId", backid);
        mContext.startActivityForResult(intent, 0);
	}
	
	public static void openSelectBackgroundViewPoiTopic(Activity mContext, String threadid, int backid)
	{
		Intent intent = new Intent(mContext,SelectBackground.class);
        intent.putExtra("_id", threadid);
        intent.putExtra("backgroundId", backid);
        // Type 6 matches the poi/topic branch of getBackground's switch.
        intent.putExtra("type", 6);
        mContext.startActivityForResult(intent, 0);
	}
	

	public static int getScreenWidth(Context mContext) 
	{
		WindowManager wm = (WindowManager) mContext
		.getSystemService(Context.WINDOW_SERVICE); 
		int screenWidth = wm.getDefaultDisplay().getWidth();
		return screenWidth;
	}
	
	public static int getScreenHeight(Context mContext)
	{
		WindowManager wm = (WindowManager) mContext
		.getSystemService(Context.WINDOW_SERVICE); 
		int screenHeight = wm.getDefaultDisplay().getHeight();
		return screenHeight;
	}
	
	public static int getStatusBarHeight(Activity mContext)
	{
		          int statusBarHeight;         
		          Rect frame = new Rect();         
		          mContext.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		          statusBarHeight = frame.top;       
		          return statusBarHeight;
	}
	
	/**
	 * Moves "from" by the difference between the two views' window positions. With from at (10,
	 * 100) and to at (200, 40), it translates by (190, -60) over the given duration.
	 */
	public static void setAnimation(View from,View to,int duration)
	{
		 int location_to[] = new int[2]; 
		  int location_from[] = new int[2]; 
		  from.getLocationInWindow(location_from);
		  to.getLocationInWindow(location_to);
		  Animation am=new TranslateAnimation(0,location_to[0]-location_from[0],0,location_to[1]-location_from[1]);
		  am.setDuration(duration);
		  am.setRepeatCount(0);
		  from.setAnimation(am);
		  am.setFillBefore(false);
		  am.startNow();
	}
		
	
	/**
	 * Needs a layout containing rl_header, ll_outer, backgroundview and rl_ender. The background
	 * id comes from the table picked by type; type 4 and unknown types keep 99. Id 99 defers to
	 * the CustomBackgroundId preference, 100 loads background_path, 0 uses the built-in default,
	 * and any other id is looked up in backgroundTable. A null bitmap leaves the view unchanged.
	 */
	@SuppressLint("NewApi")
	public static void getBackground(Activity mContext ,String chatNumber, SharedPreferences mPrefs, int type)
	  {
		 
		     //get screen Metrics
			 DisplayMetrics dm = new DisplayMetrics();
			 mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
			 int screenWidth = dm.widthPixels;
			 int screenHeight = dm.heightPixels;

			 
			 RelativeLayout myHeaderLayout = (RelativeLayout)mContext.findViewById(R.id.rl_header);
			 RelativeLayout layout = (RelativeLayout)mContext.findViewById(R.id.ll_outer);
			 BackgroundView BV = (BackgroundView)mContext.findViewById(R.id.backgroundview); 
			 LinearLayout myfootererLayout = (LinearLayout)mContext.findViewById(R.id.rl_ender);
			
			 myHeaderLayout.measure(0, 0);
			 myfootererLayout.measure(0, 0);
			 
			// The full screen size is used as the decode target for every local bitmap below.
			int mWidth = screenWidth;
			int mHeight = screenHeight;
			float f = (float)mWidth/mHeight; 
			 
		     
		     int background_id = 99;
		     String background_path = "";

		     Cursor curBackground = null;
		     switch(type)
		     {
		         case 0:
				  curBackground = WeiyouService.mTabCollection
		                         .weiThreadsTable
		                         .query(new String []{"background_id", "background_path"},
		                         "phoneno=?", new String[] { chatNumber }, null);
				  if (curBackground.moveToFirst()) 
			     {
				      background_id = curBackground.getInt(0);
				      background_path = curBackground.getString(1);
			     } 
		          else
              {	
                  // Inserts a thread row when none exists, so this chat has a row from then on;
                  // this call itself keeps id 99.
                  ContentValues cv = new ContentValues();
                  cv.put("phoneno",chatNumber);
                  cv.put("last_sms_id", -1);
                  WeiyouService.mTabCollection.weiThreadsTable.insert(cv);
	          }
                   curBackground.close();
                   break;
			      
		  case 1:
					curBackground = WeiyouService.mTabCollection.weiMultiChatsTable
	                             .query(new String[]{"background_id", "background_path"},
	                             "_id=?", new String[] { chatNumber }, null);
					
			     if (curBackground.moveToFirst()) 
			     {
				      background_id = curBackground.getInt(0);
				      background_path = curBackground.getString(1);
			      } 
			     curBackground.close();
			     break;
		  case 4:
			     background_id = 99;
			     break;
		case 6:	  
			    	curBackground = WeiyouService.mTabCollection.poiTopicMultiChatsTable
	                             .query(new String[]{"background_id", "background_path"},
	                             "_id=?", new String[] { chatNumber }, null);

				     if (curBackground.moveToFirst()) 
				     {
					      background_id = curBackground.getInt(0);
					      background_path = curBackground.getString(1);
				     } 
				     curBackground.close();
				     break;
		default:
			     break;
		     }
		      
			   MyLog.d(TAG,"Backgroud id : "+background_id);
			     Bitmap mBitmap = null;
			     if (background_id == 99)	
			     {
			    	 // The preference uses the same scheme: 100 is a file path stored in
			    	 // BackgroundBody, 1–99 is a backgroundTable row, and anything else uses a
			    	 // one-pixel resource.
			    	 int prefBackgroundID = mPrefs.getInt("CustomBackgroundId", 0);
			    	 if(prefBackgroundID == 100)
			    	 {
			    		 mBitmap = BitmapUtil.getLocalBitmap(mPrefs.getString("BackgroundBody", ""),mWidth,mHeight,mContext);
			    	 }
			    	 else if(prefBackgroundID > 0 && prefBackgroundID < 100)
			    	 {
							 Cursor cursor = WeiyouService.mTabCollection.backgroundTable.query(new String[] { "body" },
									 "_id=?", new String[] {Integer.toString(prefBackgroundID) }, null);
							 
							 if(cursor.moveToFirst())
							 {
								 String pathString = cursor.getString(0);
								 mBitmap = BitmapUtil.getLocalBitmap(pathString,mWidth,mHeight,mContext);
							 }
							 cursor.close();
			    	 }
			    	 else
			    	 {
			    		 mBitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.onepx_bg);  
			    	 }
						
			    	} 
			    	else if(background_id == 100)
			    	{
			    		mBitmap = BitmapUtil.getLocalBitmap(background_path,mWidth,mHeight,mContext);
			    	}
			    	else if(background_id == 0)
			    	{
			    		mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_background_online);
			    	}
			    	else
			    	{
						 Cursor cursor = WeiyouService.mTabCollection.backgroundTable.query(new String[] { "body" },
								 "_id=?", new String[] { Integer.toString(background_id) }, null);
						 
						 if(cursor.moveToFirst())
						 {
							 String pathString = cursor.getString(0);
							 mBitmap = BitmapUtil.getLocalBitmap(pathString,mWidth,mHeight,mContext);
						 }
						 cursor.close();
							
			    	}
			    	
				if(mBitmap != null)
				{
				 MyLog.d(TAG, "final Backgroud size : "+mBitmap.getWidth()+":"+mBitmap.getHeight());
	             // Kept in the static field before it is handed to the view.
	             sLastBackgroundBitmap = mBitmap;
				 BV.SetBitmap(mBitmap);
				 BV.invalidate();
				  
				}
			 
	  }
	
	  public static void showToast(Context mContext, String content)
	  {
		// A null message shows nothing.
		if(content != null)
		Toast.makeText(mContext,content,Toast.LENGTH_SHORT).show();
	  }
	  
	  /**
	   * Tries any installed video player first and falls back to the in-app VideoViewer only when
	   * none resolves.
	   */
	  public static void callSystemVideoPlayer(Context mContext, String path)
	  {
		   Intent it = new Intent(Intent.ACTION_VIEW);
                   it.setDataAndType(Uri.parse("file://"+path),"video/*");
                   try
                   {
                       mContext.startActivity(it);
                   }catch(ActivityNotFoundException e)
                   {
                       MyLog.e(TAG, e.getMessage(), e);
                       Intent intent = new Intent(mContext, VideoViewer.class);  
                    intent.putExtra("video_path", path);  
                    mContext.startActivity(intent);              
                  }
	  }
	  
	  /**
	   * Members of the group go to its settings screen and others to its intro screen, both keyed
	   * by MucId.
	   */
	  public static void goIntoPoiPage(String id,Activity activity)
	  {
		  Intent intent = null;
		  if(WeiyouService.mTabCollection.poiTopicMultiChatsTable.isMeIn(id))
		  {
			   intent = new Intent(activity, POISettingView.class);
		  }
		  else
		  {
			   intent = new Intent(activity, POIIntroduceView.class);
		  }
		  intent.putExtra("MucId", id);
		  activity.startActivity(intent);
	  }
	  
	  /**
	   * Same membership check as goIntoPoiPage, leading to the topic group settings or intro
	   * screen.
	   */
	  public static void goIntoTopicPage(String id,Activity activity)
	  {
		  Intent intent = null;
		  if(WeiyouService.mTabCollection.poiTopicMultiChatsTable.isMeIn(id))
		  {
			  intent = new Intent(activity, TopicGroupSettingView.class);
		  }
		  else
		  {
			  intent = new Intent(activity, TopicGroupIntroduceView.class);
		  }
		  intent.putExtra("MucId", id);
		  activity.startActivity(intent);
	  }
	  
	  
}
