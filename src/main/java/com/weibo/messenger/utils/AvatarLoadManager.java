/*
 * Loads group avatars off the main thread and hands the bitmaps back on the main thread.
 * getInstance builds one instance whose constructor starts a worker HandlerThread and blocks until
 * that thread has created its handler, so loadAvatar can post to it straight away. The worker
 * either broadcasts a download request when the avatar file is missing, or decodes the bitmap and
 * posts a FinishLoadRunnable to MessageManager's main-thread handler, which calls the item's
 * callback. Items are built with AvatarLoadItem's chained setters before being passed in.
 */
package com.weibo.messenger.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.MessageManager;

public class AvatarLoadManager {
	private static final String TAG = "MessageManager";
	
	public static final int LOAD_AVATAR_GROUP = 1;	//群头像
	public static final int LOAD_AVATAR_MEMBER = 2;	//群成员头像
	
	private static AvatarLoadManager sAvatarLoadManager = null;
	
	private boolean mInitComplete = false;
	/**
	 * Runs on the worker thread once its looper exists; setting mInitComplete and notifying under
	 * the mWorkThread lock releases the constructor's wait.
	 */
	private HandlerThread mWorkThread = new HandlerThread("AvatarLoader") {
		@Override
		protected void onLooperPrepared() {
			mWorkHandler = new AvatarLoaderHandler(mWorkThread.getLooper());
			synchronized (mWorkThread) {
				mInitComplete = true;
				mWorkThread.notifyAll();
			}
		}
	};
	
	public interface AvatarLoadFinish {
		public void onAvatarAvailable(int key, Bitmap avatar);
	}
	
	public static class AvatarLoadItem {
		int business;
		int key;
		String avatar_url;
		String avatar_file;
		int avatar_width;
		int gender;
		Context context;
		AvatarLoadFinish callback;
		
		public AvatarLoadItem(Context ctx, int what, int id) {
			context = ctx;
			business = what;
			key = id;
		}
		
		public AvatarLoadItem setAvatarUrl(String url) {
			avatar_url = url;
			return this;
		}
		
		public AvatarLoadItem setAvatarFile(String filepath) {
			avatar_file = filepath;
			return this;
		}
		
		public AvatarLoadItem setAvatarWidth(int width) {
			avatar_width = width;
			return this;
		}
		
		public AvatarLoadItem setLoadFinishCb(AvatarLoadFinish cb) {
			callback = cb;
			return this;
		}
		
		@Override
		public String toString() {
			return "key(" + key + ") url=" + avatar_url + " path=" + avatar_file + " width=" + avatar_width;
		}
	}
	
	class FinishLoadRunnable implements Runnable {
		int mKey;
		Bitmap mAvatar;
		AvatarLoadFinish mFinishCb;
		
		FinishLoadRunnable(int key, Bitmap avatar, AvatarLoadFinish cb) {
			mKey = key;
			mAvatar = avatar;
			mFinishCb = cb;
		}
		
		@Override
		public void run() {
			// With a null callback the decoded bitmap is dropped.
			if (mFinishCb != null) {
				mFinishCb.onAvatarAvailable(mKey, mAvatar);
			}
		}
	}
	
	class AvatarLoaderHandler extends Handler {
		static final int LOAD_AVATAR = 1;

		public AvatarLoaderHandler(Looper loop) {
			super(loop);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == LOAD_AVATAR) {
				AvatarLoadItem data = (AvatarLoadItem)msg.obj;
				switch (data.business) {
				case LOAD_AVATAR_GROUP: {
					String avatarfile = data.avatar_file;
					// A URL takes precedence: the file path is derived from it, replacing any
					// avatar_file set on the item.
					if (data.avatar_url != null) {
						avatarfile = BitmapUtil.getImageFilePath(data.avatar_url);
					}
					// When the file is missing, no callback is made here; a broadcast with
					// ActionType 131 asks for the download and carries a requester bundle built
					// from the group type and the item key.
					if (!UIUtil.isAvatarBitmapExists(avatarfile)) {
						// ask for the avatar to be downloaded first
						final Intent intent = new Intent("weiyouUserLogInAndOut");
						intent.putExtra("ActionType", 131);
						intent.putExtra("image_url", data.avatar_url);
						intent.putExtra("image_download_requester", Key.getAvaDownloadBundle(LOAD_AVATAR_GROUP, data.key, null));
						data.context.sendBroadcast(intent);
						MyLog.d(TAG, "download group avatar " + data.avatar_url);
					} else {
						Bitmap avatar = BitmapUtil.getGroupAvatarBitmap(avatarfile, 
								data.avatar_width, 
								data.context);
						Handler h = MessageManager.getInstance().getMainThreadHandler();
						// Without a main-thread handler the bitmap is discarded and the callback
						// never runs.
						if (h != null) {
							h.post(new FinishLoadRunnable(data.key, avatar, data.callback));
						}
					}
				}
				break;
				
				// LOAD_AVATAR_MEMBER and any other business value are ignored.
				default:
				break;
				}
			}
		}
	}
	
	private AvatarLoaderHandler mWorkHandler;
	
	private AvatarLoadManager() {
		mWorkThread.start();
		// Waits on the thread object until onLooperPrepared flags completion; interrupts are
		// swallowed and the loop waits again, so mWorkHandler is set before the constructor
		// returns.
		synchronized (mWorkThread) {
			while (mInitComplete == false) {
				try {
					mWorkThread.wait();
				} catch (InterruptedException e) {}
			}
		}
	}

	public static synchronized AvatarLoadManager getInstance() {
		if (sAvatarLoadManager == null) {
			sAvatarLoadManager = new AvatarLoadManager();
		}
		return sAvatarLoadManager;
	}
	
	public void loadAvatar(AvatarLoadItem item) {
		// Items that are null, lack a context or carry key -1 are only logged, never queued.
		if (item == null || item.context == null || item.key == -1) {
			MyLog.i("zjzj", "can not load avatar " + item);
		} else {
			mWorkHandler.sendMessage(mWorkHandler.obtainMessage(AvatarLoaderHandler.LOAD_AVATAR, item));
		}
	}
}
