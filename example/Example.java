// Example caller: takes registerUpdate from a Spring context, connects to host and port from its
// arguments, stores a document and a change to it, then queries it and prints the merged result.
import je.dvs.echo.registerUpdate;

import org.apache.camel.json.simple.JsonObject;
import org.springframework.boot.SpringApplication;

public class Example {
    public static void main(String[] args) {
        registerUpdate register = SpringApplication.run(registerUpdate.class).getBean(registerUpdate.class);
        register.environment("echo", "", "", Integer.parseInt(args[1]), args[0]);
        System.out.println("stored:  " + register.updateRegister("{\"name\": \"Ann\", \"city\": \"Bern\"}", "42", "people").toJson());
        register.updateRegister("{\"city\": \"Basel\"}", "42", "people");
        JsonObject query = new JsonObject();
        query.put("mongo_query", "{\"docUUID\": \"42\"}");
        register.queryRegister(query, "people").forEach(doc -> System.out.println("merged:  " + doc.toJson()));
    }
}
