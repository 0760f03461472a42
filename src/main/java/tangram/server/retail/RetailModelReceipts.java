/*
 * Extends the receipt header with the totals that receiptsByCustomer computes in SQL (list-price
 * sum, paid sum, line count). After loading, it derives the receipt's discount amount and
 * percentage from those two sums.
 */
package tangram.server.retail;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import tangram.lib.Num;

public class RetailModelReceipts extends RetailModelReceipt.Header {
    @Schema(description = "Celková suma dokladu v cenníkovej cene (s DPH)", example = "62")
    public BigDecimal sumaCennik;
    @Schema(description = "Počet riadkov v doklade", example = "3")
    public Integer riadky;
    @Schema(pattern = "*NO_SQL*", description = "Celková zľava za doklad (suma)", example = "4.62")
    public BigDecimal sumaZlava;
    @Schema(pattern = "*NO_SQL*", description = "Celková zľava za doklad (%)", example = "7.45")
    public BigDecimal percZlava;

    @Override
    public void afterLoad() {
        super.afterLoad();
        sumaZlava = Num.sub(sumaCennik, suma);
        // The percentage is the discount divided by the list price, shifted two places and rounded
        // to two decimals. For example, a list price of 62 and a paid sum of 57.38 give a discount
        // of 4.62, and 4.62 / 62 = 0.0745… becomes 7.45.
        percZlava = Num.round(Num.div(sumaZlava, sumaCennik).movePointRight(2), 2);
    }
}
