/*
 * Base for network worker threads that share one DefaultHttpClient and a proxy slot, and build GET
 * and POST requests stamped with the same client identity headers. Subclasses run as threads,
 * decide in setProxy and removeProxy how mProxy and the client's default-proxy parameter are set,
 * then execute the requests built here on mHttpclient. The four builders differ only in HTTP
 * method and whether they ask for gzip. Each reads the version from the PollParameters statics and
 * the model from the service's long-poll parameters at call time, so a change there shows up in
 * the next request built.
 */
package com.weibo.messenger.net.connect;

import com.weibo.messenger.service.WeiyouService;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public abstract class HttpConn extends Thread{
	/**
	 * One client per connection object, reused for every request this thread executes, so proxy
	 * parameters set on it apply to all of them.
	 */
	protected DefaultHttpClient mHttpclient = new DefaultHttpClient();
	protected HttpHost mProxy = null;
	/**
	 * Must be non-null before any generate method runs, since the User-Agent reads the model
	 * through mService.getLongPoll().par.
	 */
	protected WeiyouService mService = null;

	protected HttpConn(WeiyouService s) {
		mService = s;
	}
	
	abstract public void setProxy();
	
	abstract public void removeProxy();

	/**
	 * Both timeouts are in milliseconds, as HttpClient reads them: SO_TIMEOUT bounds each wait for
	 * data and CONNECTION_TIMEOUT bounds opening the socket. They are set on the request's own
	 * parameters, so they override the client's defaults for this request only. Nothing here
	 * decodes a gzip body; whoever reads the response has to check Content-Encoding.
	 */
	public HttpPost generateHttpPost(String url, int socketTimeout, int connectionTimeout) {
		HttpPost httppost = new HttpPost(url);
		
		//Set X-Client-Version, e.g. X-Client-Version: 0.4.2/3
		httppost.addHeader("X-Client-Version", PollParameters.sMajorVersion + "."
				+ PollParameters.sMinorVersion + "." + PollParameters.sBuildVersion + "/3");
		
		//Set User-Agent, e.g. User-Agent: <model>/youyi Weiyou Android/0.4.2
		httppost.addHeader("User-Agent", mService.getLongPoll().par.getModel()
				+ " Weiyou Android/" + PollParameters.sMajorVersion + "."
				+ PollParameters.sMinorVersion + "." + PollParameters.sBuildVersion);
		
		//Set connection parameters
		httppost.getParams()
                .setParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout)
                .setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectionTimeout);
		/*Acknowledge that this client can accept Gzip format*/
		httppost.addHeader("Accept-Encoding", "gzip");	
		return httppost;
	}
	
	/**
	 * Same headers and timeouts as generateHttpPost but without Accept-Encoding, so the server has
	 * no signal that a compressed body would be accepted.
	 */
	public HttpPost generateHttpPostWithoutGzip(String url, int socketTimeout, int connectionTimeout) {
		HttpPost httppost = new HttpPost(url);
		
		//Set X-Client-Version, e.g. X-Client-Version: 0.4.2/3
		httppost.addHeader("X-Client-Version", PollParameters.sMajorVersion + "."
				+ PollParameters.sMinorVersion + "." + PollParameters.sBuildVersion + "/3");
		
		//Set User-Agent, e.g. User-Agent: <model>/youyi Weiyou Android/0.4.2
		httppost.addHeader("User-Agent", mService.getLongPoll().par.getModel()
				+ " Weiyou Android/" + PollParameters.sMajorVersion + "."
				+ PollParameters.sMinorVersion + "." + PollParameters.sBuildVersion);
		
		//Set connection parameters
		httppost.getParams()
                .setParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout)
                .setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectionTimeout);	
		return httppost;
	}
	
	/**
	 * GET counterpart of generateHttpPost; the URL must already carry any query string, as nothing
	 * is added to it here.
	 */
	public HttpGet generateHttpGet(String url, int socketTimeout, int connectionTimeout) {
		HttpGet httpget = new HttpGet(url);
		
		//Set X-Client-Version, e.g. X-Client-Version: 0.4.2/3
		httpget.addHeader("X-Client-Version", PollParameters.sMajorVersion + "."
				+ PollParameters.sMinorVersion + "." + PollParameters.sBuildVersion + "/3");
		
		//Set User-Agent, e.g. User-Agent: <model>/youyi Weiyou Android/0.4.2
		httpget.addHeader("User-Agent", mService.getLongPoll().par.getModel()
				+ " Weiyou Android/" + PollParameters.sMajorVersion + "."
				+ PollParameters.sMinorVersion + "." + PollParameters.sBuildVersion);
		
		//Set connection parameters
		httpget.getParams()
                .setParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout)
                .setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectionTimeout);
		/*Acknowledge that this client can accept Gzip format*/
		httpget.addHeader("Accept-Encoding", "gzip");	
		return httpget;
	}
	
	/**
	 * GET without the gzip header, matching generateHttpPostWithoutGzip.
	 */
	public HttpGet generateHttpGetWithoutGzip(String url, int socketTimeout, int connectionTimeout) {
		HttpGet httpget = new HttpGet(url);
		
		//Set X-Client-Version, e.g. X-Client-Version: 0.4.2/3
		httpget.addHeader("X-Client-Version", PollParameters.sMajorVersion + "."
				+ PollParameters.sMinorVersion + "." + PollParameters.sBuildVersion + "/3");
		
		//Set User-Agent, e.g. User-Agent: <model>/youyi Weiyou Android/0.4.2
		httpget.addHeader("User-Agent", mService.getLongPoll().par.getModel()
				+ " Weiyou Android/" + PollParameters.sMajorVersion + "."
				+ PollParameters.sMinorVersion + "." + PollParameters.sBuildVersion);
		
		//Set connection parameters
		httpget.getParams()
                .setParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout)
                .setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectionTimeout);		
		return httpget;
	}
	
}
