/*
 * Boots the whole application for the API tests and drives it through MockMvc. The database is H2
 * in Oracle mode, seeded from test-data.sql. Documents go to target/test-documents, and the
 * supplier settings point at a local port. Subclasses inherit this configuration and use the
 * helpers to send a request, parse its JSON reply, or pull the cell texts out of an exported
 * spreadsheet.
 */
package tangram;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

/**
 * The started application on the in-memory database stand-in with the rows of test-data.sql; the
 * tests share it, so each creates its own rows.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:oracle-h2:mem:test;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1",
        "spring.sql.init.data-locations=classpath:test-data.sql",
        "tangram.documents.directory=target/test-documents",
        "tangram.supplier.url=http://localhost:18091/createOrder", "tangram.supplier.user=api", "tangram.supplier.password=secret"})
@AutoConfigureMockMvc
public abstract class ApiTest {

    @Autowired
    protected MockMvc mvc;

    // A plain ObjectMapper, used only to parse response bodies into trees.
    protected final ObjectMapper json = new ObjectMapper();

    protected ResultActions call(String method, String url, String body) throws Exception {
        MockHttpServletRequestBuilder builder = request(HttpMethod.valueOf(method), url);
        // A body is sent as JSON; with null, neither a content type nor content is set.
        if (body != null) builder.contentType(MediaType.APPLICATION_JSON).content(body);
        return mvc.perform(builder);
    }

    protected ResultActions call(String method, String url) throws Exception {
        return call(method, url, null);
    }

    protected JsonNode read(String method, String url, String body) throws Exception {
        // Parses the body whatever the status, so error replies can be checked as JSON too.
        return json.readTree(call(method, url, body).andReturn().getResponse().getContentAsString());
    }

    // Shortcut for a GET without a body.
    protected JsonNode read(String url) throws Exception {
        return read("GET", url, null);
    }

    /**
     * The texts of an exported .xlsx file.
     */
    protected String xlsxStrings(ResultActions export) throws Exception {
        byte[] xlsx = export.andReturn().getResponse().getContentAsByteArray();
        // ZipFile needs a file on disk, so the response bytes are written to a temporary file
        // first.
        Path file = Files.write(Files.createTempFile("export", ".xlsx"), xlsx);
        try (ZipFile zip = new ZipFile(file.toFile())) {
            // An .xlsx file is a ZIP archive whose cell texts sit in the shared-strings part, read
            // here as UTF-8. If that entry is missing, getEntry returns null and the read fails.
            return new String(zip.getInputStream(zip.getEntry("xl/sharedStrings.xml")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
