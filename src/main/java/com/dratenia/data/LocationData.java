/*
 * Holds a point read from a JSON object with a type string and a coordinates array ordered
 * longitude then latitude, and builds a LatLng from them. Parsing happens once, in the
 * constructor; a JSON error is logged and the fields not yet set stay null.
 */
package com.dratenia.data;

import com.google.android.gms.maps.model.LatLng;
import com.dratenia.log.TLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationData {

    public LocationData(JSONObject obj) {
        parseJSON(obj);
    }
    
    private String type;
    private Double longitude,
                    latitude;
    private LatLng latLng;
    
    private void parseJSON(JSONObject obj) {
        try {
            this.type = obj.getString("type");
            JSONArray coordinatesArray = obj.getJSONArray("coordinates");
            this.longitude = coordinatesArray.getDouble(0);
            this.latitude = coordinatesArray.getDouble(1);
            
            // LatLng takes latitude first, the reverse of the array order; for example,
            // coordinates [30.5, 50.4] give LatLng(50.4, 30.5).
            this.latLng = new LatLng(this.latitude, this.longitude);
        } catch (JSONException e) {
            TLog.e(LocationData.class, e);
        }
    }

    public String getType() {
        return type;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public LatLng getLatLng() {
        return latLng;
    }
    
}
