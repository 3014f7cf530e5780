/*
 * Robolectric tests of the data classes built from backend JSON: StreamData parsing with its cache
 * keyed by streamID and its update events, the live and progress rules derived from timestamps,
 * stream type strings, ViewerData through a Parcel round trip, and StreamsListData. Dates are made
 * relative to now through DateTimeUtils, so the live windows hold whenever the tests run.
 */
package com.dratenia;

import static org.junit.Assert.*;

import android.media.ExifInterface;
import android.os.Parcel;

import com.dratenia.data.StreamData;
import com.dratenia.data.StreamsListData;
import com.dratenia.data.ViewerData;
import com.dratenia.events.DataEvent;
import com.dratenia.events.Event;
import com.dratenia.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataModelTest {

	/**
	 * Negative seconds give a future date, so ago(-750) is 750 seconds from now.
	 */
	static String ago(long seconds) {
		return DateTimeUtils.convertISO8601(new Date(System.currentTimeMillis() - seconds * 1000));
	}

	/**
	 * Builds a minimal stream with id, streamID, createdAt and a GeoJSON point at longitude 30.5,
	 * latitude 50.25.
	 */
	static JSONObject stream(String streamId, String createdAt) throws Exception {
		return new JSONObject().put("id", "id-" + streamId).put("streamID", streamId).put("createdAt", createdAt)
				.put("location", new JSONObject("{\"type\":\"Point\",\"coordinates\":[30.5,50.25]}"));
	}

	@Test
	public void parseCachesAndUpdatesInPlace() throws Exception {
		StreamData first = StreamData.parse(stream("cached", ago(10)).put("popularity", 3).put("streamType", "selfie,landscl"));
		assertEquals("id-cached", first.getId());
		assertEquals(3, first.getPopularity());
		assertTrue(first.isSelfie());
		assertEquals(ExifInterface.ORIENTATION_ROTATE_270, first.getOrientation());
		// coordinates come longitude first; LatLng holds latitude first
		assertEquals(30.5, first.getLocation().getLongitude(), 0);
		assertEquals(50.25, first.getLocation().getLatLng().latitude, 0);
		assertEquals(30.5, first.getLocation().getLatLng().longitude, 0);

		List<Event> updates = new ArrayList<Event>();
		first.addEventListener(DataEvent.DATA_UPDATED, updates::add);
		// A second parse with the same streamID returns the cached object and overwrites its
		// fields from the new JSON. The missing popularity becomes -1, and "landscr" clears selfie
		// and maps to ROTATE_90. One DATA_UPDATED event is dispatched, with the object as its
		// target.
		StreamData second = StreamData.parse(stream("cached", ago(10)).put("previewUrl", "http://p/1.jpg").put("streamType", "landscr"));
		assertSame(first, second);
		assertSame(first, StreamData.getFromCache("cached"));
		assertEquals("http://p/1.jpg", first.getPreviewUrl());
		assertEquals(-1, first.getPopularity());
		assertFalse(first.isSelfie());
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, first.getOrientation());
		assertEquals(1, updates.size());
		assertSame(first, updates.get(0).getTarget());

		// Without a streamID, parse returns null.
		assertNull(StreamData.parse(new JSONObject().put("id", "x")));
	}

	@Test
	public void liveAndValidProgress() throws Exception {
		// A stream created 60 seconds ago is live and one created 16 minutes ago is not; a stream
		// with no createdAt, or with a stoppedAt, is not live either.
		assertTrue(StreamData.parse(stream("live", ago(60))).isLive());
		assertFalse(StreamData.parse(stream("old", ago(16 * 60))).isLive());
		assertFalse(StreamData.parse(stream("undated", null)).isLive());
		StreamData stopped = StreamData.parse(stream("stopped", ago(60)).put("stoppedAt", ago(1)));
		assertFalse(stopped.isLive());
		// A stopped stream reports a progress of 100.
		assertEquals(100, stopped.getValidProgress());

		// Created 250 seconds ago and valid until 750 seconds from now, so 250 of 1000 seconds
		// have passed, which gives 25.
		StreamData valid = StreamData.parse(stream("valid", ago(250)).put("validUntil", ago(-750)));
		assertEquals(25, valid.getValidProgress());
	}

	@Test
	public void streamTypeFromFlags() {
		// Selfie adds "selfie", ROTATE_270 adds "landscl" and ROTATE_90 adds "landscr", joined by
		// a comma; NORMAL without selfie gives the empty string.
		assertEquals("selfie,landscl", StreamData.getStreamType(true, ExifInterface.ORIENTATION_ROTATE_270));
		assertEquals("landscr", StreamData.getStreamType(false, ExifInterface.ORIENTATION_ROTATE_90));
		assertEquals("selfie", StreamData.getStreamType(true, ExifInterface.ORIENTATION_NORMAL));
		assertEquals("", StreamData.getStreamType(false, ExifInterface.ORIENTATION_NORMAL));
	}

	@Test
	public void viewerDataThroughParcel() throws Exception {
		String created = ago(30);
		ViewerData viewer = new ViewerData(new JSONObject().put("id", "v1").put("streamID", "s").put("viewerID", "me")
				.put("hits", 4).put("createdAt", created).put("updatedAt", created)
				.put("location", new JSONObject("{\"type\":\"Point\",\"coordinates\":[1,2]}")));
		// After writing, the position is rewound to 0 so that CREATOR reads from the start of the
		// parcel.
		Parcel parcel = Parcel.obtain();
		viewer.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		ViewerData copy = ViewerData.CREATOR.createFromParcel(parcel);
		assertEquals("v1", copy.getId());
		assertEquals("s", copy.getStreamId());
		assertEquals("me", copy.getViewerId());
		assertEquals(4, copy.getHits());
		// createdAt comes back as a Date equal to the parsed original string, and latitude 2 comes
		// from the second coordinate.
		assertEquals(DateTimeUtils.convertISO8601(created), copy.getCreatedAt());
		assertEquals(2, copy.getLocation().getLatLng().latitude, 0);
	}

	@Test
	public void streamsList() throws Exception {
		JSONObject list = new JSONObject().put("total", 3).put("offset", 0).put("count", 3).put("maxPopularity", 7)
				.put("streams", new org.json.JSONArray().put(stream("a", ago(5))).put(stream("b", ago(5)))
						.put(new JSONObject().put("id", "no-stream-id")));
		StreamsListData data = new StreamsListData(list);
		assertEquals(3, data.getStreams().size());
		assertEquals("a", data.getStreams().get(0).getStreamId());
		// An entry without a streamID stays in the list as null, so the size remains 3.
		assertNull(data.getStreams().get(2));
		assertEquals(7, data.getMaxPopularity());
		assertEquals(3, data.getTotal());
	}
}
