/*
 * Keeps a versioned register of records in MongoDB. A parent document holds the first version of a
 * record, keyed by docUUID. Each later update is inserted as a child document that points at the
 * parent through _parentid and carries an epoch-millisecond timestamp. updateRegister inserts a
 * new parent when no parent matches the UUID; otherwise updateRegisterDocument builds the next
 * child and addToRegister inserts it. queryRegister reads parents only and overlays each parent's
 * newest child, so callers see the current state. The shared configuration must be connected, for
 * example through environment, before either path touches the database.
 */
package je.dvs.echo;

import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Sorts;
import com.mongodb.util.JSON;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import je.dvs.echo.Config.MongoConfiguration;

import org.apache.camel.json.simple.JsonObject;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

/**
 * Spring Boot's own Mongo auto-configuration is excluded and MongoConfiguration is imported
 * instead, so the database handle comes only from that class.
 */
@Component
@EnableAutoConfiguration(exclude = {MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
@Import({MongoConfiguration.class})
public class registerUpdate {

    // Both the read path and the write path fetch their collection from this object on every call.
    @Autowired
    MongoConfiguration configuration;

    // Marks child documents; a document without this field is treated as a parent.
    final String PARENTIDNAME = "_parentid";
    final String ID = "_id";
    final String DOCUMENT_UUID = "docUUID";
    final String TIMESTAMP = "timestamp";

    public registerUpdate() {
    }

    public void environment(String database, String user, String password, Integer port, String host) {
        configuration.setDatabase(database);
        configuration.setUser(user);
        configuration.setPassword(password);
        configuration.setPort(port);
        configuration.setHost(host);
        // Connects only after all five settings have been applied.
        configuration.connect();
    }

    public void setConfiguration(MongoConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Queries MongoDB
     *
     * @param jsonobject : query object, holding the query under "mongo_query"
     * @param collectionName
     * @return the matching parent documents, each merged with its latest child document
     * @throws RuntimeException if the query is missing or malformed, or the database call fails
     */
    public <T> List<Document> queryRegister(JsonObject jsonobject, String collectionName) {
        assert jsonobject != null : "Query parameter missing.";
        MongoCollection collection = configuration.getDatabase().getCollection(collectionName);
        String queryString = null;
        List<Document> newdocs = new ArrayList<>();
        try {
            // If "mongo_query" is absent, or its text is not a JSON object, this fails and
            // surfaces as the RuntimeException below.
            queryString = jsonobject.get("mongo_query").toString();
            BasicDBObject query = (BasicDBObject) JSON.parse(queryString);
            // Replaces any _parentid condition the caller gave, so only parents match whatever the
            // query says.
            query.put(PARENTIDNAME, new BasicDBObject("$exists", false));
            List<Document> documents = (List<Document>) collection.find(query).into(new ArrayList<Document>());
            for (Document doc : documents) {
                ObjectId parentid = (ObjectId) doc.get("_id");
                BasicDBObject whereQuery = new BasicDBObject();
                whereQuery.put("_parentid", parentid);
                // Sorting newest first makes first() the latest child.
                FindIterable<Document> childdocs = collection.find(whereQuery).sort(Sorts.descending(TIMESTAMP));
                Document lastChild = childdocs != null ? childdocs.first() : null;
                if (lastChild != null) {
                    // Dropping these keeps the parent's _id in the merged result and stops it from
                    // looking like a child; other child fields, such as timestamp, replace the
                    // parent's.
                    lastChild.remove("_id");
                    lastChild.remove("_parentid");
                    newdocs.add(createDifferenceDoc(doc, lastChild, false));
                } else
                    newdocs.add(doc);
            }
        } catch (Exception e) {
            System.out.println("e  " + e.getLocalizedMessage());
            // Every failure, including a bad cast or a database error, reaches the caller as one
            // unchecked exception.
            throw new RuntimeException("Query failed: " + e.getLocalizedMessage(), e);
        }
        return newdocs;
    }

    public Document updateRegister(String jsonString, String id, String collectionName) {
        // Thrown explicitly, so this check holds even when Java assertions are disabled.
        if (id == null || id.isEmpty()) throw new AssertionError("Document ID is missing.");
        Document doc = Document.parse(jsonString);
        boolean isValidValueUpdate = false;
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
            Object value = entry.getValue();
            // An update such as {"a":null,"b":"NULL"} counts as empty, because both values are
            // null or print as "null".
            if (value != null && !value.toString().equalsIgnoreCase("null")) {
                isValidValueUpdate = true;
                break;
            }
        }
        if (!isValidValueUpdate) throw new AssertionError("There are no values to update!");
        MongoCollection collection = configuration.getDatabase().getCollection(collectionName);
        BasicDBObject whereOnID = new BasicDBObject();
        whereOnID.put(DOCUMENT_UUID, id);
        // Matches the parent only, not children that share the same docUUID.
        whereOnID.put("_parentid", new BasicDBObject("$exists", false));
        List<Document> documents = (List<Document>) collection.find(whereOnID).into(
                new ArrayList<Document>());

        if (documents.isEmpty()) {
            // No parent yet, so the update itself becomes the parent.
            addDocument(collection, DOCUMENT_UUID, doc, id);
        } else {
            // Checked only when the JVM runs with -ea; otherwise the first match is used.
            assert documents.size() == 1 : "Multiple documents have been found with id " + id;
            Document parent = documents.get(0);
            addToRegister(collection, updateRegisterDocument(collection, DOCUMENT_UUID, doc, parent));
        }
        // In the new-parent branch the returned update also carries the uuid and timestamp,
        // because addDocument adds them to it.
        return doc;
    }

    public Document addDocument(MongoCollection collection, String UUIDName, Document newdoc, String uuid) {

        ZonedDateTime dt = ZonedDateTime.now(ZoneOffset.UTC);
        newdoc.put(UUIDName, uuid);
        // Epoch milliseconds in UTC, which the descending sorts use to find the newest child.
        newdoc.put(TIMESTAMP, dt.toInstant().toEpochMilli());
        Boolean retvalue = addToRegister(collection, newdoc);
        assert retvalue : "Unable to add to the register. Collection or document are null";
        return newdoc;
    }

    /**
     * Builds a new child document for the given parent from the update
     *
     * @param collection : Mongo collection
     * @param UUIDName   : name of the UUID field in the parent
     * @param update     : update document
     * @param parentdoc  : parent document
     * @return the child document to insert
     */
    public Document updateRegisterDocument(MongoCollection collection, String UUIDName, Document update,
                                           Document parentdoc) {
        ObjectId parentid = (ObjectId) parentdoc.get("_id");
        BasicDBObject whereQuery = new BasicDBObject();
        whereQuery.put("_parentid", parentid);
        List<Document> documents = (List<Document>) collection.find(whereQuery)
                .sort(Sorts.descending(TIMESTAMP)).into(new ArrayList<Document>());
        ZonedDateTime dt = ZonedDateTime.now(ZoneOffset.UTC);
        Document newdoc = null;
        // The first child stores only the fields that differ from the parent. Later children copy
        // the newest child and then apply the update, so the newest child holds all changes made
        // since the parent.
        if (documents.size() == 0) {
            newdoc = createDifferenceDoc(parentdoc, update, true);
        } else {
            Document lastChild = documents.get(0);
            // Without this, the insert would reuse the existing _id and be rejected as a duplicate
            // key.
            lastChild.remove("_id");
            // merge the update into the latest child
            newdoc = createDifferenceDoc(lastChild, update, false);
        }
        // These three fields overwrite any values copied from the previous child, so the new child
        // has its own time and the parent's link.
        newdoc.put(DOCUMENT_UUID, parentdoc.get(UUIDName));
        newdoc.put(TIMESTAMP, dt.toInstant().toEpochMilli());
        newdoc.put(PARENTIDNAME, parentid);
        return newdoc;
    }

    /**
     * Applies the non-null values of updatedoc that differ from merge
     *
     * @param merge          the base document
     * @param updatedoc      an update document
     * @param differenceOnly get the only updated difference
     * @return the differences only, or a copy of merge with the differences applied
     */
    @SuppressWarnings("unchecked")
    private Document createDifferenceDoc(Document merge, Document updatedoc, boolean differenceOnly) {
        // Copies merge through JSON, so the caller's base document is never modified.
        Document newdoc = differenceOnly ? new Document() : Document.parse(merge.toJson());
        for (Map.Entry<String, Object> entry : updatedoc.entrySet()) {
            String key = entry.getKey();
            Object value = updatedoc.get(key);
            // Values that are null or print as "null" are never written, so they cannot clear a
            // field.
            if (value == null || value.toString().equalsIgnoreCase("null"))
                continue;
            // With merge {a:1,b:2} and update {b:3,c:null}, differenceOnly gives {b:3}; otherwise
            // the result is {a:1,b:3}.
            if (!value.equals(merge.get(key))) {
                if (merge.containsKey(key)) {
                    newdoc.put(key, updatedoc.get(key));
                } else
                    newdoc.append(key, updatedoc.get(key));
            }
        }
        return newdoc;
    }

    /**
     * Inserts a document into the collection
     *
     * @param collection : Mongo collection
     * @param doc        : document
     * @return true if inserted, false if collection or document is null
     */
    public boolean addToRegister(MongoCollection collection, Document doc) {
        // A null collection or document is reported by returning false rather than by throwing.
        if (collection != null && doc != null) {
            collection.insertOne(doc);
            return true;
        }
        return false;
    }
}
