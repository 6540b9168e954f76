/*
 * Base activity for the screens. It swallows key-up events with code 227 and reports start and
 * stop through UIUtil. When ErrLog.isErrLogOpen is set, it forwards resume and pause to
 * MobclickAgent. It also offers an optional bitmap cache; a subclass that calls initMemoryCache
 * gets a cache sized to an eighth of the heap, and on destroy every cached bitmap is evicted and
 * recycled.
 */
package com.weibo.messenger.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;

import com.umeng.analytics.MobclickAgent;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.utils.LruCache;
import com.weibo.messenger.utils.UIUtil;

/**
 * 所有View都继承于此
 */
public class AbstractView extends Activity {
    
    private AbstractView mContext = null;
    
    // 内存缓存
    protected LruCache<String, Bitmap> mMemoryCache;

    // 吞掉键码为227的按键抬起事件
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if (event.getKeyCode() == 227) {
    		return true;
    	} else {
    		return super.onKeyUp(keyCode, event);
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContext = this;
    }
    
    /**
     * LruCache初始化
     */
    protected void initMemoryCache() {
    	// Get memory class of this device, exceeding this amount will throw an
        // OutOfMemory exception.
        final int memClass = (int)(Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;

        // The limit is in kilobytes: with a 64 MB heap, maxMemory()/1024 gives 65536, so the cache
        // holds up to 8192 KB, and sizeOf must report kilobytes too.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                int bitmapByteCount = bitmap.getRowBytes() * bitmap.getHeight();
                // Integer division truncates: a bitmap with 400 row bytes and 100 rows is 40000
                // bytes and counts as 39 KB, while a bitmap under 1024 bytes counts as 0.
                return bitmapByteCount / 1024;
            }
            
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // Any bitmap leaving the cache is recycled, so a caller must not keep drawing a
                // bitmap after it has been evicted or replaced.
                if (oldValue != null && !oldValue.isRecycled()) {
                    // 回收移出缓存的图片
                    oldValue.recycle();
                }
            }
        }; 
    }
    
    @Override
    protected void onStart() {
    	// Status 0 is sent on every start, before the framework's onStart runs.
    	UIUtil.notifyServerFrontBackStatus(mContext, 0, AbstractView.class);
        
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        if (ErrLog.isErrLogOpen) {
            MobclickAgent.onResume(this);
        }
    }
    
    @Override
    protected void onStop() {
        // Status 1 is sent only when UIUtil reports that the task is moving to the background, not
        // on every stop.
        if (UIUtil.isTaskSwitch2Background(mContext)) {
            UIUtil.notifyServerFrontBackStatus(mContext, 1, AbstractView.class);
        }
        
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (ErrLog.isErrLogOpen) {
            MobclickAgent.onPause(this);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        recyleAllBitmaps();
        System.gc();
    }
    
    private void recyleAllBitmaps() {
        // The cache exists only if the subclass called initMemoryCache, so a null or empty cache
        // is skipped.
        if (mMemoryCache != null && mMemoryCache.size() > 0) {
        	mMemoryCache.evictAll();
        }
    }
}
