/*
 * Drives the sales document endpoints through the HTTP helpers of ApiTest and checks the JSON they
 * return against fixed seeded records. It covers quotation lists and state changes, paged tables
 * with summary rows and detail pages for quotations and sales, the invoice list and saldo open
 * items. Within the quotation test the PATCH calls run in order, because the later read of Q2
 * expects the state D written just before it.
 */
package tangram.server.sales;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import tangram.ApiTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Quotations, sales, invoices and saldo.
 */
class DocumentsApiTest extends ApiTest {

    @Test
    void quotationsListReadAndStateRules() throws Exception {
        // Without closed=true only Q1 is listed; the flag adds Q2 and Q3, and filtering by
        // customer DEMO keeps all three.
        assertThat(read("/api/quotations/all").findValuesAsText("id")).containsExactly("Q1");
        assertThat(read("/api/quotations/all?closed=true").findValuesAsText("id")).containsExactly("Q1", "Q2", "Q3");
        assertThat(read("/api/quotations/all?closed=true&customer_id=DEMO").findValuesAsText("id")).containsExactly("Q1", "Q2", "Q3");
        call("GET", "/api/quotations?id=Q2").andExpect(jsonPath("$.header.stav_nazov").value("Uzavretá"))
                .andExpect(jsonPath("$.rows[0].p_nazov").value("Montáž"));
        // An unknown id answers an error body with code NODATA rather than an empty header.
        call("GET", "/api/quotations?id=NIKTO").andExpect(jsonPath("$.error").value("NODATA"));
        // Q1 may not move straight to state B; the message names both states by their display
        // names.
        call("PATCH", "/api/quotations?id=Q1", """
                {"stav":"B"}""").andExpect(jsonPath("$.message").value("Nepovolená zmena stavu Otvorená -> Akceptovaná"));
        // A state code outside the known set is rejected as INVALID.
        call("PATCH", "/api/quotations?id=Q2", """
                {"stav":"X"}""").andExpect(jsonPath("$.error").value("INVALID"));
        // The PATCH body may carry pravdepodobnost together with stav; the read with rows=false
        // below confirms both were stored.
        call("PATCH", "/api/quotations?id=Q2", """
                {"stav":"D","pravdepodobnost":10}""").andExpect(status().isOk());
        call("GET", "/api/quotations?id=Q2&rows=false").andExpect(jsonPath("$.header.stav").value("D"))
                .andExpect(jsonPath("$.header.pravdepodobnost").value(10));
        call("PATCH", "/api/quotations?id=Q2", """
                {"stav":"A"}""").andExpect(status().isOk());
    }

    @Test
    void quotationsTableWithSummaryDetailAndExport() throws Exception {
        // The BETWEEN filter uses the same date for both bounds, so only quotations of that one
        // day count, here one, whose summary total is 24,00.
        JsonNode page = read("POST", "/api/quotations/table?customer_id=DEMO", """
                {"filterAdd":{"id":"datum","operator":"BETWEEN","values":["2024-04-01","2024-04-01"]}}""");
        assertThat(page.get("totalCount").asInt()).isEqualTo(1);
        // Summary values come as text with a decimal comma and two places.
        assertThat(page.get("summary").get(0).get("value").asText()).isEqualTo("24,00");
        assertThat(read("POST", "/api/quotations/detail?id=Q2", "{}").get("totalCount").asInt()).isEqualTo(1);
        // Plain GET on the table and detail endpoints is checked only for status 200.
        call("GET", "/api/quotations/table").andExpect(status().isOk());
        call("GET", "/api/quotations/detail?id=Q1").andExpect(status().isOk());
    }

    @Test
    void salesReadTableSummaryDetailAndExport() throws Exception {
        // productinfo=true adds a product object to each row; without it the rows carry none, as
        // the next call checks.
        call("GET", "/api/sales?id=S1&productinfo=true").andExpect(jsonPath("$.header.customer").value("DEMO"))
                .andExpect(jsonPath("$.rows[1].product.nazov").value("Montáž"));
        call("GET", "/api/sales?id=S1").andExpect(jsonPath("$.rows[0].product").doesNotExist());
        call("GET", "/api/sales?id=NIKTO").andExpect(jsonPath("$.error").value("NODATA"));
        JsonNode page = read("POST", "/api/sales/table?customer_id=DEMO", "{}");
        assertThat(page.get("totalCount").asInt()).isEqualTo(1);
        assertThat(page.get("summary").get(0).get("value").asText()).isEqualTo("90,00");
        // The detail of S1 counts two rows, matching the rows[1] read above.
        assertThat(read("POST", "/api/sales/detail?id=S1", "{}").get("totalCount").asInt()).isEqualTo(2);
        call("GET", "/api/sales/table").andExpect(status().isOk());
        call("GET", "/api/sales/detail?id=S1").andExpect(status().isOk());
    }

    @Test
    void invoicesListIsNotReady() throws Exception {
        // Invoices answer 200 with an empty body, not an empty JSON list.
        call("GET", "/api/invoices/all").andExpect(status().isOk()).andExpect(content().string(""));
    }

    @Test
    void saldoOpenItemsTablesWithSummaryAndExport() throws Exception {
        JsonNode items = read("/api/saldo/all?customer_id=DEMO");
        assertThat(items.findValuesAsText("origdoklad")).containsExactly("FV/1", "FV/2");
        // FV/1 is past due, so its dniPoSplatnosti is positive.
        assertThat(items.get(0).get("dniPoSplatnosti").asLong()).isPositive();
        assertThat(items.get(1).get("suma").decimalValue()).isEqualByComparingTo("40");
        JsonNode page = read("POST", "/api/saldo/table/p?customer_id=DEMO", "{}");
        assertThat(page.get("totalCount").asInt()).isEqualTo(3);
        // The summary holds sumPoh 140,00, sumPohSpl 100,00 and sumZal 40,00, plus one value of 15
        // 000,00, which shows a space as the thousands separator.
        assertThat(page.get("summary").toString()).contains("\"sumPoh\",\"name\":\"Pohľ. spolu\",\"value\":\"140,00\"",
                "\"sumPohSpl\",\"name\":\"Pohľ. po splatnosti\",\"value\":\"100,00\"", "\"value\":\"15 000,00\"",
                "\"sumZal\",\"name\":\"Prijaté zálohy\",\"value\":\"40,00\"");
        page = read("POST", "/api/saldo/table/z", "{}");
        assertThat(page.get("totalCount").asInt()).isEqualTo(1);
        assertThat(page.get("summary").get(0).get("value").asText()).isEqualTo("80,00");
        // Without customer_id the table counts five items, and with MALIAR.01 it counts one, whose
        // document FV/5 appears in the strings of the GET response below.
        assertThat(read("POST", "/api/saldo/table", "{}").get("totalCount").asInt()).isEqualTo(5);
        assertThat(read("POST", "/api/saldo/table?customer_id=MALIAR.01", "{}").get("totalCount").asInt()).isEqualTo(1);
        assertThat(xlsxStrings(call("GET", "/api/saldo/table?customer_id=MALIAR.01"))).contains("FV/5");
        call("GET", "/api/saldo/table/p").andExpect(status().isOk());
        call("GET", "/api/saldo/table?customer_id=DEMO").andExpect(status().isOk());
    }
}
