/*
 * Stand-in for a MongoDB server, which cannot be had here: hands the work on to mongo-java-server's
 * in-memory backend, bound to 127.0.0.1. It closes two gaps between that backend and the 2.x driver
 * the program uses: an "aggregate" command without a "cursor" is answered inline as
 * {result: [...], ok: 1}, and "$week" (Sunday-based, week 0 before the first Sunday) is rewritten
 * into operators the backend knows.
 */
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

public class MongoStub extends MemoryBackend {

    @Override
    public CompletionStage<Document> handleCommandAsync(Channel channel, String database, String command, Document query) {
        if (!"aggregate".equals(command) || query.containsKey("cursor")) {
            return super.handleCommandAsync(channel, database, command, query);
        }
        Document rewritten = (Document) rewriteWeek(query);
        rewritten.put("cursor", new Document("batchSize", Integer.MAX_VALUE));
        return super.handleCommandAsync(channel, database, command, rewritten).thenApply(answer -> {
            Document cursor = (Document) answer.get("cursor");
            return new Document("result", cursor.get("firstBatch")).append("ok", 1.0);
        });
    }

    private static Object rewriteWeek(Object value) {
        if (value instanceof List) {
            return ((List<?>) value).stream().map(MongoStub::rewriteWeek).collect(Collectors.toList());
        }
        if (!(value instanceof Document)) {
            return value;
        }
        Document in = (Document) value;
        if (in.size() == 1 && in.containsKey("$week")) {
            Object date = rewriteWeek(in.get("$week"));
            Document days = new Document("$subtract", Arrays.asList(new Document("$dayOfYear", date), new Document("$dayOfWeek", date)));
            Document shifted = new Document("$add", Arrays.asList(days, 7));
            return new Document("$floor", new Document("$divide", Arrays.asList(shifted, 7)));
        }
        Document out = new Document();
        for (Map.Entry<String, Object> entry : in.entrySet()) {
            out.put(entry.getKey(), rewriteWeek(entry.getValue()));
        }
        return out;
    }

    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MongoStub());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        start(port);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
    }
}
