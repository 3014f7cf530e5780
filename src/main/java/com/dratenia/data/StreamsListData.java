/*
 * Builds one page of streams from a JSON response: each element of the streams array goes through
 * StreamData.parse, so entries are shared cached instances, and the paging counts are read after
 * the list. Any JSONException, including a missing count field, propagates out of the constructor.
 */
package com.dratenia.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamsListData {

	private ArrayList<StreamData> streams = new ArrayList<StreamData>();
	private int total = 0,
				offset = 0,
				count = 0,
				maxPopularity = 0;
	
	public StreamsListData (JSONObject obj) throws JSONException {
		parseJSON(obj);
	}
	
	private void parseJSON (JSONObject obj) throws JSONException {
		JSONArray tmpArray = obj.getJSONArray("streams");
		for (int i = 0; i < tmpArray.length(); i++) {
			// A null returned by parse for an element without streamID is still added to the list.
			StreamData streamData = StreamData.parse((JSONObject)tmpArray.get(i));
			this.streams.add(streamData);
		}
		
		this.total = obj.getInt("total");
		this.offset = obj.getInt("offset");
		this.count = obj.getInt("count");
		this.maxPopularity = obj.getInt("maxPopularity");
	}

	public ArrayList<StreamData> getStreams() {
		return streams;
	}

	public int getTotal() {
		return total;
	}

	public int getOffset() {
		return offset;
	}

	public int getCount() {
		return count;
	}

	public int getMaxPopularity() {
		return maxPopularity;
	}
	
}
