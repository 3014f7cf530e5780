/*
 * Event for broadcast progress with three type constants and an optional payload: each constructor
 * sets at most one of stream id and chunk data, so the getter for the payload a constructor did
 * not set returns null.
 */
package com.dratenia.events;

import com.dratenia.amazon.AmazonSender;

public class StreamEvent extends Event {

	public static final String BROADCAST_CREATED = "broadcastCreated",
							   CHUNK_SENDED = "chunkSended",
                               BROADCAST_COMPLETED = "broadcastCompleted";
	
	private String streamId;
	private AmazonSender.ChunkData chunkData;
	
	public StreamEvent(String aType) {
		super(aType);
	}

	public StreamEvent(String aType, String streamId) {
	    super(aType);
	    this.streamId = streamId;
	}
	
	public StreamEvent(String aType, AmazonSender.ChunkData chunkData) {
		super(aType);
		this.chunkData = chunkData;
	}

    public String getStreamId() {
        return streamId;
    }
	
	public AmazonSender.ChunkData getChunkData() {
		return chunkData;
	}
	
}
