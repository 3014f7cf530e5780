/*
 * Uploads a live recording's thumbnail and HLS segments to S3 and reports each step to the
 * backend. startStreaming creates the stream record, then sets its location and dispatches
 * broadcastCreated. sendChunk numbers each segment, records it in chunkMap under its S3 key and
 * starts its upload. When a segment upload completes, segmentUploadCallback registers it with the
 * backend, sends the live HLS URL once and counts it as settled. Once stopStreaming has run and
 * the settled count equals the written count, the stream is finalized and broadcastCompleted is
 * dispatched. setUUID must be called before streaming, since every S3 key and backend request uses
 * the uuid.
 */
package com.dratenia.amazon;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dratenia.Nine00SecondsSDK;
import com.dratenia.backend.Backend;
import com.dratenia.events.StreamEvent;
import com.dratenia.log.TLog;

import java.io.File;
import java.util.HashMap;

public class AmazonSender { 
	/**
	 * Action of the local broadcast that carries the live HLS URL and LIVE status.
	 */
	public static final String INTENT_ACTION = "HLS";
	
	private final boolean VERBOSE = false;
	private final boolean TRACE = true;
	private final boolean UPLOAD_TO_S3 = true;
	private final boolean BACKEND_ENABLED = true;
	
    /**
     * Reset by startStreaming so the live URL is sent once per recording, on its first completed
     * segment upload.
     */
    private boolean sentIsLiveBroadcast = false;
    /**
     * Number of sendChunk calls so far, which is also the number given to the next chunk.
     */
    private int lastSegmentWritten = 0;
    /**
     * Running sum of the durations of chunks sent so far, used as the next chunk's start time.
     */
    private float nextSegmentWrittenStartTime = 0;
    /**
     * Counts uploads that have completed or failed, in whatever order they finish.
     */
    private int lastSegmentUploaded = 0;
    private Context c;
    private String uuid;
    private S3Client s3Client;
    File temp;
    private boolean recordCompleted = false;
    protected String previewUrl;
    
    /**
     * Keyed by S3 key so the upload callback, which only receives the key, can find its chunk.
     */
    private HashMap< String, ChunkData > chunkMap = new HashMap< String, ChunkData >( );
    
    public AmazonSender( Context c, String bucket, String key, String secret ) {
    	s3Client = new S3Client( c, key, secret );
    	s3Client.setBucket( bucket );
    	lastSegmentWritten = 0;
    	lastSegmentUploaded = 0;
        this.c = c;
    }
    
	public void startStreaming(  String path, String streamType ) {
		if( BACKEND_ENABLED ){
			temp = new File( path, "temp" );
	        temp.mkdirs();
	        sentIsLiveBroadcast = false;
	        
	        Nine00SecondsSDK.RequestCallback callback = new Nine00SecondsSDK.RequestCallback( ) {
	    		@Override
				public void onFault( Nine00SecondsSDK.RequestErrorType error ) {

				}
				@Override	
				public void onComplete( String responseContent ) {
					TLog.w( AmazonSender.class, responseContent );

					Nine00SecondsSDK.RequestCallback setLocationCallback = new Nine00SecondsSDK.RequestCallback( ){
						@Override
						public void onFault( Nine00SecondsSDK.RequestErrorType error ) {
							
						}
				
						@Override
						public void onComplete( String responseContent ) {
							TLog.w( AmazonSender.class, responseContent );
							Nine00SecondsSDK.getDispatcher().dispatchEvent( new StreamEvent( "broadcastCreated", getUUID( ) ) );
						}
					};
					// Location is set only after creation succeeds, and broadcastCreated only
					// after that; a fault at either step silently ends the chain.
					Backend.requestSetStreamLocation( setLocationCallback, getUUID( ), Nine00SecondsSDK.getLocator().getLocation() );
			        
				}			
	    	};
	        
	    	// Uses getAuthId, so a stream is created under the anonymous id when no author is
	    	// logged in.
	    	Backend.requestCreateStream( callback, getUUID(), Nine00SecondsSDK.getAuthId(), streamType );
		}
	}
	
	public String getUUID() {
		return uuid;
	}

	public void setUUID( String uuid ) {
		this.uuid = uuid;
	}
	
	/**
	 * Marks completion. Finalization happens here when every written segment has already been
	 * settled, else in segmentUploadCallback once the last one is.
	 */
	public void stopStreaming() {
		if( BACKEND_ENABLED ){
			recordCompleted = true;
			finalizeIfSettled();
		}
	}
	
	/**
	 * Finalizes the stream once it is stopped and every written segment has completed or failed.
	 */
	private void finalizeIfSettled() {
		// For example, with 5 chunks written and 5 settled after stopStreaming, the stream is
		// finalized here; with 4 settled it waits for the fifth callback.
		if( recordCompleted && lastSegmentWritten == lastSegmentUploaded ) {
			Backend.requestFinalizeStream( null, getUUID() );
			Nine00SecondsSDK.getDispatcher().dispatchEvent( new StreamEvent( "broadcastCompleted", getUUID() ) );
		}
	}
	
	public void sendThumbnail( String filePath ) {
		if( BACKEND_ENABLED ){
			File thumbnail = new File( filePath );
			// Stored under uuid_filename like segments; completion sets previewUrl and sends it to
			// the backend.
			if( UPLOAD_TO_S3 ) s3Client.upload( getKey( thumbnail ), thumbnail, thumbnailUploadedCallback );
		}
	}
	
	public void sendChunk( String file, float duration ) {
		if( BACKEND_ENABLED ){
			// For durations 2.0 then 3.0, the first chunk gets number 0 and start 0, the second
			// number 1 and start 2.0, and the next start becomes 5.0. Size stays 0 until the
			// upload completes.
			ChunkData chunk = new ChunkData( new File( file ), duration, 0 , lastSegmentWritten, nextSegmentWrittenStartTime ); 
	    	nextSegmentWrittenStartTime += duration;
	    	lastSegmentWritten = lastSegmentWritten + 1;
	    	chunk.remoteFilename = getKey( chunk.file );
	    	// A second chunk with the same file name replaces the earlier entry, and the callback
	    	// for either key then finds the later chunk.
	    	chunkMap.put( getKey( chunk.file ), chunk );
	    	s3Client.upload( getKey( chunk.file ), chunk.file, segmentUploadCallback );
		}
	}

	private void broadcastRecordingIsLive(String hlsUrl) {
		TLog.d(AmazonSender.class,String.format("Broadcasting Live HLS link: %s",hlsUrl));
		Intent i = new Intent(INTENT_ACTION);
		i.putExtra("url", hlsUrl);
		i.putExtra("status",HLS_STATUS.LIVE);
		// Delivered through LocalBroadcastManager, so only receivers registered in this app's
		// process get it.
		LocalBroadcastManager.getInstance(c).sendBroadcast(i);
	}
	
	public static enum HLS_STATUS{
		OFFLINE, LIVE
	};
	
	public class ChunkData {
		public File file;
		public float duration;
		public float startTime = 0 ;
		public long size;
		public int number;
		public String remoteFilename;
		public String streamId;
		
		public ChunkData( File file, float duration, long size, int number, float startTime ){
			this.file = file;
			this.duration = duration;
			this.size = size;
			this.number = number;
			this.startTime = startTime;
		}
	}
	
	/**
	 * Uuid "abc" and file seg_3.ts give the key "abc_seg_3.ts".
	 */
	private String getKey( File file ){
		return getUUID() + "_"+ file.getName( );
	}
	
	S3Client.S3Callback thumbnailUploadedCallback = new S3Client.S3Callback() {
		@Override
		public void onProgress(long bytesUploaded, long butesTotal, int percentUploaded, String key, File source) {
		}

		@Override
		public void onComplete(long bytesUploaded, String key, File source) {
			// The bucket URL of the uploaded thumbnail becomes the stream's preview on the
			// backend.
			previewUrl = s3Client.getResourceUrl( key );
			
			Backend.requestUpdatePreview( null, getUUID( ), previewUrl );
		}

		@Override
		public void onError(Exception e) {
		}
	};
	
    S3Client.S3Callback segmentUploadCallback = new S3Client.S3Callback() {
		@Override
		public void onProgress(long bytesUploaded, long butesTotal, int percentUploaded, String key, File source) { }

		@Override
		public void onComplete(long bytesUploaded, String key, File source) {
			TLog.i( AmazonSender.class, ".ts segment upload success:", key );
			
			Nine00SecondsSDK.RequestCallback callback = new Nine00SecondsSDK.RequestCallback( ){

				@Override
				public void onFault(Nine00SecondsSDK.RequestErrorType error) {

				}

				@Override
				public void onComplete(String responseContent) {
					TLog.i( AmazonSender.class, responseContent );
				}
			};
			
			// Drops the underscore and file name that getKey appended. For example, "abc_seg_3.ts"
			// for "seg_3.ts" gives "abc", which is sent as the stream id.
			String realKey = key.substring( 0, key.length() - source.getName().length() - 1 );
			
			ChunkData chunk = chunkMap.get( key );
			// S3Client passes the transfer's total byte count, so this is the file size.
			chunk.size = bytesUploaded;
			chunk.streamId = getUUID();
			
			Nine00SecondsSDK.getDispatcher().dispatchEvent( new StreamEvent( "chunkSended", chunk ) );
			if( !sentIsLiveBroadcast ) {
				sentIsLiveBroadcast = true;
				// Sent on the first completed upload, which need not be segment 0 when uploads
				// finish out of order.
				broadcastRecordingIsLive( Nine00SecondsSDK.getStreamURL( getUUID() ) );
			}
				
			if( BACKEND_ENABLED)
				Backend.requestCreateSegment( callback, realKey, chunk.size, chunk.number, getKey( source ), chunk.startTime, chunk.duration );
			
			// Counts settled uploads regardless of their order.
			lastSegmentUploaded ++;
			
			// Both conditions are needed, because segments may still be written after uploads
			// catch up. onError counts a failed upload too, so the counts match once every upload
			// has completed or failed.
			if( recordCompleted && lastSegmentWritten == lastSegmentUploaded ) {
				Nine00SecondsSDK.RequestCallback finalizecallback = new Nine00SecondsSDK.RequestCallback( ){

					@Override
					public void onFault(Nine00SecondsSDK.RequestErrorType error) { }

					@Override
					public void onComplete(String responseContent) {
						TLog.i( AmazonSender.class, responseContent );
					}
				};
				// Finalizes by the uuid parsed from the key, whereas finalizeIfSettled uses
				// getUUID directly.
				Backend.requestFinalizeStream( finalizecallback, realKey );
				
				Nine00SecondsSDK.getDispatcher().dispatchEvent( new StreamEvent( "broadcastCompleted", getUUID() ) );
			}
			
		}

		@Override
		public void onError(Exception e) {
			// The failure is logged by S3Client. The segment is settled, so the stream is still
			// finalized after the last upload.
			lastSegmentUploaded ++;
			finalizeIfSettled();
		}
    };
    
}
