/*
 * Stores submitted sessions and returns a randomly chosen stored one.
 */
package com.syleren.ad.loadgen;

import java.io.RandomAccessFile;

public interface SessionRepository {

	void submit(String sessionId, int userId);
	SessionInfo get(RandomAccessFile reader);
	RandomAccessFile open();

	void init();

}
