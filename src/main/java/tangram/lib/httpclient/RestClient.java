/*
 * Sends JSON requests to a fixed base host through one java.net.http HttpClient. Headers are
 * collected in insertion order, starting with a JSON Content-Type, and createBuilder copies all of
 * them onto every request, so headers and basic auth must be set before sending. GET and POST both
 * run through executeRequest, which turns transport failures and status codes of 300 or above into
 * a plain Exception; the typed POST variants parse the response body through JSON.
 */
package tangram.lib.httpclient;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tangram.lib.Str;
import tangram.lib.data.JSON;

public class RestClient {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Header name and value kept in a list, so a repeated name is sent once per entry.
     */
    private record HeaderKey(String key, String value) {}

    private final HttpClient client = HttpClient.newHttpClient();
    private final String host;
    private final ArrayList<HeaderKey> headers = new ArrayList<>();

    @Override
    public String toString() {
        return String.format("%s host=%s", this.getClass().getName(), host);
    }

    public RestClient(String host) {
        this.host = host;
        addHeader("Content-Type", "application/json");
    }

    public RestClient() {
        // With a null host, createURI uses each url exactly as given, so callers pass full
        // addresses.
        this(null);
    }

    public void addHeader(String key, String value) {
        headers.add( new HeaderKey(key, value) );
    }

    public void setBasicAuth(String username, String password) {
        // Encodes "user:password" with the platform default charset; for user a and password b,
        // "a:b" becomes "YTpi". Calling this again adds a second Authorization header rather than
        // replacing the first.
        String encoded = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
        addHeader("Authorization", "Basic " + encoded);
    }

    public String get(String url) throws Exception {
        HttpRequest.Builder builder = createBuilder(url);
        HttpRequest request = builder
                .GET()
                .build();
        HttpResponse<String> response = executeRequest(request);
        return response.body();
    }

    public String post(String url, Object data) throws Exception {
        String body = JSON.writeToString(data);
        logger.debug("HTTP POST body=\n" + body);
        HttpRequest.Builder builder = createBuilder(url);
        HttpRequest request = builder
                .POST( HttpRequest.BodyPublishers.ofString(body) )
                .build();
        HttpResponse<String> response = executeRequest(request);
        return response.body();
    }

    public Map<?, ?> postToMap(String url, Object data) throws Exception {
        String resultBody = post(url, data);
        return JSON.readFromString(Map.class, resultBody);
    }

    public <T> T post(String url, Object data, Class<T> resultClass) throws Exception {
        String resultBody = post(url, data);
        return JSON.readFromString(resultClass, resultBody);
    }

    private URI createURI(String url) { return URI.create( Str.isNonEmpty(host) ? host + "/" + url : url ); }

    private HttpRequest.Builder createBuilder(String url) {
        HttpRequest.Builder builder = HttpRequest.newBuilder().uri( createURI(url) );
        for (HeaderKey hk : headers) {
            builder.header(hk.key, hk.value);
        }
        return builder;
    }

    private HttpResponse<String> executeRequest(HttpRequest request) throws Exception {
        String title =  "HttpClient " + request.method() + " " + request.uri();
        try {
            logger.debug(title);
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            int responseStatus = response.statusCode();
            // Any status from 300 up, including redirects this default client does not follow, is
            // reported as an error with the response body in the message.
            if (responseStatus >= 300) {
                String responseBody = response.body();
                String errorMsg = "Http error=" + responseStatus + "\n" + responseBody;
                logger.error(errorMsg);
                throw new Exception(title + " " + errorMsg);
            }
            logger.debug("HttpClient success, response "+responseStatus);
            return response;
        } catch (IOException | InterruptedException e) {
            // Uses a fixed text when the cause has no message; the cause itself stays attached to
            // the thrown exception.
            String errorMsg = "Conection error="+ (Str.isNonEmpty(e.getMessage()) ? e.getMessage() : "Cannot connect to server");
            logger.error(errorMsg);
            // Restores the interrupt flag cleared by catching InterruptedException, so code
            // further up the stack still sees it.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new Exception(title + " " + errorMsg, e);
        }
    }

}
