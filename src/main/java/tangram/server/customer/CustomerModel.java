/*
 * Holds the customer data objects the API exchanges and stores through DataPOJO: the customer,
 * their loyalty cards, contacts, activities, loyalty-point movements, and an input object for
 * adding points. Customer, Card and Contact each keep a combined customer key and its two parts,
 * firma and pobocka, in step. Their afterLoad overrides fill in whichever side is empty, using
 * DbUtils to split or build the key. Their beforeSave overrides prepare fields before storing.
 * Activity fills in its ID and date in beforeSave, and PointsPrm checks its own input with
 * validate, which returns an error text or null.
 */
package tangram.server.customer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import tangram.lib.Num;
import tangram.lib.Str;
import tangram.lib.data.DataPOJO;
import tangram.lib.db.DbUtils;

/**
 * Only a container: every member is a static nested class, so callers never need an instance of
 * CustomerModel itself.
 */
public class CustomerModel {


    /**
     * With NON_EMPTY, null and empty fields are left out of JSON, so the defaults written by
     * afterLoad decide much of what a client actually sees.
     */
    @Schema(pattern = "FIRMY", title = "Zákazník")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class Customer extends DataPOJO {
        /**
         * Combined customer key; afterLoad splits it into firma and pobocka when they are empty,
         * or rebuilds it from them when it is empty.
         */
        @Schema(pattern = "xx", description = "Unique ID zákazníka", example = "E00157")
        public String id;
        @Schema(pattern = "flg_eshop", description = "Prihlasovanie meno do e-shopu (obvykle e-mail)", example = "jan.hrasko@test.sk")
        public String login;
        /**
         * Hidden only removes firma and pobocka from the OpenAPI description; without JsonIgnore
         * they are still written to JSON, unlike the same fields in Card and Contact.
         */
        @Hidden
        public String firma;
        @Hidden
        public String pobocka;
        /**
         * afterLoad replaces an empty value with "O", so a loaded customer always has a type.
         */
        @Schema(pattern = "f", description = "Typ zákazníka P=Právnická osoba, F=Fyzická osoba, O=Občan, I=Iné (default 'O')", example = "O")
        public String typ;
        /**
         * afterLoad shows an empty stored value as "X", and beforeSave turns "X" back into null,
         * so an active customer is stored without a value.
         */
        @Schema(pattern = "neaktivna", description = "Stav: X=zákazník aktívny, A=zákazník neaktívny, B=čaká sa na overenie")
        public String stav;
        @Schema(pattern = "do", description = "D=Dodávateľ, O=Odberateľ, B=Dodávateľ aj Odberateľ", example = "O")
        public String vztah;
        @Schema(description = "IČO pre firmy", example = "0099887766")
        public String ico;
        @Schema(description = "IČ DPH pre firmy", example = "SK2121286453")
        public String icdph;
        @Schema(description = "DIČ pre firmy (id pridelené daňovým úradom pre daň z príjmu)", example = "2121286453")
        public String dicdu;
        @Schema(description = "Kód daňového úradu pre SK [api/list/danurad]", example = "9316000")
        public String danurad;
        /**
         * Defaulted to "A" by afterLoad when empty.
         */
        @Schema(description = "Druh štátu A=tuzemsko, B=EÚ, C=iné", example = "A")
        public String druh_statu;
        @Schema(description = "Názov a sídlo firmy alebo meno občana (fakturačná adresa)", example = "Farby ALEX s.r.o")
        public String nazov1;
        @Schema(description = "Doplnok k názvu")
        public String nazov2;
        @Schema(description = "Adresa - ulica a číslo domu", example = "Kocúrkovská 156")
        public String ulica;
        @Schema(description = "Adresa - mesto", example = "Žiar nad Hronom")
        public String mesto;
        @Schema(description = "Adresa - PSČ [api/list/psc]", example = "965 01")
        public String psc;
        /**
         * Defaulted to "SK" by afterLoad and printed as the last line of getAddrMultiline.
         */
        @Schema(description = "Kód štátu (2 znaky) podľa ISO 3166-1 alpha-2  [api/list/stat]", example = "SK")
        public String stat;
        @Schema(description = "Kód okresu [api/list/okres]", example = "ZH")
        public String okres;
        @Schema(description = "Kód kraja 1=Bratislava, 2=Trnava, 3=Trenčín, 4=Nitra, 5=Žilina, 6=Banská Bystrica, 7=Prešov, 8=Košice [api/list/kraj]", example = "6")
        public String kraj;
        @Schema(description = "Poštová adresa pre zasielanie dokladov (ak sa líši od fakturačnej adresy)<br>zapisuje sa ako max. 6-riadkový text, riadky oddelené \\n")
        public String adresa;
        @Schema(description = "Poznámka k firme (ľubovoľný text), môže obsahovať \\n")
        public String poznamka;
        @Schema(pattern = "xp", description = "Predvolená predajňa pre vyzdvihnutie tovaru [api/list/pobocka]", example = "ZH01")
        public String delivery_shop;
        @Schema(description = "Dodacia adresa (ak sa líši od fakturačnej) - názov firmy", example = "Farby ALEX s.r.o")
        public String delivery_company;
        @Schema(description = "Meno príjemcu", example = "Ján")
        public String delivery_firstname;
        @Schema(description = "Priezvisko príjemcu", example = "Hraško")
        public String delivery_lastname;
        @Schema(description = "Dodacia adresa 1. riadok", example = "Okrajová 15")
        public String delivery_addr1;
        @Schema(description = "Dodacia adresa 2. riadok", example = "Časť Solivar")
        public String delivery_addr2;
        @Schema(description = "PSČ [api/list/psc]", example = "080 05")
        public String delivery_post;
        @Schema(description = "Mesto", example = "Prešov")
        public String delivery_city;
        @Schema(description = "Kód štátu (2 znaky) podľa ISO 3166-1 alpha-2 [api/list/stat]", example = "SK")
        public String delivery_country;
        @Schema(description = "Telefón alebo mobil", example = "+421999123456")
        public String telefon;
        @Schema(description = "Firemná web-stránka", example = "www.test.sk")
        public String www;
        @Schema(description = "E-mail", example = "jan.hrasko@test.sk")
        public String email;
        /**
         * Boolean object rather than primitive, so null can mean "not given" and is then omitted
         * from JSON.
         */
        @Schema(description = "Povoliť zasielanie marketingových informácií (true/false)", example = "true")
        public Boolean marketing;
        /**
         * Defaulted to "B" by afterLoad when empty.
         */
        @Schema(description = "Spôsob použitia stĺpca ZLAVA: A=Zakázaná, B=Riadková, C=Sumárna (logistická), default je B", example = "B")
        public String zlavatyp;

        /**
         * A percentage, not a fraction: 17.5 means 17.5 %.
         */
        @Schema(description = "Odberateľská zľava v %", example = "17.5")
        public BigDecimal zlava;
        @Schema(description = "Penále (%) pri nedodržaní splatnosti", example = "10")
        public BigDecimal penale;
        @Schema(description = "Počet dní splatnosti pre faktúry", example = "14")
        public Long dnis;
        @Schema(description = "Predvolený špecifický symbol", example = "00563")
        public String ss;
        /**
         * Defaulted to "001" by afterLoad when empty.
         */
        @Schema(description = "Cenová skupina [api/list/censkup]", example = "001")
        public String censkup;
        @Schema(description = "Odberateľská skupina [api/list/odberskup]", example = "MALIARI")
        public String odbskup;
        @Schema(description = "Kód rozvoznej trasy [api/list/trasa]", example = "PO-1")
        public String trasa;
        @Schema(description = "Kód obchodného zástupcu [api/list/obchodnyzastupca]", example = "B012")
        public String obchzast;
        @Schema(description = "Kód pre alternatívne názvy (obvykle cudzojazyčné) [api/list/alias]", example = "EN")
        public String skalias;

        @Schema(description = "Štatistický kľúč 1 [api/list/k1]")
        public String kluc1;
        @Schema(description = "Štatistický kľúč 2 [api/list/k2]")
        public String kluc2;
        @Schema(description = "Štatistický kľúč 3 [api/list/k3]")
        public String kluc3;

        /**
         * Kept as one comma-separated string; nothing here parses or checks the letters.
         */
        @Schema(description = "Povolený spôsob úhrady faktúry (P=prevod, H=hotovosť, D=dobierka, V=platba vopred cez e-shop'), znaky oddelené čiarkou. Hodnota null znamená zákaz faktúry.", example = "H,D,V")
        public String spuhrady;
        @Schema(description = "Predvolený druh dodacieho listu pre zákazníka", example = "DL08")
        public String default_dl;
        @Schema(description = "Predvolený druh vydanej faktúry pre zákazníka", example = "FV08")
        public String default_df;


        @Schema(description = "Saldokonto - maximálna suma všetkých pohľadávok", example = "15000")
        public BigDecimal saldo_max;
        @Schema(description = "Saldokonto - maximálna suma pohľadávok po splatnosti", example = "3000")
        public BigDecimal saldo_lps;
        @Schema(description = "Evidenčné číslo pod akým sme zaevidovaní u danej firmy (napr. číslo rámcovej zmluvy)", example = "123456")
        public String evidcis;
        @Schema(description = "Registrácia firmy v obchodnom registri", example = "Obchodný register Okresného súdu v Prešove, oddiel: Sro, vložka číslo: 123/x")
        public String register;


        /**
         * Prints the key together with its two parts, so a mismatch between id and firma/pobocka
         * shows up in logs.
         */
        @Override
        public String toString() {
            return "ModelCustomerHeader {XX=%s F=%s P=%s Názov=%s}".formatted(id, firma, pobocka, nazov1);
        }


        /**
         * JsonIgnore keeps this getter from appearing in JSON as an extra property. The format
         * always yields five lines joined by \n: name, name supplement, street, PSČ with city
         * (joined by Str.join with a space), and country code.
         */
        @JsonIgnore
        public String getAddrMultiline() {
            return "%s\n%s\n%s\n%s\n%s".formatted(Str.safe(nazov1), Str.safe(nazov2), Str.safe(ulica), Str.join(psc, " ", mesto), Str.safe(stat));
        }


        /**
         * Runs the two key fills in order: split id first, then build id only if it is still
         * empty. If both sides are empty, nothing is filled. If both are set, neither is changed
         * or cross-checked.
         */
        @Override
        public void afterLoad() {
            if (Str.isNonEmpty(id) && Str.isNullOrEmpty(firma)) {
                firma = DbUtils.firmaFirma(id);
                pobocka = DbUtils.firmaPobocka(id);
            }
            if (Str.isNullOrEmpty(id) && Str.isNonEmpty(firma)) {
                id = DbUtils.firmaXX(firma, pobocka);
            }

            // Each default replaces only a null or empty value, never one that was loaded.
            if (Str.isNullOrEmpty(typ)) typ = "O";
            if (Str.isNullOrEmpty(vztah)) vztah = "O";
            if (Str.isNullOrEmpty(icdph)) icdph = "-";
            if (Str.isNullOrEmpty(druh_statu)) druh_statu = "A";
            if (Str.isNullOrEmpty(stat)) stat = "SK";
            if (Str.isNullOrEmpty(censkup)) censkup = "001";
            if (Str.isNullOrEmpty(zlavatyp)) zlavatyp = "B";

            if (Str.isNullOrEmpty(stav))
                stav = "X"; // zakaznik je bezny (default)
        }


        /**
         * Only stav is reverted. The other defaults from afterLoad, such as icdph "-" or censkup
         * "001", are stored as they are once a loaded customer is saved.
         */
        @Override
        public void beforeSave() {
            if ("X".equals(stav)) stav = null;
        }

    }


    /**
     * Clients see only customer_id; firma and pobocka are JsonIgnore and are derived from it.
     */
    @Schema(pattern = "ECR_ZAK", title = "Zákazník - vernostná karta")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class Card extends DataPOJO {
        /**
         * Card identifier as scanned, e.g. "90001234"; it is unrelated to the customer key.
         */
        @Schema(pattern = "xx", description = "Unique ID karty (čiarový kód alebo kód čipu)", example = "90001234")
        public String id;
        @Schema(description = "Naša pobočka, ktorá vystavila kartu", example = "KE01")
        public String xp;
        /**
         * Combined form of firma and pobocka, e.g. "DEMO123456.222" from firma "DEMO123456" and
         * pobocka "222".
         */
        @Schema(pattern = "*NO_SQL*", description = "ID zákazníka", example = "DEMO123456.222")
        public String customer_id;
        @JsonIgnore
        @Schema(description = "Kód zákazníka (firma)", example = "DEMO123456")
        public String firma;
        @JsonIgnore
        @Schema(description = "Kód zákazníka (pobočka)", example = "222")
        public String pobocka;

        @Schema(description = "Názov karty (napríklad meno držiteľa)", example = "Ján Hraško, zásobovač")
        public String nazov;
        @Schema(description = "Poznámka ku karte", example = "...")
        public String poznamka;
        @Schema(description = "Dátum platnosti karty - začiatok", example = "2019-07-15")
        public LocalDate datum_od;
        @Schema(description = "Dátum platnosti karty - koniec", example = "2025-12-31")
        public LocalDate datum_do;
        /**
         * null leaves the card outside the loyalty system; "A" or "B" selects the mode.
         */
        @Schema(description = "Vernostný systém TALOS: null=nepovolený, A=zľava, B=platba", example = "A")
        public String talos_rezim;


        /**
         * Builds the key from firma and pobocka rather than printing customer_id, so it reflects
         * the stored parts.
         */
        @Override
        public String toString() {
            return id + " (" + DbUtils.firmaXX(firma, pobocka) + ") " + nazov;
        }


        /**
         * Same two-way sync as in Customer, but keyed on customer_id; beforeSave pushes a changed
         * customer_id back into firma/pobocka.
         */
        @Override
        public void afterLoad() {
            // Splits only when the parts are empty, so values already loaded for firma and pobocka
            // take precedence over customer_id.
            if (Str.isNonEmpty(customer_id) && Str.isNullOrEmpty(firma)) {
                firma = DbUtils.firmaFirma(customer_id);
                pobocka = DbUtils.firmaPobocka(customer_id);
            }
            // Fallback for rows that carry only the parts: the combined key is built for JSON
            // output.
            if (Str.isNullOrEmpty(customer_id) && Str.isNonEmpty(firma)) {
                customer_id = DbUtils.firmaXX(firma, pobocka);
            }
        }


        /**
         * Unlike afterLoad, this overwrites firma and pobocka whenever customer_id is non-empty,
         * so the key a client sends wins over stored parts. An empty customer_id leaves the parts
         * as they were.
         */
        @Override
        public void beforeSave() {
            if (Str.isNonEmpty(customer_id)) {
                firma = DbUtils.firmaFirma(customer_id);
                pobocka = DbUtils.firmaPobocka(customer_id);
            }
        }

    }


    /**
     * Contact follows the same key handling as Card, except that its beforeSave has no empty
     * check.
     */
    @Schema(pattern = "FIRKONTAKT", title = "Zákazník - kontakt")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class Contact extends DataPOJO {
        @Schema(pattern = "xx", description = "Unique ID kontaktu (8 znakov)", example = "00001528")
        public String id;
        /**
         * Boolean object, so a missing value stays null; nothing in this class applies the default
         * of true.
         */
        @Schema(description = "Kontakt aktívny (default=true)", example = "true")
        public Boolean active;
        @Schema(pattern = "*NO_SQL*", description = "ID zákazníka", example = "DEMO123456.222")
        public String customer_id;
        @JsonIgnore
        @Schema(description = "Kód zákazníka (firma), ku ktorej je priradený kontakt", example = "DEMO123456")
        public String firma;
        @JsonIgnore
        @Schema(description = "Pobočka zákazníka (nepovinná)", example = "222")
        public String pobocka;

        @Schema(description = "Meno", example = "Ján")
        public String meno;
        @Schema(description = "Priezvisko", example = "Hraško")
        public String priezvisko;
        @Schema(description = "Titul", example = "Ing.")
        public String titul;
        @Schema(description = "Kód funkcie (pracovné zaradenie)", example = "HR")
        public String funkcia;
        @Schema(description = "Telefón - pevná linka", example = "+421517778889")
        public String telefon;
        @Schema(description = "Telefón - mobil", example = "+421905654321")
        public String mobil;
        @Schema(description = "Email", example = "hrasko.jan@demo.sk")
        public String email;
        @Schema(description = "Poznámka", example = "Oddelenie HR, nábor pracovníkov do výroby")
        public String poznamka;


        @Override
        public String toString() {
            // Like Card, prints the key rebuilt from the parts, followed by surname and first
            // name.
            return "%s (%s) %s %s".formatted(id, DbUtils.firmaXX(firma, pobocka), priezvisko, meno);
        }

        /**
         * Same fill order as Card.afterLoad: split customer_id into parts first, then build it
         * from the parts only when it is still empty.
         */
        @Override
        public void afterLoad() {
            if (Str.isNonEmpty(customer_id) && Str.isNullOrEmpty(firma)) {
                firma = DbUtils.firmaFirma(customer_id);
                pobocka = DbUtils.firmaPobocka(customer_id);
            }
            if (Str.isNullOrEmpty(customer_id) && Str.isNonEmpty(firma)) {
                customer_id = DbUtils.firmaXX(firma, pobocka);
            }
        }

        /**
         * Runs without checking customer_id, so even an empty or null key is passed to DbUtils,
         * and whatever comes back replaces firma and pobocka.
         */
        @Override
        public void beforeSave() {
            firma = DbUtils.firmaFirma(customer_id);
            pobocka = DbUtils.firmaPobocka(customer_id);
        }


    }


    /**
     * Activity keeps only the combined customer_id, with no firma/pobocka split and no afterLoad
     * override.
     */
    @Schema(pattern = "FIRAKTIVITY", title = "Zákazník - aktivita")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class Activity extends DataPOJO {
        @Schema(pattern = "xx", description = "Unique ID (generované)", example = "6398586EEBEA6B1D")
        public String id;

        @Schema(pattern = "firmaxx", description = "ID zákazníka", example = "DEMO123456.222")
        public String customer_id;
        @Schema(description = "ID kontaktu (zamestnanec zákazníka)", example = "00001528")
        public String kontakt;
        @Schema(description = "Druh aktivity (číselník Druh aktivity)", example = "CALL")
        public String druh;
        /**
         * A primitive boolean, so a value missing from the input becomes false, which means an
         * open activity.
         */
        @Schema(description = "Stav aktivity (false=otvorená, true=uzavretá)", example = "true", defaultValue = "false")
        public boolean stav;
        @Schema(description = "Zodpovedná osoba (zamestnanec)", example = "AK01")
        public String zam;
        @Schema(description = "Obchodná kampaň", example = "K0125")
        public String kampan;
        @Schema(description = "Obchodný prípad (lead)", example = "L0125")
        public String lead;
        @Schema(description = "Dátum aktivity", example = "2023-01-15")
        public LocalDate d_termin;
        /**
         * Minutes since midnight: 690 means 11:30, because 690 / 60 = 11 with 30 left over.
         */
        @Schema(description = "Čas aktivity (počet minút od polnoci)", example = "690")
        public Integer t_termin;
        @Schema(description = "Názov aktivity", example = "pracovné stretnutie U jeleňa")
        public String nazov;
        @Schema(description = "Popis aktivity", example = "pracovný obed v reštaurácii U jeleňa, rezervovať stôl pre 2 osoby")
        public String popis;


        /**
         * The ID is generated only when empty, so saving an existing activity keeps its ID. A
         * missing date becomes today by the server's default time zone.
         */
        @Override
        public void beforeSave() {
            if (Str.isNullOrEmpty(id)) id = DbUtils.createXX();
            if (d_termin == null)  d_termin = LocalDate.now();
        }

    }


    /**
     * Has no JsonInclude and no hooks, so null fields are written to JSON and values are stored
     * exactly as set.
     */
    @Schema(pattern = "TALOS_BODY", title = "Vernostné karty - body")
    public static class Talos extends DataPOJO {
        @Schema(pattern = "xx", description = "Unique ID operácie", example = "777852005ZSQZDKQ")
        public String id;
        @Schema(description = "Dátum operácie", example = "2024-08-15")
        public LocalDate datum;
        @Schema(pattern = "karta", description = "ID zákazníckej karty", example = "90001234")
        public String card_id;
        /**
         * The points of a movement are split into two columns, bodyplus and bodyminus, rather than
         * kept as one signed value.
         */
        @Schema(description = "Operácia: A=pripísanie bodov, B=čerpanie bodov, C=počiatočný stav, D=Dobitie", example ="A")
        public String pohyb;
        @Schema(description = "Pripočítanie bodov na účet", example = "6.95")
        public BigDecimal bodyplus;
        @Schema(description = "Odpočítanie bodov z účtu", example = "15")
        public BigDecimal bodyminus;
        @Schema(description = "Popis operácie (250 znakov)", example = "Body za nákup")
        public String popis;

        @Schema(description = "Druh dokladu, ku ktorému sa vzťahuje táto operácia, zatiaľ je podporovaný len kód PCK pre PC-kasa doklady (3 znaky)", example ="PCK")
        public String doktyp;
        @Schema(description = "Unique ID dokladu, zatiaľ je podporovaný odkaz na PCKASADOKH.XX (16 znakov)", example ="519898451OAVIJWR")
        public String dokxx;
        @Schema(description = "Kód skladu/predajne (max 3 znaky)", example ="016")
        public String sklad;
        @Schema(description = "Kód operátora, ktorý vytvoril operáciu", example ="ADMIN")
        public String xio;
        /**
         * Full timestamp of the operation, while datum holds only its date.
         */
        @Schema(description = "Dátum a čas operácie", example ="2024-08-15T12:45:59")
        public LocalDateTime xid;
    }


    /**
     * Plain input object, not a DataPOJO, so no load or save hooks apply; its field descriptions
     * match the corresponding Talos fields.
     */
    @Schema(title = "Vstupné parametre pre pridanie záznamu do evidencie bodov")
    public static class PointsPrm {
        @Schema(description = "ID zákazníckej karty", example = "90001234")
        public String card_id;
        @Schema(description = "Operácia: A=pripísanie bodov, B=čerpanie bodov, C=počiatočný stav, D=Dobitie", example ="A")
        public String operation;
        /**
         * Negative values are allowed and mean a correction; zero or null is rejected by validate.
         */
        @Schema(description = "Počet bodov (záporná hodnota znamená opravu/storno operácie)", example ="6.95")
        public BigDecimal value;
        @Schema(description = "Popis operácie (250 znakov)", example = "Body za nákup")
        public String comment;

        @Schema(description = "Druh dokladu, ku ktorému sa vzťahuje táto operácia, zatiaľ je podporovaný len kód PCK pre PC-kasa doklady (3 znaky)", example ="PCK")
        public String doctype;
        @Schema(description = "Unique ID dokladu, zatiaľ je podporovaný odkaz na PCKASADOKH.XX (16 znakov)", example ="519898451OAVIJWR")
        public String docid;
        @Schema(description = "Kód skladu/predajne (max 3 znaky)", example ="016")
        public String sklad;
        @Schema(description = "Kód operátora, ktorý vytvoril operáciu", example ="ADMIN")
        public String operator;


        /**
         * Checks run in a fixed order and the first failure is returned. For example, card_id
         * "90001234", operation "C" and value 5 pass the first three checks and return the
         * operation message. Only "A", "B" and "D" are accepted here.
         */
        public String validate() {
            if (Str.isNullOrEmpty(card_id)) return "Nezadaná hodnota [card_id]";
            if (Str.isNullOrEmpty(operation)) return "Nezadaná hodnota [operation]";
            // Num.isNullOrZero rejects both a missing value and zero; a negative value passes.
            if (Num.isNullOrZero(value)) return "Nezadaná hodnota [value]";
            if (!Str.oneOf(operation, "A", "B", "D")) return "Hodnota [operation] musí byť 'A', 'B' alebo 'D'";
            // null signals valid input, so callers must treat any non-null return as an error
            // message.
            return null;
        }

    }

}
