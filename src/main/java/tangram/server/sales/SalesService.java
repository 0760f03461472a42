package tangram.server.sales;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tangram.lib.spring.DB;
import tangram.server.product.ProductService;

@Service
public class SalesService {
    @Autowired
    private DB db;
    @Autowired
    private ProductService productService;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Returns null when the header is missing; rows are loaded only on request and are keyed by
     * the header id. productinfo loads the product into each row.
     */
    public SalesModel readSales(String id, boolean rows, boolean productinfo) {
        SalesModel.SalesHeader header = readSalesHeader(id);
        if(header == null) return null;
        SalesModel dodlist = new SalesModel();
        dodlist.header = header;
        if(rows){
            dodlist.rows = db.queryTableRows(SalesModel.SalesRow.class, id);
            if (productinfo) {
                for (var r : dodlist.rows) {
                    r.product = productService.findProductById(r.kod);
                }
            }
        }
        return dodlist;
    }

    public SalesModel.SalesHeader readSalesHeader(String id) {
        return db.queryTableById(SalesModel.SalesHeader.class, id);
    }

}
