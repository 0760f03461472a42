/*
 * Data model of a quotation: a header and a list of rows, described for OpenAPI and serialized
 * with empty values left out. Both nested types extend DataPOJO. The header's afterLoad hook sets
 * its state label from the state code. The row class can fill in missing net or gross prices from
 * each other using the VAT rate, then compute line totals from those prices. calcSums reads only
 * the after-discount prices, so calling normalizovatPC first lets both totals be computed when
 * only one price was given.
 */
package tangram.server.quotation;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import tangram.lib.Num;
import tangram.lib.data.DataPOJO;

/**
 * Cenová ponuka
 */
@Schema(title = "Cenová ponuka obsahuje hlavičku (header) a zoznam riadkov (rows)")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class QuotationModel {
    @Schema(description = "Hlavička cenovej ponuky")
    public QuotationHeader header;
    /**
     * Because of NON_EMPTY, a null or empty rows list is left out of the JSON entirely.
     */
    @Schema(description = "Riadky ponuky")
    public List<QuotationRow> rows;

    @Override
    public String toString() {
        return String.format("ModelQuotation{header=%s, rows=%s}", header, rows);
    }

    /**
     * Several fields give a different name in their schema pattern, for example id as xx, customer
     * as firmaxx, delivery_shop as xp and zlava as zl_f.
     */
    @Schema(pattern = "OBCPH", title = "Cenová ponuka - hlavička")
    public static class QuotationHeader extends DataPOJO {
        @Schema(pattern = "xx", description = "Unique ID", example = "817945385JAQLHMU")
        public String id;
        @Schema(description = "Druh dokladu (číselník api/list/quotations/type)", example = "CP12")
        public String druhdok;
        @Schema(description = "Interné číslo dokladu (poradové číslo)", example = "1528")
        public Long cdok;
        @Schema(description = "Odberateľské číslo dokladu (referencia)", example = "WK-0012/2023")
        public String extcis;
        @Schema(description = "Dátum vystavenia dokladu", example = "2023-08-31")
        public LocalDate datum;
        @Schema(description = "Termín platnosti ponuky", example = "2023-09-13")
        public LocalDate d_termin;
        @Schema(description = "Dátum potvrdenia/zamietnutia", example = "2023-09-13")
        public LocalDate d_potvrd;
        @Schema(description = "Predpokladaný dátum objednania, ak bude ponuka akceptovaná", example = "2023-12-10")
        public LocalDate d_objed;
        @Schema(description = "Predpokladaná pravdepodobnosť akceptovania ponuky (0% - 100%)", example = "60")
        public Integer pravdepodobnost;
        @Schema(description = "Spôsob úhrady: D=dobierka, H=Hotovosť pri osobnom odbere, P=Prevodný príkaz, V=Platba vopred (default „D“)", example = "V")
        public String sp_uhrady;
        @Schema(description = "Predpokladaný termín dodávky (slovný popis, napr. 2 týždne)", example = "2 týždne")
        public String dodavka;
        /**
         * The codes here are the ones that afterLoad turns into stav_nazov.
         */
        @Schema(description = "Stav ponuky: 0=Otvorená, A=Uzavretá, B=akceptovaná, C=zamietnutá, D=Zrušená", example = "B")
        public String stav;
        /**
         * Only relevant once the quotation has been accepted (state B), when an order has been
         * created from it.
         */
        @Schema(pattern = "obphxx", description = "ID objednávky k akceptovanej ponuke", example = "817945386ABCGELP")
        public String order_id;
        @Schema(pattern = "firmaxx", description = "Zákazník - unique ID (v tvare firma.pobocka)", example = "DEMO.003")
        public String customer;
        @Schema(description = "Rozvozná trasa (číselník api/list/trasa)", example = "NR")
        public String trasa;
        @Schema(description = "Popis objednávky - interná poznámka pre používateľa (250 znakov)", example = "interná poznámka")
        public String popis;
        @Schema(description = "Zodpovedná osoba (kód zamestnanca)", example = "AK01")
        public String zam;
        @Schema(description = "Obchodná kampaň", example = "K0125")
        public String kampan;
        @Schema(description = "Obchodný prípad (lead)", example = "L0125")
        public String lead;
        @Schema(pattern = "xp", description = "Kód našej pobočky/predajne, ktorá pripravila cenovú ponuku", example = "NR02")
        public String delivery_shop;
        @Schema(description = "Kód skladu, z ktorého sa vyskladní tovar", example = "012")
        public String sklad;
        @Schema(description = "Cenová skupina pre predajné ceny", example = "001")
        public String censkup;
        /**
         * The whole-document percentage, such as 7.50; the row field zlava holds its combination
         * with the product discount.
         */
        @Schema(pattern = "zl_f", description = "Zľava na celý doklad v % (zákaznícka zľava)", example = "7.50")
        public BigDecimal zlava;
        @Schema(description = "Oficiálny text  objednávky pre zákazníka", example = "text pre zákazníka")
        public String text;
        @Schema(description = "Kód nášho obchodného zástupcu", example = "AK")
        public String obchzast;

        @Schema(description = "Dodacia adresa - názov firmy", example = "Demo firma s.r.o")
        public String delivery_company;
        @Schema(description = "Dod.adr. - meno príjemcu", example = "Peter")
        public String delivery_firstname;
        @Schema(description = "Dod.adr. - priezvisko príjemcu", example = "Konečný")
        public String delivery_lastname;
        @Schema(description = "Dodacia adresa 1. riadok", example = "Staničná 10")
        public String delivery_addr1;
        @Schema(description = "Dodacia adreda 2. riadok", example = "priemyselný areál, budova C-4")
        public String delivery_addr2;
        @Schema(description = "Dod.adr. - PSČ", example = "952 01")
        public String delivery_post;
        @Schema(description = "Dod.adr. - mesto", example = "Vráble")
        public String delivery_city;
        @Schema(description = "Dod.adr. - ISO kód štátu (2 znaky)", example = "SK")
        public String delivery_country;
        @Schema(description = "Dod.adr. - email príjemcu", example = "peter.konecny@demo.sk")
        public String delivery_email;
        @Schema(description = "Dod.adr. - telefón príjemcu", example = "+421999666333")
        public String delivery_phone;

        @Schema(description = "Časová pečiatka záznamu (čas vloženia alebo poslednej zmeny)", example = "2022-08-11T12:30:34")
        public LocalDateTime timestamp;

        /**
         * Totals and names returned with the header; stav_nazov is always replaced in afterLoad,
         * whatever value it held before.
         */
        @Schema(description = "Suma za ponuku s DPH", example = "421.60")
        public BigDecimal r_cena;
        @Schema(description = "Počet riadkov v ponuke", example = "12")
        public Integer r_riadky;
        @Schema(description = "Názov zákazníka", example = "Demo s.r.o.")
        public String f_nazov;
        @Schema(description = "Názov stavu ponuky", example = "Akceptovaná")
        public String stav_nazov;

        @Override
        public void afterLoad() {
            // The label comes from QuotationStav.findStavByCode for the current stav, so the label
            // follows the code after every load.
            stav_nazov = QuotationStav.findStavByCode(this.stav).label;
        }

        @Override
        public String toString() {
            // Formatter prints a null cdok as "null" even with %d, so headers with missing fields
            // can still be logged.
            return "ModelQuotationHeader{xx=%s, druhdok=%s, cdok=%d, extcis=%s, firma=%s, CS=%s}"
                    .formatted(id, druhdok, cdok, extcis, customer, censkup);
        }
    }

    @Schema(pattern = "OBCPR", title = "Cenová ponuka - riadok")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class QuotationRow extends DataPOJO {
        @Schema(pattern = "xx", description = "Unique ID riadka", example = "817945419FGHTCBK")
        public String id;
        @Schema(pattern = "xn", description = "Poradové číslo riadka v doklade", example = "7")
        public Integer row;
        @Schema(description = "Typ riadka: H=hlavička bloku, R=riadok bloku, null=štandardný riadok", example = "null")
        public String blok;
        @Schema(description = "Kód (ID) produktu", example = "012345")
        public String kod;
        @Schema(description = "Popis riadka - interná poznámka pre používateľa", example = "upraviť produkt podľa požiadavky zákazníka")
        public String popis;
        @Schema(description = "Zmenený názov produktu - zobrazuje sa zákazníkovi", example = "Primalex, odtieň číslo 555666")
        public String znazov;
        @Schema(description = "Množstvo", example = "20")
        public BigDecimal mn;
        @Schema(description = "Kód skladu, z ktorého sa vyskladní tovar", example = "012")
        public String sklad;
        @Schema(description = "Kód strediska (dodávateľ)", example = "BA015")
        public String str;
        @Schema(description = "Kód zákazky", example = "22-1234")
        public String zak;

        @Schema(description = "Kód kalkulačnej položky", example = "7589")
        public String kp;

        @Schema(description = "Predpokladaná nadobúdacia cena bez DPH", example = "7.9435")
        public BigDecimal nadcena;

        @Schema(description = "Cenníková cena bez DPH", example = "9.50")
        public BigDecimal cm_cenn;
        @Schema(description = "Cena pred zľavou bez DPH", example = "9.50")
        public BigDecimal cm_jedn;
        /**
         * Its schema pattern names it cm_bdph, unlike the field name.
         */
        @Schema(pattern="cm_bdph", description = "Cena po zľave bez DPH", example = "8.55")
        public BigDecimal cm_cena;
        @Schema(description = "Suma za riadok bez DPH", example = "171")
        public BigDecimal cm_suma;

        @Schema(description = "Cenníková cena s DPH", example = "11.40")
        public BigDecimal cd_cenn;
        @Schema(description = "Cena pred zľavou s DPH", example = "11.40")
        public BigDecimal cd_jedn;
        @Schema(description = "Cena po zľave s DPH", example = "10.26")
        public BigDecimal cd_cena;
        @Schema(description = "Suma za riadok s DPH", example = "205.20")
        public BigDecimal cd_suma;

        /**
         * Tells how the row percentage zl_r and the document discount combine into zlava.
         */
        @Schema(description = "Typ zľavy (A=žiadna, B=riadková, C=súčet, E=súčin, F=väčšia zo zliav)", example = "C")
        public String zl_typ;
        @Schema(description = "Zľava na riadok v %", example = "2.50")
        public BigDecimal zl_r;
        @Schema(description = "Zľava na riadok v % (kombinácia tovarovej a dokladovej zľavy)", example = "10.00")
        public BigDecimal zlava;

        @Schema(description = "Sadzba DPH v %", example = "20")
        public BigDecimal sadzba_dph;

        @Schema(description = "Kód predajnej akcie (pre akciové ceny)", example = "SALE-22")
        public String akcia;

        @Schema(description = "Názov produktu", example = "Primalex Polar 5 kg")
        public String p_nazov;
        @Schema(description = "Merná jednotka", example = "ks")
        public String p_mj;

        @Override
        public String toString() {
            // A null value prints as "null". Prices show five decimals, so cm_cena 8.55 appears as
            // 8.55000 and mn 20 as 20.00.
            return "ModelOrderRow{xx=%s R=%s kod=%s mn=%.2f dph=%.2f bDph=%.5f sDph=%.5f}"
                    .formatted(id, row, kod, mn, sadzba_dph, cm_cena, cd_cena);
        }

        /**
         * Calculate missing price values
         */
        public void normalizovatPC() {
            // With neither after-discount price known there is nothing to derive from, so the
            // discount and unit-price defaults below are skipped as well.
            if (cm_cena == null && cd_cena == null) return;
            // The order matters: if the net price is derived here from the gross price, the next
            // line sees both set and does nothing. At most one conversion happens, and two given
            // prices are kept as they are even if they disagree. The argument 5 matches the five
            // decimals toString prints for these prices. The schema examples agree: 8.55 net at
            // 20% VAT is 10.26 gross.
            if (cm_cena == null) cm_cena = Num.cenaMinusDph(cd_cena, sadzba_dph, 5);
            if (cd_cena == null) cd_cena = Num.cenaPlusDph(cm_cena, sadzba_dph, 5);

            // The row percentage falls back to the combined discount only when it is missing; an
            // existing zl_r is kept.
            if (zl_r == null && zlava != null) zl_r = zlava;
            // Without a separate before-discount price, the unit price is taken to be the
            // after-discount price. For example, cm_cena 8.55 makes cm_jedn 8.55, which means no
            // discount.
            if (cm_jedn == null) cm_jedn = cm_cena;
            if (cd_jedn == null) cd_jedn = cd_cena;
        }

        public void calcSums() {
            // The line total is the price times the quantity at 2 decimals: 8.55 × 20 gives 171.00
            // and 10.26 × 20 gives 205.20. When a price is null, that total keeps its previous
            // value.
            if (cm_cena != null) cm_suma = Num.mul(cm_cena, mn, 2);
            if (cd_cena != null) cd_suma = Num.mul(cd_cena, mn, 2);
        }

    }
}
