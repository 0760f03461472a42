/*
 * Reads, creates, changes and prints orders, each stored as one OBPH header and OBPR rows whose xh
 * holds the header's xx. normalizeOrder prepares a new order in memory: it fills missing header
 * fields from the customer and AppConfig, numbers the rows and prepares each one through
 * normalizeRow. insertOrder then writes the header and the rows, and neither method calls the
 * other. addRowToExistingOrder runs the same normalizeRow for a single row, using the CisObp of
 * the stored header's druhdok. The header lookups and lists share the SELECT built by
 * createSelectObph.
 */
package tangram.server.order;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

import tangram.lib.Convert;
import tangram.lib.Num;
import tangram.lib.Str;
import tangram.lib.Sys;
import tangram.lib.TException;
import tangram.lib.data.DataBuffer;
import tangram.lib.data.SummaryArray;
import tangram.lib.db.DbUtils;
import tangram.lib.db.Filter;
import tangram.lib.spring.DB;
import tangram.lib.spring.ResponseExceptionInvalidInput;
import tangram.lib.spring.ResponseExceptionNoData;
import tangram.reportsimple.ReportSimple;
import tangram.reportsimple.TngReportDataBuffer;
import tangram.server.configuration.AppConfig;
import tangram.server.customer.CustomerModel;
import tangram.server.customer.CustomerService;
import tangram.server.product.PriceService;
import tangram.server.product.ProductModel;
import tangram.server.product.ProductService;

@Service
public class OrderService {

    private final DB db;
    private final AppConfig appConfig;
    private final CustomerService customerService;
    private final ProductService productService;
    private final PriceService priceService;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public OrderService(
            DB db,
            AppConfig appConfig,
            CustomerService customerService,
            ProductService productService,
            PriceService priceService) {
        this.db = db;
        this.appConfig = appConfig;
        this.customerService = customerService;
        this.productService = productService;
        this.priceService = priceService;
    }

    public OrderModel.OrderHeader selectOrderHeader(String id) {
        return db.queryTableById(OrderModel.OrderHeader.class, id);
    }

    /**
     * Uses the shared OBPH select filtered on H.xx, so the result also carries the computed
     * customer id, the order's row price sum and row count, and the FIRMY name. The ORDER BY term
     * is needed only because createSelectObph always emits one, and queryFirstSelect keeps the
     * first row.
     */
    public OrderModel.OrderHeaderExt selectOrderHeaderExt(String id) {
        var filter = new Filter().equal("H.xx", id);
        return db.queryFirstSelect(OrderModel.OrderHeaderExt.class, createSelectObph(filter, "H.xx"));
    }

    /**
     * Returns null when no header matches, before any row query runs. order.rows is assigned only
     * when rows is true, and productinfo has effect only together with rows, making one
     * findProductById call per row by its kod.
     */
    public OrderModel selectOrder(String id, boolean rows, boolean productinfo) {
        var header = selectOrderHeaderExt(id);
        if (header == null) {
            return null;
        }

        var order = new OrderModel();
        order.header = header;
        if (rows) {
            order.rows = db.queryTableRows(OrderModel.OrderRow.class, id);
            if (productinfo) {
                for (var r : order.rows) {
                    r.product = productService.findProductById(r.kod);
                }
            }
        }

        return order;
    }

    /**
     * The header is inserted before the rows, so every row's xh already points at a written
     * header. order.rows must not be null here; normalizeOrder replaces a null list with an empty
     * one.
     */
    public void insertOrder(OrderModel order) {
        db.insert(order.header);
        for (var r : order.rows) {
            db.insert(r);
        }
    }

    /**
     * The caller's map is changed in place: t_termin is removed and t_termin_int is added before
     * the update runs.
     */
    public int updateOrderHeader(String id, Map<String, Object> data) {
        // "HH:MM" is stored as minutes, as when the order is created.
        if (data.containsKey("t_termin")) {
            data.put("t_termin_int", Convert.toTimeMinutes(Convert.toStr(data.remove("t_termin"))));
        }
        return db.update(OrderModel.OrderHeader.class, id, data);
    }

    /**
     * Throws ResponseExceptionNoData when the order is missing. The new row's xn is the value
     * maxPlus gives for xn among rows with this xh. Math.toIntExact throws ArithmeticException if
     * that value does not fit in an int. The row then goes through the same normalizeRow as rows
     * of a new order.
     */
    public void addRowToExistingOrder(String orderId, OrderModel.OrderRow row) {
        var header = selectOrderHeader(orderId);
        if (header == null) {
            throw new ResponseExceptionNoData("ORDER [%s] NOT FOUND".formatted(orderId));
        }

        var tableName = Sys.annotationTableName(row.getClass());
        var filter = new Filter().equal("xh", header.id).getFilter();
        int xn = Math.toIntExact(db.maxPlus(tableName, "xn", filter));

        var cisObp = getCisObp(header.druhdok);
        normalizeRow(header, row, xn, cisObp);

        db.insert(row);
    }

    /**
     * Deletes directly from OBPR by row id and fails only when nothing was deleted. The remaining
     * rows keep their xn values, so the numbering can have gaps afterwards.
     */
    public void delRowInExistingOrder(String rowId) {
        int deleted = db.delete("OBPR", rowId);
        if (deleted < 1) {
            throw new ResponseExceptionNoData("Order row [%s] not found".formatted(rowId));
        }
    }

    /**
     * Orders dated on one day, sorted by Druhdok and then Cdok, returned as generic DataBuffer
     * maps for the list page.
     */
    public List<DataBuffer> listOrders(LocalDate date) {
        var filter = new Filter().equal("H.datum", date);
        var order = "H.Druhdok, H.Cdok";
        return db.queryForListMap(createSelectObph(filter, order));
    }

    /**
     * Restricts to the firma part of customer_id and to dates from dateBegin with no upper bound,
     * applies Filter.changed on H with hours and minutes, and, unless closed is true, keeps only
     * headers whose vyba is null.
     */
    public List<OrderModel.OrderHeaderExt> listOrders(String customer_id, LocalDate dateBegin, int hours, int minutes, boolean closed) {
        var filter = new Filter()
                .equal("H.Firma", DbUtils.firmaFirma(customer_id))
                .dateBetween("H.datum", dateBegin, null)
                .changed("H", hours, minutes)
                .addIf(!closed, "H.vyba is null");

        logger.debug("SQL FILTER=" + filter.getFilter());
        return db.queryForList(OrderModel.OrderHeaderExt.class, createSelectObph(filter, "H.Datum, H.Druhdok, H.Cdok"));
    }

    /**
     * Totals over the customer's order rows dated from the fixed start date onward. They are the
     * sums of cd_suma, cm_suma, mn and mnzost plus the count of distinct orders, each formatted
     * into a labelled SummaryArray entry. OrderSummary computes the same totals for any filter.
     */
    @Deprecated
    public SummaryArray sumOrders(String customerId) {
        String where = new Filter()
                .equalCustomer("H", customerId)
                .dateBetween("H.datum", LocalDate.of(2022, 1, 1), null)
                .getWhere();

        String select = """
                SELECT
                    sum(R.cd_suma) as cdsuma,
                    sum(R.cm_suma) as cmsuma,
                    sum(R.mn) as mn,
                    sum(R.mnzost) as mnzost,
                    count(distinct R.xh) as pocet
                FROM OBPR R JOIN OBPH H ON (R.Xh=H.Xx)
                """ + where;

        var data = db.queryFirstSelect(select);
        return new SummaryArray()
                .put("cdsuma", "Suma s DPH", Convert.formatNum2(data.getBigDecimal("cdsuma")), "Eur")
                .put("cmsuma", "Suma bez DPH", Convert.formatNum2(data.getBigDecimal("cmsuma")), "Eur")
                .put("mn", "Množstvo celkom", Convert.formatNum3(data.getBigDecimal("mn")), null)
                .put("mnzost", "Množstvo nedodané", Convert.formatNum3(data.getBigDecimal("mnzost")), null)
                .put("pocet", "Počet objednávok", Convert.formatInt(data.getBigDecimal("pocet")), null);
    }

    /**
     * Loads the header and its customer and turns the header into report parameters. It then
     * queries the rows with their product, barcode, supplier and stock joins and prints the filled
     * template on the default printer. A missing header raises TException before anything is
     * queried.
     */
    public void printOrder(String id, String templateFileName) throws Exception {
        var title = "printOrder id=%s template=%s".formatted(id, templateFileName);
        logger.info(title);

        var header = selectOrderHeader(id);
        if (header == null) {
            throw new TException(title + ": order not found in database");
        }

        var customer = customerService.customerById(header.customer);
        var params = getHeaderAsMap(header, customer);

        // Rs_zaruka is the smallest D_spotreba among RSSTAV entries with Stav above zero for the
        // row's Kod and Sklad. Only barcodes with Hlavny set are joined.
        var select = """
                SELECT R.*, T.Nazov as T_nazov, T.Mj as T_mj, T.Balenie as T_balenie, T.Mjbal as T_mjbal, T.Jhm as T_jhm, T.druh as T_druh,
                    B.Barcode, D.Nazov1 as D_nazov1, S.Disp as X_stav,
                    (select min(D_spotreba) from RSSTAV where Kod=R.Kod and Sklad=R.Sklad and Stav>0) as Rs_zaruka
                FROM OBPR R
                LEFT JOIN TOVARY T ON (T.Xx=R.Kod)
                LEFT JOIN TOVBARCODE B ON (B.Kod=R.Kod and B.Hlavny is not null)
                LEFT JOIN FIRMY D ON (D.Xx=T.Dodavatel)
                LEFT JOIN SKDISP S ON (S.Kod=R.Kod and S.Sklad=R.Sklad)
                WHERE R.Xh=?
                ORDER BY R.Kod, R.Xn
                """;

        // Each row also gets x_balenia from Num.divInt and x_kusy from Num.mod of Mn by T_balenie;
        // for example, Mn 25 with T_balenie 10 gives 2 packages and 5 pieces.
        class RowMapperTemp implements RowMapper<TngReportDataBuffer> {
            @Override
            public TngReportDataBuffer mapRow(@NotNull ResultSet rs, int rowNum) throws SQLException {
                var data = new TngReportDataBuffer(rs, rowNum);

                // packages and remaining pieces for the row quantity
                var mn = rs.getBigDecimal("Mn");
                var balenie = rs.getBigDecimal("T_balenie");
                data.put("x_balenia", Num.divInt(mn, balenie));
                data.put("x_kusy", Num.mod(mn, balenie));

                return data;
            }
        }
        // id is the only bind parameter. An order without rows still prints, with one placeholder
        // row that carries only t_nazov.
        var rows = db.getJdbcTemplate().query(select, new RowMapperTemp(), id);
        if (rows.isEmpty()) {
            var row = new TngReportDataBuffer();
            row.put("t_nazov", "Objednávka neobsahuje riadky");
            rows.add(row);
        }

        // The exception is rethrown after logging, so the caller sees the print failure.
        try {
            ReportSimple.printDefault(templateFileName, null, params, rows);
            logger.info("sent to default printer");
        } catch (Exception e) {
            logger.error("Error printing to default printer: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Only fields that are still null are filled, and the steps are ordered so that later ones can
     * use earlier results. firma and pobocka are set before the customer lookup, and druhdok
     * before cdok numbering and getCisObp. datum comes before d_termin, and delivery_shop before
     * the sklad query.
     */
    public void normalizeOrder(OrderModel order) {
        // header
        var header = order.header;
        if (header.id == null) {
            header.id = DbUtils.createXX();
        }

        if (header.firma == null) {
            header.firma = DbUtils.firmaFirma(header.customer);
        }

        if (header.pobocka == null) {
            header.pobocka = DbUtils.firmaPobocka(header.customer);
        }

        if (header.druhdok == null) {
            header.druhdok = appConfig.getOrderDruh();
        }

        if (header.datum == null) {
            header.datum = LocalDate.now();
        }

        if (header.d_termin == null) {
            header.d_termin = header.datum;
        }

        // t_termin_int is recomputed whenever t_termin is present, even when the caller already
        // sent it.
        if (header.t_termin != null) {
            header.t_termin_int = Convert.toTimeMinutes(header.t_termin);
        }

        // cdok is numbered within the druhdok, so druhdok must already be set.
        if (header.cdok == null) {
            calcNextCdok(header);
        }

        // The lookup uses firma and pobocka as they now stand, which the caller may have supplied
        // instead of deriving them from customer.
        var customer = customerService.customerById(header.firma, header.pobocka);

        if (customer != null) {
            // fill in header fields
            if (header.trasa == null) {
                header.trasa = customer.trasa;
            }

            if (header.delivery_shop == null) {
                // A customer delivery_shop that is empty, not only one that is null, falls back to
                // the configured order delivery shop.
                header.delivery_shop = Str.isNonEmpty(customer.delivery_shop) ? customer.delivery_shop : appConfig.getOrderDeliveryShop();
            }

            if (header.censkup == null) {
                header.censkup = customer.censkup;
            }

            if (header.obchzast == null) {
                header.obchzast = customer.obchzast;
            }

            // This is the only customer value applied even when the header already has one:
            // Num.max keeps the larger discount, so header 5 and customer 10 give 10.
            header.zlava = Num.max(header.zlava, customer.zlava);

            // The customer's delivery address is copied as a whole block only when none of these
            // five fields is set, so a partly given address is never mixed with customer data. In
            // that case post, city and country are overwritten as well.
            if (header.delivery_company == null
                    && header.delivery_firstname == null
                    && header.delivery_lastname == null
                    && header.delivery_addr1 == null
                    && header.delivery_addr2 == null) {
                header.delivery_company = customer.delivery_company;
                header.delivery_firstname = customer.delivery_firstname;
                header.delivery_lastname = customer.delivery_lastname;
                header.delivery_addr1 = customer.delivery_addr1;
                header.delivery_addr2 = customer.delivery_addr2;
                header.delivery_post = customer.delivery_post;
                header.delivery_city = customer.delivery_city;
                header.delivery_country = customer.delivery_country;
            }

            if (header.delivery_email == null) {
                header.delivery_email = customer.email;
            }
            if (header.delivery_phone == null) {
                header.delivery_phone = customer.telefon;
            }
        }

        // This runs after the customer block, so an order with no customer found, or with a
        // customer lacking censkup, still gets the configured default.
        if (header.censkup == null) {
            header.censkup = appConfig.getDefaultCenskup();
        }

        // quotes are doubled so the shop id cannot break out of the SQL literal
        if (header.sklad == null) header.sklad = db.selectString(
                String.format("SELECT Sklad FROM ADRESA WHERE Xx='%s'", String.valueOf(header.delivery_shop).replace("'", "''")),
                "001");

        logger.debug(header.formatDetailed());

        // rows
        var cisObp = getCisObp(header.druhdok);
        // A missing row list becomes empty so that insertOrder can iterate over it.
        if (order.rows == null) {
            order.rows = new ArrayList<>();
        }
        // Rows are renumbered 1, 2, 3 and so on in list order, replacing any xn the caller sent.
        int xn = 1;
        for (var r : order.rows) {
            normalizeRow(header, r, xn++, cisObp);
        }
    }

    /**
     * A header is always required. With validate false nothing else is checked. Otherwise the
     * customer id must be non-empty, must exist, and must have stav equal to "X"; any other stav,
     * including null, is rejected as inactive.
     */
    public void validateOrder(OrderModel order, boolean validate) {
        if (order.header == null) {
            throw new ResponseExceptionNoData("Nezadaná hlavička objednávky [header]");
        }

        if (validate) {
            var customerId = order.header.customer;
            if (Str.isNullOrEmpty(customerId)) {
                throw new ResponseExceptionNoData("Nezadaný kód zákazníka");
            }

            var customer = customerService.customerById(customerId);
            if (customer == null) {
                throw new ResponseExceptionInvalidInput("Zákazník [%s] nenájdený v databáze".formatted(customerId));
            }

            if (!"X".equals(customer.stav)) {
                throw new ResponseExceptionInvalidInput("Zákazník [%s] je neaktívny".formatted(customerId));
            }
        }
    }

    /**
     * Never returns null. An unknown druhdok yields a new CisObp with its default field values, so
     * callers read rezerv, f_doplnpc and f_zavazna without null checks.
     */
    public CisObp getCisObp(String id) {
        CisObp cisObp = db.queryTableById(CisObp.class, id);
        if (cisObp != null) {
            return cisObp;
        }
        return new CisObp();
    }

    /**
     * Joins each header to per-order sums and counts from OBPR grouped by Xh, which are null for
     * orders without rows because of the LEFT JOIN. It also joins the FIRMY record of
     * TNG.FirmaXX(Firma, Pobocka). The WHERE text from filter.getWhere() and the order text are
     * inserted verbatim.
     */
    private String createSelectObph(Filter filter, String order) {
        return """
                SELECT H.*, TNG.FirmaXX(H.Firma,H.Pobocka) as customer, R.Cena as R_cena, R.Riadky as R_riadky, F.Nazov1 as F_nazov
                FROM OBPH H
                LEFT JOIN (SELECT R.Xh, sum(R.Cd_suma) as cena, count(*) as riadky FROM OBPR R GROUP BY R.Xh) R ON (R.Xh=H.Xx)
                LEFT JOIN FIRMY F ON (F.Xx=TNG.FirmaXX(H.Firma, H.Pobocka))
                %s
                ORDER BY %s""".formatted(filter.getWhere(), order);
    }

    /**
     * cdok comes from maxPlus over cdok among headers with the same druhdok, so numbering runs
     * separately for each druhdok.
     */
    private void calcNextCdok(OrderModel.OrderHeader header) {
        var tableName = Sys.annotationTableName(header.getClass());
        var filter = new Filter().equal("druhdok", header.druhdok).getFilter();
        header.cdok = db.maxPlus(tableName, "cdok", filter);
    }

    /**
     * xh, xn and sklad are set before reservation, which is skipped for rows without sklad, and
     * the price is settled before calcSums. mnzost is reset to mn on every call. A row that
     * already has a price is only normalized. Otherwise a price is filled only when f_doplnpc is
     * set, and the row is marked zavazna only if a price was then found and f_zavazna is set.
     */
    private void normalizeRow(OrderModel.OrderHeader header, OrderModel.OrderRow row, int xn, CisObp cisObp) {
        if (Str.isNullOrEmpty(row.id)) {
            row.id = DbUtils.createXX();
        }

        row.xh = header.id;
        row.xn = xn;

        // zostava
        row.mnzost = row.mn;

        // sklad
        if (row.sklad == null) {
            row.sklad = header.sklad;
        }

        rezervovatMnozstvo(row, cisObp.rezerv);

        // price
        if (row.hasPrice()) {
            row.normalizePrice();
        } else if (cisObp.f_doplnpc) {
            doplnitPC(header, row);
            if (row.hasPrice() && cisObp.f_zavazna) {
                row.zavazna = DbUtils.booleanToOracle(true);
            }
        }

        row.calcSums();
    }

    /**
     * Price inputs are the row's kod and mn with the header's censkup, d_termin rather than datum,
     * firma, pobocka and zlava. cm_cenn and cm_jedn both take price.cm_bdph, while cd_cenn and
     * cd_jedn both take price.cm_sdph. When calc returns null, the row's price fields stay as they
     * were and only a warning is logged.
     */
    private void doplnitPC(OrderModel.OrderHeader header, OrderModel.OrderRow r) {
        var prm = new PriceService.PriceCalcPrm();
        prm.pKod = r.kod;
        prm.pCenskup = header.censkup;
        prm.pDatum = header.d_termin;
        prm.pFirma = header.firma;
        prm.pPobocka = header.pobocka;
        prm.pZlDoklad = header.zlava;
        prm.pMn = r.mn;
        prm.pCfgZlBal = "";

        var price = priceService.calc(prm);

        if (price != null) {
            r.cm_cenn = price.cm_bdph;
            r.cm_jedn = price.cm_bdph;
            r.cm_cena = price.cm_cena;

            r.cd_cenn = price.cm_sdph;
            r.cd_jedn = price.cm_sdph;
            r.cd_cena = price.cd_cena;

            r.zl_typ = price.zl_typ;
            r.zl_t = price.zl_t;
            r.zlava = price.zlava;

            r.sadzba_dph = price.sadzba_dph;
            r.akcia = price.akcia;
        } else {
            logger.warn("ORDER calc, price not found " + prm);
        }
    }

    /**
     * Any non-empty code other than "B" reserves fully for category "S" products and otherwise
     * reserves the smaller of mn and the stock from stockById. For example, mn 10 with stock 4
     * reserves 4. Null, zero or negative stock leaves mnrez unchanged.
     */
    private void rezervovatMnozstvo(OrderModel.OrderRow r, String rezervacia) {
        // params
        if (Str.isNullOrEmpty(rezervacia)) return;
        if (Str.isNullOrEmpty(r.sklad)) return;

        if ("B".equals(rezervacia)) {   // vzdy
            r.mnrez = r.mn;
            return;
        }

        var kategoria = productService.kategoriaById(r.kod);
        if ("S".equals(kategoria)) {  // sluzba
            r.mnrez = r.mn;
            return;
        }

        BigDecimal disp = productService.stockById(r.kod, r.sklad);
        if (disp != null && r.mn != null && disp.signum() > 0) {
            r.mnrez = r.mn.min(disp);
        }
    }

    /**
     * Report parameters are the header fields plus t_termin rebuilt from the stored minutes and
     * the customer's multiline address, so customer must not be null.
     */
    private TngReportDataBuffer getHeaderAsMap(OrderModel.OrderHeader orderHeader, CustomerModel.Customer customer) {
        var data = new TngReportDataBuffer(orderHeader);
        data.put("t_termin", Convert.toTimeMinutes(orderHeader.t_termin_int));
        data.put("f_addr_multi", customer.getAddrMultiline());
        return data;
    }

}
