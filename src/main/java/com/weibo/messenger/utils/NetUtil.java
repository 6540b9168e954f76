/*
 * Keeps a running count of this app's network traffic in the "PerfRunningInfo" preferences, split
 * into wifi and mobile totals. Each total has a baseline for the period since the last reset and
 * one for the current day. The overall total comes either from the per-uid tcp_snd and tcp_rcv
 * counter files or, when those files are absent, from a "NetActiveStatistics" counter that the
 * addNetTrafficValue overloads estimate from HTTP request and response sizes. initNetworkTraffic
 * picks the source and sets isInitExcuted, which setTotalNetworkBytes needs before it writes
 * anything. Each later setTotalNetworkBytes call gives the growth of the total to the current
 * network type.
 */
package com.weibo.messenger.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.ConnectionController;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class NetUtil {
    private static final String TAG = "NetUtil";
    /** 表示net_active_statistics 是否有效的标志，当为true时表示可用 */
    private static boolean NET_ACTIVE_STATISTICS = true;
    /** 带宽数据的存取锁 */
    public static Object mStatisticsLock = new Object();
    /** 表示初始化带宽是否完成 */
    public static boolean isInitExcuted = false;
    
    /**
     * 获取下载上传的总流量
     * 
     * @param _context
     * @return
     */
    public static long getTotalNetworkBytes(Context _context) {
        long totalBytes = 0;
        if (_context != null) {
            SharedPreferences mRunnings = _context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
            MyLog.d(TAG,"NET_ACTIVE_STATISTICS: " + NetUtil.isNetActiveStatistics() + "file total " + (NetUtil.getSentNetworkBytes() + NetUtil.getReceivedNetworkBytes())+"   saved"+mRunnings.getLong("WeiyouTotalUsedTraffic", 0));
            // Both sources get the WeiyouTotalUsedTraffic offset added, which initNetworkTraffic
            // raises when the stored wifi and mobile totals sum to more than the freshly computed
            // total. A null context returns 0.
            if (isNetActiveStatistics()) {
                totalBytes = mRunnings.getLong("NetActiveStatistics", 0);
                totalBytes += mRunnings.getLong("WeiyouTotalUsedTraffic", 0);
            } else {
                totalBytes = getSentNetworkBytes() + getReceivedNetworkBytes();
                totalBytes += mRunnings.getLong("WeiyouTotalUsedTraffic", 0);
            }
        }
        
        return totalBytes;
    }

    /**
     * Reads the first line of the per-uid tcp_snd file as a decimal byte count. An IOException,
     * such as one from a missing file, is logged and 0 is returned.
     */
    public static long getSentNetworkBytes() {
        long sentByte8 = 0;
        int uid = android.os.Process.myUid();
        String sndPath = "proc/uid_stat/" + uid + "/tcp_snd";
        File sndFile = new File(sndPath);
        try {
            FileInputStream sndfin = new FileInputStream(sndFile);
            DataInputStream snddin = new DataInputStream(sndfin);
            sentByte8 = Long.valueOf(snddin.readLine());
            MyLog.d(TAG, "sent8- " + sentByte8);
            snddin.close();
            sndfin.close();

        } catch (IOException e) {
            MyLog.d(TAG, e.toString());
        }
        return sentByte8;
    }

    /**
     * 获取接收到的流量，单位 byte
     * 
     * @return
     */
    public static long getReceivedNetworkBytes() {
        // Same as getSentNetworkBytes but for the per-uid tcp_rcv file; returns 0 when the file
        // can't be read.
        long receivedByte8 = 0;
        int uid = android.os.Process.myUid();
        String rcvPath = "proc/uid_stat/" + uid + "/tcp_rcv";
        File rcvFile = new File(rcvPath);
        try {
            FileInputStream rcvfin = new FileInputStream(rcvFile);
            DataInputStream rcvdin = new DataInputStream(rcvfin);
            receivedByte8 = Long.valueOf(rcvdin.readLine());
            MyLog.d(TAG, "received8- " + receivedByte8);
            rcvdin.close();
            rcvfin.close();

        } catch (IOException e) {
            MyLog.d(TAG, e.toString());
        }
        return receivedByte8;
    }
    
	/**
	 * 获取android系统版本号
	 * 
	 * @return int 系统版本号<br><b>成功：</b>返回正整数<br><b>失败：</b>返回-1
	 */
	public static int getAndroidSDKVersion() {
		// Stays -1 when the SDK string doesn't parse as an integer.
		int version = -1;
		try {
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			MyLog.e(TAG, e.toString());
		}

		return version;
	}
    
    private static final float RANDOM_SLEEP_TIME = 10;
    
    /**
     * Returns a value in [0, 10): nextFloat gives [0, 1), which is scaled by RANDOM_SLEEP_TIME.
     * Because each call seeds a new Random with the clock, calls in the same millisecond return
     * the same value.
     */
    public static float getInitSleepTime(){
        float random = 0;
        Random r = new Random();
        r.setSeed(System.currentTimeMillis());
        random = r.nextFloat() * RANDOM_SLEEP_TIME;
        MyLog.d(TAG, "random sleep time " + random);
        return random;        
    }
    
    /**
     * 1024 * 1024 * 1024 is 2^30, which still fits in int, so the int product doesn't overflow
     * before it is widened to long.
     */
    public static final long GIGABYTE = 1024 * 1024 * 1024;
    private static final long MEGABYTE = 1024 * 1024;
    private static final long KILOBYTE = 1024;
    /**
     * Multiplier and divisor for rounding to two decimal places in trafficTranslate.
     */
    private static final float FLOAT_PRECISION = 100.0f;
    
    /**
     * 获取wifi的总流量
     * @param _context
     * @return
     */
    public static long getTotalWifiNetworkBytes(Context _context){
    	long totalBytes = 0;
    	if (_context != null) {
    		SharedPreferences mRunnings = _context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
    		totalBytes = mRunnings.getLong("WifiTotalBytes",0);
    	}
    	return totalBytes;
    }
    
    /**
     * 获取2g or 3g的总流量
     * @param _context
     * @return
     */
    public static long getTotalMobileNetworkBytes(Context _context){
    	long totalBytes = 0;
    	if (_context != null) {
    		SharedPreferences mRunnings = _context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
    		totalBytes = mRunnings.getLong("MobileTotalBytes",0);
    	}
    	return totalBytes;
    }
    
    /**
     * 获取wifi的开始流量
     * @param _context
     * @return
     */
    public static long getStartWifiNetworkBytes(Context _context){
    	long totalBytes = 0;
    	if (_context != null) {
    		SharedPreferences mRunnings = _context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
    		totalBytes = mRunnings.getLong("WifiStartBytes",0);
    	}
    	return totalBytes;
    }
    
    /**
     * 获取2g or 3g的开始流量
     * @param _context
     * @return
     */
    public static long getStartMobileNetworkBytes(Context _context){
    	long totalBytes = 0;
    	if (_context != null) {
    		SharedPreferences mRunnings = _context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
    		totalBytes = mRunnings.getLong("MobileStartBytes",0);
    	}
    	return totalBytes;
    }
    
    /**
     * 获取累计的wifi流量
     * @param _context
     * @return
     */
    public static long getUsedWifiNetworkBytes(Context _context){
    	long totalBytes = 0;
    	if (_context != null) {
    		MyLog.d(TAG, "total wifi" + getTotalWifiNetworkBytes(_context) + 
    				"start wifi " + getStartWifiNetworkBytes(_context));
    		totalBytes = getTotalWifiNetworkBytes(_context) - getStartWifiNetworkBytes(_context);
    	}
    	return totalBytes;
    }
    
    /**
     * 获取自进入统计流量模块开始的2g3g的流量
     * @param _context 
     * @return
     */
    public static long getUsedMobileNetworkBytes(Context _context){
    	long totalBytes = 0;
    	if (_context != null) {
    		MyLog.d(TAG, "total mobile" + getTotalMobileNetworkBytes(_context) + 
    				"start mobile " + getStartMobileNetworkBytes(_context));
    		MyLog.d(TAG, "all total " + getTotalNetworkBytes(_context));
    		// Subtracting the baseline hides kernel bytes counted before the reset: a total of
    		// 9000 with a start of 7000 gives 2000. The getTotalNetworkBytes call above only feeds
    		// the log.
    		totalBytes = getTotalMobileNetworkBytes(_context) - getStartMobileNetworkBytes(_context);
    	}
    	return totalBytes;
    }
    
    /**
     * 获取当天wifi的上下载流量
     * @param _context
     * @return
     */
    public static long getTodayWifiNetworkBytes(Context _context){
    	long totalBytes = 0;
    	if (_context != null) {
    		SharedPreferences mRunnings = _context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
    		MyLog.d(TAG, "get TodayWIfi " + getTotalWifiNetworkBytes(_context) + "  " + 
    				mRunnings.getLong("WifiTodayStartBytes", 0));
    		// Today's wifi is the total minus WifiTodayStartBytes, which setHistoryNetwork moves
    		// to the current total on the first update of a new date.
    		totalBytes = getTotalWifiNetworkBytes(_context) - 
    			mRunnings.getLong("WifiTodayStartBytes", 0);
    	}
    	return totalBytes;
    }
    
    /**
     * 获取当天3g2g下载流量
     * @param _context
     * @return 当天累计
     */
    public static long getTodayMobileNetworkBytes(Context _context){
    	long totalBytes = 0;
    	if (_context != null) {
    		SharedPreferences mRunnings = _context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
    		// Same as the wifi case, but measured against MobileTodayStartBytes.
    		totalBytes = getTotalMobileNetworkBytes(_context) - 
    			mRunnings.getLong("MobileTodayStartBytes", 0);
    	}
    	return totalBytes;
    }
    
    /**
     * 获取统计的开始时间
     * @param _context
     * @return
     */
    public static String getStartTrafficStatisticsDate(Context _context){
    	SharedPreferences mRunnings = _context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
		// Returns an empty string until resetNetworkBytes has stored a date.
		return mRunnings.getString("StartTrafficStatisticsDateNew", "");
    }
    
    /**
     * 清空流量统计信息
     * @param _context
     */
    public static void resetNetworkBytes(Context _context) {
        if (_context != null) {
        	// Runs under the lock so a concurrent setTotalNetworkBytes can't read half-reset keys.
        	// In estimate mode the counter itself is zeroed and every baseline is 0. In kernel
        	// mode the current kernel total becomes the mobile start, mobile today-start and
        	// mobile total, so every used and today figure reads 0 right after the reset.
        	synchronized(mStatisticsLock){
        		SharedPreferences mRunnings = _context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
        		// Cleared before the kernel-mode branch reads the total, so the old offset isn't
        		// folded into start_bytes.
        		mRunnings.edit().putLong("WeiyouTotalUsedTraffic", 0).commit();
                long start_bytes = 0;
                if(isNetActiveStatistics()){
                	mRunnings.edit().putLong("NetActiveStatistics", 0).commit();
                }else {
					start_bytes = getTotalNetworkBytes(_context);
                }
                // Setting both dates to today stops the next setHistoryNetwork call from moving
                // today's baselines away from the values just written.
                mRunnings.edit().putString("StartTrafficStatisticsDateNew", getCurrentDate()).commit();
                mRunnings.edit().putString("LastTrafficStatisticsDate", getCurrentDate()).commit();
                
                mRunnings.edit().putLong("MobileStartBytes",start_bytes).commit();
                mRunnings.edit().putLong("WifiStartBytes",0).commit();
                mRunnings.edit().putLong("MobileTodayStartBytes",start_bytes).commit();
                mRunnings.edit().putLong("WifiTodayStartBytes",0).commit();
                // Storing the same baseline as the mobile total makes the next wifi figure, the
                // total minus the mobile total, start at 0.
                mRunnings.edit().putLong("MobileTotalBytes",start_bytes).commit();
                mRunnings.edit().putLong("WifiTotalBytes",0).commit();
        	}
            
        }
    }
    
    /**
     * 设置wifi or 2g3g的总流量
     * @param _context
     */
    public static void setTotalNetworkBytes(Context _context){
    	// Does nothing until initNetworkTraffic has set isInitExcuted. Network types other than 1
    	// and 2 update neither total but still run the day rollover.
    	if (_context != null && isInitExcuted) {
    		synchronized(mStatisticsLock){
    			// 1为2g3g网络，2为wifi网络
    			switch(ConnectionController.getNetworkType(_context)){
    			case 1:
    				// Only the current type's total is rewritten, as the overall total minus the
    				// other type's frozen total, so all growth since the last call goes to the
    				// current type. For example, a total of 10000 with wifi at 4000 while on
    				// mobile gives mobile 6000.
    				setTotalMobileNetworkBytes(_context);
    				break;
    			case 2:
    				setTotalWifiNetworkBytes(_context);
    				break;
    			}
    			setHistoryNetwork(_context);
    		}
		}
    }
    
    /**
     * 添加3g或者2g的历史流量信息
     * @param _context
     */
    public static void setHistoryNetwork(Context _context){
    	// When the stored date differs from today, including when no date is stored, it snapshots
    	// the current wifi and mobile totals as today's baselines and records today.
    	// setTotalNetworkBytes calls it after updating a total, so bytes gained up to that update
    	// fall before the new day's baseline.
    	SharedPreferences mRunnings = _context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
    	if(!getCurrentDate().equals(mRunnings.getString("LastTrafficStatisticsDate","")) ){
    		MyLog.d(TAG,getCurrentDate() + mRunnings.getString("LastTrafficStatisticsDate",""));
    		mRunnings.edit().putLong("WifiTodayStartBytes", getTotalWifiNetworkBytes(_context)).commit();
    		mRunnings.edit().putLong("MobileTodayStartBytes", getTotalMobileNetworkBytes(_context)).commit();
    		mRunnings.edit().putString("LastTrafficStatisticsDate",getCurrentDate()).commit();
    	}
    }
    
    /**
     * Day boundaries follow string equality of DateUtil.getCurrentDate's result, so a change in
     * its format makes setHistoryNetwork see a new day once.
     */
    public static String getCurrentDate(){
    	String time = DateUtil.getCurrentDate();
    	MyLog.d(TAG,time);
    	return time;
    }

	/**
	 * 设置wifi总的流量信息
	 * @param _context
	 */
	public static void setTotalWifiNetworkBytes(Context _context) {
		if (_context != null) {
			SharedPreferences mRunnings = _context.getSharedPreferences(
					"PerfRunningInfo", Context.MODE_PRIVATE);
			// The wifi total is whatever part of the overall total isn't already stored as mobile.
			long bytes = getTotalNetworkBytes(_context)
					- getTotalMobileNetworkBytes(_context);
			MyLog.d(TAG, "Set Total Wifi Network Bytes " + bytes);
			mRunnings.edit().putLong("WifiTotalBytes", bytes).commit();
		}
	}
	
	/**
	 * 设置3g或者2g的总流量信息
	 * @param _context
	 */
	public static void setTotalMobileNetworkBytes(Context _context) {
		if (_context != null) {
			SharedPreferences mRunnings = _context.getSharedPreferences(
					"PerfRunningInfo", Context.MODE_PRIVATE);
			// Mirror of setTotalWifiNetworkBytes: the overall total minus the stored wifi total.
			mRunnings.edit().putLong("MobileTotalBytes",
					getTotalNetworkBytes(_context) - getTotalWifiNetworkBytes(_context))
					.commit();
		}
	}
	
	/**
	 * 格式话流量
	 * @param traffie
	 * @return format+num
	 */
    public static String trafficTranslate(long traffie){
    	// Negative counts become "0 Bytes". Counts above 1 MiB use MB; anything else, including 0
    	// and exactly 1048576, uses KB. Both are rounded to two decimals, so 1536 gives "1.5 KB"
    	// and 1048576 gives "1024.0 KB".
    	String format = null;
    	
    	if(traffie<0){
           format = "0 Bytes";
       }else if(traffie > MEGABYTE)   {
           float mb = (float)traffie/MEGABYTE;
           // Math.round(float) gives an int, which is divided back by a float: 1572864 bytes is
           // 1.5 MB, times 100 is 150, giving "1.5 MB".
           format = Math.round(mb * FLOAT_PRECISION)/FLOAT_PRECISION + " MB";
       }else  {
           float kb = (float)traffie/KILOBYTE;
           format = Math.round(kb * FLOAT_PRECISION)/FLOAT_PRECISION + " KB";
       }
    	return format;
    }
    
    /**
     * 初始化流量统计，确定是否使用net_active_statistics
     * 
     * @param context
     */
    public static void initNetworkTraffic(Context context) {
        // Both counter files must exist for kernel mode. The mode is also stored in
        // NetActiveStatistics, -1 for kernel mode and 0 for estimate mode, which
        // readActiveStatisticsValue reads back later. In estimate mode this restarts the estimated
        // counter at 0 on every init.
        if (context != null) {
            SharedPreferences mRunnings = context.getSharedPreferences("PerfRunningInfo",Context.MODE_PRIVATE);
            
            // 检测是否存在tcp_rcv和tcp_snd
            int uid = android.os.Process.myUid();
            String rcvPath = "proc/uid_stat/" + uid + "/tcp_rcv";
            String sndPath = "proc/uid_stat/" + uid + "/tcp_snd";
            File rcvFile = new File(rcvPath);
            File sndFile = new File(sndPath);
            if (rcvFile.exists() && sndFile.exists()) {
                // 如果存在，使用tcp_rcv和tcp_snd统计，不使用net_active_statistics
            	setNetActiveStatistics(false);
                mRunnings.edit().putLong("NetActiveStatistics", -1).commit();
            } else {
                // 如果不存在，使用net_active_statistics统计流量
            	setNetActiveStatistics(true);
                mRunnings.edit().putLong("NetActiveStatistics", 0).commit();
            }
            MyLog.w(TAG, "NET_ACTIVE_STATICTICS " + isNetActiveStatistics());
            // TrafficStatisticsOn2 is stored before the first reset, so the reset happens only
            // when the key has never been written.
            if (!mRunnings.contains("TrafficStatisticsOn2")) {
                mRunnings.edit().putBoolean("TrafficStatisticsOn2", true).commit();
                NetUtil.resetNetworkBytes(context);
            }
            // If the stored wifi and mobile totals sum to more than the new total, the sum
            // replaces the offset so the total doesn't fall below them. For example, in estimate
            // mode with counter 0, offset 0 and stored totals of 3000 and 2000, the total is 0, so
            // the offset becomes 5000 and new estimated bytes add on top.
            synchronized(mStatisticsLock){
            	long totalTraffic = getTotalMobileNetworkBytes(context) + 
            		NetUtil.getTotalWifiNetworkBytes(context);
            	if(totalTraffic>NetUtil.getTotalNetworkBytes(context)){
            		mRunnings.edit().putLong("WeiyouTotalUsedTraffic", totalTraffic).commit();
            	}
            }
            // Set before setTotalNetworkBytes, which returns early without it.
            isInitExcuted = true;
            setTotalNetworkBytes(context);
        }
    }
    
    private static final int TCP_HEADER_LENGTH = 40;
    private static final int PACKET_LENGTH = 1460;
    private static final int INT_PRECISION = 100;
    
    /**
     * add the number of size to net_active_statistics's value ,size will be devide
     * by the PACKET_LENGTH and multiple with TCP_HEADER_LENGTH as additional size
     * 
     * @param context
     * @param size
     */
    public static void addNetTrafficValue(Context context, long size) {
        // Adds size plus 40 bytes per 1460-byte packet, rounded up, to the stored counter in
        // either mode. For 3000 bytes, 3000 / 1460 is 2 with remainder 80, so 3 packets and 3120
        // added. A size of 0 adds 0, and -1, which HttpEntity.getContentLength gives for an
        // unknown length, adds 39.
        if (context != null) {
            SharedPreferences mRunnings = context.getSharedPreferences("PerfRunningInfo",Context.MODE_PRIVATE);
            long value = mRunnings.getLong("NetActiveStatistics", 0);
            // size + (tcp header size per packet which is 40 bytes) * how many packets (ceiling after devision)
            value += size + TCP_HEADER_LENGTH * 
            		(size % PACKET_LENGTH == 0 ? size / PACKET_LENGTH : size / PACKET_LENGTH + 1);
            mRunnings.edit().putLong("NetActiveStatistics", value).commit();
        }
    }

    /**
     * 读取NetActiveStatistics的值
     * 
     * @param context
     */
    public static void readActiveStatisticsValue(Context context) {
        // A missing key reads as -1, so the flag becomes false and totals come from the counter
        // files. Any value of 0 or more means estimate mode.
        SharedPreferences mRunnings = context.getSharedPreferences("PerfRunningInfo",Context.MODE_PRIVATE);
        setNetActiveStatistics(mRunnings.getLong("NetActiveStatistics", -1) >= 0);
        MyLog.d(TAG, "Net Active Statics " + mRunnings.getLong("NetActiveStatistics", -1));
    }
    
    /**
     * 计算整个Header的长度
     * @param allHeaders
     * @return
     */
    public static int calculateHeadersLength(Header[] allHeaders){
    	// Sums name bytes plus value bytes plus 3 for each header, using the platform default
    	// charset, so a 4-byte name with a 5-byte value counts 12. A null array gives 0, and an
    	// exception partway through returns the sum so far.
    	int headerLength = 0;
    	try{
	    	if(allHeaders==null)
	    		return 0;
	    	
	    	for(int i=0;i<allHeaders.length;i++){
	    		// 每个header在名称和值之外另计3字节分隔符
	    		headerLength += (allHeaders[i].getName().getBytes().length + 
	    				allHeaders[i].getValue().getBytes().length + 3);
	    	}
    	}catch (Exception ex){
    		MyLog.d(TAG, ex.toString());
    	}
    	return headerLength;
    }
    
    /**
     * 功能：统计HttpPost的流量
     * @param context app的context
     * @param postRequest 封装的POST请求
     * @param response 返回的http response
     * @return 始终返回0
     */
    public static int addNetTrafficValue(Context context, HttpPost postRequest, HttpResponse response){
    	if(context!=null){
    		if(postRequest != null){
    			// The request line, headers and body are added in separate calls, so each gets its
    			// own packet rounding: three 100-byte parts add 3 x 140 = 420, rather than 340 for
    			// one 300-byte call. The line's char count stands in for its byte count.
    			String firstline = postRequest.getMethod() + 
    			" " + postRequest.getURI().toString() + " HTTP/1.1";
    			MyLog.d(TAG, firstline);
    			addNetTrafficValue(context, firstline.length());
    			addNetTrafficValue(context, calculateHeadersLength(postRequest.getAllHeaders()));
    			//request body
    			if(postRequest.getEntity()!=null)
    			addNetTrafficValue(context, postRequest.getEntity().getContentLength());
    		}
			if(response != null){
				addNetTrafficValue(context, calculateHeadersLength(response.getAllHeaders()));
				if(response.getEntity()!=null)
				addNetTrafficValue(context, response.getEntity().getContentLength());
			}
    	}
    	return 0;
    }
    
    /**
     * Same accounting as the HttpPost overload, but without a request body and without logging the
     * request line; always returns 0.
     */
    public static int addNetTrafficValue(Context context, HttpGet getRequest, HttpResponse response){
    	if(context!=null){
    		if(getRequest != null){
    			String firstline = getRequest.getMethod() + 
    			" " + getRequest.getURI().toString() + " HTTP/1.1";
    			addNetTrafficValue(context, firstline.length());
    			addNetTrafficValue(context, calculateHeadersLength(getRequest.getAllHeaders()));
    		}
			if(response != null){
				addNetTrafficValue(context, calculateHeadersLength(response.getAllHeaders()));
				if(response.getEntity()!=null)
				addNetTrafficValue(context, response.getEntity().getContentLength());
			}
    	}
    	return 0;
    }

	public static boolean isNetActiveStatistics() {
		return NET_ACTIVE_STATISTICS;
	}

	public static void setNetActiveStatistics(boolean nET_ACTIVE_STATISTICS) {
		NET_ACTIVE_STATISTICS = nET_ACTIVE_STATISTICS;
	}
	
}
