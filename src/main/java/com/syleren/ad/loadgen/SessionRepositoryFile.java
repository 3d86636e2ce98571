/*
 * Disk session store for the SESSIONS_ON_DISK profile: each submitted session becomes a 20-byte
 * row appended to sessions.bin, and get reads a random row back. One writer handle opened in init
 * stays at the file end. Readers get their own read-only handle from open and pass it to get,
 * which takes the row count from the writer's length.
 */
package com.syleren.ad.loadgen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.IOUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("SESSIONS_ON_DISK")
public class SessionRepositoryFile implements SessionRepository {
	private static final Logger log = LoggerFactory.getLogger(SessionRepositoryFile.class);
	
	// Row layout: time (long, 8B), machine (int, 4B), inc (int, 4B), userId (int, 4B)
	public static final int ROW_WIDTH = 8 + 4 + 4 + 4;
	
	/**
	 * Defaults to true, so an existing sessions.bin is deleted at startup unless this is set to
	 * false.
	 */
	@Value("${ad.loadgen.cleanstart:true}")
	private boolean cleanStart;
	
	private RandomAccessFile out;
	
	@PostConstruct
	public void init() {
		File f = new File("sessions.bin");
		if (f.exists()) {
			if (cleanStart) {
				f.delete();
			}
		}
		
		try {
			out = new RandomAccessFile("sessions.bin", "rw");
			// Positions at the end so rows from submit append to what an earlier run left.
			out.seek(out.length()); //go to the end
			
			log.info("Initialised session store. Length is: {}", out.length());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized void submit(String sessionId, int userId) {
		
		// The ObjectId is split into timestamp, machine and increment so get can rebuild it
		// exactly.
		ObjectId oid = new ObjectId(sessionId);
		
		try {
            log.trace("Writing session for: {}, time={}", oid.toString(), oid.getDate());
            
			out.writeLong(oid.getTime());
			out.writeInt(oid.getMachine());
			out.writeInt(oid.getInc());
			out.writeInt(userId);
			
			// Forces each row to the storage device before returning.
			out.getFD().sync();
		
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized SessionInfo get(RandomAccessFile reader) {

		try {
			long length = out.length();
            if (length==0L) {
                return null;
            }

			// Pick a random row; the last row is never picked
			long entries = (length / ROW_WIDTH) - 1;
			long rnd = (long) Math.floor(Math.random() * entries);
			long pos = rnd * ROW_WIDTH;
			
			log.info("Reading entry: {}, pos={}, length={}, entries={}", rnd, pos, length, entries);
			
			reader.seek(pos);
			long time = reader.readLong();
			int machine = reader.readInt();
			int inc = reader.readInt();
			int userId = reader.readInt();
			
			ObjectId oid = new ObjectId(new Date(time), machine, inc);
			
			Date date = oid.getDate();
			
			log.trace("Read session for: {}, time={}", oid.toString(), date);

			// A week in milliseconds, 604,800,000, still fits in an int.
			if (date.getTime()<new Date().getTime()-1000*60*60*24*7) {
				log.warn("Session read from session store is older than a week! {}", date);
			}
			
			return new SessionInfo(oid, userId);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public RandomAccessFile open() {
		// Each call opens a new read-only handle, which the caller passes to get and must close.
		try {
			return new RandomAccessFile("sessions.bin", "r");
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@PreDestroy
	public void shutdown() {
		IOUtils.closeQuietly(out);
	}

}
