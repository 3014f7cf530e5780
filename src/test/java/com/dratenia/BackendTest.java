/*
 * Robolectric tests that drive Nine00SecondsSDK and Backend against the VideoBackend started in
 * StandIns, each beginning with a registration so the credentials and auth id are set. Requests go
 * through call and list, which block on the callback for up to ten seconds, so every assertion
 * sees the server's reply. Together the tests cover registration, author login, moving the output
 * folder, listing streams by recency and by place, view counts, single-stream parsing and the
 * stream URL.
 */
package com.dratenia;

import static com.dratenia.StandIns.*;
import static org.junit.Assert.*;

import android.location.Location;

import com.dratenia.Nine00SecondsSDK.FilterType;
import com.dratenia.Nine00SecondsSDK.RequestErrorType;
import com.dratenia.Nine00SecondsSDK.RequestViewersListCallback;
import com.dratenia.backend.Backend;
import com.dratenia.data.StreamData;
import com.dratenia.data.StreamsListData;
import com.dratenia.data.ViewerData;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	/**
	 * Maps a list reply to its stream ids in the order the server sent, so the ordering can be
	 * compared directly.
	 */
	static List<String> ids(StreamsListData data) {
		return data.getStreams().stream().map(StreamData::getStreamId).collect(Collectors.toList());
	}

	@Test
	public void registerApp() throws Exception {
		// Clears the static credentials so that values left by an earlier test's registration
		// cannot make isReadyForStreaming true after the wrong signature.
		for (String field : new String[] { "bucketName", "accessKey", "secretKey" }) {
			ReflectionHelpers.setStaticField(Nine00SecondsSDK.class, field, null);
		}
		register(APP, "wrong");
		assertFalse(Nine00SecondsSDK.isReadyForStreaming());
		String anonymous = Nine00SecondsSDK.getAuthId();
		// A rejected signature still yields an auth id: 32 digits or lowercase letters.
		assertTrue(anonymous.matches("[0-9a-z]{32}"));

		register(APP, SIG);
		assertTrue(Nine00SecondsSDK.isReadyForStreaming());
		assertEquals("Demo", Nine00SecondsSDK.getAppName());
		assertEquals("videos", Nine00SecondsSDK.getBucketName());
		assertEquals(ACCESS_KEY, Nine00SecondsSDK.getAccessKey());
		assertEquals(SECRET_KEY, Nine00SecondsSDK.getSecretKey());
		// Registering the same app again with the right signature keeps the same anonymous id,
		// while a different app id produces a different one.
		assertEquals(anonymous, Nine00SecondsSDK.getAuthId());

		register("another-app", SIG);
		assertNotEquals(anonymous, Nine00SecondsSDK.getAuthId());
	}

	@Test
	public void authorIdentityAndOutputFolder() throws Exception {
		register(APP, SIG);
		List<Location> fixes = new ArrayList<Location>();
		// The fix at (1, 2) is delivered, but the one at (3, 4) comes after finish and is not, so
		// one location is collected; getOutputdir and getLocator then throw until the next
		// registration.
		Nine00SecondsSDK.getLocator().startUpdates((location, precise) -> fixes.add(location));
		LocationTest.fix(1, 2);
		Nine00SecondsSDK.finish();
		LocationTest.fix(3, 4);
		assertEquals(1, fixes.size());
		assertThrows(RuntimeException.class, Nine00SecondsSDK::getOutputdir);
		assertThrows(RuntimeException.class, Nine00SecondsSDK::getLocator);

		register(APP, SIG);
		String anonymous = Nine00SecondsSDK.getAuthId();
		// loginWithAuthorId replaces the auth id, and both logout and a fresh registerAppID bring
		// back the anonymous id.
		Nine00SecondsSDK.loginWithAuthorId("alice");
		assertEquals("alice", Nine00SecondsSDK.getAuthId());
		Nine00SecondsSDK.logout();
		assertEquals(anonymous, Nine00SecondsSDK.getAuthId());
		Nine00SecondsSDK.loginWithAuthorId("alice");
		register(APP, SIG);
		assertEquals(anonymous, Nine00SecondsSDK.getAuthId());

		File output = Nine00SecondsSDK.getOutputdir();
		assertTrue(output.isDirectory());
		// The default folder ends in nine900/ts; setApplicationDir("/other", "/spool") moves it to
		// other/spool under the same grandparent and creates it.
		assertTrue(output.getPath().endsWith("/nine900/ts"));
		Nine00SecondsSDK.setApplicationDir("/other", "/spool");
		File moved = Nine00SecondsSDK.getOutputdir();
		assertTrue(moved.isDirectory());
		assertEquals(new File(output.getParentFile().getParentFile(), "other/spool"), moved);
	}

	@Test
	public void recentStreams() throws Exception {
		register(APP, SIG);
		String alice = UUID.randomUUID().toString(), bob = UUID.randomUUID().toString();
		Nine00SecondsSDK.loginWithAuthorId(alice);
		// The streams are created in the order first, second, bobs, so newest-first ordering can
		// be checked.
		String first = createStream(alice), second = createStream(alice), bobs = createStream(bob);

		// true lists only the logged-in author's streams, newest first, and passing bob's id lists
		// only his; false lists every author, and subList(0, 3) leaves room for older streams from
		// other tests further down.
		assertEquals(List.of(second, first), ids(list(callback -> Nine00SecondsSDK.fetchRecentStreams(callback, true))));
		assertEquals(List.of(bobs), ids(list(callback -> Nine00SecondsSDK.fetchRecentStreams(callback, bob))));
		List<String> all = ids(list(callback -> Nine00SecondsSDK.fetchRecentStreams(callback, false)));
		assertEquals(List.of(bobs, second, first), all.subList(0, 3));
	}

	@Test
	public void streamsNearCoordinate() throws Exception {
		register(APP, SIG);
		String near = createStream("a"), far = createStream("a"), stopped = createStream("a");
		// near and stopped sit at 50.45, 30.52, about 0.001 degrees from the query point, while
		// far sits at 48.85, 2.35, well outside the radius.
		for (String id : List.of(near, stopped, far)) {
			Location location = new Location("test");
			location.setLatitude(id.equals(far) ? 48.85 : 50.45);
			location.setLongitude(id.equals(far) ? 2.35 : 30.52);
			call(callback -> Backend.requestSetStreamLocation(callback, id, location));
		}
		call(callback -> Backend.requestFinalizeStream(callback, stopped));
		LatLng point = new LatLng(50.451, 30.521);

		// With 0 and FilterType.ALL both placed streams come back whether finalized or not, and
		// the reply fills StreamData's cache that getFromCache reads.
		StreamsListData all = list(callback -> Nine00SecondsSDK.fetchStreamsNearCoordinate(callback, point, 1000, 0, FilterType.ALL));
		assertTrue(ids(all).containsAll(List.of(near, stopped)));
		assertFalse(ids(all).contains(far));
		StreamData found = StreamData.getFromCache(near);
		assertEquals(50.45, found.getLocation().getLatitude(), 0);
		assertEquals(30.52, found.getLocation().getLatLng().longitude, 0);

		// With 3600 and FilterType.LIVE the finalized stream drops out and the live one stays.
		List<String> live = ids(list(callback -> Nine00SecondsSDK.fetchStreamsNearCoordinate(callback, point, 1000, 3600, FilterType.LIVE)));
		assertTrue(live.contains(near));
		assertFalse(live.contains(stopped));
	}

	@Test
	public void views() throws Exception {
		register(APP, SIG);
		String stream = createStream("a");
		String anonymous = Nine00SecondsSDK.getAuthId();
		// Two watches as the anonymous id and one as "second viewer" give hits of 2 and 1, and the
		// reply lists the viewers in that order.
		call(callback -> Nine00SecondsSDK.notifyStreamWatched(callback, stream));
		call(callback -> Nine00SecondsSDK.notifyStreamWatched(callback, stream));
		Nine00SecondsSDK.loginWithAuthorId("second viewer");
		call(callback -> Nine00SecondsSDK.notifyStreamWatched(callback, stream));

		CompletableFuture<ArrayList<ViewerData>> result = new CompletableFuture<ArrayList<ViewerData>>();
		Nine00SecondsSDK.fetchStreamViewers(new RequestViewersListCallback() {
			public void onComplete(ArrayList<ViewerData> viewers) {
				result.complete(viewers);
			}

			public void onFault(RequestErrorType error) {
				result.completeExceptionally(new AssertionError(error));
			}
		}, stream);
		List<ViewerData> viewers = result.get(10, TimeUnit.SECONDS);
		assertEquals(2, viewers.size());
		assertEquals(anonymous, viewers.get(0).getViewerId());
		assertEquals(2, viewers.get(0).getHits());
		assertEquals("second viewer", viewers.get(1).getViewerId());
		assertEquals(1, viewers.get(1).getHits());
		assertEquals(stream, viewers.get(1).getStreamId());
	}

	@Test
	public void oneStream() throws Exception {
		register(APP, SIG);
		String stream = createStream("author");
		// Backend.requestStream returns the raw JSON, which is parsed here into the cached
		// StreamData.
		StreamData data = StreamData.parse(new JSONObject(call(callback -> Backend.requestStream(callback, stream))));
		assertEquals(stream, data.getStreamId());
		assertEquals("author", data.getAuthorID());
		assertTrue(data.isLive());

		call(callback -> Backend.requestUpdatePreview(callback, stream, "http://s3/videos/p.jpg"));
		StreamData again = StreamData.parse(new JSONObject(call(callback -> Backend.requestStream(callback, stream))));
		// Parsing the same stream again returns the same cached object, updated in place with the
		// new preview URL.
		assertSame(data, again);
		assertEquals("http://s3/videos/p.jpg", data.getPreviewUrl());
	}

	@Test
	public void streamUrl() throws Exception {
		// The URL is the backend base plus stream/<id>/hls.m3u8; backend() also points Backend at
		// the server, so the two bases match.
		assertEquals(backend().url() + "stream/abc/hls.m3u8", Nine00SecondsSDK.getStreamURL("abc"));
	}
}
