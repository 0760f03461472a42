/*
 * Computes product prices by calling the stored procedure TNG.PriceCalc through JDBC and merging
 * its outputs into a ProductModel.PriceCalc row loaded by the id the procedure returns.
 * calcCustomerPrice builds the procedure's parameters from a customer's FIRMY record and passes
 * them to calc. calcCustomerPriceAll repeats that for each product and substitutes an entry
 * holding only the product code when no price comes back. calc opens and closes its own connection
 * per call.
 */
package tangram.server.product;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import tangram.lib.Convert;
import tangram.lib.Str;
import tangram.lib.data.DataBuffer;
import tangram.lib.db.DbUtils;
import tangram.lib.spring.DB;

@Service
public class PriceService {
    
    public PriceService(DB db) {
        this.db = db;
    }
    
    private final DB db;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    public static class PriceCalcPrm {
        public String pKod;
        public String pCenskup;
        public LocalDate pDatum; 
        public String pPredajna; 
        public String pFirma; 
        public String pPobocka;
        public BigDecimal pZlDoklad;
        public BigDecimal pMn;
        public String pCfgZlBal;

        @Override
        public String toString() {
            return String.format("Kod=%s, Censkup=%s, Datum=%s",
                pKod, pCenskup, Convert.formatDDMMYYYY(pDatum));
        }
        
        /**
         * Replaces each null field with a default so no null reaches the procedure: empty strings
         * for the text codes, "001" for pCenskup, today's date, zero for pZlDoklad and one for
         * pMn.
         */
        public void normalize() {
            if (pKod == null) {
                pKod = "";
            }
            if (pCenskup == null) {
                pCenskup = "001";
            }
            if (pDatum == null) {
                pDatum = LocalDate.now();
            }
            if (pPredajna == null) {
                pPredajna = "";
            }
            if (pFirma == null) {
                pFirma = "";
            }
            if (pPobocka == null) {
                pPobocka = "";
            }
            if (pZlDoklad == null) {
                pZlDoklad = BigDecimal.ZERO;
            }
            if (pMn == null) {
                pMn = BigDecimal.ONE;
            }
            if (pCfgZlBal == null) {
                pCfgZlBal = "";
            }
        }
    }
    
    public ProductModel.PriceCalc calc(PriceCalcPrm prm) {
        // Must run before binding, because Date.valueOf throws on a null pDatum; it also changes
        // the caller's object in place.
        prm.normalize();
        Connection con = null;
        try {
            con = db.getConnection();
            // Placeholders 1 to 9 are inputs bound below and 10 to 14 are outputs registered
            // before execute, so their order has to match the procedure's parameter list.
            CallableStatement cs = con.prepareCall("call TNG.PriceCalc(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            cs.setString(1, prm.pKod);
            cs.setString(2, prm.pCenskup);
            cs.setDate(3, Date.valueOf(prm.pDatum));
            cs.setString(4, prm.pPredajna);
            cs.setString(5, prm.pFirma);
            cs.setString(6, prm.pPobocka);
            cs.setBigDecimal(7, prm.pZlDoklad);
            cs.setBigDecimal(8, prm.pMn);
            cs.setString(9, prm.pCfgZlBal);
            cs.registerOutParameter(10, Types.VARCHAR);
            cs.registerOutParameter(11, Types.NUMERIC);
            cs.registerOutParameter(12, Types.NUMERIC);
            cs.registerOutParameter(13, Types.NUMERIC);
            cs.registerOutParameter(14, Types.NUMERIC);
            cs.execute();
            // Output 10 is the id of the row to load; a null or empty id means no price and yields
            // null.
            String xx = cs.getString(10);
            if (Str.isNullOrEmpty(xx)) {
                return null;
            }
            // The loaded row is then overwritten with the four numeric outputs 11 to 14 read from
            // the same statement; any exception here, including one from the lookup, ends in the
            // catch below.
            ProductModel.PriceCalc price = db.queryTableById(ProductModel.PriceCalc.class, xx);
            price.id = xx;
            price.cm_cena = cs.getBigDecimal(11);
            price.cd_cena = cs.getBigDecimal(12);
            price.zriadok = cs.getBigDecimal(13);
            price.zlava = cs.getBigDecimal(14);
            
            logger.debug("PRICE CALCULATED = " + price);
            
            return price;
        } catch (Exception e) {
            logger.error("Calling SQL procedure TNG.PriceCalc", e);
            return null;
        } finally {
            // The connection is closed on every path; a failure while closing is only logged and
            // does not change the returned value.
            try {
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) {
                logger.error("Closing SQL connection", e);
            }
        }
    }

    public ProductModel.PriceCalc calcCustomerPrice(String productId, String customerId) {
        DataBuffer data = db.queryFirstTable("FIRMY", customerId);

        PriceCalcPrm prm = new PriceCalcPrm();
        prm.pKod = productId;
        // Missing values fall back to "001" for the price group and "0" for xp.
        prm.pCenskup = data.getString("censkup", "001");
        prm.pPredajna = data.getString("xp", "0");
        prm.pFirma = DbUtils.firmaFirma(customerId);
        prm.pPobocka = DbUtils.firmaPobocka(customerId);
        // If this comes back null, normalize in calc replaces it with zero.
        prm.pZlDoklad = data.getBigDecimal("zlava");
        prm.pMn = BigDecimal.ONE;
        prm.pCfgZlBal = "T";

        return calc(prm);
    }
    
    public List<ProductModel.PriceCalc> calcCustomerPriceAll(List<String> productList, String customerId) {
        
        ArrayList<ProductModel.PriceCalc> result = new ArrayList<>();
        // The result has one entry per input product in input order, so a list of three codes
        // always returns three entries even when every calc returns null.
        for (String product : productList) {
            ProductModel.PriceCalc price = calcCustomerPrice(product, customerId);
            if (price != null) {
                logger.debug("CALCULATE PRICE " + product + price.toString());
            } else {
                price = new ProductModel.PriceCalc();
                price.kod = product;
                logger.debug("CALCULATE PRICE " + product + " NOT FOUND");
            }
            result.add(price);
            
        }
        return result;
    }

}
