/*
 * Defines the data returned for one sales document: a header loaded from SKLADH and a list of rows
 * loaded from SKLADR, which SalesService reads and Jackson serializes. NON_EMPTY on each class
 * drops null and empty fields from the JSON, so a model read without rows has no rows key at all.
 * After loading, the header derives its customer field from two columns that are hidden from JSON.
 * Each row can carry product details, which are filled only on request.
 */
package tangram.server.sales;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import tangram.lib.Convert;
import tangram.lib.data.DataPOJO;
import tangram.lib.db.DbUtils;
import tangram.server.product.ProductModel;

@Schema(title = "Dodací list obsahuje hlavičku (header) a zoznam riadkov (rows)")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SalesModel {
    /**
     * Set whenever readSales returns a model, since a missing header makes it return null instead.
     */
    @Schema(description = "hlavička dodacieho listu")
    public SalesHeader header;
    /**
     * Null unless rows were requested; with NON_EMPTY an empty list is also left out of the JSON.
     */
    @Schema(description = "zoznam riadkov dodacieho listu")
    public List<SalesRow> rows;

    @Override
    public String toString() {
        return String.format("ModelSales{header=%s, rows=%s}", header, rows);
    }

    /**
     * pattern on a class or field names the source table or column when it differs from the Java
     * name, as with SKLADH here and zl_f on zlava.
     */
    @Schema(pattern= "SKLADH", title = "Dodací list - hlavička")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class SalesHeader extends DataPOJO {
        /**
         * Read from column xx; this is the id that readSales looks up and that rows reference
         * through xh.
         */
        @Schema(pattern = "xx", description = "Unique ID", example = "817945385JAQLHMU")
        public String id;
        @Schema(description = "Druh dokladu (číselník api/list/sales/druhdok)", example = "DL01")
        public String druhdok;
        @Schema(description = "Interné číslo dokladu (poradové číslo)", example = "1528")
        public Long cdok;
        @Schema(description = "Dátum predaja", example = "2023-07-31")
        public LocalDate datum;
        @Schema(description = "Odberateľské číslo objednávky (referencia)", example = "WK-0012/2022")
        public String objcis;
        @Schema(description = "Interné číslo objednávky", example = "OB01/1236")
        public String objint;
        /**
         * Loaded from the table but hidden from JSON; afterLoad merges it with pobocka into
         * customer.
         */
        @JsonIgnore
        public String firma;
        @JsonIgnore
        public String pobocka;
        /**
         * Not a plain column value; afterLoad fills it from firma and pobocka through
         * DbUtils.firmaXX.
         */
        @Schema(description = "Zákazník - unique ID (v tvare firma.pobocka)", example = "DEMO.003")
        public String customer;
        @Schema(description = "Popis dokladu - interná poznámka pre používateľa", example = "interná poznámka")
        public String popis;
        @Schema(description = "Rozvozná trasa (číselník api/list/trasa)", example = "NR")
        public String trasa;
        @Schema(description = "Obchodná kampaň", example = "K0125")
        public String kampan;
        @Schema(description = "Obchodný prípad (lead)", example = "L0125")
        public String lead;
        @Schema(description = "Kód nášho obchodného zástupcu", example = "AK")
        public String obchzast;
        @Schema(description = "Kód špedičnej spoločnosti pre dodanie tovaru", example = "DPD")
        public String spedicia;
        /**
         * Stored in column zl_f.
         */
        @Schema(pattern = "zl_f", description = "Zľava na celý doklad v % (zákaznícka zľava)", example = "7.50")
        public BigDecimal zlava;
        @Schema(description = "Spôsob úhrady: D=dobierka, H=Hotovosť pri osobnom odbere, P=Prevodný príkaz, V=Platba vopred (default „D“)", example = "V")
        public String sp_uhrady;
        @Schema(description = "Variabilný symbol úhrady pri platbe vopred (obvykle platba kartou cez eshop)", example = "XPAY-201546872-DZ")
        public String vs_uhrady;
        /**
         * Stored in column xp.
         */
        @Schema(pattern = "xp", description = "Kód našej pobočky/predajne pre osobné vyzdvihnutie tovaru", example = "NR02")
        public String delivery_shop;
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
        @Schema(description = "Dod.adr. - email príjemcu", example = "peter.konecny@demo.example")
        public String delivery_email;
        @Schema(description = "Dod.adr. - telefón príjemcu", example = "+421999666333")
        public String delivery_phone;
        @Schema(description = "Časová pečiatka záznamu (čas vloženia alebo poslednej zmeny)", example = "2022-08-11T12:30:34")
        public LocalDateTime timestamp;

        @Override
        public String toString() {
            // cdok is a Long printed with %d, and a null cdok prints as null instead of failing.
            return "ModelSalesHeader{%s/%d %s id=%s customer=%s}".formatted(druhdok, cdok, Convert.formatDDMMYYYY(datum), id, customer);
        }

        @Override
        public void afterLoad() {
            customer = DbUtils.firmaXX(firma, pobocka);
        }
    }

    /**
     * Read from SKLADR. SalesService loads these rows for one header id, and the detail table
     * filters them on R.xh.
     */
    @Schema(pattern= "SKLADR", title = "Dodací list - riadok")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class SalesRow extends DataPOJO {
        @Schema(pattern = "xx", description = "Unique ID riadka", example = "817945419FGHTCBK")
        public String id;
        /**
         * Id of the header this row belongs to, the key used to load and filter the rows of one
         * document.
         */
        @Schema(description = "Unique ID hlavičky dokladu", example = "817945385JAQLHMU")
        public String xh;
        /**
         * Position of the row within the document.
         */
        @Schema(description = "Poradové číslo riadka v doklade", example = "7")
        public Integer xn;
        @Schema(description = "Kód (ID) produktu", example = "012345")
        public String kod;
        @Schema(description = "Popis riadka - interná poznámka pre používateľa", example = "upraviť produkt podľa požiadavky zákazníka")
        public String popis;
        @Schema(description = "Zmenený názov produktu - zobrazuje sa zákazníkovi", example = "Primalex, odtieň číslo 555666")
        public String znazov;
        @Schema(description = "Predané množstvo", example = "20")
        public BigDecimal mnv;
        @Schema(description = "Kód skladu, z ktorého sa vyskladní tovar", example = "012")
        public String sklad;
        @Schema(description = "Kód strediska (dodávateľ)", example = "BA015")
        public String str;
        @Schema(description = "Kód zákazky", example = "22-1234")
        public String zak;
        @Schema(description = "Kód kalkulačnej položky", example = "7589")
        public String kp;

        @Schema(description = "Cenníková cena bez DPH", example = "9.50")
        public BigDecimal cm_cenn;
        @Schema(description = "Cena pred zľavou bez DPH", example = "9.50")
        public BigDecimal cm_jedn;
        /**
         * Stored in column cm_bdph. The examples fit together: the unit price 9.50 less the 10%
         * row discount gives 8.55, and 8.55 times the quantity 20 gives the row sum 171.
         */
        @Schema(pattern = "cm_bdph", description = "Cena po zľave bez DPH", example = "8.55")
        public BigDecimal cm_cena;
        @Schema(description = "Suma za riadok bez DPH", example = "171")
        public BigDecimal cm_suma;

        /**
         * The gross examples are the net ones with the 20% VAT rate: 9.50 times 1.20 is 11.40,
         * less 10% is 10.26, and 20 pieces give 205.20.
         */
        @Schema(description = "Cenníková cena s DPH", example = "11.40")
        public BigDecimal cd_cenn;
        @Schema(description = "Cena pred zľavou s DPH", example = "11.40")
        public BigDecimal cd_jedn;
        @Schema(description = "Cena po zľave s DPH", example = "10.26")
        public BigDecimal cd_cena;
        @Schema(description = "Suma za riadok s DPH", example = "205.20")
        public BigDecimal cd_suma;
        @Schema(description = "Kód meny", example = "EUR")
        public String mena;

        @Schema(description = "Kód predajnej akcie (pre akciové ceny)", example = "SALE-22")
        public String akcia;
        @Schema(description = "Zľava na riadok v % (kombinácia tovarovej a dokladovej zľavy)", example = "10.00")
        public BigDecimal zlava;
        @Schema(description = "Sadzba DPH v %", example = "20")
        public BigDecimal sadzba_dph;
        /**
         * Not a column. SalesService.readSales sets it only when productinfo is true, by looking
         * up kod, and it is left out of the JSON while null.
         */
        @Schema(pattern = "*NO_SQL*", description = "Podrobné údaje o produkte")
        public ProductModel.Product product;

        @Override
        public String toString() {
            // Quantity and VAT rate print to two decimals and net and gross unit prices to five;
            // %.2f and %.5f accept the BigDecimal values directly.
            return "ModelSalesRow{xx=%s R=%s kod=%s mn=%.2f dph=%.2f bDph=%.5f sDph=%.5f}".formatted(
                    id, xn, kod, mnv, sadzba_dph, cm_cena, cd_cena);
        }
    }
}
