/*
 * Tests registerUpdate against an in-memory MongoDB server started once for the class. The tests
 * read the collections directly through a separate client on the same port and database. Each test
 * writes to its own collection name, so tests sharing the one database do not see each other's
 * documents. The stored shape the assertions check is a parent document without _parentid, plus
 * child documents that carry _parentid, docUUID and timestamp.
 */
package je.dvs.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.json.simple.JsonObject;
import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.SpringApplication;

public class registerUpdateTest {

    /**
     * Shared by every test and set once in start, so the tests need no particular order.
     */
    static MongoServer server;
    static registerUpdate register;
    static MongoDatabase db;

    @BeforeClass
    public static void start() {
        server = new MongoServer(new MemoryBackend());
        // bind() with no arguments picks a free port, which is then passed both to register and to
        // the checking client.
        int port = server.bind().getPort();
        register = SpringApplication.run(registerUpdate.class).getBean(registerUpdate.class);
        // The empty user means the server's lack of authentication suffices.
        register.environment("register", "", "", port, "localhost");
        db = MongoClients.create("mongodb://localhost:" + port).getDatabase("register");
    }

    @AfterClass
    public static void stop() {
        server.shutdown();
    }

    /**
     * Children are the documents with a _parentid, sorted by ascending timestamp, so index 0 is
     * the earliest update.
     */
    static List<Document> children(MongoCollection<Document> collection) {
        return collection.find(Filters.exists("_parentid")).sort(new Document("timestamp", 1)).into(new ArrayList<>());
    }

    @Test
    public void environmentConnectsToNamedDatabase() {
        register.updateRegister("{\"a\": 1}", "c1", "connect");
        assertEquals(1, db.getCollection("connect").countDocuments());
    }

    @Test
    public void firstUpdateStoresDocument() {
        register.updateRegister("{\"name\": \"Ann\"}", "f1", "first");
        Document stored = db.getCollection("first").find().first();
        assertEquals("Ann", stored.get("name"));
        assertEquals("f1", stored.get("docUUID"));
        assertTrue(stored.get("timestamp") instanceof Long);
    }

    @Test
    public void laterUpdatesStoreChildrenWithChangedNonNullValues() throws InterruptedException {
        MongoCollection<Document> collection = db.getCollection("later");
        register.updateRegister("{\"a\": 1, \"b\": 2}", "l1", "later");
        // The sleeps give each update a later timestamp, so the order in children is fixed.
        Thread.sleep(5);
        register.updateRegister("{\"a\": 1, \"b\": 3, \"c\": null}", "l1", "later");
        Document child = children(collection).get(0);
        assertEquals(3, child.get("b"));
        // "a" kept its value of 1 and "c" is null, so the child stores only b=3.
        assertFalse(child.containsKey("a") || child.containsKey("c"));
        assertEquals(collection.find(Filters.exists("_parentid", false)).first().get("_id"), child.get("_parentid"));
        assertEquals("l1", child.get("docUUID"));
        Thread.sleep(5);
        register.updateRegister("{\"d\": 4}", "l1", "later");
        // The second child holds b=3, carried over from the earlier child, plus the new d=4.
        // Children therefore accumulate state rather than store a bare diff.
        Document last = children(collection).get(1);
        assertEquals(3, last.get("b"));
        assertEquals(4, last.get("d"));
        // Three updates for l1 still leave exactly one parent.
        assertEquals(1, collection.countDocuments(Filters.exists("_parentid", false)));
    }

    /**
     * An update whose only value is null stores nothing and is expected to fail with an
     * AssertionError.
     */
    @Test(expected = AssertionError.class)
    public void updateWithoutValuesFails() {
        register.updateRegister("{\"a\": null}", "n1", "none");
    }

    @Test
    public void queryMergesEachMatchWithItsLatestChild() throws InterruptedException {
        register.updateRegister("{\"name\": \"Ann\", \"city\": \"Bern\"}", "q1", "query");
        Thread.sleep(5);
        register.updateRegister("{\"city\": \"Basel\"}", "q1", "query");
        Thread.sleep(5);
        register.updateRegister("{\"city\": \"Chur\"}", "q1", "query");
        register.updateRegister("{\"name\": \"Bob\"}", "q2", "query");
        JsonObject query = new JsonObject();
        // Matching the two parents gives Ann first, merged with her latest child (Chur, not
        // Basel), then Bob, who has no children.
        query.put("mongo_query", "{\"_parentid\": {\"$exists\": false}}");
        List<Document> found = register.queryRegister(query, "query");
        assertEquals(2, found.size());
        assertEquals("Ann", found.get(0).get("name"));
        assertEquals("Chur", found.get(0).get("city"));
        assertEquals("Bob", found.get(1).get("name"));
        // q1's children also carry docUUID q1, yet one merged result is expected.
        query.put("mongo_query", "{\"docUUID\": \"q1\"}");
        found = register.queryRegister(query, "query");
        assertEquals(1, found.size());
        assertEquals("Chur", found.get(0).get("city"));
    }

    /**
     * A truncated JSON query string is expected to raise a RuntimeException.
     */
    @Test(expected = RuntimeException.class)
    public void malformedQueryFails() {
        JsonObject query = new JsonObject();
        query.put("mongo_query", "{\"a\": ");
        register.queryRegister(query, "malformed");
    }
}
