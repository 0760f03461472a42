/*
 * Runs on the shared ApiTest application and checks four areas: the code-list endpoints against
 * the seeded rows, copying product tables between two schemas with /api/sync and
 * /api/syncpricelist, the endpoints under /test, and the generated OpenAPI document. The sync test
 * first builds empty copies in a second schema, then inserts, changes and removes rows, reading
 * the insert, update and delete counts from the returned message. The /test endpoints work on a
 * test table that is removed in a finally block even when an assertion fails.
 */
package tangram.server.common;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import tangram.ApiTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Code lists, table sync, test endpoints and the API documentation.
 */
class ListSyncTestApiTest extends ApiTest {

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void codeLists() throws Exception {
        // Lists return objects with id and name in a fixed order. A search without diacritics
        // still finds a name written with them.
        assertThat(read("/api/list/sklad").findValuesAsText("id")).containsExactly("001", "002");
        assertThat(read("/api/list/sklad?search=zil").findValuesAsText("name")).containsExactly("Žilina");
        assertThat(read("/api/list/orders/stav").findValuesAsText("id")).containsExactly("9");
        // The exact inner spacing of the stored name is part of the expected text.
        assertThat(read("/api/list/pobocka").findValuesAsText("name")).containsExactly("E-shop   Košice");
        assertThat(read("/api/list/customers?search=sklad").findValuesAsText("id")).containsExactly("DEMO.003");
        // The trailing space is part of the expected name.
        assertThat(read("/api/list/customer/contact?customer_id=DEMO").findValuesAsText("name")).containsExactly("Hraško Ján ");
        // This list is a plain array of strings, not id/name objects.
        assertThat(read("/api/list/user/pracovisko").toString()).isEqualTo("[\"Predajňa\",\"Sklad\"]");
        assertThat(read("/api/list/quotations/stav").findValuesAsText("id")).containsExactly("0", "A", "B", "C", "D");
        // Only the number of entries is checked here.
        assertThat(read("/api/list/platba").size()).isEqualTo(9);
    }

    @Test
    void tableSyncInsertUpdateDelete() throws Exception {
        jdbc.execute("CREATE SCHEMA IF NOT EXISTS KOPIA");
        for (String table : new String[]{"TOVARY", "TOVBARCODE", "TOVCENY", "TOVKOEF", "SKALIAS", "SKMINSTAV"}) {
            // WHERE 1=0 copies the columns but no rows, and IF NOT EXISTS lets the statement run
            // again on the shared database.
            jdbc.execute("CREATE TABLE IF NOT EXISTS KOPIA." + table + " AS SELECT * FROM PUBLIC." + table + " WHERE 1=0");
        }
        call("POST", "/api/products", """
                {"id":"P7","nazov":"Tmel"}""").andExpect(status().isOk());
        // The filter on alias S limits the sync to product P7, so rows from other tests do not
        // change the counts.
        String sync = "/api/sync?table=TOVARY&src=PUBLIC&dst=KOPIA&filter=S.xx='P7'";
        // The default mode inserts the row that is missing in the target.
        call("GET", sync).andExpect(jsonPath("$.message").value("SYNC TABLE TOVARY PUBLIC->KOPIA, INS=1, UPD=0, DEL=0"));
        call("PATCH", "/api/products?id=P7", """
                {"nazov":"Tmel akrylový"}""").andExpect(status().isOk());
        // Mode u copies the changed name into the existing target row.
        call("GET", sync + "&mode=u").andExpect(jsonPath("$.message").value("SYNC TABLE TOVARY PUBLIC->KOPIA, INS=0, UPD=1, DEL=0"));
        assertThat(jdbc.queryForObject("SELECT nazov FROM KOPIA.TOVARY WHERE xx='P7'", String.class)).isEqualTo("Tmel akrylový");
        // A repeated run finds both sides equal, so all counts are zero.
        call("GET", sync).andExpect(jsonPath("$.message").value("SYNC TABLE TOVARY PUBLIC->KOPIA, INS=0, UPD=0, DEL=0"));
        // This row exists only in the target schema.
        jdbc.update("INSERT INTO KOPIA.TOVARY (xx, nazov) VALUES ('P6', 'navyše')");
        // Mode d deletes it, because the source has no row for P6.
        call("GET", "/api/sync?table=TOVARY&src=PUBLIC&dst=KOPIA&filter=S.xx='P6'&mode=d")
                .andExpect(jsonPath("$.message").value("SYNC TABLE TOVARY PUBLIC->KOPIA, INS=0, UPD=0, DEL=1"));
        // The price-list sync reports one total of modified rows instead of separate counts.
        call("GET", "/api/syncpricelist?src=PUBLIC&dst=KOPIA&filter=xx='P1'&mode=i")
                .andExpect(jsonPath("$.message").value("SYNC PRICELIST PUBLIC->KOPIA, modified rows 6"));
    }

    @Test
    void testEndpoints() throws Exception {
        // The query value and the path value are echoed back under fixed keys.
        call("GET", "/test/hello?name=Jan").andExpect(jsonPath("$.Test-Hello").value("Jan"));
        call("GET", "/test/hello/7").andExpect(jsonPath("$.Welcome").value("7"));
        // abc is refused with code INVALID, while 123 is accepted and returned.
        call("GET", "/test/validate?code=abc").andExpect(jsonPath("$.error").value("INVALID"));
        call("GET", "/test/validate?code=123").andExpect(jsonPath("$.code").value("123"));
        // The settings view shows authentication as off and hides the admin password behind
        // asterisks.
        call("GET", "/test/test").andExpect(jsonPath("$.Authentication").value(false))
                .andExpect(jsonPath("$['Admin password']").value("********"));
        assertThat(call("GET", "/test/jdbc").andReturn().getResponse().getContentAsString()).isEqualTo("DCBA");
        call("GET", "/test/procedure").andExpect(jsonPath("$.pvysledok").value("1-atondoh-tset"));
        // Creates the test table that the finally block below cleans up.
        call("POST", "/test/testtable").andExpect(status().isOk());
        try {
            call("POST", "/test/testMAP", """
                    {"id":"T1","celecislo":5,"descislo":1.25,"datum":"2024-01-02","active":true}""").andExpect(status().isOk());
            call("POST", "/test/testMAP", """
                    {"id":"T2","celecislo":7}""").andExpect(status().isOk());
            // PATCH changes only the sent column of the existing row.
            call("PATCH", "/test/test?id=T2", """
                    {"descislo":3.5}""").andExpect(status().isOk());
            // Patching an id with no row yields code NODATA.
            call("PATCH", "/test/test?id=T3", "{}").andExpect(jsonPath("$.error").value("NODATA"));
            // T1 keeps its flag, and T2 carries the patched descislo.
            call("GET", "/test/testtable").andExpect(jsonPath("$[0].active").value(true)).andExpect(jsonPath("$[1].descislo").value(3.5));
            // In this list view, a true flag shows as 'A'.
            call("GET", "/test/test/list").andExpect(jsonPath("$[0].yesno").value("A"));
            call("GET", "/test/browse").andExpect(jsonPath("$.totalCount").value(2)).andExpect(jsonPath("$.data[0][0]").value("T1"));
        } finally {
            // Runs even when an assertion fails, so the next run starts with an empty table.
            call("DELETE", "/test/testtable").andExpect(status().isOk());
        }
        // The ZIP endpoint sends an attachment named test.xlsx.
        call("GET", "/test/zip").andExpect(header().string("Content-Disposition", "attachment; filename=\"test.xlsx\""));
    }

    @Test
    void apiDocumentation() throws Exception {
        JsonNode docs = read("/v3/api-docs");
        // Tags carry numeric prefixes that order the groups in the document.
        assertThat(docs.get("paths").findValues("tags").toString())
                .contains("01. Zákazníci", "03. Cenové ponuky", "10. Saldokonto (pohľadávky a záväzky)", "19. Číselníky");
        JsonNode schemas = docs.get("components").get("schemas");
        // The model schemas must expose their snake_case property names.
        assertThat(schemas.get("PurchaseOrderHeader").get("properties").has("delivery_id")).isTrue();
        assertThat(schemas.get("OrderHeader").get("properties").has("druhdok")).isTrue();
    }
}
