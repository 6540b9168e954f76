/*
 * Feeds a progress bar from a background thread: every 100 ms it posts a message whose arg1 is the
 * amount to add, until the added amounts reach the limit.
 */
package com.weibo.messenger.handler.runnable;

import android.os.Handler;
import android.os.Message;

public class ProgressBarIncrementRunnable implements Runnable {
	private int mLimit = 0; //进度条的最大值
	private int mStep = 0; //有run线程每次增加的值
	private Handler progressHandler;
	
	public ProgressBarIncrementRunnable(Handler progressHandler, int max, int step) {
		mLimit = max;
		mStep = step;
		this.progressHandler = progressHandler;
	}
	
	public void run() {
		try {
			for (int i = 0; i<mLimit; i+=mStep) {
				Thread.sleep(100);
				// 发送消息，通知进度条增加
				Message msg = progressHandler.obtainMessage();
				// The last step is clipped so the total equals mLimit; for max 250 and step 100
				// the increments are 100, 100, 50.
				msg.arg1 = (i + mStep <= mLimit) ? mStep : mLimit - i;
				progressHandler.sendMessage(msg);

			}
		} catch (InterruptedException ex){
		}
	};
}
