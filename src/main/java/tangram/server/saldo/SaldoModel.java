/*
 * Data shapes for the ledger of open items. One class holds a customer's totals: receivables,
 * payables and advances, with overdue amounts, counts and allowed limits. The other is a single
 * open item as loaded from the ledger table. After loading, an item derives its customer key, its
 * two amounts from paired columns, and, once due, its days overdue. The paired columns and the key
 * parts are kept from JSON output, so clients see only the derived values.
 */
package tangram.server.saldo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import tangram.lib.Num;
import tangram.lib.data.DataPOJO;
import tangram.lib.db.DbUtils;

public class SaldoModel {

    @Schema(title = "Sumarizované saldokonto v účtovnej mene (pohľadávky, záväzky, zálohy)")
    public static class SaldoCustomerTotal extends DataPOJO {
        @Schema(description = "Pohľadávky spolu")
        public BigDecimal sumPoh;
        @Schema(description = "Pohľadávky po splatnosti")
        public BigDecimal sumPohSpl;
        @Schema(description = "Počet pohľadávok")
        public Integer pocetPoh;
        @Schema(description = "Počet pohľadávok po splatnosti")
        public Integer pocetPohSpl;

        @Schema(description = "Záväzky spolu")
        public BigDecimal sumZav;
        @Schema(description = "Záväzky po splatnosti")
        public BigDecimal sumZavSpl;
        @Schema(description = "Počet záväzkov")
        public Integer pocetZav;
        @Schema(description = "Počet záväzkov po splatnosti")
        public Integer pocetZavSpl;

        @Schema(description = "Prijaté zálohy")
        public BigDecimal sumZal;

        @Schema(description = "Maximálna povolená suma Pohľadávok")
        public BigDecimal maxPoh;
        @Schema(description = "Maximálna povolená suma Pohľadávok po splatnosti")
        public BigDecimal maxPohSpl;
    }

    @Schema(pattern = "SALDO", title = "Saldokonto - pohľadávky")
    public static class Saldo extends DataPOJO {

        @Schema(description = "Analytický účet", example = "311002")
        public String ucet;
        /**
         * Marked NO_SQL like the other derived fields and built in afterLoad from firma and
         * pobocka. SaldoService does the reverse split when filtering by customer.
         */
        @Schema(pattern = "*NO_SQL*", description = "Zákazník", example = "DEMO123456")
        public String customer;
        @JsonIgnore
        public String firma;
        @JsonIgnore
        public String pobocka;

        @Schema(description = "Variabilný symbol", example = "20211201")
        public String vs;
        @Schema(description = "Špecifický symbol", example = "1234")
        public String ss;
        @Schema(description = "Stredisko", example = "017")
        public String str;
        @Schema(description = "Dátum vystavenia faktúry", example = "2021-12-01")
        public LocalDate datum;
        @Schema(description = "Dátum splatnosti faktúry", example = "2021-12-15")
        public LocalDate splatnost;
        /**
         * Stays null until the due date has passed; it is never 0.
         */
        @Schema(description = "Počet dní po splatnosti", example = "366")
        public Long dniPoSplatnosti;
        @Schema(description = "Popis faktúry", example = "Faktúra za dodávku tovaru")
        public String popis;
        @Schema(description = "Mena", example = "EUR")
        public String mena;
        @Schema(description = "Suma v zadanej mene", example = "1800")
        public BigDecimal sumacm;
        @Schema(description = "Suma v účtovnej mene", example = "1800")
        public BigDecimal suma;
        @Schema(description = "Číslo faktúry", example = "202112/FV/20211201")
        public String origdoklad;

        /**
         * The four hidden columns exist only to compute sumacm and suma in afterLoad.
         */
        @JsonIgnore
        public BigDecimal msumacm;
        @JsonIgnore
        public BigDecimal dsumacm;
        @JsonIgnore
        public BigDecimal msumauc;
        @JsonIgnore
        public BigDecimal dsumauc;

        @Override
        public void afterLoad() {
            // Combines the stored firma and pobocka into one customer id.
            customer = DbUtils.firmaXX(firma, pobocka);
            // Each amount is its m-column minus its d-column. For example, msumacm 1800 and
            // dsumacm 0 give sumacm 1800.
            sumacm = Num.sub(msumacm, dsumacm);
            suma = Num.sub(msumauc, dsumauc);
            // isAfter is strict, so on the due date itself nothing is set. Due 2021-12-15, checked
            // on 2021-12-20, gives 5.
            if (splatnost != null && LocalDate.now().isAfter(splatnost))
                dniPoSplatnosti = splatnost.until(LocalDate.now(), ChronoUnit.DAYS);
        }
    }
}
