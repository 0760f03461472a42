/*
 * Defines the product data shapes that the server exchanges as JSON and describes in its OpenAPI
 * schema. They cover products, barcodes, alternative names, group discounts, stock levels, stock
 * on order, attached documents, prices and computed price lists. Each nested class is a plain
 * holder with public fields that Jackson maps directly. Classes marked @JsonInclude NON_NULL leave
 * null fields out of their output. Product and Barcode override the DataPOJO beforeSave hook to
 * fill fields before storage. Two Product flags are kept out of JSON and are exposed only through
 * derived boolean getters.
 */
package tangram.server.product;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

import tangram.lib.Str;
import tangram.lib.data.DataPOJO;
import tangram.lib.db.DbUtils;

//=============================================================================
@Schema( title = "Produkty, čiarové kódy" )
public class ProductModel
{
/**
 * Maps each price type to the one-letter code that Price.typceny holds as a plain string, for
 * example AKCIA.value is "B"; that field carries the letter, not the constant name.
 */
public enum PriceType {

  ZAKLADNA( "A" ),
  AKCIA( "B" ),
  SKUPINA( "C" ),
  PREDAJNA( "D" ),
  FIRMA( "E" ),
  POBOCKA( "F" );

  /**
   * Set once in the constructor and final, so each constant's letter cannot change at runtime.
   */
  public final String
    value;

  PriceType( String value )
  {
    this.value = value;
  }
}
//-----------------------------------------------------------------------------
@Schema( pattern="TOVARY", title="Produkt (tovar)" )
@JsonInclude( JsonInclude.Include.NON_NULL )
public static class Product extends DataPOJO
{
  /**
   * Product code that other records point back to: Barcode, Alter, Stock, OnTheWay, Documents and
   * PriceList through product_id, and Price through kod.
   */
  @Schema( required=true, description="Kód produktu (max 20 znakov)",
    pattern="xx", example = "012345" )
  public String id;

  @Schema( description="Názov produktu (max 200 znakov)",
    example="Primalex Inspiro, odtieň Svetlá Champagne, 2.5L" )
  public String nazov;

  @Schema( description="Skrátený názov produktu (max 24 znakov)",
    example="Inspiro sv. Champ. 2.5L" )
  public String nazovplu;

  /**
   * Single letter taken from allowableValues; "O" marks packaging products, which are what the
   * obal field of another product refers to.
   */
  @Schema( description="Kategória produktu "+
    "(materiál, tovar, služba, výrobok, obal)",
    allowableValues={"M","S","T","V","O"}, example = "T" )
  public String kategoria;

  @Schema( description="Tovarová skupina", pattern="druh", example="FI0125",
    format="uppercase" )
  public String tovskup;

  @Schema( description="Katalógové číslo produktu (obvykle definované výrobcom)",
    pattern="part_no", example="247-500-7" )
  public String partno;

  @Schema( description="Klasifikácia produktov (JKPOV)",  example="1234567890" )
  public String klasifikacia;

  @Schema( description="Číslo certifikátu",  example="19 0412 V/AO" )
  public String certifikat;

  @Schema( description="Kód colného sadzobníka",  example="1234567890" )
  public String colsadz;

  @Schema( description="Značka", example="PRIMALEX", format="uppercase" )
  public String znacka;

  @Schema( description="Produktová skupina",
    example="1234567890", format="uppercase" )
  public String prodskup;

  @Schema( description="Účtovná skupina", pattern="uct", example="5028",
    format="uppercase" )
  public String uctskup;

  @Schema( description="Kód výrobcu", example="PRIMALEX", format="uppercase" )
  public String vyrobca;

  @Schema( description="Kód dodávateľa", example="PPG", format="uppercase" )
  public String dodavatel;

  @Schema( description="Predvolená sadzba DPH (%) pre predajné ceny",  example="20" )
  public BigDecimal sadzba_dph;

  @Schema( description="Popis produktu (max 2000 znakov)", pattern="pozn",
    example="Primalex INSPIRO je unikátny koncept moderných elegantných farieb ponúkajúci odtiene na harmonické zladenie vášho interiéru" )
  public String popis;

  @Schema( description="Popis zloženia produktu (max 2000 znakov)", example="Vodná suspenzia titánovej bieloby, jemne mletých vápencov, ..." )
  public String zlozenie;

  /**
   * Allergen codes are kept as one comma-separated string such as "1,6,7,15", not as a list, so
   * readers must split it themselves.
   */
  @Schema( description="Zoznam alergénov (kódy, oddelené čiarkami)",
    pattern="fo_alergeny", example="1,6,7,15" )
  public String alergeny;

  @Schema( description="Obsah alkoholu v %", example="0" )
  public BigDecimal alkohol;

  @Schema( description="Krajina pôvodu (kód štátu ISO alpha-2)", example="CZ" )
  public String povod;

  /**
   * Code of another Product of category "O" that is bound to this one; the schema example is an
   * empty string.
   */
  @Schema( description="Kód viazaného obalu (produkt kategórie OBAL)", example="" )
  public String obal;

  @Schema( description="Merná jednotka základná", example="ks" )
  public String mj;

  @Schema( description="Merná jednotka pre malé balenie (obvykle kartón)",
    example="kar" )
  public String mjbal;

  /**
   * Counts base units (mj) per mjbal; with 6 per carton and 240 per pallet, 3 cartons are 18 ks
   * and one pallet holds 40 cartons.
   */
  @Schema( description="Počet kusov v malom balení", example="6" )
  public Integer balenie;

  @Schema( description="Merná jednotka pre veľké balenie (obvykle paleta)",
    example="pal" )
  public String mjpal;

  @Schema( description="Počet kusov vo veľkom balení", example="240" )
  public Integer paleta;

  @Schema( description="Merná jednotka - prepočet na základné jednotky SI (kg, liter, ...)",
    pattern="jmj", example="l" )
  public String mjsi;

  /**
   * Multiplies a quantity in mj into mjsi, so 4 ks at 2.5 gives 10 l.
   */
  @Schema( description="Koeficient pre prepočet na základné jednotky SI",
    pattern="jkoef", example="2.5" )
  public BigDecimal koefsi;

  @Schema( description="Druhá merná jednotka pre vážené a merané produkty",
    example="kg" )
  public String mj2;

  /**
   * Works the same way for the second unit: 2 ks at 2.58 gives 5.16 kg.
   */
  @Schema( description="Koeficient pre prepočet na druhú mernú jednotku",
    example="2.58" )
  public BigDecimal mj2koef;

  @Schema( description="Brutto hmotnosť produktu v kg",  pattern="jhm",
    example="3.76" )
  public BigDecimal hmotnost;

  @Schema( description="Brutto objem produktu v litroch",  pattern="jobj",
    example="5.4" )
  public BigDecimal objem;

  @Schema( description="Zásobovací interval (počet dní)",  example="14" )
  public BigDecimal zasint;

  @Schema( description="Povinný sortiment (0-99)",  example="50" )
  public BigDecimal povsort;

  @Schema( description="Záruka (počet mesiacov)",  example="24" )
  public BigDecimal zaruka;

  @Schema( description="Záruka (počet dní)",  example="7" )
  public BigDecimal zardni;

  @Schema( description="Povolené druhy dopravy pre tento produkt (zoznam kódov, oddelené čiarkami)",  example="UPS,DPD,SPS" )
  public String spedicia;

  @Schema( description="Časová pečiatka záznamu "+
    "(čas vloženia alebo poslednej zmeny)", example="2022-08-11T12:30:34" )
  public LocalDateTime timestamp;

  /**
   * Free-form attributes whose values may mix types, as in the string and number of the example;
   * Jackson writes them as a nested JSON object and omits them when null.
   */
  @Schema( description="User-defined atribúty produktu (číselník api/products/attributes)",
    example="{ \"odtien\":\"2556\", \"vydatnost\":15.6 }" )
  public Map<String,Object> xAttr;


  /**
   * Derives active status from the hidden field rather than storing it: a null or empty neaktivna
   * reads as active, any other value as inactive. Jackson exposes this getter as the boolean
   * property "active". Being primitive, it is written even under NON_NULL.
   */
  @Schema( description="Produkt aktívny (true/false)", example="true" )
  public boolean isActive() { return Str.isNullOrEmpty( neaktivna ); }

  @JsonIgnore @Hidden
  public String neaktivna;


  /**
   * Polarity is the reverse of isActive: here a non-empty flg_eshop means allowed, and a null or
   * empty one means not allowed.
   */
  @Schema( description="Produkt povolený v e-shope (true/false)", example="true" )
  public boolean isEshop() { return Str.isNonEmpty( flg_eshop ); }

  @JsonIgnore @Hidden
  public String flg_eshop;

  /**
   * Produces text such as "ModelProduct{012345 Primalex Inspiro..., mj=ks}"; null fields print as
   * "null".
   */
  @Override public String toString()
  { return "ModelProduct{%s %s, mj=%s}".formatted( id, nazov, mj );
  }

  /**
   * Sets flg_eshop to "A" unconditionally, so whatever value was loaded before, isEshop returns
   * true once this hook has run.
   */
  @Override public void beforeSave()
  { flg_eshop = "A";
  }
}
//-----------------------------------------------------------------------------
@Schema( pattern="TOVBARCODE", title="Čiarový kód" )
@JsonInclude( JsonInclude.Include.NON_NULL )
public static class Barcode extends DataPOJO
{
  /**
   * Generated in beforeSave when missing, so clients may leave it out on insert.
   */
  @Schema( description="Unique ID (auto-generated)",
    pattern="xx", example = "837163262GPIPCGK" )
  public String id;

  @Schema( description="Product ID", pattern="kod", example = "1002" )
  public String product_id;

  @Schema( description="Čiarový kód produktu (max 20 znakov)", example = "8581234567894" )
  public String barcode;

  /**
   * Declared as a Boolean so it can be absent and then omitted under NON_NULL. By contrast, pack
   * is a primitive that defaults to false and is always written.
   */
  @Schema( pattern="hlavny", description="Hlavný čiarový kód pre príslušný produkt (true/false)", example="true" )
  public Boolean main;

  @Schema( pattern="balenie", description="Čiarový kód pre celé balenie produktu (true) alebo jeden kus (false)", example="false" )
  public boolean pack;

  @Schema( pattern="poznamka", description="Poznámka k čiarovému kódu", example="Kód rezervovaný do 31.12.2029" )
  public String comment;

  /**
   * Fills id only when it is null or empty, so a caller-supplied id is kept and a record saved
   * again with its existing id is not given a new one.
   */
  @Override public void beforeSave()
  { if( Str.isNullOrEmpty( id )) id = DbUtils.createXX();
  }
}
//-----------------------------------------------------------------------------
@Schema( pattern="SKALIAS", title="Alternatívne údaje k produktu (napr. "+
  "cudzojazyčné názvy" )
public static class Alter extends DataPOJO
{
  /**
   * Alter has no NON_NULL setting, so its null fields are written to JSON as explicit nulls.
   */
  @Schema( description="Unique ID (auto-generated)",
    pattern="xx", example = "837163262GPIPCGK" )
  public String id;

  @Schema( description="Product ID", pattern="kod", example = "1002" )
  public String product_id;

  /**
   * Groups the alternative values, such as "CZ" for Czech names and codes, that apply to one
   * product.
   */
  @Schema( description="Kód alternatívnej skupiny", example="CZ" )
  public String alias;

  @Schema( description="Alternatívny kód produktu", example="C1002" )
  public String akod;

  @Schema( description="Alternatívny názov", example="Přírodní minerálka s příchutí borůvkovou" )
  public String anazov;

  @Schema( description="Alternatívny čiarový kód", pattern="aean", example="8591234567890" )
  public String abarcode;

  @Schema( description="Alternatívne balenie", example="12" )
  public BigDecimal abalenie;

  @Schema( description="Alternatívna merná jednotka", example="láhev" )
  public String amj;
}
//-----------------------------------------------------------------------------

@Schema( pattern="SKZLAV", title="Zľavy pre tovarové skupiny a skupiny odberateľov" )
public static class Discounts extends DataPOJO
{
  /**
   * Each row ties one goods group (tovskup) to one customer group (odbskup) with a percentage
   * discount.
   */
  @Schema( description="Unique ID (auto-generated)",
    pattern="xx", example = "837163262GPIPCGK" )
  public String id;

  @Schema( pattern="druh", description="Tovarová skupina, viď Product.tovskup", example="FI0125", format="uppercase" )
  public String tovskup;

  @Schema( description="Odberateľská skupina, viď Customer.odbskup", example="MALIARI", format="uppercase" )
  public String odbskup;

  /**
   * A percentage, so 12.5 applied to a price of 10.0 gives 8.75.
   */
  @Schema( description="Zľava v %", example="12.5" )
  public BigDecimal zlava;
}
//-----------------------------------------------------------------------------
@Schema( pattern="SKDISP", title="Dispozičný stav zásob pre produkt/sklad" )
@JsonInclude( JsonInclude.Include.NON_NULL )
public static class Stock extends DataPOJO
{
  /**
   * A stock figure is identified by the pair of product and store.
   */
  @Schema( pattern="kod", description="Product ID", example="012345" )
  public String product_id;

  @Schema( pattern="sklad", description="Kód skladu", example="102" )
  public String store;

  /**
   * BigDecimal rather than an integer, so fractional quantities of weighed or measured goods fit.
   */
  @Schema( pattern="disp", description="Stav zásob", example="250" )
  public BigDecimal stock;
}
//-----------------------------------------------------------------------------
@Schema( pattern="OBVR", title="Zásoby na ceste (vydané objednávky)" )
public static class OnTheWay extends DataPOJO
{
  /**
   * Quantity ordered for a product and store but not yet received; without NON_NULL, its missing
   * values appear as nulls.
   */
  @Schema( description="Product ID", example="012345" )
  public String product_id;

  @Schema( description="Kód skladu", example="102" )
  public String store;

  @Schema( description="Zásoby na ceste", example="1300" )
  public BigDecimal quantity;
}
//-----------------------------------------------------------------------------
@Schema( pattern="DOCUMENTS", title="Zoznam dokumentov k produktu" )
@JsonInclude( JsonInclude.Include.NON_NULL )
public static class Documents extends DataPOJO
{
  @Schema( pattern="druh", description="Documet type", example="MANUAL" )
  public String document_type;

  @Schema( pattern="origxx", description="Product ID", example="012345" )
  public String product_id;

  /**
   * Decides how file_name is read: when true it is an external URL, and when false it is a local
   * file name.
   */
  @Schema( description="true=[nazov] obsahuje URL externého súboru, "+
    "false=[nazov] obsahuje názov lokálneho súboru", example="false" )
  public Boolean url;

  @Schema( pattern="nazov", description="Názov dokumentu (názov súboru) alebo URL",
    example="ProductManual012345.pdf" )
  public String file_name;

  /**
   * As an Integer it caps the recorded size at Integer.MAX_VALUE bytes, about 2 GB.
   */
  @Schema( description="Veľkosť súboru v byte",
    example="99843" )
  public Integer file_size;

  @Schema( description="Dátum a čas poslednej zmeny dokumentu",
    example="2023-04-28T14:55:00" )
  public LocalDateTime file_modified;

  @Schema( pattern="popis", description="Popis dokumentu", example="Návod na použitie k produktu 012345" )
  public String description;

  /**
   * Marks a document as removed while keeping its row, so consumers must filter on this flag.
   */
  @Schema( description="Platnosť: true=dokument bol vymazaný, "+
    "false=dokument je platný", example="false" )
  public Boolean deleted;
}
//-----------------------------------------------------------------------------
@Schema( pattern="TOVCENY", title="Product price" )
@JsonInclude( JsonInclude.Include.NON_NULL )
public static class Price extends DataPOJO
{
  @Schema( description="Unique ID (auto-generated)",
    pattern="xx", example = "837163262GPIPCGK" )
  public String id;

  @Schema( description="Product ID", example="1002" )
  public String kod;

  @Schema( description="Cenová skupina", example="001" )
  public String censkup;

  /**
   * Holds the same letters as PriceType.value; the type chosen determines which of adrtyp, adresa,
   * firma, pobocka or akcia narrows where the price applies.
   */
  @Schema( description="Typ ceny (A=základná, B=akcia, C=skupina predajní, "+
    "D=predajňa, E=firma, F=pobočka", example="A" )
  public String typceny;

  /**
   * Together with datum_do this bounds the validity period as whole dates with no time part.
   */
  @Schema( description="Platnosť ceny od", example="2023-01-01" )
  public LocalDate datum_od;

  @Schema( description="Platnosť ceny do", example="2023-12-31" )
  public LocalDate datum_do;

  @Schema( description="Cena pre skupinu pobočiek (skupinová cena)", example="SMX1" )
  public String adrtyp;

  @Schema( description="Cena platná pre jednu pobočku (lokálna cena)", example="024" )
  public String adresa;

  @Schema( description="Akcia pre jedného odberateľa", example="DEMO123456" )
  public String firma;

  @Schema( description="Akcia pre jednu pobočku odberateľa", example="002" )
  public String pobocka;

  @Schema( description="Kód akcie (pre akciové ceny)", example="JAR23" )
  public String akcia;

  /**
   * Net and gross prices are both stored and are not recomputed here; the examples agree, since
   * 10.0 plus 20% VAT is 12.0.
   */
  @Schema( description="Základná cena bez DPH", example="10.0" )
  public BigDecimal cm_bdph;

  @Schema( description="Základná cena s DPH", example="12.0" )
  public BigDecimal cm_sdph;

  @Schema( description="Sadzba DPH (%)", example="20" )
  public BigDecimal sadzba_dph;

  /**
   * One-letter code choosing how discounts combine, such as summing them, applying them one after
   * another, or taking the larger one.
   */
  @Schema( description="Povolený spôsob zľavy (A=zakázaná, B=tovarová, "+
    "C=súčet zliav, D=dokladová, E=postupná aplikácia, "+
    "F=väčšia zo zliav)", example="C" )
  public String zl_typ;

  @Schema( description="Akciová zľava na tovar (%)", example="7.5" )
  public BigDecimal zl_t;

  @Schema( description="Zľava pre výpočet ceny za balenie (%)", example="2" )
  public BigDecimal zl_bal;

  @Schema( description="Poznámka k cene", example="Akcia jarné zľavy 2023" )
  public String popis;

  @Schema( description="Posledná zmena", example="2022-12-28T12:45:30" )
  public LocalDateTime timestamp;

  /**
   * %f prints BigDecimal values with six decimals, for example "PRICE = 10.000000/12.000000
   * 20.000000% 837163262GPIPCGK CS=001". %% yields a literal percent sign, and a null value prints
   * "null".
   */
  @Override
  public String toString()
  { return "PRICE = %f/%f %f%% %s CS=%s".formatted( cm_bdph, cm_sdph, sadzba_dph, id, censkup );
  }
}
//-----------------------------------------------------------------------------
@Schema( pattern="TOVCENY", title="Product price with discount" )
public static class PriceCalc extends Price
{
  /**
   * Inherits every Price field and adds the results. The examples agree: 12.5% off 10.0 gives
   * 8.75, and 8.75 with 20% VAT gives 10.50.
   */
  @Schema( description="Výsledná (zľavnená) cena bez DPH", example="8.75" )
  public BigDecimal cm_cena;

  @Schema( description="Výsledná (zľavnená) cena s DPH", example="10.50" )
  public BigDecimal cd_cena;

  /**
   * Sums only the line discounts, while zlava also includes the document-level discount; in the
   * examples 7.5 grows to 12.5.
   */
  @Schema( description="Súčet všetkých riadkových zliav (%)", example="7.5" )
  public BigDecimal zriadok;

  @Schema( description="Výsledná zľava za riadok a doklad (%)", example="12.5" )
  public BigDecimal zlava;

  /**
   * Prints the same text as Price.toString, so the computed cm_cena, cd_cena, zriadok and zlava do
   * not appear in it.
   */
  @Override
  public String toString()
  { return String.format( "PRICE = %f/%f %f%% %s CS=%s", cm_bdph, cm_sdph, sadzba_dph, id, censkup );
  }
}
//-----------------------------------------------------------------------------
@Schema( title="Product price list" )
@JsonInclude( JsonInclude.Include.NON_NULL )
public static class PriceList
{
  /**
   * PriceList does not extend DataPOJO, so it has no save hook; it carries one product's base and
   * promotional prices side by side.
   */
  @Schema( description="Kód produktu (max 20 znakov)", example = "012345" )
  public String product_id;

  @Schema( description="Sadzba DPH (%)",  example="20" )
  public BigDecimal dph;

  /**
   * Net and gross values agree through dph: 8.33333 × 1.2 is about 10, and 7.41667 × 1.2 is about
   * 8.90.
   */
  @Schema( description="Základná cena bez DPH", example = "8.33333" )
  public BigDecimal cenabd;

  @Schema( description="Základná cena s DPH", example = "10" )
  public BigDecimal cenasd;

  @Schema( description="Akciová cena bez DPH", example = "7.41667" )
  public BigDecimal acenabd;

  @Schema( description="Akciová cena s DPH", example = "8.90" )
  public BigDecimal acenasd;

  @Schema( description="Kód predajnej akcie", example = "23JAR" )
  public String akcia;

  /**
   * adatum and platnost bound the promotion named in akcia.
   */
  @Schema( description="Začiatok akcie (dátum)", example = "2024-03-15" )
  public LocalDate adatum;

  @Schema( description="Koniec akcie (dátum)", example = "2024-03-31" )
  public LocalDate platnost;

  /**
   * Filled only for promotional prices and left null otherwise, so NON_NULL drops it from JSON.
   */
  @Schema( description="Najnižšia cena s DPH za posledných 30 dní pred "+
    "začiatkom akcie (len pre akciové ceny)", example = "9.60" )
  public BigDecimal cena30sd;

  /**
   * Prints "ModelProduct{product=...}" with every price in six-decimal %f form; akcia and its
   * dates are not included.
   */
  @Override
  public String toString()
  { return "ModelProduct{product=%s DPH=%f cenaBD=%f cenaSD=%f akciaBD=%f akciaSD=%f}"
    .formatted( product_id, dph, cenabd, cenasd, acenabd, acenasd );
  }
}
//-----------------------------------------------------------------------------
}
//=============================================================================
