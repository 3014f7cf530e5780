/*
 * Helpers shared by the test classes. register signs the app in, and createStream adds a stream
 * under a random UUID. call and list turn the SDK's callbacks into blocking results with a
 * ten-second timeout; a fault fails them with an AssertionError wrapping the RequestErrorType.
 */
package com.dratenia;

import com.dratenia.Nine00SecondsSDK.RequestCallback;
import com.dratenia.Nine00SecondsSDK.RequestErrorType;
import com.dratenia.Nine00SecondsSDK.RequestStreamsListCallback;
import com.dratenia.backend.Backend;
import com.dratenia.data.StreamsListData;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

import videobackend.VideoBackend;

/** The stand-in backend, started once with Backend pointed at it, and waits on the SDK's callbacks. */
class StandIns {
	/**
	 * The backend is started with these values, so register(APP, SIG) succeeds and receives the
	 * name "Demo", the bucket "videos" and these keys.
	 */
	static final String APP = "app-1", SIG = "sig-1", ACCESS_KEY = "access-1", SECRET_KEY = "secret-1";
	private static VideoBackend backend;

	static synchronized VideoBackend backend() throws Exception {
		if (backend == null) {
			backend = VideoBackend.start(0, APP, SIG, "Demo", "videos", ACCESS_KEY, SECRET_KEY);
			Backend.setServerURL(backend.url());
		}
		return backend;
	}

	/** registerAppID, then a request behind it on Backend's one thread, so the auth answer is in. */
	static void register(String appId, String sig) throws Exception {
		backend();
		Nine00SecondsSDK.registerAppID(RuntimeEnvironment.getApplication(), appId, sig);
		call(callback -> Backend.requestStream(callback, "none"));
	}

	static String createStream(String authorId) throws Exception {
		String streamId = UUID.randomUUID().toString();
		// The stream id is chosen on the client, so the caller knows it without parsing the reply.
		call(callback -> Backend.requestCreateStream(callback, streamId, authorId, ""));
		return streamId;
	}

	static String call(Consumer<RequestCallback> request) throws Exception {
		CompletableFuture<String> result = new CompletableFuture<String>();
		request.accept(new RequestCallback() {
			public void onComplete(String data) {
				result.complete(data);
			}

			public void onFault(RequestErrorType error) {
				result.completeExceptionally(new AssertionError(error));
			}
		});
		// A fault surfaces from get as an ExecutionException wrapping the AssertionError, which
		// BroadcastTest relies on; no answer within ten seconds throws TimeoutException.
		return result.get(10, TimeUnit.SECONDS);
	}

	static StreamsListData list(Consumer<RequestStreamsListCallback> request) throws Exception {
		CompletableFuture<StreamsListData> result = new CompletableFuture<StreamsListData>();
		request.accept(new RequestStreamsListCallback() {
			public void onComplete(StreamsListData data) {
				result.complete(data);
			}

			public void onFault(RequestErrorType error) {
				result.completeExceptionally(new AssertionError(error));
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}
}
