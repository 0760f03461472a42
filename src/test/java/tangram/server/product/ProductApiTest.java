/*
 * Exercises the product API: product records with free xAttr attributes, barcodes with one main
 * code, attribute definitions and alternative names, and stock and goods on the way. It also
 * covers price lists and customer prices, and product images and documents served from files. Each
 * test calls endpoints through the ApiTest helpers and checks JSON values or the codes EMPTY,
 * NODATA, NOTFOUND and INVALID. P1, P2 and P3 and customers DEMO and MALIAR come from the test
 * data, while P8 and P9 are created here.
 */
package tangram.server.product;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import tangram.ApiTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class ProductApiTest extends ApiTest {

    @Test
    void productReadCreateUpdateList() throws Exception {
        // xAttr carries extra attributes as a nested object that is stored and returned with the
        // product.
        call("POST", "/api/products", """
                {"id":"P9","nazov":"Valček","mj":"ks","tovskup":"NARADIE","sadzba_dph":20,"xAttr":{"odtien":"2556"}}""").andExpect(status().isOk());
        call("GET", "/api/products?id=P9").andExpect(jsonPath("$.xAttr.odtien").value("2556"));
        // PATCH replaces the xAttr value, and eshop and active, never sent, read back as true.
        call("PATCH", "/api/products?id=P9", """
                {"nazov":"Valček 18 cm","partno":"V-18","xAttr":{"odtien":"3000"}}""").andExpect(status().isOk());
        call("GET", "/api/products?id=P9").andExpect(jsonPath("$.partno").value("V-18")).andExpect(jsonPath("$.xAttr.odtien").value("3000"))
                .andExpect(jsonPath("$.eshop").value(true)).andExpect(jsonPath("$.active").value(true));
        // nazov matches part of the name regardless of case; id takes a comma list, and barcode
        // finds the product that owns the code.
        assertThat(read("/api/products/all?nazov=valček").findValuesAsText("id")).containsExactly("P9");
        assertThat(read("/api/products/all?id=P1,P2").findValuesAsText("id")).containsExactly("P1", "P2");
        assertThat(read("/api/products/all?barcode=8580000000028").findValuesAsText("id")).containsExactly("P1");
        // A body with no fields is EMPTY, reading an unknown product is NODATA, and patching one
        // is NOTFOUND.
        call("POST", "/api/products", "{}").andExpect(jsonPath("$.error").value("EMPTY"));
        call("GET", "/api/products?id=NIKTO").andExpect(jsonPath("$.error").value("NODATA"));
        call("PATCH", "/api/products?id=NIKTO", "{}").andExpect(jsonPath("$.error").value("NOTFOUND"));
    }

    @Test
    void barcodesListMainReadAndSet() throws Exception {
        call("POST", "/api/products", """
                {"id":"P8","nazov":"Lepidlo"}""").andExpect(status().isOk());
        // A product without barcodes has no main one, so this read is NODATA.
        call("GET", "/api/products/barcodes/main?product_id=P8").andExpect(jsonPath("$.error").value("NODATA"));
        // Setting the main barcode twice replaces it: afterwards P8 holds only 222, not 111 as
        // well.
        call("POST", "/api/products/barcodes/main", """
                {"product_id":"P8","barcode":"111"}""").andExpect(status().isOk());
        call("POST", "/api/products/barcodes/main", """
                {"product_id":"P8","barcode":"222"}""").andExpect(status().isOk());
        call("GET", "/api/products/barcodes/main?product_id=P8").andExpect(jsonPath("$.barcode").value("222"));
        assertThat(read("/api/products/barcodes?product_id=P8").findValuesAsText("barcode")).containsExactly("222");
        // P1 has two codes, with the main one listed first.
        assertThat(read("/api/products/barcodes?product_id=P1").findValuesAsText("main")).containsExactly("true", "false");
        // A request without barcode is INVALID.
        call("POST", "/api/products/barcodes/main", """
                {"product_id":"P8"}""").andExpect(jsonPath("$.error").value("INVALID"));
    }

    @Test
    void attributesAndAlternatives() throws Exception {
        // attributes lists odtien first; alters gives P1 an anazov, but filtering with alter=EN
        // returns nothing.
        call("GET", "/api/products/attributes").andExpect(jsonPath("$[0].id").value("odtien"));
        call("GET", "/api/products/alters?product_id=P1").andExpect(jsonPath("$[0].anazov").value("Barva bílá 5L"));
        assertThat(read("/api/products/alters?product_id=P1&alter=EN").size()).isZero();
    }

    @Test
    void stockAndGoodsOnTheWay() throws Exception {
        // P1 has 4 in stock and 26 on the way, and store 002 returns no stock rows.
        call("GET", "/api/products/stock?product_id=P1&minutes=60").andExpect(jsonPath("$[0].stock").value(4));
        assertThat(read("/api/products/stock?store=002").size()).isZero();
        call("GET", "/api/products/ontheway?product_id=P1").andExpect(jsonPath("$[0].quantity").value(26));
    }

    @Test
    void pricesListAllByIdCustomerAndDiscounts() throws Exception {
        // P1 lists cenasd 12 and cena30sd 12, while acenasd 9.6 equals 12 × 0.8.
        JsonNode list = read("/api/products/prices/pricelist?product_id=P1");
        assertThat(list.get(0).get("cenasd").decimalValue()).isEqualByComparingTo("12");
        assertThat(list.get(0).get("acenasd").decimalValue()).isEqualByComparingTo("9.6");
        assertThat(list.get(0).get("cena30sd").decimalValue()).isEqualByComparingTo("12");
        assertThat(read("/api/products/prices/pricelist?minutes=60").findValuesAsText("product_id")).containsExactly("P1", "P2");
        assertThat(read("/api/products/prices/all?product_id=P1").findValuesAsText("id")).containsExactly("C1", "C2");
        call("GET", "/api/products/prices?id=C3").andExpect(jsonPath("$.cm_sdph").value(36));
        call("GET", "/api/products/prices?id=NIKTO").andExpect(jsonPath("$.error").value("NODATA"));
        // For DEMO the price of P1 comes from row C2 with cd_cena 8.64, the value the order test
        // multiplies by 10 for its cd_suma.
        call("GET", "/api/products/prices/customerprice?product_id=P1&customer_id=DEMO")
                .andExpect(jsonPath("$.id").value("C2")).andExpect(jsonPath("$.cd_cena").value(8.64));
        // P3 costs 10.5 for MALIAR but 11.76 for DEMO.
        call("GET", "/api/products/prices/customerprice?product_id=P3&customer_id=MALIAR").andExpect(jsonPath("$.cd_cena").value(10.5));
        call("GET", "/api/products/prices/customerprice?product_id=P3&customer_id=DEMO").andExpect(jsonPath("$.cd_cena").value(11.76));
        // customerprice/all keeps one entry per requested code in request order; unknown NIKTO
        // keeps its kod but has no id.
        JsonNode prices = read("/api/products/prices/customerprice/all?product_list=P2,NIKTO&customer_id=DEMO");
        assertThat(prices.findValuesAsText("kod")).containsExactly("P2", "NIKTO");
        assertThat(prices.get(1).has("id")).isFalse();
        call("GET", "/api/products/prices/discounts/all").andExpect(jsonPath("$[0].zlava").value(12.5));
    }

    @Test
    void imagesAndDocumentsListAndDownload() throws Exception {
        // Files are named product id, document type and file name joined by underscores;
        // writeString overwrites them, so each run starts from the same contents.
        Path folder = Files.createDirectories(Path.of("target/test-documents/ITEMS/29"));
        Files.writeString(folder.resolve("P1_VIEW_foto.png"), "PNG");
        Files.writeString(folder.resolve("P1_MANUAL_navod.pdf"), "PDF");
        // With hours=1 only P1 is listed, whose files were just written.
        assertThat(read("/api/products/images?hours=1").toString()).isEqualTo("[\"P1\"]");
        assertThat(read("/api/products/documents?product_id=P1").findValuesAsText("document_type")).containsExactly("MANUAL", "VIEW");
        // image serves the VIEW file as an attachment named after the id with the file's
        // extension, so P1.png.
        call("GET", "/api/products/image?id=P1").andExpect(content().string("PNG"))
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"P1.png\""));
        // P2 has no image file, so the answer is NODATA.
        call("GET", "/api/products/image?id=P2").andExpect(jsonPath("$.error").value("NODATA"));
        // document picks a file by product, type and name, and the .pdf file is sent as
        // application/pdf.
        call("GET", "/api/products/document?product_id=P1&document_type=MANUAL&file_name=navod.pdf")
                .andExpect(content().string("PDF")).andExpect(header().string("Content-Type", "application/pdf"));
        // A file_name that climbs out of the type with ../ is not served and yields NODATA.
        call("GET", "/api/products/document?product_id=P1&document_type=MANUAL&file_name=../29/P1_VIEW_foto.png")
                .andExpect(jsonPath("$.error").value("NODATA"));
    }
}
