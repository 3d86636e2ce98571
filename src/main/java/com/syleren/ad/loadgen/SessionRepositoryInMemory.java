/*
 * List-backed session store for the SESSIONS_IN_MEMORY profile; sessions last only for the
 * process, get ignores its reader argument, and open returns null.
 */
package com.syleren.ad.loadgen;

import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.bson.types.ObjectId;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("SESSIONS_IN_MEMORY")
public class SessionRepositoryInMemory extends ArrayList<SessionInfo> implements SessionRepository {

	@Override public void init() {
		clear();
	}

	@Override
	public synchronized void submit(String sessionId, int userId) {
		add(new SessionInfo(new ObjectId(sessionId), userId));
	}
	
	@Override
	public synchronized SessionInfo get(RandomAccessFile reader) {
		// With 3 sessions item is 0 to 2; an empty list gives item 0, which the check turns into
		// null. The final get(int) is ArrayList's, not this method.
		int item = (int) Math.floor(Math.random() * size());
		if (item>=size()) {
			return null;
		}
		return get(item);
	}
	
	public RandomAccessFile open() {
		return null;
	}

}
