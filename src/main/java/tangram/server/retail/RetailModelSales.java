/*
 * Holds one row of the per-customer summary that salesGroupCustomer reads: summed list-price and
 * paid amounts, receipt and line counts, and the customer's name and city joined in. The discount
 * amount and average percentage are not read from the database; they are filled in after loading.
 */
package tangram.server.retail;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import tangram.lib.Num;
import tangram.lib.data.DataPOJO;

@Schema(title = "PCkasa rekapitulácia, sumarizácia dokladov podľa kódu zákazníka")
public class RetailModelSales extends DataPOJO {

    @Schema(description = "Zákazník - ID", example = "DEMO123456")
    public String customer;
    @Schema(description = "Zákazník - názov", example = "Demo s.r.o.")
    public String name;
    @Schema(description = "Zákazník - sídlo (mesto)", example = "Košice")
    public String mesto;
    @Schema(description = "Celková suma nákupov v cenníkovej cene (s DPH)", example = "1699.26")
    public BigDecimal sumaCennik;
    @Schema(description = "Celková suma nákupov po zľave (s DPH)", example = "1685.46")
    public BigDecimal suma;
    @Schema(description = "Počet dokladov", example = "4")
    public Integer doklady;
    @Schema(description = "Počet riadkov (za všetky doklady)", example = "8")
    public Integer riadky;
    @Schema(pattern = "*NO_SQL*", description = "Celková zľava (suma)", example = "13.80")
    public BigDecimal sumaZlava;
    @Schema(pattern = "*NO_SQL*", description = "Priemerná zľava (%)", example = "0.81")
    public BigDecimal percZlava;

    @Override
    public void afterLoad() {
        // The percentage comes from the summed amounts, so each receipt is weighted by its value.
        // For example, 1699.26 − 1685.46 = 13.80, and 13.80 / 1699.26 ≈ 0.0081 becomes 0.81.
        sumaZlava = Num.sub(sumaCennik, suma);
        percZlava = Num.round(Num.div(sumaZlava, sumaCennik).movePointRight(2), 2);
    }

}
