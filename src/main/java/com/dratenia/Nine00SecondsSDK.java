/*
 * Holds the SDK's process-wide static state and is the entry point apps call. registerAppID stores
 * the context and ids, loads or creates a persisted anonymous id, builds a Locator, and asks the
 * backend for the app name and storage credentials, which arrive asynchronously. The fetch methods
 * wrap Backend requests in local callbacks. These parse the JSON reply into data objects, report
 * PARSE for malformed replies and pass other faults straight through. getAuthId prefers the
 * logged-in author id over the anonymous one, and it is sent with stream creation, view tracking
 * and "my streams" queries. registerAppID must run first, since getLocator, getOutputdir and
 * notifyStreamWatched throw while their state is null.
 */
package com.dratenia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;
import com.dratenia.backend.Backend;
import com.dratenia.data.StreamsListData;
import com.dratenia.data.ViewerData;
import com.dratenia.events.EventDispatcher;
import com.dratenia.location.Locator;
import com.dratenia.log.TLog;
import com.dratenia.utils.FileUtils;
import com.dratenia.utils.UniqueDeviceId;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Nine00SecondsSDK {

	/**
	 * One dispatcher for the whole process; AmazonSender dispatches broadcastCreated, chunkSended
	 * and broadcastCompleted events through it.
	 */
	private static EventDispatcher dispatcher = new EventDispatcher();
	public static EventDispatcher getDispatcher(){ return dispatcher; } 
	
	private static String applicationId;
	private static String sig;
	private static String appName;
	private static String bucketName;
	private static String accessKey;
	private static String secretKey;
	/**
	 * Null means no author is logged in, and getAuthId then falls back to anonymousId.
	 */
	private static String authorId;
	/**
	 * Set by registerAppID from preferences, or generated there on first use, so it stays the same
	 * across launches for a given application id.
	 */
	private static String anonymousId;

	private static Context context;
	private static String applicationDir;
	private static String temporaryDir;
	private static Locator locator;
	
	/**
	 * Defaults that registerAppID restores each time it runs; setApplicationDir overrides them
	 * until the next registration.
	 */
	private static final String APP_DIR = "/nine900";
	private static final String TS_DIR = "/ts";
	private static final String NINE00_SDK_PREFERNCES = "Nine00SDKPreferences";
	/**
	 * 36 symbols, 10 digits and 26 lowercase letters, from which getRandomString draws.
	 */
	private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
	private static final String PREFERENCE_ANONYMOUS_ID = "anonymousId";
	
	/**
	 * Stays false until the auth reply started in registerAppID has set all three values to
	 * non-empty strings, so it also stays false if that request faulted.
	 */
	public static boolean isReadyForStreaming(){
		if( bucketName==null || bucketName.isEmpty() ) return false;
		if( accessKey==null || accessKey.isEmpty() )  return false;
		if( secretKey==null ||  secretKey.isEmpty() ) return false;
		return true;
	}
    
    public static void registerAppID( Context context, String applicationId, String sig ){
		if( context==null ) {
			throw new RuntimeException("Nine00SDK not had been inited. context == null");
		}
		
		// The preferences file name ends with the application id, so each application id keeps its
		// own anonymous id.
		SharedPreferences preferences = context.getSharedPreferences(NINE00_SDK_PREFERNCES+"_"+applicationId, Context.MODE_PRIVATE);
		anonymousId = preferences.getString(PREFERENCE_ANONYMOUS_ID, null);
		if (anonymousId == null) {
			anonymousId = getRandomString(32);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREFERENCE_ANONYMOUS_ID, anonymousId);
			// commit writes synchronously, so the new id is already stored when registration
			// continues.
			editor.commit();
		}
		
		Nine00SecondsSDK.context = context;
		Nine00SecondsSDK.applicationId = applicationId;
		Nine00SecondsSDK.sig = sig;
		
		UniqueDeviceId.init(context);
		locator = new Locator(context);
		applicationDir = APP_DIR;
		temporaryDir = TS_DIR;
		// Registering again logs out any author and resets both directories to their defaults.
		authorId = null;
		
		// The reply comes later. A fault is ignored, leaving the credentials as they were. On a
		// JSON error, fields assigned before the failing key keep their new values.
		Backend.requestAuth(applicationId, sig, new RequestCallback() {
			@Override
			public void onFault( RequestErrorType error ) { }
			
			@Override
			public void onComplete( String responseContent ) {
				try {
					JSONObject jsonObject = new JSONObject(responseContent);
					appName = jsonObject.getString("name");
					JSONObject storageCredentials = jsonObject.getJSONObject("storageCredentials");
					bucketName = storageCredentials.getString("bucket");
					accessKey = storageCredentials.getString("accessKey");
					secretKey = storageCredentials.getString("secretKey");
				} catch (JSONException e) {
					TLog.e(this, e);
				}
			}		
		});
	}
	
    public static void loginWithAuthorId( String authorId ) {
		Nine00SecondsSDK.authorId = authorId;
	}
	
	public static void logout() {
		Nine00SecondsSDK.authorId = null;
	}
    
    public static void setApplicationDir( String applicationDir, String temporaryDir ){
		Nine00SecondsSDK.applicationDir = applicationDir;
		Nine00SecondsSDK.temporaryDir = temporaryDir;
	}
    
    /**
     * Reads applicationDir and temporaryDir on every call, so a setApplicationDir call affects all
     * later calls.
     */
    public static File getOutputdir( ){
		if( context==null ) {
			throw new RuntimeException("Nine00SecondsSDK not inited. Please use Nine00SecondsSDK.init() first.");
		}
		File rootDir = FileUtils.getRootStorageDirectory( context, applicationDir );
		return FileUtils.getStorageDirectory( rootDir, temporaryDir );
	}
    
    public static Locator getLocator(){
		if( locator==null ) {
			throw new RuntimeException("Nine00SecondsSDK not inited. Please use Nine00SecondsSDK.init() first.");
		}
		return locator;
	}
    
    /**
     * After this, getLocator and getOutputdir throw until registerAppID runs again.
     */
    public static void finish() {
    	locator.stopUpdates( );
    	locator = null;
    	context = null;
	}

	public static void notifyStreamWatched( RequestCallback callback, String streamId ) {
		// Sends the viewer's current location and getAuthId, so an anonymous viewer is tracked by
		// its persisted random id.
		Backend.requestTrackStreamView( callback, getLocator().getLatLng(), streamId, getAuthId() );
	}

	public static void fetchStreamViewers( final RequestViewersListCallback callback, String streamId ) {
		
		Backend.requestStreamViewers( new RequestCallback() { // local callback
			@Override
			public void onFault( RequestErrorType error ) {
				TLog.e(Nine00SecondsSDK.class, "Request streams list failed");
				callback.onFault( error );
			}

			@Override
			public void onComplete( String responseContent ) {
				try {
					JSONObject result = new JSONObject( responseContent );
					// A missing "viewers" array throws JSONException, which is reported as PARSE.
					JSONArray viewers = result.getJSONArray("viewers");
					
					ArrayList<ViewerData> viewersData = new ArrayList<ViewerData>( );
					// Keeps the server's order; an empty array gives an empty list, not a fault.
					for (int i = 0; i < viewers.length(); i++) {
						ViewerData viewerData = new ViewerData( (JSONObject) viewers.get(i) );
						viewersData.add(viewerData);
					}
	
					callback.onComplete( viewersData );
				} catch( JSONException e ) {
					TLog.e(Nine00SecondsSDK.class, e);
					callback.onFault( RequestErrorType.PARSE );
				}
			}
		}, streamId );
	}
	
    /**
     * With myOnlyStreams true, the query is filtered by getAuthId, the author id or else the
     * anonymous id; with false, null is passed instead.
     */
    public static void fetchRecentStreams( final RequestStreamsListCallback callback, boolean myOnlyStreams ) {
		Backend.requestRecentStreams( new RequestCallback() { // local callback
			@Override
			public void onFault( RequestErrorType error ) {
				TLog.w( Nine00SecondsSDK.class, "Request streams list failed" );
				callback.onFault( error );
			}			

			@Override
			public void onComplete( String responseContent ) {
				try {
					JSONObject result = new JSONObject( responseContent );
					callback.onComplete(  new StreamsListData( result ) );
				} catch( JSONException e ) {
					TLog.e(Nine00SecondsSDK.class, e);
					callback.onFault( RequestErrorType.PARSE );
				}
			}
		}, myOnlyStreams ? getAuthId() : null, applicationId );		
	}
    
    /**
     * Parses the reply like the boolean overload, but filters by the author id the caller passes.
     */
    public static void fetchRecentStreams( final RequestStreamsListCallback callback, String authorId ) {
		Backend.requestRecentStreams( new RequestCallback() { // local callback
			@Override
			public void onFault( RequestErrorType error ) {
				TLog.w( Nine00SecondsSDK.class, "Request streams list failed" );
				callback.onFault( error );
			}			

			@Override
			public void onComplete( String responseContent ) {
				try {
					JSONObject result = new JSONObject( responseContent );
					callback.onComplete(  new StreamsListData( result ) );
				} catch( JSONException e ) {
					TLog.e(Nine00SecondsSDK.class, e);
					callback.onFault( RequestErrorType.PARSE );
				}
			}

		}, authorId, applicationId );
	}
    
    /**
     * range, interval and filter pass to Backend unchanged, so their units and meaning are decided
     * there.
     */
    public static void fetchStreamsNearCoordinate(final RequestStreamsListCallback callback, LatLng latlng, int range, int interval, FilterType filter) {
		Backend.requestStreamsList( new RequestCallback() { // local callback
			@Override
			public void onFault( RequestErrorType error ) {
				TLog.w( Nine00SecondsSDK.class, "Request streams list failed" );
				callback.onFault( error );
			}			

			@Override
			public void onComplete( String responseContent ) {
				try {
					JSONObject result = new JSONObject( responseContent );
					callback.onComplete(  new StreamsListData( result ) );
				} catch( JSONException e ) {
					TLog.e(Nine00SecondsSDK.class, e);
					callback.onFault( RequestErrorType.PARSE );
				}
			}

		}, latlng, applicationId, range, interval, filter );
	}
	
    public static String getStreamURL( String streamId ) {
		// The server URL is joined without a separator, so it must end with a slash; stream id
		// "abc" gives that URL followed by stream/abc/hls.m3u8.
		return Backend.getHttpServerURL()+"stream/"+streamId+"/hls.m3u8";
	}


	public static String getAppName() {
		return appName;
	}
	
	public static String getBucketName() {
		return bucketName;
	}
	
	public static String getAccessKey() {
		return accessKey;
	}
	
	public static String getSecretKey() {
		return secretKey;
	}
	
	public static String getAuthId() {
		// An author id given to loginWithAuthorId takes precedence; after logout the anonymous id
		// is used again.
		return ((authorId == null) ? anonymousId : authorId);
	}
	
	private static String getRandomString( int sizeOfRandomString ) {
		// Each character comes from a uniform nextInt(36) index into ALLOWED_CHARACTERS, so 32
		// characters give 36^32 possible ids.
		Random random = new SecureRandom();
		StringBuilder sb = new StringBuilder( sizeOfRandomString );
		for( int i = 0; i < sizeOfRandomString; ++i )
			sb.append( ALLOWED_CHARACTERS.charAt( random.nextInt( ALLOWED_CHARACTERS.length() ) ) );
		return sb.toString();
	}

	public static enum StorageType {
		AMAZON_S3
	};

	public static enum FilterType { 
		TAG,
		LIVE,
		PURPLE,
		GOLDEN, 
		FOLLOWING,
		ALL
	}
	
	public static enum RequestErrorType { 
		UNKNOWN, 
		IO,
		PARSE, 
		PARAMS,
		STATUS_404
	}

	/**
	 * Check that current android version is at least kitkat.
	 * Kitkat available api level 19
	 * @return true if device version is kitkat or newer.
	 */
	public static boolean isKitKat(){
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			result = true;
		}
		return result;
	}

	public static interface RequestViewersListCallback {
		void onComplete( ArrayList<ViewerData> viewersData );
		void onFault( RequestErrorType  error );
	}
	
    public static interface RequestStreamsListCallback {
		void onComplete( StreamsListData data );
		void onFault( RequestErrorType  error );
	}
	
    /**
     * Carries the raw response body; the wrappers above turn it into typed results.
     */
    public static interface RequestCallback {
		void onComplete( String data );
		void onFault( RequestErrorType  error );
	}
}
