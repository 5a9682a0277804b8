/*
 * Holds the connection settings filled in through the setters, and connect turns them into a
 * MongoDatabase that getDatabase then returns. The setters must all run before connect, and
 * getDatabase returns null until connect has run.
 */
package je.dvs.echo.Config;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.util.Collections;

import org.springframework.context.annotation.Configuration;

@Configuration
public class MongoConfiguration {

    private String database;
    private String user;
    private String password;
    private Integer port;
    private String host;
    private MongoDatabase mongoDatabase;

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Opens a client to host:port and selects the database, authenticating on it when a user is given
     */
    public void connect() {
        MongoClientSettings.Builder settings = MongoClientSettings.builder()
                .applyToClusterSettings(cluster -> cluster.hosts(Collections.singletonList(new ServerAddress(host, port))));
        // A null or empty user skips credentials, as in the tests' in-memory server. Any other
        // user also needs a non-null password and authenticates against the selected database.
        if (user != null && !user.isEmpty())
            settings.credential(MongoCredential.createCredential(user, database, password.toCharArray()));
        // Every call builds a new client and replaces the stored database handle.
        mongoDatabase = MongoClients.create(settings.build()).getDatabase(database);
    }

    public MongoDatabase getDatabase() {
        return mongoDatabase;
    }
}
