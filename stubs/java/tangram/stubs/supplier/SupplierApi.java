/*
 * STAND-IN for the supplier's order API that GET api/purchase/orders/export/mno posts to. It checks the
 * Basic credentials it is started with, prints the order it receives with its lines, and answers the
 * supplier's order reference built from the order id and its line count; bad credentials get 401.
 * Start: mvn spring-boot:run -Dspring-boot.run.main-class=tangram.stubs.supplier.SupplierApi
 *        -Dspring-boot.run.arguments="8090 <user> <password>"
 */
package tangram.stubs.supplier;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SupplierApi {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Supplier API stand-in on port " + args[0]);
    }

    public static HttpServer start(int port, String user, String password) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            JsonNode order = new ObjectMapper().readTree(exchange.getRequestBody());
            String id = order.path("header").path("id").asText();
            JsonNode rows = order.path("rows");
            System.out.println("ORDER " + id + " " + order.path("header"));
            rows.forEach(row -> System.out.println("  LINE " + row));
            answer(exchange, 200, "{\"orderReference\":\"%s-%d\",\"lines\":%d}".formatted(id, rows.size(), rows.size()));
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
