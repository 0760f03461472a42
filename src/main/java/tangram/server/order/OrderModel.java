package tangram.server.order;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import tangram.lib.Convert;
import tangram.lib.Num;
import tangram.lib.data.DataPOJO;
import tangram.lib.db.DbUtils;
import tangram.server.product.ProductModel;

/**
 * JSON model pre zakladne udaje DOKUMENTU (Objednavka)
 */
@Schema(title = "Objednávka obsahuje hlavičku (header) a zoznam riadkov (rows)")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class OrderModel {

    @Schema(description = "hlavička objednávky")
    public OrderHeader header;      //hlavicka

    @Schema(description = "zoznam riadkov objednávky")
    public List<OrderRow> rows;     //riadky

    @Override
    public String toString() {
        // Brief form for logs; dump() gives the full field listing.
        return "ModelOrder{header=%s, rows=%s}".formatted(header, rows);
    }

    /**
     * Dump - zobraz header a riadky
     * @return riadky s formatovanim
     */
    public String dump() {
        // Empty header and rows give an empty string. Each part ends with a newline.
        var result = new StringBuilder();
        if (header != null)
            result.append(header.dump("HEADER")).append("\n");
        // A null rows list is skipped; a null element inside the list would fail on dump.
        if (rows != null)
            for (var r: rows) result.append(r.dump("ROW")).append("\n");
        return result.toString();
    }

    //------------ help classes -------------------

    @Schema(pattern = "OBPH", title = "Objednávka - hlavička")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class OrderHeader extends DataPOJO {    //hlavicka OBPH
        @Schema(pattern = "xx", description = "Unique ID objednávky", example = "817945385JAQLHMU")
        public String id;                   //unique ID objednavky
        @Schema(description = "Druh objednávky (číselník api/orders/type)", example = "EO123")
        public String druhdok;              //druh objednavky
        @Schema(description = "Interné číslo objednávky (poradové číslo)", example = "1528")
        public Long cdok;                   //poradove cislo
        @Schema(description = "Odberateľské číslo objednávky (referencia)", example = "WK-0012/2022")
        public String extcis;               //ext cislo objednavky
        @Schema(description = "Dátum prijatia objednávky", example = "2022-08-31")
        public LocalDate datum;             //datum prijatia
        @Schema(pattern = "rsstav", description = "Stav vybavovania objednávky (used defined kódy)", example = "3")
        public String stav;                 //stav vybavovania (id ciselnika)
        /**
         * Stored in column vyba.
         */
        @Schema(pattern = "vyba", description = "Stav true=uzatvorená/vyskladnená, false=otvorená/nevyskladnená", example = "true")
        public Boolean closed;              //true=uzatvorena
        /**
         * Hidden from JSON; clients see this value only inside customer.
         */
        @JsonIgnore
        public String firma;                //firma
        @JsonIgnore
        public String pobocka;              //pobocka
        @Schema(description = "Zákazník - unique ID (v tvare firma.pobocka)", example = "DEMO.003")
        public String customer;             //unique ID zakaznika vo firme
        @Schema(description = "Rozvozná trasa (číselník api/list/trasa)", example = "NR")
        public String trasa;
        @Schema(description = "Požadovaný termín dodania - dátum", example = "2022-09-13")
        public LocalDate d_termin;
        /**
         * *NO_SQL* marks the field as used only in JSON, with no database column.
         */
        @Schema(pattern = "*NO_SQL*", description = "Požadovaný termín dodania - čas HH:MM", example = "09:30")
        public String t_termin;             //cas "HH:MM"
        /**
         * Hidden from JSON and mapped to the stored column t_termin, while the text field t_termin
         * ("HH:MM") has no column of its own (*NO_SQL*). Keep the two in step when changing
         * either.
         */
        @JsonIgnore
        @Schema(pattern = "t_termin")
        public Integer t_termin_int;
        @Schema(description = "Dátum, na ktorý je potvrdená dodávka", example = "2022-09-13")
        public LocalDate d_potvrd;          //datum potvrdenej dodavky
        @Schema(description = "Vyradiť objednávku po termíne: A=vyradiť, null=ponechať", example = "A")
        public String vyradpt;
        @Schema(description = "Požadovaná dodávka: A=len vcelku, null=aj po častiach", example = "A")
        public String vcelku;
        @Schema(description = "Popis objednávky - interná poznámka pre používateľa", example = "interná poznámka")
        public String popis;                //interna poznamka pre uzivatela
        @Schema(description = "[DEPRECATED] Meno nášho referenta, ktorý vybavuje objednávku", example = "Jozef Mrkvička")
        public String referent;             //[DEPRECATED] nas referent co spracuva objednavku
        @Schema(description = "[DEPRECATED] Telefón nášho referenta", example = "+421999888777")
        public String telefon;
        @Schema(description = "Zodpovedná osoba (kód zamestnanca)", example = "AK01")
        public String zam;
        @Schema(description = "Obchodná kampaň", example = "K0125")
        public String kampan;
        @Schema(description = "Obchodný prípad (lead)", example = "L0125")
        public String lead;
        @Schema(description = "Cenová skupina pre predajné ceny", example = "001")
        public String censkup;
        /**
         * Stored in column zl_f; this is the discount for the whole order, while row discounts are
         * in OrderRow.zlava.
         */
        @Schema(pattern = "zl_f", description = "Zľava na celú objednávku v % (zákaznícka zľava)", example = "7.50")
        public BigDecimal zlava;
        @Schema(description = "Oficiálny text  objednávky pre zákazníka", example = "text pre zákazníka")
        public String text;                 //oficialny text objednavky pre zakaznika
        @Schema(description = "Kód nášho obchodného zástupcu", example = "AK")
        public String obchzast;             //kod obchodneho zastupcu
        @Schema(description = "Kód špedičnej spoločnosti pre dodanie tovaru", example = "DPD")
        public String spedicia;             //kod spedicnej spolocnosti
        @Schema(description = "Spôsob úhrady: D=dobierka, H=Hotovosť pri osobnom odbere, P=Prevodný príkaz, V=Platba vopred (default „D“)", example = "V")
        public String sp_uhrady;            //sposob uhrady: D=dobierka, H=hotovost pri osobnom odbere, P=prevodny prikaz, V=platba vopred (default D)
        @Schema(description = "Variabilný symbol úhrady pri platbe vopred (obvykle platba kartou cez eshop)", example = "XPAY-201546872-DZ")
        public String vs_uhrady;            //vs pre uhradu v eshope (platba kartou)
        @Schema(pattern = "firmaref", description = "Meno zákazníkovho referenta", example = "Mária Novotná")
        public String delivery_ref;         //ref.meno zakaznika
        @Schema(pattern = "xp", description = "Kód našej pobočky/predajne pre osobné vyzdvihnutie tovaru", example = "NR02")
        public String delivery_shop;        //prevz.predajna alebo pobocka
        @Schema(description = "Kód skladu, z ktorého sa vyskladní tovar", example = "012")
        public String sklad;                //kod skladu
        @Schema(description = "Dodacia adresa - názov firmy", example = "Demo firma s.r.o")
        public String delivery_company;     //dodacia adresa - nazov firmy
        @Schema(description = "Dod.adr. - meno príjemcu", example = "Peter")
        public String delivery_firstname;   //dod.adresa - prve meno prijemcu
        @Schema(description = "Dod.adr. - priezvisko príjemcu", example = "Konečný")
        public String delivery_lastname;    //dod.adresa - priezvisko prijemcu
        @Schema(description = "Dodacia adresa 1. riadok", example = "Staničná 10")
        public String delivery_addr1;       //dodacia adresa 1. riadok
        @Schema(description = "Dodacia adreda 2. riadok", example = "priemyselný areál, budova C-4")
        public String delivery_addr2;       //dod. adresa 2. riadok
        @Schema(description = "Dod.adr. - PSČ", example = "952 01")
        public String delivery_post;        //PSC
        @Schema(description = "Dod.adr. - mesto", example = "Vráble")
        public String delivery_city;        //mesto prijemcu
        @Schema(description = "Dod.adr. - ISO kód štátu (2 znaky)", example = "SK")
        public String delivery_country;     //dod.adresa - kod statu (ISO)
        @Schema(description = "Dod.adr. - email príjemcu", example = "peter.konecny@demo.example")
        public String delivery_email;       //dod.adresa - email prijemcu
        @Schema(description = "Dod.adr. - telefón príjemcu", example = "+421999666333")
        public String delivery_phone;       //dod.adresa - telefon prijemcu
        @Schema(description = "Časová pečiatka záznamu (čas vloženia alebo poslednej zmeny)", example = "2022-08-11T12:30:34")
        public LocalDateTime timestamp;     //time stamp zaznamu


        /**
         * Representation for debugging
         * @return String
         */
        @Override
        public String toString() {
            // cdok is formatted with %d, which takes a Long; a null cdok prints as "null".
            return "ModelOrderHeader{xx=%s, druhdok=%s, cdok=%d, extcis=%s}".formatted(id, druhdok, cdok, extcis);
        }

        /**
         * Vypise detailne info o objednavke (konkretne firma a CS)
         * @return detailne info
         */
        public String formatDetailed() {
            // Unlike toString, this also shows firma and the price group censkup.
            return "ModelOrderHeader{xx=%s, druhdok=%s, cdok=%d, extcis=%s, firma=%s, CS=%s}".formatted(id, druhdok, cdok, extcis, firma, censkup);
        }

        /**
         * Builds the public customer ID from the two JSON-hidden fields firma and pobocka, so
         * customer is only filled for headers that passed through the load hook; the text time
         * t_termin from the stored minutes t_termin_int.
         */
        @Override
        public void afterLoad() {
            // Any customer value set earlier is overwritten on load.
            customer = DbUtils.firmaXX(firma, pobocka);
            t_termin = Convert.toTimeMinutes(t_termin_int);
        }

    } //class OrderHeader

    @Schema(pattern = "OBPR", title = "Objednávka - riadok")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class OrderRow extends DataPOJO {     //riadok OBPR
        /**
         * Schema pattern values name the stored column when it differs from the field name; "xx"
         * maps id to that column.
         */
        @Schema(pattern = "xx", description = "Unique ID riadka objednávky", example = "817945419FGHTCBK")
        public String id;               //unique ID riadku objednavky
        @Schema(description = "Unique ID hlavičky objednávky", example = "817945385JAQLHMU")
        public String xh;               //unique ID hlavicky objednavky
        @Schema(description = "Poradové číslo riadka v objednávke", example = "7")
        public Integer xn;              //poradove cislo riadku v ramci objednavky
        @Schema(description = "Typ riadka: H=hlavička bloku, R=riadok bloku, null=štandardný riadok", example = "null")
        public String blok;             //komercny blok: H= hlavicka bloku, R=riadok bloku, null=standardny riadok
        @Schema(description = "Kód (ID) produktu", example = "012345")
        public String kod;              //kod produktu
        @Schema(description = "Popis riadka - interná poznámka pre používateľa", example = "upraviť produkt podľa požiadavky zákazníka")
        public String popis;            //text poznamka pre uzivatela
        @Schema(description = "Zmenený názov produktu - zobrazuje sa zákazníkovi", example = "Primalex, odtieň číslo 555666")
        public String znazov;           //user defined nazov produktu zobrazovany zakaznikovi
        /**
         * Hidden from JSON, so clients cannot set it directly. normalizePrice sets it to "A"
         * whenever a price is present.
         */
        @JsonIgnore
        @Schema(description = "Predajná cena: A=záväzná, null=vypočíta sa pri vystavení faktúry", example = "A")
        public String zavazna;          //cenova zavaznost: A=zavazna, null=nezavazna
        @Schema(description = "Objednané množstvo", example = "20")
        public BigDecimal mn;           //mnozstvo objednane
        @Schema(description = "Dodané množstvo (po vystavení dodacieho listu a faktúry), vypočíta Tangram", example = "20")
        public BigDecimal mndod;        //[SER] - dodane mnozstvo = mnoz. vykazane na dodacich listoch alebo fakturach
        @Schema(description = "Stornované množstvo (zrušený riadok objednávky), vypočíta Tangram", example = "0")
        public BigDecimal mnstorno;     //[SER] - stornovane mnozstvo
        @Schema(description = "Zostávajúce (zatiaľ nedodané) množstvo, vypočíta Tangram", example = "20")
        public BigDecimal mnzost;       //[SER] - zostava dodat (vypocitane)
        @Schema(description = "Rezervované množstvo, vypočíta Tangram", example = "20")
        public BigDecimal mnrez;        //[SER] - rezervovane mnozstvo
        @Schema(description = "Kód skladu, z ktorého sa vyskladní tovar", example = "012")
        public String sklad;            //kod skladu
        @Schema(description = "Kód strediska (dodávateľ)", example = "BA015")
        public String str;              //kod strediska
        @Schema(description = "Kód zákazky", example = "22-1234")
        public String zak;              //kod zakazky
        @Schema(description = "Kód kalkulačnej položky", example = "7589")
        public String kp;               //kod kalkulacnej polozky
        @Schema(description = "Predpokladaná nákupná cena bez DPH (nepovinná)", example = "8.763")
        public BigDecimal nadcena;      //predp. nakupna cena (interna)
        @Schema(description = "Cenníková cena bez DPH", example = "9.50")
        public BigDecimal cm_cenn;      //cennikova cena v ozn.mene bez DPH
        @Schema(description = "Cena pred zľavou bez DPH", example = "9.50")
        public BigDecimal cm_jedn;      //cena pred zlavou v ozn.mene bez DPH
        /**
         * Stored in column cm_bdph.
         */
        @Schema(pattern = "cm_bdph", description = "Cena po zľave bez DPH", example = "8.55")
        public BigDecimal cm_cena;      //cena po zlave v ozn.mene bez DPH
        @Schema(description = "Suma za riadok bez DPH", example = "171")
        public BigDecimal cm_suma;      //suma za riadok bez DPH, menova
        @Schema(description = "Cenníková cena s DPH", example = "11.40")
        public BigDecimal cd_cenn;      //cennikova cena v ozn.mene s DPH
        @Schema(description = "Cena pred zľavou s DPH", example = "11.40")
        public BigDecimal cd_jedn;      //cena pred zlavou v ozn.mene s DPH
        @Schema(description = "Cena po zľave s DPH", example = "10.26")
        public BigDecimal cd_cena;      //cena po zlave v ozn.mene s DPH
        @Schema(description = "Suma za riadok s DPH", example = "205.20")
        public BigDecimal cd_suma;      //suma za riadok s DPH, menova
        @Schema(description = "Kód meny", example = "EUR")
        public String mena;
        @Schema(description = "Typ zľavy (A=žiadna, B=riadková, C=súčet, E=súčin, F=väčšia zo zliav)", example = "C")
        public String zl_typ;           //typ zlavy: A=nic, B=riadkova, C=sucet, E=sucin, F=vacsia zo zlav
        @Schema(description = "Kód predajnej akcie (pre akciové ceny)", example = "SALE-22")
        public String akcia;            //cis. akcie
        @Schema(description = "Zľava na tovar v %", example = "2.50")
        public BigDecimal zl_t;         //zlava na tovar
        @Schema(description = "Zľava na riadok v % (kombinácia tovarovej a dokladovej zľavy)", example = "10.00")
        public BigDecimal zlava;        //zlava na riadok = kombinacia tovarovej(zl_t) a dokladovej zlavy
        @Schema(description = "Sadzba DPH v %", example = "20")
        public BigDecimal sadzba_dph;   //Sadzba DPH

        /**
         * Filled only for output, not stored with the row.
         */
        @Schema(pattern = "*NO_SQL*", description = "Podrobné údaje o produkte")
        public ProductModel.Product product;   //details of product

        @Override
        public String toString() {
            // cm_cena and cd_cena are printed with 5 decimals to match the precision used in
            // normalizePrice. The %.2f/%.5f formats take BigDecimal values as they are; a null
            // field prints as "null".
            return "ModelOrderRow{xx=%s R=%s kod=%s mn=%.2f dph=%.2f bDph=%.5f sDph=%.5f}".formatted(id, xn, kod, mn, sadzba_dph, cm_cena, cd_cena);
        }

        /**
         * Riadok ma vyplnene cenove polia
         * @return true/false
         */
        public boolean hasPrice() {
            // True if either price (with or without VAT) is set. normalizePrice uses the same test
            // to decide whether to run.
            return cm_cena != null || cd_cena != null;
        }

        /**
         * Kalkulacia chybajucich cien: cenu s/bez DPH vypocitaj z cien bez/s DPH
         */
        public void normalizePrice() {
            // Does nothing when neither price is set, so a row without prices keeps zavazna unset
            // and gets no currency or unit-price defaults. Only when at least one price exists is
            // the row treated as fixed-price and filled in.
            if (cm_cena == null && cd_cena == null) return;
            // Any row that arrives with a price is marked "A" (binding), so the price sent by the
            // caller is kept instead of being recalculated later.
            zavazna = "A";
            // Order matters: the price without VAT is derived first from the price with VAT, so
            // the next line never sees both prices null. Both derived prices keep 5 decimal
            // places, as the toString format also shows.
            if (cm_cena == null) cm_cena = Num.cenaMinusDph(cd_cena, sadzba_dph,5);
            // Runs after the line above, so cm_cena is set here even when only cd_cena came in. If
            // both prices were given, neither is recomputed, and they may not match the VAT rate.
            if (cd_cena == null) cd_cena = Num.cenaPlusDph(cm_cena, sadzba_dph,5);
            if (mena == null) mena = "EUR";
            // The row discount zlava is copied into the goods discount zl_t only when zl_t is
            // empty. A given zl_t is never overwritten.
            if (zl_t == null && zlava != null) zl_t = zlava;
            // The price before discount defaults to the price after discount, which means no
            // discount. This must run after the price lines above so it copies a filled value.
            if (cm_jedn == null) cm_jedn = cm_cena;
            if (cd_jedn == null) cd_jedn = cd_cena;
        }

        /**
         * Vypocitaj sumy z jednotkovych cien
         */
        public void calcSums() {
            // The row sum is the unit price times the ordered quantity, rounded to 2 decimals. For
            // example, 8.55 x 20 gives 171.00. A null unit price leaves the old sum untouched.
            // Call this after normalizePrice so both sums can be filled.
            if (cm_cena != null) cm_suma = Num.mul(cm_cena, mn, 2);
            if (cd_cena != null) cd_suma = Num.mul(cd_cena, mn, 2);
        }
    }

    @Schema(title = "Objednávky - zoznam")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class OrderHeaderExt extends OrderHeader {
        @Schema(description = "Suma za objednávku s DPH", example = "421.60")
        public BigDecimal r_cena;
        @Schema(description = "Počet riadkov v objednávke", example = "12")
        public Integer r_riadky;
        @Schema(description = "Názov zákazníka", example = "Demo s.r.o.")
        public String f_nazov;
    }
}
