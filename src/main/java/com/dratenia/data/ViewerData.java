/*
 * Holds one viewer record of a stream read from JSON and passes it between Android components as a
 * Parcelable. It keeps the JSON object it was parsed from and writes that object's text to the
 * Parcel; the Parcel constructor parses the text again, so both constructors go through the same
 * parseJSON. Unlike StreamData, it has no cache and fires no events.
 */
package com.dratenia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dratenia.log.TLog;
import com.dratenia.utils.DateTimeUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewerData implements Parcelable {

    private String streamId,
                   id,
                   viewerId;
    private int hits = 0;
    private Date createdAt, 
                 updatedAt;
    private LocationData location;
    
    /**
     * Serialized only in writeToParcel, so keys this class does not read also survive the Parcel
     * round trip.
     */
    private JSONObject json;
    
    public ViewerData(Parcel in) {
        try {
            // If the text is not valid JSON, the error is logged, parseJSON never runs and every
            // field, json included, keeps its default.
            parseJSON(new JSONObject(in.readString()));
        } catch (JSONException e) {
           TLog.e(ViewerData.class, e);
        }
    }

    public ViewerData(JSONObject obj) {
        parseJSON(obj);
    }

    protected void parseJSON(JSONObject obj) {
        try {
            // Assigned before any read so it is kept even when a later read fails.
            this.json = obj;
            
            this.streamId = obj.isNull("streamID") ? "" : obj.getString("streamID");
            this.viewerId = obj.isNull("viewerID") ? "" : obj.getString("viewerID");
            // isNull is also true for an absent key, so a missing hits count becomes 0.
            this.hits = obj.isNull("hits") ? 0 : obj.getInt("hits");
            this.createdAt = obj.isNull("createdAt") ? null : DateTimeUtils.convertISO8601(obj.getString("createdAt"));
            this.updatedAt = obj.isNull("updatedAt") ? null : DateTimeUtils.convertISO8601(obj.getString("updatedAt"));
            // id has no fallback; a missing id throws, is logged, and leaves location unset.
            this.id = obj.getString("id");
            
            if (!obj.isNull("location")) {
                this.location = new LocationData(obj.getJSONObject("location"));
            } else {
                this.location = null;
            }
        } catch (JSONException e) {
            TLog.e(ViewerData.class, e);
        } catch (ParseException e) {
            TLog.e(ViewerData.class, e);
        }
    }

    public String getId() {
        return id;
    }

    public LocationData getLocation() {
        return location;
    }

    public String getViewerId() {
        return viewerId;
    }

    public String getStreamId() {
        return streamId;
    }

    public int getHits() {
        return hits;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.json.toString());
    }

    public static final Parcelable.Creator<ViewerData> CREATOR = new Parcelable.Creator<ViewerData>() {
        @Override
        public ViewerData createFromParcel(Parcel in) {
            return new ViewerData(in);
        }

        @Override
        public ViewerData[] newArray(int size) {
            return new ViewerData[size];
        }
    };
}
