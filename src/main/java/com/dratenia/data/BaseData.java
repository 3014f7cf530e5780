/*
 * Base for data objects that fill themselves from JSON: parseJSON runs the subclass hook
 * updateFromJSON, logs a JSONException or ParseException, and then always dispatches DATA_UPDATED
 * to this object's listeners.
 */
package com.dratenia.data;

import com.dratenia.events.DataEvent;
import com.dratenia.events.EventDispatcher;
import com.dratenia.log.TLog;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseData extends EventDispatcher {

	public void parseJSON(JSONObject obj) {
		try {
			this.updateFromJSON(obj);
		} catch (JSONException e) {
			TLog.e(this, e);
		} catch (ParseException e) {
			TLog.e(this, e);
		}
		this.dispatchEvent(new DataEvent(DataEvent.DATA_UPDATED));
	}
	
	protected void updateFromJSON(JSONObject obj) throws JSONException, ParseException {}
}
