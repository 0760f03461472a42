/*
 * Exposes product data over REST under api/products: product records, barcodes, alternative data,
 * stock levels, sale prices, customer price calculations, discounts, images and documents. Most
 * handlers first call access.checkPermission with a read, create or update permission and only
 * then reach the data. The actual reads and writes go to ProductService, PriceService, ListService
 * or straight to DB, and the controller adds only parameter defaults, required-field checks and
 * the mapping of a missing result to an error response. Filters for the product list and
 * alternative data are built here with Filter, while other queries take their parameters
 * unchanged.
 */
package tangram.server.product;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tangram.lib.Convert;
import tangram.lib.FileUtils;
import tangram.lib.Str;
import tangram.lib.data.DataBuffer;
import tangram.lib.db.Filter;
import tangram.lib.spring.DB;
import tangram.lib.spring.ResponseBuilder;
import tangram.lib.spring.ResponseExceptionError;
import tangram.lib.spring.ResponseExceptionInvalidInput;
import tangram.lib.spring.ResponseExceptionNoData;
import tangram.lib.spring.ResponseModelOk;
import tangram.server.access.Access;
import tangram.server.access.Permissions;
import tangram.server.common.ListService;
import tangram.server.common.ListUniModel;
import tangram.server.configuration.AppConfig;

@SuppressWarnings("unused")
@RestController
@RequestMapping(value = "api/products", produces = "application/json")
@Tag(name = "02. Produkty (tovary)", description = "Zoznam produktov, predajné ceny, stavy zásob a ďalšie")
public class ProductController {
    /**
     * Shared DB access, used directly for plain inserts and filtered table reads that need no
     * service logic.
     */
    private final DB db;
    private final ProductService productService;
    private final PriceService priceService;
    private final AppConfig appConfig;
    private final ListService listService;
    private final Access access;
    /**
     * Built per instance from getClass(), so messages carry the runtime class name. It is used
     * only for debug traces of product dumps, filters and file downloads.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * All collaborators arrive through this single constructor and are kept in final fields, so
     * the controller holds no mutable state between requests.
     */
    public ProductController(DB db, ProductService productService, PriceService priceService, AppConfig appConfig, ListService listService, Access access) {
        this.db = db;
        this.productService = productService;
        this.priceService = priceService;
        this.appConfig = appConfig;
        this.listService = listService;
        this.access = access;
    }

    @GetMapping()
    @Operation(summary = "Produkt - vyhľadať podľa ID")
    public ProductModel.Product getProduct(
            @Parameter(description = "Kód produktu")
            @RequestParam String id) {

        // The permission check runs before the lookup, so a caller without read rights gets no
        // hint whether the code exists.
        access.checkPermission(Permissions.PRODUCT_READ);

        ProductModel.Product product = productService.findProductById(id);
        // A missing product becomes ResponseExceptionNoData instead of a null body, with the
        // requested code in the message.
        if (product == null) {
            throw new ResponseExceptionNoData("Product [%s] not found".formatted(id));
        }

        // The dump is built as a string argument before debug() is called, so it is produced even
        // when debug logging is off.
        logger.debug(product.dump("PRODUCT"));

        return product;
    }

    @PostMapping()
    @Operation(summary = "Produkt - vloženie nového produktu do databázy")
    public ResponseModelOk createProduct(@RequestBody ProductModel.Product product) {

        // Creating needs its own create permission, separate from update rights.
        access.checkPermission(Permissions.PRODUCT_CREATE);

        // Only the code is checked here, because the response returns it as the new record's key.
        // Any other invalid field is left for db.insert to reject.
        if (Str.isNullOrEmpty(product.id)) {
            throw new ResponseExceptionError("EMPTY", "Nezadaný kód (ID)");
        }

        db.insert(product);

        // The code is echoed back from the request body as the key of the new record.
        return new ResponseModelOk(product.id);
    }

    @PatchMapping()
    @Operation(summary = "Produkt - opraviť podľa ID")
    public ResponseModelOk updateProduct(
            @RequestParam @Parameter(description = "Kód produktu (ID)", example = "012345") String id,
            @RequestBody @Parameter(description = "Polia, ktoré sa majú zmeniť", schema = @Schema(implementation = ProductModel.Product.class)) DataBuffer data) {

        // The body is a DataBuffer rather than a full Product, so only the fields the client sends
        // are handed to updateProduct for change.
        access.checkPermission(Permissions.PRODUCT_UPDATE);

        int count = productService.updateProduct(id, data);

        // The returned count is taken as the number of rows changed; zero means no product had
        // this code, reported as NOTFOUND instead of a silent success.
        if (count == 0) {
            throw new ResponseExceptionError("NOTFOUND", "Nenájdený záznam ID=" + id);
        }

        return new ResponseModelOk();
    }

    @GetMapping("all")
    @Operation(summary = "Zoznam produktov, zmenené za posledných n hodín alebo minút")
    public List<ProductModel.Product> getProducts(
            @Parameter(description = "Počet hodín od poslednej zmeny", example = "24")
            @RequestParam(required = false) Integer hours,
            @Parameter(description = "Počet minút od poslednej zmeny", example = "10")
            @RequestParam(required = false) Integer minutes,
            @Parameter(description = "Filter: len aktívne produkty (false načíta aj neaktívne)", example = "true")
            @RequestParam(required = false, defaultValue = "true") boolean active,
            @Parameter(description = "Filter: len e-shop produkty (false načíta všetky)", example = "true")
            @RequestParam(required = false, defaultValue = "true") boolean eshop,
            @Parameter(description = "Filter: zoznam ID produktov", example = "125,204,205")
            @RequestParam(required = false) String[] id,
            @Parameter(description = "Filter: tovarová skupina", example = "500")
            @RequestParam(required = false) String tovskup,
            @Parameter(description = "Filter: produktová skupina", example = "1234567890")
            @RequestParam(required = false) String prodskup,
            @Parameter(description = "Filter: účtovná skupina", example = "5028")
            @RequestParam(required = false) String uctskup,
            @Parameter(description = "Filter: značka", example = "PRIMALEX")
            @RequestParam(required = false) String znacka,
            @Parameter(description = "Filter: kód výrobcu", example = "PPGPRIMA")
            @RequestParam(required = false) String vyrobca,
            @Parameter(description = "Filter: čiarový kód produktu", example = "8586000750913")
            @RequestParam(required = false) String barcode,
            @Parameter(description = "Filter: názov produktu (fulltext)", example = "jogurt")
            @RequestParam(required = false) String nazov
    ) {

        // Every parameter is optional. With none given, active and eshop default to true, so a
        // bare call lists only active e-shop products.
        access.checkPermission(Permissions.PRODUCT_READ);

        // Each builder call adds one condition to the WHERE text, and the chained result is read
        // once by getFilter. When the application is configured as e-shop only, flg_eshop is not
        // null is added in any case, so eshop=false cannot widen the list. hours and minutes are
        // nullable Integers and go through Convert.toInt, because unboxing a null Integer directly
        // would throw NullPointerException. For example, hours=24 with eshop=false in a non-e-shop
        // configuration gives a changed-time condition plus neaktivna is null. The barcode is
        // checked with an exists subquery on tovbarcode joined by kod=tovary.xx, and its single
        // quotes are doubled so the value stays inside the SQL string literal.
        String filter = new Filter()
                .add(appConfig.isEshopOnly() ? "flg_eshop is not null" : "")
                .changed(null, Convert.toInt(hours), Convert.toInt(minutes))
                .in("xx", id)
                .addIf(active, "neaktivna is null")
                .addIf(eshop, "flg_eshop is not null")
                .equal("druh", tovskup)
                .equal("prodskup", prodskup)
                .equal("uct", uctskup)
                .equal("znacka", znacka)
                .equal("vyrobca", vyrobca)
                .quick("nazov", nazov)
                .add(Str.isNonEmpty(barcode) ? "exists (select null from tovbarcode where barcode='%s' and kod=tovary.xx)".formatted(barcode.replace("'", "''")) : "")
                .getFilter();

        // The finished filter is logged before the query, so the exact condition can be checked
        // when a list comes back wrong.
        logger.debug("Filter: " + filter);

        // The filter text is the only condition passed, so the query returns every row of the
        // product table that matches it.
        return db.queryTableToList(ProductModel.Product.class, filter);
    }

    @GetMapping("barcodes")
    @Operation(summary = "Zoznam čiarových kódov pre zadaný produkt")
    public List<ProductModel.Barcode> getBarcodes(@RequestParam String product_id) {

        access.checkPermission(Permissions.PRODUCT_READ);

        // An unknown product code is passed on as is; what comes back for it is left to the
        // service, with no not-found error raised here.
        return productService.barcodesForProduct(product_id);
    }

    @GetMapping("barcodes/main")
    @Operation(summary = "Hlavný čiarový kód pre zadaný produkt")
    public ProductModel.Barcode getBarcodeMain(@RequestParam String product_id) {

        access.checkPermission(Permissions.PRODUCT_READ);

        ProductModel.Barcode barcode = productService.getBarcodeMain(product_id);
        // Unlike the barcode list, a missing main barcode is reported as ResponseExceptionNoData
        // instead of an empty result.
        if (barcode == null) {
            throw new ResponseExceptionNoData("No Barcode found for Product [%s]".formatted(product_id));
        }

        return barcode;
    }

    @PostMapping("barcodes/main")
    @Operation(
            summary = "Vloženie hlavného čiarového kódu pre zadaný produkt",
            description = "Request body musí obsahovať minimálne polia __product_id__ a __barcode__<br>\n" +
                    "Pole __id__ nevypĺňajte, generuje sa automaticky<br>\n" +
                    "Ak už existuje hlavný čiarový kód pre zadaný produkt, prepíše sa novými údajmi\n"
    )
    public ResponseModelOk postBarcode(@RequestBody ProductModel.Barcode barcode) {

        // Adding or replacing a main barcode counts as a product update, so it needs the update
        // permission and not create.
        access.checkPermission(Permissions.PRODUCT_UPDATE);

        // Both required fields are checked before the service call, barcode first, so a body
        // missing both reports the barcode error.
        if (Str.isNullOrEmpty(barcode.barcode)) {
            throw new ResponseExceptionInvalidInput("Field [Barcode] is empty");
        }

        if (Str.isNullOrEmpty(barcode.product_id)) {
            throw new ResponseExceptionInvalidInput("Field [Product_id] is empty");
        }

        productService.insertBarcodeMain(barcode);

        // barcode.id is read after insertBarcodeMain, so the response carries whatever id that
        // call left on this same object.
        return new ResponseModelOk(barcode.id);
    }

    @GetMapping("attributes")
    @Operation(summary = "Produkty - zoznam doplnkových atribútov (pole x_attr)")
    public List<ListUniModel> getProductAttributes() {
        // The query returns one entry per extra column defined for table TOVARY, ordered by
        // stlpec. substr(stlpec,3) drops the first two characters and lower() changes case, so a
        // stlpec of X_COLOR becomes the key color while nazov stays the label.
        return listService.listUniSelect("SELECT lower(substr(stlpec,3)) as xx, nazov FROM C_XPRM WHERE tabulka='TOVARY' ORDER BY stlpec");
    }

    @GetMapping("alters")
    @Operation(summary = "Alternatívne údaje k zadanému produktu")
    public List<ProductModel.Alter> getProductAlters(
            @RequestParam @Parameter(description = "Kód produktu", example = "012345") String product_id,
            @RequestParam(required = false) @Parameter(description = "Kód alter. skupiny", example = "CZ") String alter
    ) {

        // Both values go straight into equality conditions; alter is optional and is passed to
        // equal even when the client omits it.
        access.checkPermission(Permissions.PRODUCT_READ);

        String filter = new Filter()
                .equal("kod", product_id)
                .equal("alias", alter)
                .getFilter();

        // Reads ProductModel.Alter rows for the product, optionally narrowed to one alter group.
        return db.queryTableToList(ProductModel.Alter.class, filter);
    }

    @GetMapping("stock")
    @Operation(
            summary = "Dispozičné stavy zásob pre zadaný produkt a sklad",
            description = "Ak sa nevyplní kód produktu, načítajú sa stavy pre všetky produkty<br>\n" +
                    "Ak sa nevyplní kód skladu, načítajú sa stavy zo všetkých skladov",
            responses = @ApiResponse(content = @Content(array = @ArraySchema(schema = @Schema(implementation = ProductModel.Stock.class))))
    )
    public Stream<ProductModel.Stock> getProductStock(
            @Parameter(description = "Kód produktu", example = "012345")
            @RequestParam(required = false) String product_id,
            @Parameter(description = "Kód skladu", example = "002")
            @RequestParam(required = false) String store,
            @Parameter(description = "Len zmenené za posledných n-minút", example = "10")
            @RequestParam(required = false, defaultValue = "0") int minutes
    ) {

        // minutes defaults to 0, which the service receives unchanged; null product_id or store
        // are also passed through for the service to read as all products or all stores.
        access.checkPermission(Permissions.PRODUCT_READ);

        // The result is a Stream, so the @ApiResponse above declares the body as an array of Stock
        // entries for the API docs.
        return productService.stockList(product_id, store, minutes);
    }

    @GetMapping("ontheway")
    @Operation(
            summary = "Zásoby na ceste pre zadaný produkt a sklad",
            description = "Ak sa nevyplní kód produktu, načítajú sa množstvá pre všetky produkty<br>\n" +
                    "Ak sa nevyplní kód skladu, načítajú sa množstvá pre všetky sklady<br>\n" +
                    "Započítavajú sa všetky nevybavené Vydané objednávky za rok dozadu",
            responses = @ApiResponse(content = @Content(array = @ArraySchema(schema = @Schema(implementation = ProductModel.OnTheWay.class))))
    )
    public Stream<ProductModel.OnTheWay> getProductOnTheWay(
            @Parameter(description = "Kód produktu", example = "012345")
            @RequestParam(required = false) String product_id,
            @Parameter(description = "Kód skladu", example = "002")
            @RequestParam(required = false) String store
    ) {

        // No time window is taken here; store and product are the only parameters passed on, and
        // missing ones go through as null.
        access.checkPermission(Permissions.PRODUCT_READ);

        return productService.stockOnTheWay(product_id, store);
    }

    @GetMapping("prices/pricelist")
    @Operation(
            summary = "Zoznam predajných cien (základné a akciové ceny)",
            description = "Zoznam predajných cien platných k aktuálnemu dátumu<br>\n" +
                    "Pre každý produkt sa vyhľadá základná a akciová cena<br>\n" +
                    "Parametre __product_id__ a __product_group__ umožňujú filtrovať len jeden produkt alebo skupinu produktov<br>\n" +
                    "Parameter __minutes__ umožňuje vyfiltrovať len produkty so zmenenými cenami v zvolenom intervale<br>\n" +
                    "Ak sa nezadá cenová skupina, použije sa predvolená skupina z konfigurácie<br>\n"
    )
    public List<ProductModel.PriceList> getPrices(
            @Parameter(description = "Cenová skupina (ak sa nezadá, použije sa skupina z konfigurácie)", example = "001")
            @RequestParam(required = false) String price_group,
            @Parameter(description = "Kód produktu (filter)", example = "012345")
            @RequestParam(required = false) String product_id,
            @Parameter(description = "Produktová skupina (filter)", example = "1528")
            @RequestParam(required = false) String product_group,

            @Parameter(description = "Len zmenené ceny za posledných n-minút (filter)", example = "10")
            @RequestParam(required = false, defaultValue = "0") int minutes
    ) {

        access.checkPermission(Permissions.PRODUCT_READ);

        // An empty or missing price_group falls back to the configured default group. For example,
        // price_group= (empty) or no parameter uses getDefaultCenskup(), while price_group=001 is
        // used as given.
        String priceGroup = (Str.isNonEmpty(price_group)) ? price_group : appConfig.getDefaultCenskup();

        // The product and group filters and the minutes window go to the service unchanged; only
        // the price group is resolved here.
        return productService.priceList(priceGroup, product_id, product_group, minutes);
    }

    @GetMapping("prices/all")
    @Operation(summary = "Zoznam všetkých platných predajných cien (len aktívne produkty)")
    public List<ProductModel.Price> getPricesAll(
            @RequestParam(required = false) @Parameter(description = "Cenová skupina (filter)", example = "001") String price_group,
            @RequestParam(required = false) @Parameter(description = "Kód produktu (filter)", example = "012345") String product_id,
            @RequestParam(required = false) @Parameter(description = "Produktová skupina (filter)", example = "1528") String product_group,
            @RequestParam(required = false, defaultValue = "0") @Parameter(description = "Len zmenené ceny za posledných n-minút (filter)", example = "10") int minutes
    ) {
        access.checkPermission(Permissions.PRODUCT_READ);
        // Unlike the price list, price_group is not replaced by a default here; a missing value is
        // passed on as null.
        return productService.listPricesAll(price_group, product_id, product_group, minutes);
    }

    @GetMapping("prices")
    @Operation(summary = "Definícia jednej ceny podľa ID")
    public ProductModel.Price getPriceById(
            @Parameter(description = "ID ceny", example = "834349834WRNIXDH")
            @RequestParam String id
    ) {

        access.checkPermission(Permissions.PRODUCT_READ);

        ProductModel.Price price = productService.findPriceById(id);
        // A missing price id becomes ResponseExceptionNoData, with the id in the message.
        if (price == null) {
            throw new ResponseExceptionNoData("Cena nenájdená [%s]".formatted(id));
        }

        return price;
    }

    @GetMapping("prices/customerprice")
    @Operation(
            summary = "Výpočet ceny jedného produktu pre jedného zákazníka",
            description = "Cena sa vypočítava podľa parametrov, nastavených v adresári zákazníkov (cenová skupina, zľava a predvolená predajňa)<br>\n" +
                    "Započítavajú sa aj zľavy na tovarové skupiny\n"
    )
    public ProductModel.PriceCalc calcCustomerPrice(
            @Parameter(description = "Kód produktu", example = "012345") @RequestParam String product_id,
            @Parameter(description = "Kód zákazníka", example = "DEMO123456") @RequestParam String customer_id
    ) {
        access.checkPermission(Permissions.PRODUCT_READ);
        // Both codes are required request parameters, and the calculation itself is done entirely
        // by PriceService.
        return priceService.calcCustomerPrice(product_id, customer_id);
    }

    @GetMapping("prices/customerprice/all")
    @Operation(
            summary = "Výpočet ceny skupiny produktov pre jedného zákazníka",
            description = "Vypočítaný zoznam cien sa vracia v rovnakom poradí, ako vstupný zoznam produktov<br>\n" +
                    "Ak sa cena nenájde, vracia sa prázdny objekt (je vyplnený len kód produktu)<br>\n" +
                    "Výsledok má vždy rovnaký počet objektov, ako vstupný zoznam\n"
    )
    public List<ProductModel.PriceCalc> calcCustomerPriceAll(
            @Parameter(description = "Zoznam produktov", example = "001,002,003") @RequestParam List<String> product_list,
            @Parameter(description = "Kód zákazníka", example = "DEMO123456") @RequestParam String customer_id
    ) {
        access.checkPermission(Permissions.PRODUCT_READ);
        // The list binds from a comma-separated parameter such as 001,002,003; order and count of
        // the result are set by PriceService.
        return priceService.calcCustomerPriceAll(product_list, customer_id);
    }

    @GetMapping("prices/discounts/all")
    @Operation(summary = "Zoznam zliav pre tovarové skupiny a skupiny odberateľov")
    public List<ProductModel.Discounts> getDiscountsAll() {

        access.checkPermission(Permissions.PRODUCT_READ);

        // No filter string is given, so the whole discount table is read, with druh, odbskup
        // passed as the ordering argument.
        return db.queryTableToList(ProductModel.Discounts.class,null, "druh, odbskup");
    }

    @GetMapping("images")
    @Operation(
            summary = "Zoznam kódov produktov so zmenenými obrázkami (druh dokumentu VIEW) za posledných n-hodín",
            responses = @ApiResponse(content = @Content(array = @ArraySchema(schema = @Schema(implementation = String.class))))
    )
    public Stream<String> listImages(
            @RequestParam(required = false) @Parameter(description = "Počet hodín (0=všetky produkty)", example = "24") Integer hours) {

        access.checkPermission(Permissions.PRODUCT_READ);

        // hours may be null and goes through Convert.toInt for the same unboxing reason as in the
        // product list.
        return productService.listChangedImages(Convert.toInt(hours));
    }

    @GetMapping("image")
    @Operation(
            summary = "Download hlavného obrázka k produktu (druh dokumentu VIEW), chyba 400 ak obrázok neexistuje"
    )
    public Object downloadImage(
            @RequestParam @Parameter(description = "Kód produktu", example = "01234") String id) throws Exception {

        access.checkPermission(Permissions.PRODUCT_READ);

        // The service resolves the product's image to a File; null means no image, which is
        // reported as ResponseExceptionNoData.
        File fileDocument = productService.findImageFile(id);
        if (fileDocument == null) {
            throw new ResponseExceptionNoData("No image for product [%s]".formatted(id));
        }

        // The download name is the product code plus the stored file's extension, so the client
        // sees the image under its product code whatever the file is called on disk.
        String fileName = id + "." + FileUtils.fileExt(fileDocument.getName());

        logger.debug("DOWNLOAD IMAGE " + fileDocument.getAbsolutePath() + " -> " + fileName);

        // The return type is Object because ResponseBuilder.sendFile produces the file response,
        // not a JSON model.
        return ResponseBuilder.sendFile(fileDocument, fileName);
    }

    @GetMapping("documents")
    @Operation(
            summary = "Zoznam dokumentov k produktom",
            responses = @ApiResponse(content = @Content(array = @ArraySchema(schema = @Schema(implementation = ProductModel.Documents.class))))
    )
    public Stream<ProductModel.Documents> listDocuments(
            @RequestParam(required = false) @Parameter(description = "Zmenené za poslených n hodín (0=všetky produkty)", example = "24") Integer hours,
            @RequestParam(required = false) @Parameter(description = "Kód produktu (null=všetky produkty)", example = "01234") String product_id,
            @RequestParam(required = false) @Parameter(description = "Druh dokumentu (null=všetky druhy)", example = "MANUAL") String document_type
    ) {
        access.checkPermission(Permissions.PRODUCT_READ);
        // All three filters are optional; hours is converted from a nullable Integer before it
        // reaches the service.
        return productService.listChangedDocuments(product_id, document_type, Convert.toInt(hours));
    }

    @GetMapping("document")
    @Operation(
            summary = "Download dokumentu k produktu (len lokálne dokumenty)",
            description = "Vyhľadá a vráti dokument so zadanými parametrami (všetky sú povinné)<br>Chyba 400 ak dokument neexistuje"
    )
    public Object downloadDocument(
            @RequestParam @Parameter(description = "Kód produktu", example = "01234") String product_id,
            @RequestParam @Parameter(description = "Druh dokumentu", example = "MANUAL") String document_type,
            @RequestParam @Parameter(description = "Názov dokumentu (súbor)", example = "ProductManual012345.pdf") String file_name
    ) throws Exception {
        access.checkPermission(Permissions.PRODUCT_READ);

        // All three parameters are required and must match together; the service returns null when
        // no local file fits them.
        File fileDocument = productService.findDocumentFile(product_id, document_type, file_name);
        if (fileDocument == null) {
            throw new ResponseExceptionNoData("No document for product [%s], type [%s], name [%s]".formatted(product_id, document_type, file_name));
        }

        // Unlike the image download, the document keeps the name it has on disk rather than being
        // renamed after the product code.
        String targetFileName = fileDocument.getName();

        logger.debug("DOWNLOAD DOCUMENT " + fileDocument.getAbsolutePath() + " -> " + targetFileName);

        return ResponseBuilder.sendFile(fileDocument, targetFileName);
    }

}
