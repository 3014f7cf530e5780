/*
 * End-to-end tests of AmazonSender: an S3Proxy rule serves S3 with the test credentials, S3Client
 * is pointed at it, and the VideoBackend from StandIns records the streams and segments. Listeners
 * collect dispatcher events and local broadcast intents, and until idles the Robolectric main
 * looper so callbacks posted there run. The first test follows a broadcast from creation through
 * chunks, a thumbnail and stop, then checks the events, the intent, the stored segments and the
 * uploaded preview. The second test checks that stopping completes both after a failed upload and
 * with no upload at all.
 */
package com.dratenia;

import static com.dratenia.StandIns.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ExifInterface;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.dratenia.amazon.AmazonSender;
import com.dratenia.amazon.S3Client;
import com.dratenia.backend.Backend;
import com.dratenia.data.StreamData;
import com.dratenia.events.Event;
import com.dratenia.events.IEventListener;
import com.dratenia.events.StreamEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.junit.S3ProxyRule;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

	/**
	 * A fresh S3 server per test accepts either AWS signature version with ACCESS_KEY and
	 * SECRET_KEY, the same keys the backend returns at registration.
	 */
	@Rule
	public S3ProxyRule s3Proxy = S3ProxyRule.builder()
			.withCredentials(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY).build();

	/**
	 * Copy-on-write lists, because listeners may add entries from other threads while the test
	 * thread polls them.
	 */
	final List<Event> events = new CopyOnWriteArrayList<Event>();
	final List<Intent> intents = new CopyOnWriteArrayList<Intent>();

	/** Idles the main looper, where uploads and local broadcasts report, until the condition holds. */
	static void until(Callable<Boolean> condition) throws Exception {
		// The deadline is 20 seconds, and the 20 ms sleep between looper passes gives background
		// uploads time to progress.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowMainLooper().idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Counts the recorded events of one type, since events holds every type the test listens for.
	 */
	long count(String type) {
		return events.stream().filter(event -> event.getType().equals(type)).count();
	}

	static File file(File folder, String name, int size) throws Exception {
		File file = new File(folder, name);
		byte[] bytes = new byte[size];
		// Seeding Random with the size gives each file fixed content; the sizes are what the chunk
		// and segment checks compare.
		new java.util.Random(size).nextBytes(bytes);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/**
	 * Reads the stream's JSON as the backend currently stores it, so fields such as previewUrl and
	 * stoppedAt can be polled.
	 */
	static JSONObject stored(String streamId) throws Exception {
		return new JSONObject(call(callback -> Backend.requestStream(callback, streamId)));
	}

	@Test
	public void broadcastAndList() throws Exception {
		String endpoint = s3Proxy.getUri().toString();
		AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(ACCESS_KEY, SECRET_KEY));
		s3.setEndpoint(endpoint);
		// Path-style access puts the bucket in the URL path, which matches the preview URL built
		// below; "videos" is the bucket name the backend returns at registration.
		s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		s3.createBucket("videos");
		S3Client.setEndpoint(endpoint);
		// The fix before streaming gives the created stream coordinates; the 0.15 tolerance below
		// allows for the locator's random shift.
		LocationTest.fix(50.45, 30.52);
		Context context = RuntimeEnvironment.getApplication();

		// what an app does: the README's example
		register(APP, SIG);
		IEventListener listener = events::add;
		Nine00SecondsSDK.getDispatcher().addEventListener(StreamEvent.BROADCAST_CREATED, listener);
		Nine00SecondsSDK.getDispatcher().addEventListener(StreamEvent.CHUNK_SENDED, listener);
		Nine00SecondsSDK.getDispatcher().addEventListener(StreamEvent.BROADCAST_COMPLETED, listener);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				intents.add(intent);
			}
		}, new IntentFilter(AmazonSender.INTENT_ACTION));

		AmazonSender sender = new AmazonSender(context, Nine00SecondsSDK.getBucketName(),
				Nine00SecondsSDK.getAccessKey(), Nine00SecondsSDK.getSecretKey());
		String id = UUID.randomUUID().toString();
		sender.setUUID(id);
		File folder = Nine00SecondsSDK.getOutputdir();
		// getStreamType(true, ROTATE_270) gives "selfie,landscl", which is checked against the
		// stored streamType.
		sender.startStreaming(folder.getPath(), StreamData.getStreamType(true, ExifInterface.ORIENTATION_ROTATE_270));
		until(() -> count(StreamEvent.BROADCAST_CREATED) == 1);
		assertEquals(id, ((StreamEvent) events.get(0)).getStreamId());
		JSONObject created = stored(id);
		assertEquals("selfie,landscl", created.getString("streamType"));
		// GeoJSON coordinates come longitude first, so index 1 is the latitude and index 0 the
		// longitude.
		assertEquals(50.45, created.getJSONObject("location").getJSONArray("coordinates").getDouble(1), 0.15);
		assertEquals(30.52, created.getJSONObject("location").getJSONArray("coordinates").getDouble(0), 0.15);

		sender.sendChunk(file(folder, "s_0.ts", 1000).getPath(), 2.0f);
		sender.sendChunk(file(folder, "s_1.ts", 3000).getPath(), 1.5f);
		// Two chunks give two CHUNK_SENDED events, and exactly one intent is expected across the
		// whole broadcast, carrying the stream URL and LIVE status.
		until(() -> count(StreamEvent.CHUNK_SENDED) == 2 && intents.size() == 1);
		File thumbnail = file(folder, "thumb.jpg", 500);
		sender.sendThumbnail(thumbnail.getPath());
		// Polls the backend until the thumbnail upload has set previewUrl.
		until(() -> !stored(id).isNull("previewUrl"));
		sender.sendChunk(file(folder, "s_2.ts", 2000).getPath(), 3.0f);
		sender.stopStreaming();
		until(() -> count(StreamEvent.BROADCAST_COMPLETED) == 1);

		StreamData stream = list(callback -> Nine00SecondsSDK.fetchRecentStreams(callback, true)).getStreams().get(0);
		// end of the README's example

		assertEquals(1, intents.size());
		assertEquals(Nine00SecondsSDK.getStreamURL(id), intents.get(0).getStringExtra("url"));
		assertEquals(AmazonSender.HLS_STATUS.LIVE, intents.get(0).getSerializableExtra("status"));
		int[] sizes = { 1000, 3000, 2000 };
		for (Event event : events) {
			AmazonSender.ChunkData chunk = ((StreamEvent) event).getChunkData();
			if (chunk != null) {
				// chunk.number indexes sizes: chunk 0 has 1000 bytes, chunk 1 has 3000 and chunk 2
				// has 2000.
				assertEquals(sizes[chunk.number], chunk.size);
			}
		}
		List<Map<String, Object>> segments = backend().segments(id);
		// Segments are sorted by number so each can be compared by index.
		segments.sort((a, b) -> (Integer) a.get("number") - (Integer) b.get("number"));
		// Start times are running sums of the earlier durations: 0, then 2.0, then 2.0 + 1.5 =
		// 3.5; the last duration, 3.0, sets no start.
		float[] starts = { 0f, 2.0f, 3.5f };
		for (int i = 0; i < 3; i++) {
			assertEquals(i, segments.get(i).get("number"));
			assertEquals((double) starts[i], segments.get(i).get("startTime"));
			// Each remote name is the stream id, an underscore and the local file name, for
			// example <id>_s_1.ts.
			assertEquals(id + "_s_" + i + ".ts", segments.get(i).get("remoteFilename"));
			assertEquals((long) sizes[i], segments.get(i).get("length"));
		}

		// Path-style URL: the endpoint without its trailing slash, then /videos/ and
		// <id>_thumb.jpg.
		String previewUrl = endpoint.replaceAll("/$", "") + "/videos/" + id + "_thumb.jpg";
		assertArrayEquals(Files.readAllBytes(thumbnail.toPath()),
				s3.getObject("videos", id + "_thumb.jpg").getObjectContent().readAllBytes());
		assertEquals(id, stream.getStreamId());
		assertFalse(stream.isLive());
		assertNotNull(stream.getStoppedAt());
		assertEquals(previewUrl, stream.getPreviewUrl());
	}

	@Test
	public void stopAfterUploadsSettle() throws Exception {
		S3Client.setEndpoint(s3Proxy.getUri().toString()); // with no bucket, uploads fail
		register(APP, SIG);
		Nine00SecondsSDK.getDispatcher().addEventListener(StreamEvent.BROADCAST_COMPLETED, events::add);
		Context context = RuntimeEnvironment.getApplication();
		String failed = createStream("a"), empty = createStream("a");

		AmazonSender sender = new AmazonSender(context, "none", ACCESS_KEY, SECRET_KEY);
		sender.setUUID(failed);
		// The upload of the single chunk fails, yet stopStreaming still leads to one
		// BROADCAST_COMPLETED once that upload settles.
		sender.sendChunk(file(Nine00SecondsSDK.getOutputdir(), "0.ts", 100).getPath(), 1f);
		sender.stopStreaming();
		until(() -> count(StreamEvent.BROADCAST_COMPLETED) == 1);

		sender = new AmazonSender(context, "none", ACCESS_KEY, SECRET_KEY);
		sender.setUUID(empty);
		sender.stopStreaming(); // no upload left to wait for
		// With nothing queued, the completion event is dispatched within stopStreaming itself, so
		// it is counted here without waiting.
		assertEquals(2, count(StreamEvent.BROADCAST_COMPLETED));
		// Both streams receive stoppedAt on the backend, whether their upload failed or they had
		// none.
		until(() -> !stored(failed).isNull("stoppedAt") && !stored(empty).isNull("stoppedAt"));

		// no location fix yet
		assertThrows(ExecutionException.class, () -> call(callback -> Backend.requestSetStreamLocation(callback, empty, null)));
	}
}
