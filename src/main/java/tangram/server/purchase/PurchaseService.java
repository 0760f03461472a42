/*
 * Reads purchase orders and invoices, finds an invoice's stored image file, marks an invoice
 * approved, and lists the newest stock-price row for each product. readOrder loads the header by
 * id first and queries the rows only when that header exists. listPrices builds its WHERE clause
 * from the optional arguments and the eshop setting, then keeps one SKSTAVY row per product code.
 */
package tangram.server.purchase;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import tangram.lib.Str;
import tangram.lib.db.Filter;
import tangram.lib.documents.DocumentsCore;
import tangram.lib.spring.DB;
import tangram.lib.spring.ResponseExceptionNoData;
import tangram.server.configuration.AppConfig;

@Service
public class PurchaseService {
    private final DB db;
    private final AppConfig appConfig;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Folder name passed to DocumentsCore when looking up an invoice's image; it is the same text
     * as the table that approveInvoice updates.
     */
    private final String IMAGE_FOLDER = "FAP";

    public PurchaseService(DB db, AppConfig appConfig) {
        this.db = db;
        this.appConfig = appConfig;
    }

    public PurchaseModel.Order readOrder(String id) {
        PurchaseModel.OrderHeader hd = db.queryTableById(PurchaseModel.OrderHeader.class, id);
        // A missing header gives null rather than an exception, and the row query is then skipped,
        // so callers must treat null as not found.
        if (hd == null) return null;

        String sql = """
                SELECT R.xx, R.xn, R.kod, R.mn, R.popis,
                    T.part_no as partno, T.nazov as product_name,
                    (SELECT max(barcode) FROM TOVBARCODE WHERE kod=R.kod and hlavny is not null) as barcode
                FROM OBVR R
                LEFT JOIN TOVARY T ON (R.kod=T.xx)
                WHERE R.xh=?
                ORDER BY R.xn
                """;
        // Rows come back in xn order. The LEFT JOIN keeps rows whose kod has no TOVARY entry, with
        // partno and product_name left null. The barcode subquery returns at most one value per
        // row: the largest barcode among those where hlavny is set.
        List<PurchaseModel.OrderRow> rows = db.queryForList(PurchaseModel.OrderRow.class, sql, id);
        PurchaseModel.Order order = new PurchaseModel.Order();
        order.header = hd;
        order.rows = rows;
        return order;
    }

    public PurchaseModel.Invoice readInvoice(String id) {
        PurchaseModel.InvoiceHeader hd = db.queryTableById(PurchaseModel.InvoiceHeader.class, id);
        if (hd == null) return null;
        return new PurchaseModel.Invoice(hd);
    }

    public File findImageFile(String invoiceId, String type) {
        return DocumentsCore.getFirstDocumentFile(IMAGE_FOLDER, type, invoiceId);
    }

    public void approveInvoice(String id) {
        String sql = "UPDATE FAP SET schvalena='A' WHERE xx=?";
        int rowCount = db.update(sql, id);
        // An update count of zero means no FAP row has this id. Approving an invoice that is
        // already approved still matches its row, so it does not throw.
        if (rowCount < 1) throw new ResponseExceptionNoData("Invoice not found ID=" + id);
    }

    public List<PurchaseModel.StockPrice> listPrices(String product_id, String product_group, String store) {

        // The eshop-flag condition depends on appConfig.isEshopOnly(). Inactive products
        // (neaktivna set) are always excluded.
        String filter = new Filter()
                .isNotNull(Str.takeIf(appConfig.isEshopOnly(), "T.flg_eshop"))
                .isNull("T.neaktivna")
                .equal("T.xx", product_id)
                .equal("T.prodskup", product_group)
                .equal("S.sklad", store)
                .getFilter();

        // The filter text is placed into the SQL rather than bound as a parameter. For each kod,
        // KEEP DENSE_RANK FIRST picks the xx of the row with the latest origdatum, and the highest
        // xx wins a tie. For example, rows xx=5 and xx=7 on the same date yield 7. The outer join
        // then fetches that full row.
        String sql = """
            SELECT S.* FROM SKSTAVY S JOIN
            ( SELECT S.kod, max(S.xx) KEEP (DENSE_RANK FIRST ORDER BY S.origdatum desc, S.xx desc) as xx
              FROM SKSTAVY S JOIN TOVARY T ON (T.xx=S.kod)
              WHERE %s
              GROUP BY S.kod
            ) X ON (S.xx=X.xx)
            ORDER BY S.kod""".formatted(filter);

        return db.queryForList(PurchaseModel.StockPrice.class, sql);
    }
}
