/*
 * Immutable pair of a session ObjectId and a user id; NEW_INSTANCE, with no session and user -1,
 * stands for a session not yet started and unauthenticated.
 */
package com.syleren.ad.loadgen;

import org.bson.types.ObjectId;

public class SessionInfo {

	public static final SessionInfo NEW_INSTANCE = new SessionInfo();
	
	private final ObjectId sessionId;
	
	// Note, all requests with userId<0 are unauthenticated
	private final int userId;

	private SessionInfo() {
		this.sessionId = null;
		this.userId = -1;
	}
	
	public SessionInfo(ObjectId sessionId, int userId) {
		assert sessionId!=null;
		this.sessionId = sessionId;
		this.userId = userId;
	}

	/**
	 * Not for NEW_INSTANCE; check newSession first.
	 */
	public String getSessionId() {
		assert sessionId!=null;
		return sessionId.toString();
	}

	public Integer getUserId() {
		return this.userId;
	}
	
	@Override
	public String toString() {
		// NEW_INSTANCE prints as "[null/-1]".
		return String.format("[%s/%d]", sessionId, this.userId);
	}

	public boolean isAuthz() {
		return userId>=0;
	}

	public boolean newSession() {
		return sessionId==null;
	}

}
