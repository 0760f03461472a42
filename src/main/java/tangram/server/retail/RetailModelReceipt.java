/*
 * Carries one PCkasa receipt as a header, rows, payments and a VAT recap, used both as API output
 * and as the body for inserting a receipt. Each part extends DataPOJO and uses its hooks:
 * afterLoad derives display fields after reading, and beforeSave fills ids, defaults and computed
 * prices before writing. Fields marked @JsonIgnore hold stored values that clients neither see nor
 * send, while @JsonInclude NON_EMPTY drops null and empty values from the output.
 */
package tangram.server.retail;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import tangram.lib.Convert;
import tangram.lib.Num;
import tangram.lib.Str;
import tangram.lib.data.DataPOJO;
import tangram.lib.db.DbUtils;

@Schema(title = "PCkasa pokladničný doklad (hlavička+riadky)")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class RetailModelReceipt {

    public Header header;
    public List<Row> rows;
    /**
     * Per the insert endpoint's description, empty payments default to a cash payment and empty
     * vats are computed from rows; nothing in this class does either.
     */
    public List<Payment> payments;
    public List<Vat> vats;



    /**
     * The schema pattern holds a table-style code on the class and names such as xx on fields, not
     * a regular expression.
     */
    @Schema(pattern = "PCKASADOKH", title = "PCkasa pokladničný doklad - hlavička")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class Header extends DataPOJO{

        @Schema(pattern = "xx", description = "Unique ID dokladu", example = "831140837ODKZOGH")
        public String id;

        @Schema(description = "Kód pokladnice", example = "123456")
        public String kasa;

        @Schema(description = "Kód predajne", example = "KE02")
        public String xp;

        @Schema(description = "Kód skladu", example = "001")
        public String sklad;

        @Schema(description = "Typ dokladu: A=predaj, B=výdaj, C=vklad, D=výber, F=úhrada faktúry", example = "A")
        public String typdokladu;

        @Schema(description = "Dátum dokladu", example =  "2022-09-30")
        public LocalDate datum;

        /**
         * Minutes since midnight: 645 is 10*60+45, shown as 10:45 in castext.
         */
        @Schema(description = "Čas dokladu (počet minút od polnoci)", example = "645")
        public Integer cas;

        /**
         * Output only: afterLoad sets it from cas, and beforeSave never reads it.
         */
        @Schema(description = "Čas dokladu v tvare HH:MM", example = "10:45")
        public String castext;

        @Schema(description = "Poradové číslo dokladu v rámci dňa", example = "35")
        public Integer cdok;

        @Schema(description = "Suma dokladu (vrátane DPH)", example = "57.38")
        public BigDecimal suma;

        @Schema(description = "Zaokrúhlenie hotovostnej platby", example = "0.02")
        public BigDecimal zaokr;

        /**
         * firma and pobocka are the hidden halves of customer, exchanged with it in afterLoad and
         * beforeSave.
         */
        @JsonIgnore
        public String firma;
        @JsonIgnore
        public String pobocka;

        @Schema(pattern = "*NO_SQL*", description = "Kód zákazníka (null=anonymný predaj)", example =  "DEMO123456.222")
        public String customer;

        @Schema(description = "Poznámka k dokladu", example = "poznámka vložená pokladníkom")
        public String poznamka;


        @Override
        public void afterLoad() {
            // Runs after loading, so customer and castext reflect the stored firma, pobocka and
            // cas.
            customer = DbUtils.firmaXX(firma,pobocka);
            castext = Convert.toTimeMinutes(cas);
        }


        @Override
        public void beforeSave()
        {
            // Each missing value gets a default: a new xx id, type A (a sale per the schema) and
            // today's date.
            if (Str.isNullOrEmpty(id))
                id = DbUtils.createXX();
            if (Str.isNullOrEmpty(typdokladu))
                typdokladu = "A";
            if (datum==null)
                datum = LocalDate.now();
            // customer is split only while firma is still null, so a firma already set is not
            // overwritten.
            if (customer!=null && firma==null) {
                firma = DbUtils.firmaFirma(customer);
                pobocka = DbUtils.firmaPobocka(customer);
            }

        }

        @Override
        public String toString() {
            // Lists only the identity and amount fields; zaokr, customer and poznamka are left
            // out.
            return "Header{" +
                    "id='" + id + '\'' +
                    ", kasa='" + kasa + '\'' +
                    ", xp='" + xp + '\'' +
                    ", sklad='" + sklad + '\'' +
                    ", typdokladu='" + typdokladu + '\'' +
                    ", datum=" + datum +
                    ", cas=" + cas +
                    ", cdok=" + cdok +
                    ", suma=" + suma +
                    '}';
        }
    }



    /**
     * beforeSave fills the id, the list price, the row sum and the hidden net values from cena,
     * mn, zlava and sadzba_dph.
     */
    @Schema(pattern = "PCKASADOKR", title = "PCkasa pokladničný doklad - riadok")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class Row extends DataPOJO {

        @Schema(pattern = "xx", description = "Unique ID riadka", example = "831140942JYIYVMI")
        public String id;

        @Schema(pattern = "xh", description = "ID hlavičky dokladu", example = "831140837ODKZOGH")
        public String headId;

        /**
         * A primitive int, so an absent rownum reads as 0.
         */
        @Schema(pattern = "xn", description = "Poradové číslo riadka v doklade", example = "1")
        public int rownum;

        @Schema(description = "Kód produktu", example = "00158")
        @NotNull
        public String kod;

        @Schema(description = "Množstvo", example = "12")
        @NotNull
        public BigDecimal mn;

        /**
         * Optional on input; when it is null or zero, beforeSave derives it from cena and zlava.
         */
        @Schema(pattern = "cennik", description = "Cenníková cena s DPH", example = "2.60")
        public BigDecimal cenaCennik;  // s DPH (cennik)

        @Schema(description = "Zľava v %", example = "7.5")
        public BigDecimal zlava;

        @Schema(description = "Zľavnená cena s DPH", example = "2.405")
        @NotNull
        public BigDecimal cena;         // s DPH (platba)

        /**
         * Overwritten by beforeSave from cena times mn, so a value sent by the client is not kept.
         */
        @Schema(description = "Suma za riadok (po zľave) s DPH, zaorúhlená na 2 miesta", example = "28.86")
        public BigDecimal suma;

        @Schema(description = "Sadzba DPH v %", example = "20.00")
        @NotNull
        public BigDecimal sadzba_dph;

        @Schema(description = "Kód predajnej akcie", example = "SALE-22-09")
        public String akcia;

        @Schema(description = "Kód cenovej skupiny", example = "PC")
        public String censkup;

        @Schema(pattern = "vyr_cislo", description = "Výrobné číslo alebo šarža výrobku", example = "220425")
        public String vyrcislo;

        @Schema(description = "Zmenený názov výrobku (ručne zadaný pokladníkom)", example = "Zmenený názov výrobku")
        public String znazov;

        @Schema(description = "Poznámka k riadku dokladu (ručne zadaná pokladníkom)", example = "Poznámka k riadku")
        public String poznamka;

        @Schema(description = "Typ riadka, null=štandard, A=tovar s obalom, B=viazaný obal, C=hlavička sady, D=riadok sady", example = "null")
        public String bloktyp;

        @Schema(description = "Účtovný okruh - stredisko", example = "012")
        public String str;

        @Schema(description = "Účtovný okruh - zákazka", example = "Z12345")
        public String zak;

        @Schema(description = "Účtovný okruh - kalkulačná položka", example = "K765")
        public String kp;

        /**
         * These hidden net prices are set only by beforeSave, each through Num.cenaMinusDph with
         * sadzba_dph.
         */
        @JsonIgnore
        public BigDecimal cm_cenn;  // bez DPH (cennik)
        @JsonIgnore
        public BigDecimal cm_jedn;  // bez DPH (z cena_t, 5 desatinnych miest)
        @JsonIgnore
        public BigDecimal cm_bdph;  // bez DPH (platba)
        @JsonIgnore
        public BigDecimal cm_suma;   // bez DPH (platba)
        /**
         * Hidden defaults written with every row: zl_typ B and flg_dph A, the latter matching the
         * domestic-VAT code listed for Vat.type.
         */
        @JsonIgnore
        public String zl_typ = "B";
        /**
         * zl_t and cena_t are plain copies of zlava and cenaCennik made in beforeSave.
         */
        @JsonIgnore
        public BigDecimal zl_t;
        @JsonIgnore
        public BigDecimal cena_t;
        @JsonIgnore
        public String flg_dph = "A";

        @Schema(description = "Názov produktu", example = "Kornút Delicatta kakaová poleva 115ml")
        public String nazov;

        @Schema(description = "Merná jednotka produktu", example = "ks")
        public String mj;

        @Schema(description = "Tovarová skupina produktu", example = "C24")
        public String tovskup;



        @Override
        public void beforeSave() {
            if (Str.isNullOrEmpty(id))
                id = DbUtils.createXX();

            // cennikova cena sa dopocita zo zlavnenej ceny a zlavy
            if (Num.isNullOrZero(cenaCennik))
                cenaCennik = Num.isNullOrZero(zlava) ? cena : Num.div(cena, BigDecimal.ONE.subtract(zlava.movePointLeft(2)),5);

            // The copy follows the derivation above: cena 2.405 with zlava 7.5 is divided by
            // 1-0.075=0.925, giving 2.6, the schema's list-price example, and cena_t takes that
            // value.
            cena_t = cenaCennik;
            zl_t = zlava;
            // Gross row sum from the discounted price: 2.405 * 12 = 28.86.
            suma = Num.mul(cena, mn,2);

            // The zero default must come before the net computations below, which all take
            // sadzba_dph, so a missing rate is treated as 0 %.
            if (sadzba_dph==null)
                sadzba_dph = BigDecimal.ZERO;

            cm_cenn = Num.cenaMinusDph(cenaCennik,sadzba_dph,5);
            // cena_t equals cenaCennik at this point, so cm_jedn and cm_cenn come from the same
            // value.
            cm_jedn = Num.cenaMinusDph(cena_t,sadzba_dph,5);
            cm_bdph = Num.cenaMinusDph(cena,sadzba_dph,5);
            // The net row sum is the net unit price times quantity, not suma with VAT removed, so
            // the two can differ by rounding.
            cm_suma = Num.mul(cm_bdph,mn,2);
        }

    }



    @Schema(pattern = "PCKASADOKP", title = "PCkasa pokladničný doklad - platba")
    public static class Payment extends DataPOJO {

        /**
         * xh and platbadruh are stored but hidden from JSON, and this class never sets them.
         */
        @JsonIgnore
        public String xh;

        @JsonIgnore
        public String platbadruh;

        @Schema(pattern = "xn", description = "Poradové číslo platby v doklade", example = "1")
        public int rownum;

        @Schema(pattern = "platbaxx", description = "Druh platby (číselník)", example = "CARD")
        public String type;

        @Schema(pattern = "suma", description = "Suma platby", example = "13.50")
        public BigDecimal amount;

        @Schema(pattern = "popis", description = "Popis (číselník)", example = "VISA xxxx TransId yyyyy")
        public String comment;

    }


    @Schema(pattern = "PCKASADOKD", title = "PCkasa pokladničný doklad - rekapitulácia DPH")
    public static class Vat extends DataPOJO {

        /**
         * Hidden link to the header; this class never sets it.
         */
        @JsonIgnore
        public String xh;

        @Schema(pattern = "xn", description = "Poradové číslo", example = "1")
        public int rownum;

        @Schema(pattern = "flg_dph", description = "Režim DPH A=Tuzemská DPH, B=Tuzemsko prenos DPH, C=Vývoz do EÚ, D=Vývoz mimo EÚ", example = "A")
        public String type;

        /**
         * A 20 % rate splits 12.00 gross into 10.00 net and 2.00 VAT, as in the examples below.
         */
        @Schema(pattern = "sadzba_dph", description = "Sadzba DPH", example = "20")
        public BigDecimal rate;

        @Schema(pattern = "bdph", description = "Suma bez DPH", example = "10.00")
        public BigDecimal amount_excl;

        @Schema(pattern = "dph", description = "Suma DPH", example = "2.00")
        public BigDecimal amount_vat;

        @Schema(pattern = "sdph", description = "Suma vrátane DPH", example = "12.00")
        public BigDecimal amount_incl;
    }
}
