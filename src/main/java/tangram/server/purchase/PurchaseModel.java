/*
 * Defines the JSON shapes for purchase data: an order made of one header plus its rows, an invoice
 * that wraps only a header, and a last-purchase-price record. The header, row, invoice header and
 * price classes extend DataPOJO. Their Schema pattern values hold table and column names that
 * match the SQL used elsewhere, such as OBVH, OBVR, kod and xx, while the descriptions and
 * examples feed the generated API docs. The toString methods give short text for logging.
 */
package tangram.server.purchase;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import tangram.lib.Convert;
import tangram.lib.data.DataPOJO;

/**
 * Serves only as a container for the nested static classes; it has no fields or methods of its
 * own.
 */
@Schema(title = "Vydaná objednávka obsahuje hlavičku (header) a zoznam riadkov (rows)")
public class PurchaseModel {

    @Schema(title = "Nákupná objednávka (hlavička+riadky)" )
    public static class Order {
        @Schema(description = "hlavička objednávky")
        public OrderHeader header;
        @Schema(description = "zoznam riadkov objednávky")
        public List<OrderRow> rows;
        @Override
        public String toString() {
            return String.format("PurchaseOrder{header=%s, rows=%s}",header,rows);
        }
    }

    @Schema(name = "PurchaseOrderHeader", pattern = "OBVH", title = "Vydaná objednávka - hlavička" )
    public static class OrderHeader extends DataPOJO {
        @Schema(pattern = "xx", description = "Unique ID objednávky", example = "817945385JAQLHMU")
        public String id;
        @Schema(pattern = "druhdok", description = "Druh objednávky (číselník api/orders/type)", example = "SBO1")
        public String doctype;
        @Schema(pattern = "cdok", description = "Číslo objednávky (poradové číslo)", example = "1528")
        public Long docnum;
        @Schema(pattern = "datum", description = "Dátum vystavenia objednávky", example = "2022-08-31")
        public LocalDate date;
        @Schema(pattern = "xp", description = "Miesto dodania (kód pobočky)", example = "02")
        public String delivery_id;
        @Schema(pattern = "miesto", description = "Miesto dodania (adresa)", example = "Ukážková 12, Mestečko")
        public String delivery_place;
        @Schema(pattern = "referent", description = "Meno referenta, ktorý vystavil objednávku", example = "Peter Novák")
        public String delivery_name;
        @Schema(pattern = "telefon", description = "Zákazník - unique ID (v tvare firma.pobocka)", example = "+421999123456")
        public String delivery_phone;
        @Schema(description = "Text objednávky", example = "")
        public String text;


        @Override
        public String toString() {
            // %d takes the Long docnum directly, and a null docnum prints as null rather than
            // failing.
            return "OBVH {xx=%s, druhdok=%s, cdok=%d, datum=%s}".formatted(id,doctype,docnum, Convert.formatDDMMYYYY(date));
        }
    }

    @Schema(name = "PurchaseOrderRow", pattern = "OBVR", title = "Vydaná objednávka - riadok" )
    public static class OrderRow extends DataPOJO {
        @Schema(pattern = "xx", description = "Unique ID riadka objednávky", example = "817945419FGHTCBK")
        public String id;
        @Schema(pattern = "xn", description = "Poradové číslo riadka v objednávke", example = "7")
        public Integer rownum;
        @Schema(pattern = "kod", description = "Interný kód produktu", example = "012345")
        public String product_id;
        @Schema(description = "Part Number - katalógový (dodávateľský) kód produktu", example = "X-123-ABC")
        public String partno;
        @Schema(description = "Čiarový kód produktu", example = "8581234567894")
        public String barcode;
        @Schema(description = "Názov produktu", example = "Primalex, odtieň číslo 555666")
        public String product_name;
        @Schema(pattern = "mn", description = "Objednané množstvo", example = "20")
        public BigDecimal qty;
        @Schema(pattern = "popis", description = "Doplňujúci text - poznámka", example = "")
        public String text;

        @Override
        public String toString() {
            // %.2f formats the BigDecimal qty to two decimals, so 20 prints as 20.00 and 3.456 as
            // 3.46; a null qty prints null.
            return "OBVR {xx=%s R=%s kod=%s mn=%.2f}".formatted(id,rownum,product_id,qty);
        }
    }


    @Schema(title = "Nákupná faktúra" )
    public static class Invoice {
        @Schema(description = "hlavička faktúry")
        public InvoiceHeader header;

        public Invoice(InvoiceHeader header) {
            this.header = header;
        }

        @Override
        public String toString() {
            return String.format("PurchaseInvoice {header=%s, rows=%s}",header,"NO-ROWS-YET");
        }
    }
    @Schema(pattern = "FAP", title = "Nákupná faktúra - hlavička")
    public static class InvoiceHeader extends DataPOJO {
        @Schema(pattern = "xx", description = "Unique ID", example = "817945385JAQLHMU")
        public String id;

    }

    @Schema(title = "Nákupná cena")
    public static class StockPrice extends DataPOJO {

        @Schema(pattern = "xx", description = "Unique ID", example = "817945385JAQLHMU")
        public String id;
        @Schema(pattern = "kod", description = "Product ID", example = "012345")
        public String product_id;
        /**
         * BigDecimal keeps a four-decimal value such as 13.5762 exactly, without binary rounding.
         */
        @Schema(pattern = "nadcena", description = "Posledná nadobúdacia cena (účtovná)", example = "13.5762")
        public BigDecimal price_last;
        @Schema(pattern = "origdoklad", description = "Doklad - príjem do skladu", example = "PRBA/1/R1 06.01.2023")
        public String document;
        @Schema(pattern = "origdatum", description = "Dátum posledného nákupu", example = "2023-08-25")
        public LocalDate date;

    }



}
