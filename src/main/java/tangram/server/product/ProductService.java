/*
 * Reads and updates product data through the injected DB helper: barcodes, sale prices, the 30-day
 * reference price, stock levels, quantities still on order, and the image and document files
 * attached to products. Most queries are built from Filter objects that chain conditions. A
 * T.flg_eshop not-null condition is passed to the price, stock and on-order listings through
 * Str.takeIf with AppConfig.isEshopOnly(). A positive minutes or hours argument narrows a listing
 * to rows changed within that window. priceList runs one joined query and then calls calcPrice30
 * for each row that has a start date from its AKCIA price. String values formatted straight into
 * SQL text go through sqlEscape.
 */
package tangram.server.product;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import tangram.lib.Str;
import tangram.lib.data.DataBuffer;
import tangram.lib.db.Filter;
import tangram.lib.documents.DocumentsCore;
import tangram.lib.spring.DB;
import tangram.server.configuration.AppConfig;

@Service
public class ProductService {

    private final DB db;
    private final AppConfig appConfig;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Module and document kind that select product images, used both in the DOCUMENTS query of
     * listChangedImages and in the DocumentsCore file lookup; listChangedDocuments and
     * findDocumentFile write the same ITEMS module as a literal.
     */
    private final String IMAGE_FOLDER = "ITEMS";
    private final String IMAGE_DOCTYPE = "VIEW";

    public ProductService(DB db, AppConfig appConfig) {
        this.db = db;
        this.appConfig = appConfig;
    }

    // doubles single quotes so a value cannot leave an SQL string literal
    private static String sqlEscape(String value) {
        // A null value comes back as null, and formatting it with %s then puts the word null
        // between the quotes; for example it's becomes it''s.
        return value == null ? null : value.replace("'", "''");
    }

    public ProductModel.Product findProductById(String id) {
        return db.queryTableById(ProductModel.Product.class,id);
    }

    public int updateProduct(String id, DataBuffer data) {
        return db.update(ProductModel.Product.class,id,data);
    }

    public List<ProductModel.Barcode> barcodesForProduct(String productId) {
        String filter = new Filter().equal("kod",productId).getFilter();
        // Sorting by hlavny first, with Oracle's default of nulls last in ascending order, puts
        // barcodes that have hlavny set ahead of the rest, then orders by the barcode text.
        return db.queryTableToList(ProductModel.Barcode.class,filter,"hlavny, barcode");
    }

    public ProductModel.Barcode getBarcodeMain(String productId) {
        // A barcode counts here only if its hlavny column is not null; queryTableFirst returns one
        // such row for the product.
        String filter = new Filter().equal("kod",productId).isNotNull("hlavny").getFilter();
        return db.queryTableFirst(ProductModel.Barcode.class,filter);
    }

    public void insertBarcodeMain(ProductModel.Barcode barcode) {
        // Finds the highest xx among the product's barcodes with hlavny set and deletes that row
        // before inserting, so the new barcode takes its place rather than sitting beside it; when
        // nothing matches, the fallback is null, and Str.isNonEmpty turns that into no delete.
        String xx = db.selectString("SELECT max(xx) FROM TOVBARCODE WHERE kod='%s' and hlavny is not null".formatted(sqlEscape(barcode.product_id)),null);
        if (Str.isNonEmpty(xx))
            db.delete(ProductModel.Barcode.class,xx);
        // The caller's object is changed in place: main and pack are overwritten before the
        // insert, whatever values it arrived with.
        barcode.main=true;
        barcode.pack = false;
        db.insert(barcode);
    }

    public String findProductByBarcode(String barcode) {
        // When one barcode belongs to several products, KEEP (DENSE_RANK FIRST ORDER BY
        // hlavny,kod) keeps the first row in that order and max picks among ties. Because Oracle
        // sorts nulls last, a product whose row has hlavny set wins, and otherwise the smallest
        // kod wins. Example: a barcode on products 200 (hlavny null) and 300 (hlavny set) returns
        // 300; no match returns the null fallback.
        String select = ("SELECT max(kod) KEEP(DENSE_RANK FIRST ORDER BY hlavny,kod) "+
                         "FROM TOVBARCODE WHERE barcode='%s'").formatted(sqlEscape(barcode));
        return db.selectString(select,null);
    }

    public List<ProductModel.PriceList> priceList(String censkup, String productId, String productGroup, int minutes) {
        String select = createSelectPricelist(censkup,productId,productGroup,minutes);
        logger.debug(select);
        List<ProductModel.PriceList> data = db.queryForList(ProductModel.PriceList.class,select);
        // Each row with adatum, the AKCIA price's start date, costs one more query through
        // calcPrice30; rows without adatum keep cena30sd unset.
        for (ProductModel.PriceList item : data) {
            if (item.adatum!=null)
                item.cena30sd = calcPrice30(item.product_id,censkup,item.adatum);
        }
        return data;
    }

    public ProductModel.Price findPriceById(String id) {
        return db.queryTableById(ProductModel.Price.class,id);
    }

    public List<ProductModel.Price> listPricesAll(String censkup, String productId, String productGroup, int minutes) {
        // Conditions are neaktivna null, equality on product, group and censkup, and a price that
        // is still valid today. With minutes > 0 the change time must also fall in the window,
        // where nvl uses C.xud and falls back to C.xid. Example: minutes 15 adds nvl(C.xud,C.xid)
        // > (sysdate - interval '15' minute), while minutes 0 adds nothing.
        String filter = new Filter().
                isNotNull(Str.takeIf(appConfig.isEshopOnly(), "T.flg_eshop")).isNull("T.neaktivna").
                equal("T.xx",productId).equal("T.prodskup",productGroup).
                equal("C.Censkup",censkup).dateGTE("C.datum_do",LocalDate.now()).
                addIf(minutes>0,"nvl(C.xud,C.xid) > (sysdate - interval '%d' minute)".formatted(minutes)).
                getFilter();
        // getFilter returns bare conditions, so the WHERE keyword is written here; rows come
        // ordered by product, censkup and start date.
        String select = "SELECT C.* FROM TOVCENY C JOIN TOVARY T ON (T.xx=C.kod) WHERE "+filter+" ORDER BY C.kod, C.censkup, C.datum_od";
        return db.queryForList(ProductModel.Price.class,select);
    }

    /**
     * Builds one row per product from TOVARY. For each Kod, XA picks the Xx of the ZAKLADNA price
     * for censkup that is valid today with the latest Datum_od, and XB does the same for AKCIA. CA
     * and CB then join those price rows to supply the base and AKCIA columns. Every price join is
     * LEFT, so a product without a valid price still appears with nulls in those columns.
     */
    private String createSelectPricelist(String censkup, String productId, String productGroup, int minutes) {
        Filter filterTovary = new Filter().
                isNotNull(Str.takeIf(appConfig.isEshopOnly(), "T.flg_eshop")).
                equal("T.xx",productId).equal("T.prodskup",productGroup);

        Filter filterCenaZakl = new Filter().
                equal("Censkup",censkup).equal("Typceny",ProductModel.PriceType.ZAKLADNA.value).
                add("trunc(sysdate) between Datum_od and Datum_do");

        Filter filterCenaAkcia = new Filter().
                equal("Censkup",censkup).equal("Typceny",ProductModel.PriceType.AKCIA.value).
                add("trunc(sysdate) between Datum_od and Datum_do");

        // With minutes > 0 this is an inner JOIN to the distinct Kod values of TOVCENY rows
        // changed in the window, dropping products with no recent price change; with minutes <= 0
        // it is an empty string and nothing is filtered here.
        String filterTimestamp = minutes > 0 ? ("JOIN (SELECT DISTINCT Kod FROM TOVCENY WHERE nvl(Xud,Xid) > (sysdate - interval '%d' minute)) X ON (X.Kod=T.Xx)").formatted(minutes) : "";

        // The four %s slots are filled in order: base filter, AKCIA filter, optional timestamp
        // JOIN, then filterTovary.getWhere(), which carries its own WHERE keyword; the JOIN must
        // come before that WHERE for the SQL to parse.
        return ("SELECT T.Xx as product_id,\n"+
                "    CA.Sadzba_dph as dph, CA.Cm_bdph as cenabd, CA.Cm_sdph as cenasd,\n"+
                "    CB.cm_bdph as acenabd, CB.cm_sdph as acenasd, CB.akcia as akcia, CB.datum_od as adatum, CB.datum_do as platnost\n"+
                "FROM TOVARY T\n"+
                "LEFT JOIN (SELECT Kod, max(Xx) KEEP (DENSE_RANK LAST ORDER BY Datum_od) as XX FROM TOVCENY WHERE %s GROUP BY Kod) XA ON (XA.Kod=T.Xx)\n"+
                "LEFT JOIN (SELECT Kod, max(Xx) KEEP (DENSE_RANK LAST ORDER BY Datum_od) as XX FROM TOVCENY WHERE %s GROUP BY Kod) XB ON (XB.Kod=T.Xx)\n"+
                "LEFT JOIN TOVCENY CA ON (CA.Xx=XA.Xx)\n"+
                "LEFT JOIN TOVCENY CB ON (CB.Xx=XB.Xx)\n"+
                "%s\n"+ // ak bude nastaveny minuty, tak sa medzi TOVARY a TOVCENY prida este timestamp JOIN
                "%s\n"+
                "ORDER BY T.Xx").formatted(
                filterCenaZakl.getFilter(),
                filterCenaAkcia.getFilter(),
                filterTimestamp,
                filterTovary.getWhere());
    }

    /**
     * Returns the lowest cm_sdph among this product's type A or B prices in censkup whose validity
     * overlaps the 30 days before dateBegin, skipping rows flagged f_cena30ignore. For dateBegin D
     * a row must start on or before D minus 1 day and end on or after D minus 30 days, so a price
     * running from D minus 40 to D minus 25 counts. A null dateBegin returns null without
     * querying.
     */
    public BigDecimal calcPrice30(String kod, String censkup, LocalDate dateBegin) {
        if (dateBegin==null)
            return null;
        Filter flt = new Filter().equal("kod", kod).equal("censkup", censkup).
                dateLTE("datum_od", dateBegin.minusDays(1)).dateGTE("datum_do", dateBegin.minusDays(30)).
                add("f_cena30ignore is null").
                add("(typceny in ('A','B'))");

        return db.selectBigDecimal("SELECT min(cm_sdph) FROM TOVCENY WHERE " + flt.getFilter());
    }

    public BigDecimal stockById(String productId, String storeId) {
        return db.selectBigDecimal("select disp from skdisp where kod='%s' and sklad='%s'".formatted(sqlEscape(productId),sqlEscape(storeId)));
    }

    public Stream<ProductModel.Stock> stockList(String productId, String store, int minutes) {
        // The join to TOVARY is LEFT, so stock rows are kept even without a product row, except
        // when the T.flg_eshop condition is present, because that condition needs a matched
        // product.
        String where = new Filter().
                equal("S.kod", productId).equal("S.sklad", store).
                changedCustom("S.xd",minutes).
                isNotNull(Str.takeIf(appConfig.isEshopOnly(), "T.flg_eshop")).getWhere();
        String select = ("SELECT S.kod, S.sklad, S.disp FROM SKDISP S\n"+
                         "LEFT JOIN TOVARY T ON (S.kod=T.xx)\n"+
                         "%s\n"+
                         "ORDER BY S.kod, S.sklad\n").formatted(where);
        logger.debug(select);
        return db.queryForStream(ProductModel.Stock.class,select);
    }

    public Stream<ProductModel.OnTheWay> stockOnTheWay(String productId, String store) {
        String filter = new Filter().add("R.Vyba is null").equal("R.kod",productId).equal("R.sklad",store).
                isNotNull(Str.takeIf(appConfig.isEshopOnly(), "T.flg_eshop")).getFilter();
        // Sums, per product and store, the ordered quantity minus the delivered one, with nvl
        // treating a missing mndod as 0. Only rows with Vyba null whose header is dated within the
        // last 366 days count. Example: a row of 10 with mndod 4 and a row of 5 with mndod null
        // give 6 + 5 = 11.
        String select = ("SELECT R.kod as product_id, R.sklad as store, sum(R.mn-nvl(R.mndod,0)) as quantity\n"+
                         "FROM OBVR R\n"+
                         "JOIN OBVH H ON (H.xx=R.xh and H.datum >= (sysdate-366))\n"+
                         "LEFT JOIN TOVARY T ON (T.Xx=R.Kod)\n"+
                         "WHERE %s\n"+
                         "GROUP BY R.kod, R.sklad\n"+
                         "ORDER BY R.kod, R.sklad\n").formatted(filter);
        logger.debug(select);
        return db.queryForStream(ProductModel.OnTheWay.class,select);
    }

    public String kategoriaById(String productId) {
        // Passes an empty string rather than null as the selectString fallback, unlike the barcode
        // lookups.
        return db.selectString("select kategoria from tovary where xx='%s'".formatted(sqlEscape(productId)),"");
    }

    public Stream<String> listChangedImages(int hours) {
        Filter filter = new Filter().equal("MODUL",IMAGE_FOLDER).equal("DRUH",IMAGE_DOCTYPE);
        // hours <= 0 leaves out the time condition and lists every product with an image; GROUP BY
        // origxx returns each product id once, however many image rows it has.
        if (hours>0)
            filter.add("xd >= (sysdate - interval '%d' hour)".formatted(hours));
        String select = "SELECT origxx as id FROM DOCUMENTS "+filter.getWhere()+" GROUP BY origxx ORDER BY origxx";
        return db.queryForStreamString(select);
    }

    public File findImageFile(String productId) {
        return DocumentsCore.getFirstDocumentFile(IMAGE_FOLDER,IMAGE_DOCTYPE,productId);
    }

    public Stream<ProductModel.Documents> listChangedDocuments(String productId, String documentType, int hours) {
        // Uses the same time window as listChangedImages, but returns whole document rows for the
        // ITEMS module, ordered by origxx, druh and nazov.
        Filter filter = new Filter().equal("modul","ITEMS").equal("origxx",productId).equal("druh",documentType);
        if (hours>0)
            filter.add("xd >= (sysdate - interval '%d' hour)".formatted(hours));
        return db.queryTableToStream(ProductModel.Documents.class,filter.getFilter(),"origxx, druh, nazov");
    }

    public File findDocumentFile(String productId, String documentType, String fileName) throws Exception {
        return DocumentsCore.getFileDocument("ITEMS",productId,documentType,fileName);
    }


}
