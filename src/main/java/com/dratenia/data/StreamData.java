/*
 * Models one stream read from JSON, with a static cache keyed by stream id so that parse updates
 * an existing instance in place. updateFromJSON, run through BaseData.parseJSON, reads the fields,
 * decodes the stream type into selfie and orientation flags and caches the instance, after which
 * BaseData fires DATA_UPDATED to that instance's listeners. The helpers derive liveness and a
 * validity percentage from the dates, and getStreamType rebuilds a type string from the flags.
 */
package com.dratenia.data;

import android.media.ExifInterface;

import com.dratenia.log.TLog;
import com.dratenia.utils.DateTimeUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamData extends BaseData {

	/**
	 * Shared by all instances and never emptied in this class; an entry is added only when
	 * updateFromJSON runs to its end, and a later instance with the same stream id replaces the
	 * earlier one.
	 */
	private static HashMap<String, StreamData> streamDataCache = new HashMap<String, StreamData>();
    
    private String streamId;
    private int popularity;
    private Date createdAt,
    				updatedAt,
    				stoppedAt,
    				validUntil,
    				lastSegmentCreatedAt;
    private boolean isGolden;
    private String id, authorID;
    private LocationData location;
    
    /**
     * Not read from JSON; these are set only through their setters and survive re-parses.
     */
    private int relativePopularity = 0,
    			relativeCreated = 0;
    private boolean isPremium = false;
    
    private String previewUrl;

    private String streamType;
    private boolean selfie = false;
    private int orientation = ExifInterface.ORIENTATION_NORMAL;
    
    public StreamData(JSONObject obj) {
    	isGolden = false;
        // The DATA_UPDATED event fired by this call reaches no one, since a new instance has no
        // listeners yet.
        parseJSON(obj);
    }

    @Override
    protected void updateFromJSON(JSONObject obj) throws JSONException, ParseException {
    	// isNull is also true for an absent key, so missing text fields become empty strings
    	// rather than null.
    	this.authorID = obj.isNull("authorID") ? "" : obj.getString("authorID");
    	this.streamId = obj.isNull("streamID") ? "" : obj.getString("streamID");
    	this.previewUrl = obj.isNull("previewUrl") ? "" : obj.getString("previewUrl");
        
    	this.streamType = obj.isNull("streamType") ? "" : obj.getString("streamType");
        // An empty streamType skips parseStreamType, so a re-parsed cached instance keeps its
        // earlier selfie and orientation values.
        if (this.streamType != null && !this.streamType.isEmpty()) {
        	this.parseStreamType();
        }
        
        this.isGolden = obj.isNull("isGolden") ? false : obj.getBoolean("isGolden");
        // -1 marks a missing popularity.
        this.popularity = obj.isNull("popularity") ?  -1 : obj.getInt("popularity");
        // A JSONException or ParseException from any read stops the update at that point: BaseData
        // logs it, the later fields and the cache entry stay as before, and DATA_UPDATED still
        // fires.
        this.createdAt = obj.isNull("createdAt") ? null : DateTimeUtils.convertISO8601(obj.getString("createdAt"));
        this.updatedAt = obj.isNull("updatedAt") ? null : DateTimeUtils.convertISO8601(obj.getString("updatedAt"));
        this.stoppedAt = obj.isNull("stoppedAt") ? null : DateTimeUtils.convertISO8601(obj.getString("stoppedAt"));
        this.validUntil = obj.isNull("validUntil") ? null : DateTimeUtils.convertISO8601(obj.getString("validUntil"));
        this.lastSegmentCreatedAt = obj.isNull("lastSegmentCreatedAt") ? null : DateTimeUtils.convertISO8601(obj.getString("lastSegmentCreatedAt"));
        // id has no null fallback, so a missing id throws and a new instance is not cached.
        this.id = obj.getString("id");
            
        if (!obj.isNull("location")) {
            this.location = new LocationData(obj.getJSONObject("location"));
        } else {
            this.location = null;
        }
        
        // A direct constructor call without streamID caches under the empty string; parse rejects
        // such input before getting here.
        streamDataCache.put(this.streamId, this);
    }
    
    /**
     * The value is a comma-separated list, and unknown tokens are ignored. Both flags are reset
     * first, and a later orientation token overrides an earlier one. For example, "selfie,landscl"
     * gives selfie true and ORIENTATION_ROTATE_270, the reverse of getStreamType.
     */
    private void parseStreamType() {
        String[] subTypes = this.streamType.split(",");
        
        this.selfie = false;
        this.orientation = ExifInterface.ORIENTATION_NORMAL;
        
        for (String subType : subTypes) {
        	if (subType.equals("selfie")) {
        		this.selfie = true;
        	} else if (subType.equals("landsc") || subType.equals("landscr")) {
        		this.orientation = ExifInterface.ORIENTATION_ROTATE_90;
        	} else if (subType.equals("landscl")) {
        		this.orientation = ExifInterface.ORIENTATION_ROTATE_270;
        	}
        }
    }
    
    // a stream counts as live for 15 minutes after creation unless stopped; one with no createdAt is not
    public Boolean isLive() {
        if (this.stoppedAt == null && this.createdAt != null && this.createdAt.getTime() + 900000L > (new Date()).getTime()) {
            return true;
        }
        return false;
    }
    
    public String getStreamId() {
        return streamId;
    }

    public int getPopularity() {
        return popularity;
    }

    public Date getStoppedAt() {
        return stoppedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Date getValidUntil() {
		return validUntil;
	}

	public Date getLastSegmentCreatedAt() {
		return lastSegmentCreatedAt;
	}

	public boolean getIsGolden() {
        return isGolden;
    }

    public String getId() {
        return id;
    }

    public LocationData getLocation() {
        return location;
    }
    
    public String getAuthorID() {
		return authorID;
	}

	public int getRelativePopularity() {
    	return relativePopularity;
    }
    
    public void setRelativePopularity(int relativePopularity) {
    	this.relativePopularity = relativePopularity;
    }
    
    public int getRelativeCreated() {
    	return relativeCreated;
    }
    
    public void setRelativeCreated(int relativeCreated) {
    	this.relativeCreated = relativeCreated;
    } 
    
    /**
     * Percent of the span from createdAt to validUntil that has elapsed, rounded; 100 when either
     * date is missing. For example, a 1000 ms span with 250 ms gone gives 25. The result is not
     * clamped, so it exceeds 100 after validUntil.
     */
    public int getValidProgress() {
    	int res = 100;
    	if (this.createdAt != null && this.validUntil != null) {
    		float fullPeriod = this.validUntil.getTime() - this.createdAt.getTime();
    		float curPeriod = (new Date()).getTime() - this.createdAt.getTime();
    		// When the two dates are equal the float division yields infinity or NaN, which
    		// Math.round turns into Integer.MAX_VALUE or 0.
    		float percent = 100 * curPeriod / fullPeriod;
    		res = Math.round(percent);
    	}
    	return res;
    }

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public boolean isSelfie() {
		return selfie;
	}

	public int getOrientation() {
		return orientation;
	}

	public static StreamData getFromCache(String aStreamId) {
	    return streamDataCache.get(aStreamId);
	}
	
	/**
	 * Logs and returns null when streamID is missing or empty; otherwise returns the cached
	 * instance updated in place, so its listeners get DATA_UPDATED, or a new instance that caches
	 * itself.
	 */
	public static StreamData parse(JSONObject obj) {
        String _streamID = "";
        try {
            _streamID = obj.getString("streamID");
        } catch (JSONException e) {}
        
        if (_streamID.isEmpty()) {
            TLog.e(StreamData.class, "No streamId in a parse data");
            return null;
        } else {
	        StreamData stData = StreamData.getFromCache(_streamID);
	        if (stData != null) {
	            stData.parseJSON(obj);
	        } else {
	            stData = new StreamData(obj);
	        }
            
            return stData;
        }
    }
	
	/**
	 * Inverse of parseStreamType: "selfie" when set, then "landscl" for ROTATE_270 or "landscr"
	 * for any other non-normal value, comma-joined. For example, (true, ROTATE_90) gives
	 * "selfie,landscr" and (false, NORMAL) gives the empty string; "landsc" is never produced.
	 */
	public static String getStreamType(boolean isSelfie, int degree) {
        String newStreamType = isSelfie ? "selfie" : "";
        
        if (degree != ExifInterface.ORIENTATION_NORMAL) {
            if (!newStreamType.isEmpty()) {
                newStreamType += ",";
            }
            
            if (degree == ExifInterface.ORIENTATION_ROTATE_270) {
                newStreamType += "landscl";
            } else {
                newStreamType += "landscr";
            }
        }
        
        return newStreamType;
    }
}
