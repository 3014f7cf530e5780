/*
 * Sends the app's requests to a video backend over HTTP and hands each response body to a
 * RequestCallback. Each public request method builds a GET, POST or PUT against SERVER_URL with
 * the getHttp* helpers and attaches query, form or JSON data. It then queues a BackendRunnable on
 * one single-thread executor, which runs the call with the shared client from getHttpClient.
 * Callers get onComplete with the raw body, or onFault with PARAMS when a body can't be encoded
 * and IO when execution or reading fails. requestAuth stores the appId that requestCreateStream
 * later sends.
 */
package com.dratenia.backend;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.dratenia.Nine00SecondsSDK.FilterType;
import com.dratenia.Nine00SecondsSDK.RequestCallback;
import com.dratenia.Nine00SecondsSDK.RequestErrorType;
import com.dratenia.log.TLog;

import com.dratenia.utils.DateTimeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class Backend {
	
	private static String HTTP_SERVER_URL	= "http://api.video-backend.example/";
	private static String SERVER_URL 		= "https://api.video-backend.example/";
	
	private static String METHOD_AUTH 					= "application/auth";
	private static String METHOD_TRACK_STREAM_VIEW		= "view";
	private static String METHOD_STREAM_VIEWERS			= "viewers";
	private static String METHOD_STREAM 				= "stream";
	private static String METHOD_PREVIEW 				= "preview";
	private static String METHOD_CREATE_SEGMENT 		= "segment";
	private static String GET_STREAMS_LIST				= "stream/map";
	private static String GET_RECENT_STREAMS_LIST		= "stream/recent";
	
	/**
	 * One worker thread runs every queued request, so requests execute one at a time in submission
	 * order and callbacks fire on that thread, not on the caller's.
	 */
	private static Executor httpExecutor		= Executors.newSingleThreadExecutor();
	private static DefaultHttpClient httpClient = null; 
	/**
	 * Set by requestAuth and read by requestCreateStream; it stays null until requestAuth has run.
	 */
	private static String appId = null; 
	
	/**
	 * Executes one prepared request off the caller's thread and reports its body or its failure to
	 * the callback, which may be null.
	 */
	private static class BackendRunnable implements Runnable {
		
		private HttpClient client;
		private HttpRequestBase httpBase;
		private RequestCallback callback;
		
		BackendRunnable(HttpClient client, HttpRequestBase httpBase, RequestCallback callback) {
			this.client = client;
			this.httpBase = httpBase;
			this.callback = callback;
		}
		
		@Override
		public void run() {
			
			String responceContent = null;
			
			try {
				
				HttpResponse response = client.execute(httpBase);
				// The whole body is read as UTF-8 text; the status code isn't examined here, so
				// responses with error statuses also reach onComplete with their body.
				responceContent = inputStreamToString(response.getEntity().getContent());
				
				TLog.i(Backend.class, httpBase.getMethod(), "REQUEST "  + httpBase.getURI() + " COMPLETED");
				
				if (this.callback != null)
					callback.onComplete(responceContent);
			} catch (ClientProtocolException exception) {
				// ClientProtocolException is a subtype of IOException, so it is caught first; both
				// cases report IO and log the method and URI.
				if (this.callback != null)
					callback.onFault(RequestErrorType.IO);
				
				TLog.e(Backend.class, httpBase.getMethod(), "REQUEST "  + httpBase.getURI() + " FAILED");
				TLog.e(Backend.class, exception);
				
			} catch (IOException exception) {
				if (this.callback != null)
					callback.onFault(RequestErrorType.IO);
				
				TLog.e(Backend.class, httpBase.getMethod(), "REQUEST "  + httpBase.getURI() + " FAILED");
				TLog.e(Backend.class, exception);
				
			}
		}
	}
	
	/**
	 * Sends appid and sig in the query string as given, without URL encoding, and posts an empty
	 * form body. It also records appId for later create-stream calls, so it needs to run before
	 * requestCreateStream.
	 */
	public static void requestAuth(String appId, String sig, RequestCallback callback) {
		
		Backend.appId = appId;
		HttpClient client = getHttpClient();
		HttpPost httpPost = getHttpPost(METHOD_AUTH + "?appid=" + appId + "&sig=" + sig);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		try {
			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			
			httpExecutor.execute(new BackendRunnable(client, httpPost, callback));
		} catch (UnsupportedEncodingException exception) {
			if (callback != null)
				callback.onFault(RequestErrorType.PARAMS);
		}
		
	}
	
	/**
	 * authorID is sent only when it is non-null and non-empty; e.g. authorID "a b" and appId "x"
	 * give GET .../stream/recent?authorID=a+b&appID=x.
	 */
	public static void requestRecentStreams(RequestCallback callback, String authorID, String appId)
	{
		HttpClient client = getHttpClient();
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		if (authorID != null && !authorID.isEmpty())
		{
			nameValuePairs.add(new BasicNameValuePair("authorID", authorID));
		}
		nameValuePairs.add(new BasicNameValuePair("appID", appId));
		
		HttpGet httpGet = getHttpGet(GET_RECENT_STREAMS_LIST, nameValuePairs);
	
		httpExecutor.execute(new BackendRunnable(client, httpGet, callback));
	}

	/**
	 * Adds r and since only when positive, and one filter flag for LIVE, PURPLE, GOLDEN or
	 * FOLLOWING; ALL, null or any other type adds none. Example: latlng (1.5, 2.25), radius 500,
	 * since 0 and LIVE give stream/map/1.5,2.25?r=500&filterLive=1&appID=…, while a null latlng
	 * leaves the path as stream/map/.
	 */
	public static void requestStreamsList(RequestCallback callback, LatLng latlng, String appId, int radius, int since, FilterType filterType) {
		
		HttpClient client = getHttpClient();
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		if (radius > 0)
		{
			nameValuePairs.add(new BasicNameValuePair("r", Integer.toString(radius)));
		}
		if (since > 0)
		{
			nameValuePairs.add(new BasicNameValuePair("since", Integer.toString(since)));
		}
		if (filterType != null && filterType != FilterType.ALL)
		{
			switch (filterType)
			{
			case LIVE:
				nameValuePairs.add(new BasicNameValuePair("filterLive", "1"));
				break;
			case PURPLE:
				nameValuePairs.add(new BasicNameValuePair("filterPurple", "1"));
				break;
			case GOLDEN:
				nameValuePairs.add(new BasicNameValuePair("filterGolden", "1"));
				break;
			// FOLLOWING is sent as the filterSearch flag.
			case FOLLOWING:
				nameValuePairs.add(new BasicNameValuePair("filterSearch", "1"));
				break;
			default:
				break;
			}
		}

		nameValuePairs.add(new BasicNameValuePair("appID", appId));
		
		HttpGet httpGet = getHttpGet(GET_STREAMS_LIST + "/" +
				(latlng != null ? Double.toString(latlng.latitude) + "," + Double.toString(latlng.longitude) : "") , nameValuePairs);
		
		httpExecutor.execute(new BackendRunnable(client, httpGet, callback));
		
	}
	
	/**
	 * Fetches one stream by id; the id is appended to the path unencoded, and passing null params
	 * adds no query string.
	 */
	public static void requestStream(RequestCallback callback, String streamId) {
		
		HttpClient client = getHttpClient();

		HttpGet httpGet = getHttpGet(METHOD_STREAM + "/" + streamId, null);
		
		httpExecutor.execute(new BackendRunnable(client, httpGet, callback));
		
	}
	
	/**
	 * Registers a new stream as a form POST; appID comes from the static field set by requestAuth,
	 * not from a parameter.
	 */
	public static void requestCreateStream(RequestCallback callback, String streamId, String authorId, String streamType) {
		
		HttpClient client = getHttpClient();
		HttpPost httpPost = getHttpPost(METHOD_STREAM);
		
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("streamID", streamId));
		nameValuePairs.add(new BasicNameValuePair("authorID", authorId));
		nameValuePairs.add(new BasicNameValuePair("appID", appId));
		nameValuePairs.add(new BasicNameValuePair("streamType", streamType));
		
		try {
			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			
			httpExecutor.execute(new BackendRunnable(client, httpPost, callback));
		} catch (UnsupportedEncodingException exception) {
			if (callback != null)
				callback.onFault(RequestErrorType.PARAMS);
		}
		
	}
	
	public static void requestUpdatePreview(RequestCallback callback, String streamId, String previewURL) {
		
		HttpClient client = getHttpClient();
		// previewURL is URL-encoded into the query string while the form body stays empty.
		HttpPost httpPost = getHttpPost(METHOD_STREAM + "/" + streamId + "/" + METHOD_PREVIEW + "?previewUrl=" + URLEncoder.encode(previewURL));
		
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		try {
			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			
			httpExecutor.execute(new BackendRunnable(client, httpPost, callback));
		} catch (UnsupportedEncodingException exception) {
			if (callback != null)
				callback.onFault(RequestErrorType.PARAMS);
		}
	}
	
	/**
	 * Updates a stream's location with a JSON PUT rather than a form body.
	 */
	public static void requestSetStreamLocation(RequestCallback callback, String streamId, Location location) {
		
		// no fix yet: a fault, as for any other bad parameter
		if (location == null) {
			if (callback != null)
				callback.onFault(RequestErrorType.PARAMS);
			return;
		}
		HttpClient client = getHttpClient();
		HttpPut httpPut = getHttpPut(METHOD_STREAM + "/" + streamId);
		
		// Coordinates go longitude first, then latitude, as a GeoJSON Point requires; e.g.
		// latitude 48.1 and longitude 11.5 give [11.5,48.1].
		String jsonString = "{\"location\":{\"type\":\"Point\",\"coordinates\":[" + Double.toString(location.getLongitude()) + "," + Double.toString(location.getLatitude()) + "]}}";
		
		try {
			
			StringEntity entity = new StringEntity(jsonString);
			entity.setContentType("application/json;charset=UTF-8");
			
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE
					, "application/json;charset=UTF-8"));
			
			httpPut.setEntity(entity);
			
			httpExecutor.execute(new BackendRunnable(client, httpPut, callback));
		} catch (UnsupportedEncodingException exception) {
			if (callback != null)
				callback.onFault(RequestErrorType.PARAMS);
		}
	}

	
	/**
	 * Numeric fields are sent in their Java string forms, e.g. duration 2.5f as "2.5" and size
	 * 1048576L as "1048576"; no appID is included.
	 */
	public static void requestCreateSegment(RequestCallback callback, String streamId, long size, int number, String remoteFilename, float startTime, float duration) {
		
		HttpClient client = getHttpClient();
		HttpPost httpPost = getHttpPost(METHOD_CREATE_SEGMENT);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("duration", Float.toString(duration)));
		nameValuePairs.add(new BasicNameValuePair("stream", streamId));
		nameValuePairs.add(new BasicNameValuePair("length", Long.toString(size)));
		nameValuePairs.add(new BasicNameValuePair("number", Integer.toString(number)));
		nameValuePairs.add(new BasicNameValuePair("remoteFilename", remoteFilename));
		nameValuePairs.add(new BasicNameValuePair("startTime", Float.toString(startTime)));
		
		try {
			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			
			httpExecutor.execute(new BackendRunnable(client, httpPost, callback));
		} catch (UnsupportedEncodingException exception) {
			if (callback != null)
				callback.onFault(RequestErrorType.PARAMS);
		}
		
	}
	
	/**
	 * Marks a stream stopped by posting stoppedAt, the current device time formatted by
	 * DateTimeUtils.convertISO8601.
	 */
	public static void requestFinalizeStream(RequestCallback callback, String streamId) {
		
		HttpClient client = getHttpClient();
		HttpPost httpPost = getHttpPost(METHOD_STREAM + "/" + streamId);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		String date = DateTimeUtils.convertISO8601(new Date());
		nameValuePairs.add(new BasicNameValuePair("stoppedAt", date));
		

		try {
			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			
			httpExecutor.execute(new BackendRunnable(client, httpPost, callback));
		} catch (UnsupportedEncodingException exception) {
			if (callback != null)
				callback.onFault(RequestErrorType.PARAMS);
		}
	}

	/**
	 * Records a view: location is sent as "longitude,latitude" only when latlng is non-null, and
	 * viewerID carries authorId.
	 */
	public static void requestTrackStreamView(RequestCallback callback, LatLng latlng, String streamId, String authorId) {
		
		HttpClient client = getHttpClient();
		HttpPost httpPost = getHttpPost(METHOD_STREAM + "/" + streamId + "/" + METHOD_TRACK_STREAM_VIEW);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		if (latlng != null)
		{
			nameValuePairs.add(new BasicNameValuePair("location", latlng.longitude + "," + latlng.latitude));
		}
		nameValuePairs.add(new BasicNameValuePair("viewerID", authorId));
		// On an encoding failure the stack trace is printed and the request is still queued, with
		// no form entity attached.
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		} catch (UnsupportedEncodingException exception) {
			exception.printStackTrace();
		}
		httpExecutor.execute(new BackendRunnable(client, httpPost, callback));
	}

	/**
	 * Fetches the viewers of one stream with a plain GET and no query string.
	 */
	public static void requestStreamViewers(RequestCallback callback, String streamId)
	{
		HttpClient client = getHttpClient();
		
		HttpGet httpGet = getHttpGet(METHOD_STREAM + "/" + streamId + "/" + METHOD_STREAM_VIEWERS, null);
		
		httpExecutor.execute(new BackendRunnable(client, httpGet, callback));
		
	}

	/**
	 * Builds the shared client on first use and returns the same instance afterwards. If
	 * construction throws one of the caught key or SSL exceptions, the field stays null, null is
	 * returned, and the next call tries again.
	 */
	public static DefaultHttpClient getHttpClient() {
		
		if (httpClient == null) {
			
			try {
				SSLSocketFactory sf = new SSLSocketFactory((KeyStore) null);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				HttpParams params = new BasicHttpParams();
				params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
				// Expect: 100-continue makes POST and PUT requests send their headers first and
				// wait for the server's go-ahead before the body.
				HttpProtocolParams.setUseExpectContinue(params, true);
				
				SchemeRegistry schReg = new SchemeRegistry();
				schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schReg.register(new Scheme("https", sf, 443));
				// ThreadSafeClientConnManager lets the one shared client be used from any thread,
				// including the executor's.
				ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
				
				httpClient = new DefaultHttpClient(conMgr, params); 
				
				
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			}
		}
		
		return httpClient;
	}
	
	protected static HttpPut getHttpPut(String method) {
		
		return new HttpPut(SERVER_URL + method);
	}
	
	protected static HttpPost getHttpPost(String method) {
		
		return new HttpPost(SERVER_URL + method);
	}
	
	/**
	 * Appends params as a query string in list order, joined by "&"; with null or empty params the
	 * base URL is used as is. Returns null when HttpGet rejects the built URL, for instance an
	 * illegal URI.
	 */
	protected static HttpGet getHttpGet(String method, List<NameValuePair> params) {

		String url = SERVER_URL + method;
		
		StringBuilder urlBuilder = new StringBuilder(64);
		if (params != null && params.size() > 0) {
			
			urlBuilder.append(url);
			urlBuilder.append('?');
			boolean first = true;
			for (NameValuePair pair : params) {
				
				if (!first)
					urlBuilder.append("&");
				
				first = false;
				
				urlBuilder.append(pair.getName());
				urlBuilder.append("=");
				
				// values that already contain '&' are passed through unencoded
				if (pair.getValue().contains("&"))
					urlBuilder.append(pair.getValue());
				else
					urlBuilder.append(URLEncoder.encode(pair.getValue()));
			}
			
			url = urlBuilder.toString();
		}
		
		try {
			return new HttpGet(url);
		}
		catch(Exception e) {
			return null;
		}
		
	}
	
	/**
	 * Reads the stream to its end in 8192-char chunks decoded as UTF-8, and closes it whether or
	 * not reading succeeds, ignoring close errors.
	 */
	private static String inputStreamToString(InputStream istream) throws IOException {

		Writer writer = new StringWriter();
		
		char[] buffer = new char[8192];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(istream, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1)
				writer.write(buffer, 0, n);
		} catch (IOException exception) {
			// a read error fails the request instead of passing on a truncated response
			throw exception;
		} finally {
		    try {
				istream.close();
			} catch (Exception exception) {
			}
		}
		
		return writer.toString();
	}


	/**
	 * Points SERVER_URL and HTTP_SERVER_URL at another base URL, ending in "/".
	 */
	public static void setServerURL(String baseUrl) {
		// Every request builder reads SERVER_URL when it is called, so only requests built after
		// this call use the new base; requests already queued keep the old one.
		SERVER_URL = baseUrl;
		HTTP_SERVER_URL = baseUrl;
	}

	public static String getServerURL() {
		return SERVER_URL;
	}
	
	/**
	 * HTTP_SERVER_URL is only returned here; no request in this class is built from it.
	 */
	public static String getHttpServerURL() {
		return HTTP_SERVER_URL;
	}
	
}
