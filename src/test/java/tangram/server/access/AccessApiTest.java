/*
 * Starts the application with authentication on and an admin password, on its own in-memory
 * database so its rows stay apart from the ApiTest context. Requests without valid Basic
 * credentials must get 401 with code UNAUTHORIZED. A user placed in the request attribute "user"
 * passes or gets 403 NOACCESS, depending on its permissions. Browser state saved by one user must
 * not show for another, and a fresh Access must read it back from TN_PRM.
 */
package tangram.server.access;

import java.util.Base64;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import tangram.lib.spring.HttpUtils;
import tangram.server.admin.User;
import tangram.server.configuration.AppConfig;
import tangram.server.configuration.AppParams;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Sign-in (stand-in), permissions and the browser state kept per user.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:oracle-h2:mem:access;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1",
        "spring.sql.init.data-locations=classpath:test-data.sql",
        "tangram.authentication=true", "tangram.admin.password=tajne", "tangram.documents.directory=target/test-documents"})
@AutoConfigureMockMvc
class AccessApiTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private AppConfig appConfig;
    @Autowired
    private AppParams appParams;

    @Test
    void signInAndPermissions() throws Exception {
        // No credentials: 401, with the error code in the JSON body.
        mvc.perform(get("/api/customers/all")).andExpect(status().isUnauthorized()).andExpect(jsonPath("$.error").value("UNAUTHORIZED"));
        // Basic credentials with a wrong password are refused the same way.
        mvc.perform(get("/api/customers/all").with(basic("admin", "zle"))).andExpect(status().isUnauthorized());
        mvc.perform(get("/api/customers/all").with(basic("admin", "tajne"))).andExpect(status().isOk());
        // A PATCH without credentials is refused as well.
        mvc.perform(patch("/api/purchase/invoices/approve?id=F1")).andExpect(status().isUnauthorized());
        mvc.perform(post("/api/customers/contacts").with(basic("admin", "tajne")).contentType(MediaType.APPLICATION_JSON)
                .content("{\"customer_id\":\"DEMO\",\"priezvisko\":\"Admin\"}")).andExpect(status().isOk());
        // The new contact row records the signed-in user's id in its xio column.
        assertThat(jdbc.queryForObject("SELECT xio FROM FIRKONTAKT WHERE priezvisko='Admin'", String.class)).isEqualTo("admin");
        // A User put into the request attribute counts as signed in without any credentials; a
        // null name is enough.
        User reader = new User("citatel", null, EnumSet.of(Permissions.CUSTOMER_READ));
        mvc.perform(get("/api/customers/all").requestAttr("user", reader)).andExpect(status().isOk());
        // Without the permission for orders, the reply is 403 with code NOACCESS.
        mvc.perform(get("/api/orders/all").requestAttr("user", reader)).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("NOACCESS"));
        User quotations = new User("ponuky", null, EnumSet.of(Permissions.QUOTATION_READ));
        mvc.perform(get("/api/quotations/all").requestAttr("user", quotations)).andExpect(status().isOk());
    }

    @Test
    void browserStateIsKeptPerUserAndSaved() throws Exception {
        // a saved state left empty is overwritten, not inserted again
        jdbc.update("INSERT INTO TN_PRM (xx) VALUES ('admin#BRWCONTEXT_customers')");
        // The search is saved for admin and narrows the customers to a single match.
        mvc.perform(post("/api/customers/table").with(basic("admin", "tajne")).contentType(MediaType.APPLICATION_JSON)
                .content("{\"search\":\"prešov\",\"save\":true}")).andExpect(jsonPath("$.totalCount").value(1));
        // Another user starts with no saved search and sees all four seeded customers.
        User other = new User("iny", null, EnumSet.allOf(Permissions.class));
        mvc.perform(post("/api/customers/table").requestAttr("user", other)).andExpect(jsonPath("$.search").doesNotExist())
                .andExpect(jsonPath("$.totalCount").value(4));
        // a new Access, as after a restart, reads the saved state back from TN_PRM
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Access takes the user from the current request, so a request carrying admin is bound to
        // the thread.
        HttpUtils.addRequestUser(request, new User("admin", "admin", EnumSet.allOf(Permissions.class)));
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            // A new Access starts with an empty cache, so the search can only come from the saved
            // TN_PRM row.
            assertThat(new Access(appConfig, appParams).findBrwContext("customers").getSearch()).isEqualTo("prešov");
        } finally {
            // Unbinds the request so it does not leak into later tests on the same thread.
            RequestContextHolder.resetRequestAttributes();
        }
    }

    // Adds an HTTP Basic header: user:password, Base64-encoded from the bytes of the platform
    // charset.
    private static RequestPostProcessor basic(String user, String password) {
        return request -> {
            request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
            return request;
        };
    }
}
