/*
 * Exercises the order API, starting with orders created with header defaults taken from the
 * customer and prices worked out by the server. It then reads and closes orders, adds and cancels
 * rows, and checks the table and detail views with their summaries and exports. It also covers
 * order type settings and the HTML day list and print pages. createOrder is the shared setup: it
 * posts one priced and one unpriced row and returns the new id. Expected values rest on fixture
 * data such as customers DEMO, DEMO.003 and STARA, products P1 and P2, and order O1.
 */
package tangram.server.order;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.ServletException;

import net.sf.jasperreports.engine.JRException;

import org.junit.jupiter.api.Test;

import tangram.ApiTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

class OrderApiTest extends ApiTest {

    /**
     * Posts with validate=true for the given customer; P1 carries only a quantity of 10, so the
     * server must price it, while P2 comes with cd_cena 36 at sadzba_dph 20.
     */
    private String createOrder(String customer) throws Exception {
        return read("POST", "/api/orders?validate=true", """
                {"header":{"customer":"%s","extcis":"WEB-1","t_termin":"09:30"},
                 "rows":[{"kod":"P1","mn":10},{"kod":"P2","mn":2,"cd_cena":36,"sadzba_dph":20}]}""".formatted(customer))
                .get("message").asText();
    }

    @Test
    void orderCreateWithCustomerDefaultsAndPriceCalc() throws Exception {
        String id = createOrder("DEMO");
        JsonNode order = read("/api/orders?id=" + id + "&productinfo=true");
        JsonNode header = order.get("header");
        // druhdok, sklad, trasa and delivery_email are not sent; they are filled in for DEMO, and
        // cdok is only required to exceed 7.
        assertThat(header.get("druhdok").asText()).isEqualTo("ESHOP");
        assertThat(header.get("cdok").asLong()).isGreaterThan(7);
        assertThat(header.get("sklad").asText()).isEqualTo("001");
        assertThat(header.get("trasa").asText()).isEqualTo("KE");
        assertThat(header.get("delivery_email").asText()).isEqualTo("demo@demo.example");
        assertThat(header.get("t_termin").asText()).isEqualTo("09:30");
        // The unpriced row got action JAR with zlava 10 and cm_cena 7.2. cd_suma 86.4 is 10 ×
        // 8.64, the cd_cena the customer price endpoint gives for P1 and DEMO, and 8.64 is 7.2 ×
        // 1.2.
        JsonNode priced = order.get("rows").get(0);
        assertThat(priced.get("akcia").asText()).isEqualTo("JAR");
        assertThat(priced.get("zlava").decimalValue()).isEqualByComparingTo("10");
        assertThat(priced.get("cm_cena").decimalValue()).isEqualByComparingTo("7.2");
        assertThat(priced.get("cd_suma").decimalValue()).isEqualByComparingTo("86.4");
        // mnrez is 4 although 10 were ordered, while the second row reserves its full quantity of
        // 2.
        assertThat(priced.get("mnrez").decimalValue()).isEqualByComparingTo("4");
        assertThat(priced.get("product").get("nazov").asText()).isEqualTo("Farba biela 5L");
        // The row sent with a price keeps it: cd_cena 36 at rate 20 gives cm_cena 36 / 1.2 = 30.
        JsonNode given = order.get("rows").get(1);
        assertThat(given.get("cm_cena").decimalValue()).isEqualByComparingTo("30");
        assertThat(given.get("mnrez").decimalValue()).isEqualByComparingTo("2");

        // PATCH can close the order and move t_termin.
        call("PATCH", "/api/orders?id=" + id, """
                {"popis":"zmena","closed":true,"t_termin":"10:15"}""").andExpect(status().isOk());
        // rows=false leaves the rows out of the answer, and the update has set timestamp.
        call("GET", "/api/orders?id=" + id + "&rows=false").andExpect(jsonPath("$.header.closed").value(true))
                .andExpect(jsonPath("$.header.t_termin").value("10:15")).andExpect(jsonPath("$.header.timestamp").isNotEmpty())
                .andExpect(jsonPath("$.rows").doesNotExist());
        // Without closed=true the list omits closed orders, so the new id is missing while O1 is
        // present.
        assertThat(read("/api/orders/all?customer_id=DEMO").findValuesAsText("id")).doesNotContain(id).contains("O1");
        assertThat(read("/api/orders/all?customer_id=DEMO&closed=true").findValuesAsText("id")).contains(id);
        // This order is created without validate=true and with sklad 002, and its row inherits
        // that sklad.
        String inStore = read("POST", "/api/orders", """
                {"header":{"customer":"DEMO","sklad":"002"},"rows":[{"kod":"P1","mn":1}]}""").get("message").asText();
        call("GET", "/api/orders?id=" + inStore).andExpect(jsonPath("$.header.sklad").value("002")).andExpect(jsonPath("$.rows[0].sklad").value("002"));
    }

    @Test
    void orderCreateRejectsBadInput() throws Exception {
        // With validate=true an inactive customer is refused with a readable message, and an
        // unknown one with INVALID.
        call("POST", "/api/orders?validate=true", """
                {"header":{"customer":"STARA"}}""").andExpect(jsonPath("$.message").value("Zákazník [STARA] je neaktívny"));
        call("POST", "/api/orders?validate=true", """
                {"header":{"customer":"NIKTO"}}""").andExpect(jsonPath("$.error").value("INVALID"));
        // An order without a header is answered with NODATA.
        call("POST", "/api/orders", """
                {"rows":[]}""").andExpect(jsonPath("$.error").value("NODATA"));
        call("GET", "/api/orders?id=NIKTO").andExpect(jsonPath("$.error").value("NODATA"));
        // A missing order is NODATA on read but NOTFOUND on PATCH.
        call("PATCH", "/api/orders?id=NIKTO", "{}").andExpect(jsonPath("$.error").value("NOTFOUND"));
    }

    @Test
    void orderRowsAddAndCancel() throws Exception {
        String id = createOrder("DEMO");
        // The added row gets xn 3, after the two rows of createOrder, and cd_cena 36 although no
        // price was sent.
        String rowId = read("POST", "/api/orders/rows?order_id=" + id, """
                {"kod":"P2","mn":1}""").get("message").asText();
        JsonNode rows = read("/api/orders?id=" + id).get("rows");
        assertThat(rows.get(2).get("xn").asInt()).isEqualTo(3);
        assertThat(rows.get(2).get("cd_cena").decimalValue()).isEqualByComparingTo("36");
        call("DELETE", "/api/orders/rows?row_id=" + rowId).andExpect(status().isOk());
        assertThat(read("/api/orders?id=" + id).get("rows").size()).isEqualTo(2);
        // Cancelling a row that is already gone is NODATA, and so is adding a row to an unknown
        // order.
        call("DELETE", "/api/orders/rows?row_id=" + rowId).andExpect(jsonPath("$.error").value("NODATA"));
        call("POST", "/api/orders/rows?order_id=NIKTO", """
                {"kod":"P2","mn":1}""").andExpect(jsonPath("$.error").value("NODATA"));
    }

    @Test
    void ordersTableWithSummaryDetailAndExport() throws Exception {
        // The new order is the only one listed for DEMO.003.
        String id = createOrder("DEMO.003");
        JsonNode page = read("POST", "/api/orders/table?customer_id=DEMO.003", "{}");
        assertThat(page.get("totalCount").asInt()).isEqualTo(1);
        // Summary values use a decimal comma: 158,40 is 86.4 + 2 × 36 for the two rows of
        // createOrder, and pocet counts one order.
        assertThat(page.get("summary").toString()).contains("\"value\":\"158,40\"", "\"id\":\"pocet\",\"name\":\"Počet objednávok\",\"value\":\"1\"");
        // search web-7 with order cdok* matches a single order whose first summary value is
        // 300,00.
        page = read("POST", "/api/orders/table", """
                {"search":"web-7","order":["cdok*"]}""");
        assertThat(page.get("totalCount").asInt()).isEqualTo(1);
        assertThat(page.get("summary").get(0).get("value").asText()).isEqualTo("300,00");
        // POST on detail pages the rows of one order, here the two from createOrder, and the GET
        // calls return the detail and table exports.
        assertThat(read("POST", "/api/orders/detail?id=" + id, "{}").get("totalCount").asInt()).isEqualTo(2);
        call("GET", "/api/orders/detail?id=" + id).andExpect(status().isOk());
        call("GET", "/api/orders/table?customer_id=DEMO.003").andExpect(status().isOk());
    }

    @Test
    void orderTypeParameters() throws Exception {
        // An unknown order type still gets an answer rather than an error, with f_doplnpc false.
        call("GET", "/api/orders/types?id=ESHOP").andExpect(jsonPath("$.rezerv").value("A"))
                .andExpect(jsonPath("$.f_doplnpc").value(true));
        call("GET", "/api/orders/types?id=NIKTO").andExpect(jsonPath("$.f_doplnpc").value(false));
    }

    @Test
    void ordersOfADayAsHtmlPage() throws Exception {
        // listorders renders the ordersList view rather than JSON; the page links each order to
        // printorder and links on to the following day.
        call("GET", "/api/listorders?date=2024-05-02").andExpect(view().name("ordersList"))
                .andExpect(content().string(org.hamcrest.Matchers.containsString("printorder?id=O1")))
                .andExpect(content().string(org.hamcrest.Matchers.containsString("listorders?date=2024-05-03")));
    }

    @Test
    void printOrderFillsThePickListForThePrinter() throws Exception {
        // An unknown id produces no JSON error: the exception escapes the handler and carries
        // order not found.
        assertThatThrownBy(() -> call("GET", "/api/printorder?id=NIKTO")).hasMessageContaining("order not found");
        try {
            call("GET", "/api/printorder?id=O1").andExpect(view().name("ordersPrinted"));
        } catch (ServletException e) {
            // no printer on this machine: the report was loaded and filled, the printer refused it
            assertThat(e.getCause()).isInstanceOf(JRException.class).hasMessageContaining("print");
        }
    }
}
