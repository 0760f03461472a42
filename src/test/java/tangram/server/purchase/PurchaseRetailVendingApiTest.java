/*
 * Exercises the purchase, retail and vending APIs: supplier invoices with approval and a scanned
 * image, purchase orders and their export to a supplier, and last purchase prices. It also covers
 * retail receipts with totals, payments and VAT lines, cash registers, and vending cards charged
 * by transactions. The supplier export is tried once with nothing listening and once against the
 * SupplierApi stub, which runs on a fixed port only for that call. Fixture data provides F1, PO1,
 * register K1, customer STARA and the vending card.
 */
package tangram.server.purchase;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import jakarta.servlet.ServletException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import tangram.ApiTest;
import tangram.stubs.supplier.SupplierApi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Purchase, retail and vending.
 */
class PurchaseRetailVendingApiTest extends ApiTest {

    @Test
    void purchaseInvoiceReadApproveAndImage() throws Exception {
        call("GET", "/api/purchase/invoices?id=F1").andExpect(jsonPath("$.header.id").value("F1"));
        call("GET", "/api/purchase/invoices?id=NIKTO").andExpect(jsonPath("$.error").value("NODATA"));
        // approve answers OK for F1 and NODATA for an unknown id.
        call("PATCH", "/api/purchase/invoices/approve?id=F1").andExpect(status().isOk());
        call("PATCH", "/api/purchase/invoices/approve?id=NIKTO").andExpect(jsonPath("$.error").value("NODATA"));
        // The image lives under target/test-documents/FAP/19; deleting it first keeps the NODATA
        // check valid on reruns, since target keeps files between runs.
        Path image = Files.createDirectories(Path.of("target/test-documents/FAP/19")).resolve("F1_VIEW_scan.jpg");
        Files.deleteIfExists(image);
        call("GET", "/api/purchase/invoices/image?id=F1").andExpect(jsonPath("$.error").value("NODATA"));
        // Once the file exists it is served as image/jpeg under the invoice id.
        Files.writeString(image, "JPG");
        call("GET", "/api/purchase/invoices/image?id=F1").andExpect(header().string("Content-Type", "image/jpeg"))
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"F1.jpg\""));
    }

    @Test
    void purchaseOrderReadAndExportToSupplier() throws Exception {
        // Rows carry qty and the product barcode.
        call("GET", "/api/purchase/orders?id=PO1").andExpect(jsonPath("$.rows[1].qty").value(10))
                .andExpect(jsonPath("$.rows[0].barcode").value("8580000000011"));
        call("GET", "/api/purchase/orders/export/mno?id=NIKTO").andExpect(jsonPath("$.error").value("NODATA"));
        // With no supplier listening the export fails with SYSTEM ERROR; the stub on port 18091
        // then lets it report odoslane.
        call("GET", "/api/purchase/orders/export/mno?id=PO1").andExpect(jsonPath("$.error").value("SYSTEM ERROR"));
        HttpServer supplier = SupplierApi.start(18091, "api", "secret");
        try {
            call("GET", "/api/purchase/orders/export/mno?id=PO1").andExpect(jsonPath("$.message").value("odoslane"));
        } finally {
            // Stopping in finally frees the port even when the expectation fails, so a later start
            // can bind it again.
            supplier.stop(0);
        }
    }

    @Test
    void lastPurchasePrices() throws Exception {
        // Store 001 yields S2 alone, and P2 has no last purchase price.
        JsonNode prices = read("/api/purchase/prices/last?store=001");
        assertThat(prices.findValuesAsText("id")).containsExactly("S2");
        assertThat(read("/api/purchase/prices/last?product_id=P2").size()).isZero();
    }

    @Test
    void retailReceiptCreateReadListsAndCashRegisters() throws Exception {
        // cas counts minutes past midnight, so 645 becomes castext 10:45; sklad is not sent and
        // comes back as 002.
        String id = read("POST", "/api/retail/receipt", """
                {"header":{"kasa":"K1","cdok":1,"cas":645,"customer":"STARA"},
                 "rows":[{"kod":"P1","mn":2,"cena":9.6,"zlava":20,"sadzba_dph":20},{"kod":"P2","mn":1,"cena":36,"sadzba_dph":10}]}""")
                .get("message").asText();
        JsonNode receipt = read("/api/retail/receipt?id=" + id);
        assertThat(receipt.get("header").get("sklad").asText()).isEqualTo("002");
        assertThat(receipt.get("header").get("castext").asText()).isEqualTo("10:45");
        // suma is the sum of mn × cena: 2 × 9.6 + 36 = 55.2. zlava 20 does not lower it again,
        // because 9.6 is already cenaCennik 12 × 0.8.
        assertThat(receipt.get("header").get("suma").decimalValue()).isEqualByComparingTo("55.2");
        assertThat(receipt.get("rows").get(0).get("cenaCennik").decimalValue()).isEqualByComparingTo("12");
        // No payments were sent, so a single payment of the whole 55.2 is recorded.
        assertThat(receipt.get("payments").get(0).get("amount").decimalValue()).isEqualByComparingTo("55.2");
        // VAT is taken out of gross amounts per rate: 36 at 10 gives 36 / 1.1 × 0.1 ≈ 3.27, and
        // 19.2 at 20 gives 19.2 / 1.2 × 0.2 = 3.2.
        assertThat(receipt.get("vats").findValuesAsText("amount_vat")).containsExactly("3.27", "3.2");
        call("POST", "/api/retail/receipt", """
                {"header":{"kasa":"K1","cdok":2,"customer":"STARA"},"rows":[{"kod":"P1","mn":1,"cena":12,"sadzba_dph":20}],
                 "payments":[{"type":"CARD","amount":12}]}""").andExpect(status().isOk());
        JsonNode receipts = read("/api/retail/receipts?customer_id=STARA&date_begin=2024-01-01");
        // riadky counts each receipt's rows. percZlava 8 is the discount 2 × (12 − 9.6) = 4.8 over
        // the list total 2 × 12 + 36 = 60.
        assertThat(receipts.findValuesAsText("riadky")).containsExactly("2", "1");
        assertThat(receipts.get(0).get("percZlava").decimalValue()).isEqualByComparingTo("8");
        // sales counts both receipts as doklady for STARA.
        call("GET", "/api/retail/sales").andExpect(jsonPath("$[?(@.customer=='STARA')].doklady").value(2));
        call("GET", "/api/retail/receipt?id=NIKTO").andExpect(jsonPath("$.error").value("NODATA"));
        // a line that can't be stored leaves no part of the receipt
        assertThatThrownBy(() -> call("POST", "/api/retail/receipt", """
                {"header":{"id":"RH9","kasa":"K1"},"rows":[{"kod":"P1","mn":1,"cena":12},{"kod":"P2-MONTAZ-NA-HODINY-NAVYSE","mn":1,"cena":5}]}"""))
                .isInstanceOf(ServletException.class);
        // The failed receipt RH9 cannot be read afterwards.
        call("GET", "/api/retail/receipt?id=RH9").andExpect(jsonPath("$.error").value("NODATA"));
        call("GET", "/api/retail/ecr?id=K1").andExpect(jsonPath("$.active").value(true));
        call("GET", "/api/retail/ecr?id=NIKTO").andExpect(jsonPath("$.error").value("NODATA"));
        // K1 is active, and the register list holds two entries, one active and one not.
        assertThat(read("/api/retail/ecr/list").findValuesAsText("active")).containsExactly("true", "false");
    }

    @Test
    void vendingCardAndTransaction() throws Exception {
        // The card starts with kredit 10.
        call("GET", "/api/vending/cards?id=8700C033E6").andExpect(jsonPath("$.meno").value("Mrkvička Jozef"))
                .andExpect(jsonPath("$.kredit").value(10));
        String id = read("POST", "/api/vending/transactions", """
                {"cardId":"8700C033E6","amount":2.40,"device":"POSTMIX-16"}""").get("message").asText();
        // Transaction ids are ten digits, and the charge of 2.40 leaves 10 − 2.40 = 7.6.
        assertThat(id).matches("\\d{10}");
        call("GET", "/api/vending/cards?id=8700C033E6").andExpect(jsonPath("$.kredit").value(7.6));
        call("GET", "/api/vending/cards?id=NIKTO").andExpect(jsonPath("$.error").value("NODATA"));
    }
}
