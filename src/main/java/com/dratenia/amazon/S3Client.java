/*
 * Wraps the AWS TransferUtility to upload files to one bucket and reports progress, completion and
 * errors through S3Callback. The constructor builds an AmazonS3Client from a key and secret,
 * pointing it at the static endpoint when one is set, so setEndpoint affects only clients built
 * afterwards. setBucket must be called before upload, which gets a fresh listener per transfer.
 * That listener reports the COMPLETED state as onComplete with the total byte count.
 */
package com.dratenia.amazon;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.dratenia.log.TLog;

import java.io.File;

public class S3Client {

	private TransferUtility transferUtility;
	AmazonS3Client s3;
	String bucket;
	Context c;
	private static String endpoint;
	
	/**
	 * Points new clients at another S3 endpoint, with path-style access. Null keeps AWS.
	 */
	public static void setEndpoint( String s3Endpoint ) {
		endpoint = s3Endpoint;
	}
	
	public S3Client( Context c, String AWS_KEY, String AWS_SECRET ) {
		s3 = new AmazonS3Client( new BasicAWSCredentials( AWS_KEY, AWS_SECRET ) );    
		if( endpoint!=null ) {
			s3.setEndpoint( endpoint );
			s3.setS3ClientOptions( S3ClientOptions.builder().setPathStyleAccess( true ).build() );
		}
		transferUtility = new TransferUtility( s3, c );
		this.c = c;
	}

	public void setBucket( String bucket ) {
		this.bucket = bucket;
	}
	
	public void upload( final String key, final File source, final S3Callback callback ) {
		// Each upload has its own observer, and its listener captures this key, source and
		// callback.
		final TransferObserver observer = transferUtility.upload( bucket, key, source );

		observer.setTransferListener( new TransferListener() {
			public void onError(int id, Exception e) {
				TLog.e( S3Client.this, e );
				callback.onError( e );
			}
			
			public void onStateChanged(int id, TransferState state) {
				TLog.d( S3Client.this, key, " -- upload state recieved: ", state.name( ) );
				// Only COMPLETED reaches the caller; other states are only logged.
				if( state==TransferState.COMPLETED ) callback.onComplete( observer.getBytesTotal(), key, source );
			}
			
			public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
				// For 512 of 2048 bytes this gives 25. With bytesTotal 0 the division yields NaN,
				// and Math.round turns that into 0.
				int percent = Math.round( ( (float) bytesCurrent / (float) bytesTotal ) * 100 );
				TLog.d( S3Client.this, key, " -- progress: ", bytesCurrent, "/", bytesTotal, " - ", percent, "%" );
				callback.onProgress( observer.getBytesTransferred(), observer.getBytesTotal(), percent, key, source );
			}
		} );
	}
	
	public String getResourceUrl( String key ) {
		// The URL is built from the bucket and key by the AWS client; no request checks that the
		// object exists.
		return s3.getResourceUrl( bucket, key );
	}

	public interface S3Callback {
		void onProgress( long bytesUploaded, long butesTotal, int percentUploaded, String key, File source  );
		void onComplete( long progress, String key, File source );
		void onError   ( Exception e );
	}
}
