/*
 * Exercises the customer HTTP API end to end through the call and read helpers inherited from
 * ApiTest. It covers customers, their table view and spreadsheet export, loyalty cards and points,
 * contacts and activities. Each test drives a create, read, update and delete sequence and checks
 * both the JSON bodies and the error codes the endpoints answer with: INVALID, EXIST, NODATA and
 * NOTFOUND. Expected counts and ids rest on rows already in the test data, such as customers DEMO,
 * DEMO.003, STARA and MALIAR.
 */
package tangram.server.customer;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import tangram.ApiTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class CustomerApiTest extends ApiTest {

    @Test
    void customerCreateReadUpdateDeleteList() throws Exception {
        // The create call returns the new key in the message field; with no id in the body the
        // server assigns one made of E and nine digits.
        String id = read("POST", "/api/customers", """
                {"nazov1":"Nový zákazník","login":"novy@eshop.example","mesto":"Žilina","marketing":true}""").get("message").asText();
        assertThat(id).matches("E\\d{9}");
        // Read back by login, the fresh customer has stav X and spuhrady H,D,V although the
        // request set neither.
        call("GET", "/api/customers?login=novy@eshop.example").andExpect(jsonPath("$.id").value(id))
                .andExpect(jsonPath("$.stav").value("X")).andExpect(jsonPath("$.marketing").value(true))
                .andExpect(jsonPath("$.spuhrady").value("H,D,V"));
        // MALIAR has no spuhrady, so the path is absent from its JSON.
        call("GET", "/api/customers?id=MALIAR").andExpect(jsonPath("$.spuhrady").doesNotExist());
        // PATCH changes only the fields it is sent, and stav can be set directly.
        call("PATCH", "/api/customers?id=" + id, """
                {"mesto":"Trnava","stav":"B"}""").andExpect(status().isOk());
        call("GET", "/api/customers?id=" + id).andExpect(jsonPath("$.mesto").value("Trnava")).andExpect(jsonPath("$.stav").value("B"));
        // Searching trnava in lower case finds the customer whose mesto is now Trnava, and no
        // other.
        assertThat(read("/api/customers/all?search=trnava").findValuesAsText("id")).containsExactly(id);
        // Filtering by id DEMO also returns DEMO.003, listed after DEMO.
        assertThat(read("/api/customers/all?id=DEMO").findValuesAsText("id")).containsExactly("DEMO", "DEMO.003");
        // Creating with an id that already exists is refused with status 400 and EXIST.
        call("POST", "/api/customers", """
                {"id":"DEMO","nazov1":"Dvojník"}""").andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("EXIST"));
        call("DELETE", "/api/customers?id=" + id).andExpect(status().isOk());
        // Once the customer is deleted, a read answers 400 with NODATA.
        call("GET", "/api/customers?id=" + id).andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("NODATA"));
        // A read with neither id nor login is rejected as INVALID.
        call("GET", "/api/customers").andExpect(jsonPath("$.error").value("INVALID"));
    }

    @Test
    void customersTableBrowseAndExport() throws Exception {
        // Table pages hold each row as an array of cell values rather than an object; search demo
        // matches two customers, and the first row is DEMO followed by Košice.
        JsonNode page = read("POST", "/api/customers/table", """
                {"search":"demo","orderId":0,"visibleColumns":["xx","mesto"]}""");
        assertThat(page.get("totalCount").asInt()).isEqualTo(2);
        assertThat(page.get("data").get(0).toString()).isEqualTo("[\"DEMO\",\"Košice\"]");
        // filterAdd applies an EQ condition on mesto, and an empty search adds no text condition,
        // which leaves a single row.
        page = read("POST", "/api/customers/table", """
                {"filterAdd":{"id":"mesto","operator":"EQ","values":["Prešov"]},"search":""}""");
        assertThat(page.get("data").size()).isEqualTo(1);
        // A GET on the same path returns the table as the attachment customers.xlsx; xlsxStrings
        // extracts its text so the header Mesto and the id DEMO.003 can be found.
        assertThat(xlsxStrings(call("GET", "/api/customers/table").andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"customers.xlsx\""))))
                .contains("Mesto", "DEMO.003").doesNotContain("Ko&#x161;ice");
    }

    @Test
    void loyaltyCardCreateReadUpdateDelete() throws Exception {
        // The card is created with an explicit id and linked to DEMO.003.
        call("POST", "/api/customers/cards", """
                {"id":"90000001","customer_id":"DEMO.003","nazov":"Ján","datum_od":"2024-01-01"}""").andExpect(status().isOk());
        // PATCH can move the card to another customer, and datum_od, which is not sent, keeps its
        // stored value.
        call("PATCH", "/api/customers/cards?id=90000001", """
                {"nazov":"Peter","customer_id":"DEMO"}""").andExpect(status().isOk());
        call("GET", "/api/customers/cards?id=90000001").andExpect(jsonPath("$.customer_id").value("DEMO"))
                .andExpect(jsonPath("$.nazov").value("Peter")).andExpect(jsonPath("$.datum_od").value("2024-01-01"));
        // An empty body lacks the required fields and is answered with INVALID.
        call("POST", "/api/customers/cards", "{}").andExpect(jsonPath("$.error").value("INVALID"));
        call("DELETE", "/api/customers/cards?id=90000001").andExpect(status().isOk());
        // A second delete finds nothing and returns NODATA.
        call("DELETE", "/api/customers/cards?id=90000001").andExpect(jsonPath("$.error").value("NODATA"));
    }

    @Test
    void loyaltyPointsAddBalanceHistory() throws Exception {
        // Operation A adds value to the card and B subtracts it; C is not accepted and gives
        // INVALID.
        call("POST", "/api/customers/cards/points", """
                {"card_id":"90000002","operation":"A","value":10.5}""").andExpect(status().isOk());
        call("POST", "/api/customers/cards/points", """
                {"card_id":"90000002","operation":"B","value":3}""").andExpect(status().isOk());
        // A negative value with A is still accepted; the history later shows it as bodyminus 1.
        call("POST", "/api/customers/cards/points", """
                {"card_id":"90000002","operation":"A","value":-1}""").andExpect(status().isOk());
        call("POST", "/api/customers/cards/points", """
                {"card_id":"90000002","operation":"C","value":3}""").andExpect(jsonPath("$.error").value("INVALID"));
        // The balance is 10.5 − 3 − 1 = 6.5; the endpoint and its field are spelled ballance.
        call("GET", "/api/customers/cards/ballance?id=90000002").andExpect(jsonPath("$.ballance").value(6.5));
        JsonNode history = read("/api/customers/cards/history?card_id=90000002&date_begin=2024-01-01");
        // The history lists the movements in the order they were posted, as A, B, A.
        assertThat(history.findValuesAsText("pohyb")).containsExactly("A", "B", "A");
        assertThat(history.get(2).get("bodyminus").asInt()).isEqualTo(1);
    }

    @Test
    void contactCreateReadUpdateDeleteListSearch() throws Exception {
        // Contact ids are eight-digit zero-padded numbers, and the two creates receive consecutive
        // values.
        String id1 = read("POST", "/api/customers/contacts", """
                {"customer_id":"STARA","meno":"Eva","priezvisko":"Vranová"}""").get("message").asText();
        String id2 = read("POST", "/api/customers/contacts", """
                {"customer_id":"STARA","meno":"Karol","priezvisko":"Dlhý"}""").get("message").asText();
        assertThat(id1).isEqualTo("00000008");
        assertThat(id2).isEqualTo("00000009");
        // Moving this contact to STARA.01 is why the later STARA lookup returns only id2, because
        // that filter does not match STARA.01.
        call("PATCH", "/api/customers/contacts?id=" + id1, """
                {"customer_id":"STARA.01","telefon":"0905"}""").andExpect(status().isOk());
        // active reads true although it was never sent.
        call("GET", "/api/customers/contacts?id=" + id1).andExpect(jsonPath("$.customer_id").value("STARA.01"))
                .andExpect(jsonPath("$.telefon").value("0905")).andExpect(jsonPath("$.active").value(true));
        // search matches part of the surname regardless of case.
        assertThat(read("/api/customers/contacts/all?search=vran").findValuesAsText("id")).containsExactly(id1);
        assertThat(read("/api/customers/contacts/all?customer_id=STARA").findValuesAsText("id")).containsExactly(id2);
        // DELETE takes a comma-separated list of ids and removes both contacts in one call.
        call("DELETE", "/api/customers/contacts?id=" + id1 + "," + id2).andExpect(status().isOk());
        // Contacts report a missing row as NOTFOUND, while customers use NODATA.
        call("GET", "/api/customers/contacts?id=" + id1).andExpect(jsonPath("$.error").value("NOTFOUND"));
    }

    @Test
    void contactsTableBrowseAndExport() throws Exception {
        // customer_id in the query limits the table to the contacts of DEMO, and an empty body
        // applies no search or filter.
        JsonNode page = read("POST", "/api/customers/contacts/table?customer_id=DEMO", "{}");
        assertThat(page.get("totalCount").asInt()).isEqualTo(1);
        assertThat(read("POST", "/api/customers/contacts/table", """
                {"search":"hraško"}""").get("data").get(0).toString()).contains("Demo s.r.o.");
        // With customer_id set, the export is named contacts_customer.xlsx.
        call("GET", "/api/customers/contacts/table?customer_id=DEMO").andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"contacts_customer.xlsx\""));
    }

    @Test
    void activityCreateReadUpdateDeleteList() throws Exception {
        // t_termin counts minutes past midnight, so 690 is 11:30; d_termin is not sent and is
        // filled in by the server.
        String id = read("POST", "/api/customers/activities", """
                {"customer_id":"STARA","druh":"CALL","nazov":"Telefonát","t_termin":690}""").get("message").asText();
        // A new activity starts with stav false.
        call("GET", "/api/customers/activities?id=" + id).andExpect(jsonPath("$.d_termin").isNotEmpty())
                .andExpect(jsonPath("$.stav").value(false));
        call("PATCH", "/api/customers/activities?id=" + id, """
                {"stav":true}""").andExpect(status().isOk());
        // The new activity is the only one listed for STARA, and it now reports stav true.
        assertThat(read("/api/customers/activities/all?customer_id=STARA").findValuesAsText("stav")).containsExactly("true");
        call("DELETE", "/api/customers/activities?id=" + id).andExpect(status().isOk());
        // A repeated delete of an activity is NOTFOUND.
        call("DELETE", "/api/customers/activities?id=" + id).andExpect(jsonPath("$.error").value("NOTFOUND"));
    }

    @Test
    void activitiesTableBrowseAndExport() throws Exception {
        // 600 minutes is the 10:00 that the table row below must show.
        call("POST", "/api/customers/activities", """
                {"customer_id":"DEMO.003","nazov":"Stretnutie","zam":"AK01","t_termin":600}""").andExpect(status().isOk());
        JsonNode page = read("POST", "/api/customers/activities/table?customer_id=DEMO.003", "{}");
        assertThat(page.get("totalCount").asInt()).isEqualTo(1);
        // The table formats t_termin as hours and minutes and includes the activity name.
        assertThat(page.get("data").get(0).toString()).contains("10:00", "Stretnutie");
        call("GET", "/api/customers/activities/table").andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"activities.xlsx\""));
    }
}
