// Stand-in for a MongoDB server: mongo-java-server with its in-memory backend (no authentication),
// on localhost at the port given as the first argument; it runs until stopped and keeps nothing.
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {
    public static void main(String[] args) throws InterruptedException {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("localhost", Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("MongoDB stand-in listening on localhost:" + args[0]);
        Thread.currentThread().join();
    }
}
