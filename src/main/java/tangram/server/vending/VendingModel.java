/*
 * Holds the request and response shapes of the vending API and the internal FO_TRANS row used when
 * a purchase is stored. The service fills VendingCard from its card and employee query.
 * VendingTransaction arrives as the request body and is copied into a FO_TRANS, whose defaults
 * record the insert time and whose setSuma fills the three amount fields together.
 */
package tangram.server.vending;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import tangram.lib.Num;
import tangram.lib.data.DataPOJO;

public class VendingModel {

    @Schema(title = "Karta - Zamestnanec - Kredit")
    public static class VendingCard extends DataPOJO {

        @Schema(description = "Kód karty (číslo čipu) max 20 znakov", example = "8700C033E6")
        public String id;

        @Schema(description = "Evidenčné číslo, vytlačené na karte", example = "12054")
        public String printedId;

        @Schema(description = "Osobné číslo zákazníka (zamestnanca)", example = "1024")
        public String customerId;

        @Schema(description = "Interná poznámka ku karte", example = "Náhradná karta")
        public String popis;

        @Schema(description = "Meno zákazníka (zamestnanca)", example = "Mrkvička Jozef, Ing.")
        public String meno;

        @Schema(description = "Stredisko/oddelenie zamestnanca", example = "LK62")
        public String stredisko;

        @Schema(description = "Správa pre zákazníka, pokiaľ je možné ju zobraziť na automate", example = "Karta platí do XXXX")
        public String publicMsg;

        /**
         * The service computes this as the smaller of the remaining daily and monthly allowance,
         * and it never goes below zero.
         */
        @Schema(description = "Maximálna suma, použiteľná na nákup", example = "11.60")
        public BigDecimal kredit;

    }


    @Schema(title = "Transakcia - nákup tovaru cez automat")
    public static class VendingTransaction extends DataPOJO {

        /**
         * The service uses it to look up the employee number in FO_KARTY, and it is stored as the
         * transaction's karta.
         */
        @Schema(description = "Kód karty (číslo čipu) max 20 znakov", example = "8700C033E6", required = true)
        public String cardId;

        @Schema(description = "Suma nákupu na 2 desatinné miesta", example = "2.40", required = true)
        public BigDecimal amount;

        @Schema(description = "Kód alebo názov automatu, max 30 znakov", example = "POSTMIX-16")
        public String device;

        @Schema(description = "Poznámka, môže obsahovať názov produktu alebo číslo slotu v automate, max 60 znakov", example = "Kofola cherry")
        public String comment;

    }


    /**
     * The service writes this row with db.insert. Its datum and cas come from the server clock
     * when the object is constructed, not from the request.
     */
    @Schema(pattern = "FO_TRANS", title = "Interny DTO na zapis VENDING transakcie")
    public static class FO_TRANS extends DataPOJO {

        public String xx;
        public String druh = "V";
        public String origmodul = "V";
        public LocalDate datum = LocalDate.now();
        /**
         * Minutes since midnight, so 14:35 gives 14*60+35 = 875.
         */
        public Integer cas = calcMinutes();
        public String device;
        public BigDecimal suma;
        public String osc;
        public String karta;
        public String str;
        public String popis;
        public BigDecimal nsuma;
        public BigDecimal dsuma;

        /**
         * Purchases are stored as negative suma, which is why the card query totals 0-Suma for
         * today's sales. For an amount of 2.40 this sets suma to -2.40, nsuma to 2.40 and dsuma to
         * 0.
         */
        public void setSuma(BigDecimal suma) {
            this.suma = Num.negate(suma);
            this.nsuma = suma;
            this.dsuma = BigDecimal.ZERO;
        }

        private static int calcMinutes() {
            LocalDateTime now = LocalDateTime.now();
            int hours = now.getHour();
            int minutes = now.getMinute();
            return hours * 60 + minutes;
        }

    }


}
