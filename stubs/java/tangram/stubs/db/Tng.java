package tangram.stubs.db;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

import tangram.lib.db.DbUtils;

// Stands in for the ERP's PL/SQL package TNG (TEST, PriceCalc) as H2 functions; FirmaXX is DbUtils.firmaXX.
// H2 reads OUT parameter N of a call from column N of the returned result set.
public class Tng {

    // TEST(pKod, out): out = pKod turned around
    public static ResultSet test(Connection con, String pKod, String out) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("PKOD", Types.VARCHAR, 0, 0);
        rs.addColumn("OUT", Types.VARCHAR, 0, 0);
        if (!isColumnList(con)) rs.addRow(pKod, pKod == null ? null : new StringBuilder(pKod).reverse().toString());
        return rs;
    }

    // Price of kod in censkup valid on datum (action B before base A) and its discount by zl_typ;
    // the customer's discount is that of its group for the product's group where SKZLAV holds one.
    public static ResultSet priceCalc(Connection con, String kod, String censkup, Date datum, String predajna,
            String firma, String pobocka, BigDecimal zlDoklad, BigDecimal mn, String cfgZlBal,
            String xx, BigDecimal cmCena, BigDecimal cdCena, BigDecimal zriadok, BigDecimal zlava) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        for (int i = 1; i <= 9; i++) rs.addColumn("P" + i, Types.VARCHAR, 0, 0);
        rs.addColumn("XX", Types.VARCHAR, 0, 0);
        for (String name : new String[]{"CM_CENA", "CD_CENA", "ZRIADOK", "ZLAVA"}) rs.addColumn(name, Types.DECIMAL, 0, 0);
        if (isColumnList(con)) return rs;
        Object[] row = new Object[14];
        try (PreparedStatement ps = con.prepareStatement("SELECT xx, cm_bdph, cm_sdph, zl_typ, zl_t FROM TOVCENY "
                + "WHERE kod=? and censkup=? and typceny in ('A','B') and datum_od<=? and datum_do>=? ORDER BY typceny desc, datum_od desc, xx desc")) {
            ps.setString(1, kod);
            ps.setString(2, censkup);
            ps.setDate(3, datum);
            ps.setDate(4, datum);
            ResultSet r = ps.executeQuery();
            if (r.next()) {
                BigDecimal t = nvl(r.getBigDecimal("zl_t")), d = nvl(groupDiscount(con, kod, firma, pobocka, zlDoklad));
                String typ = r.getString("zl_typ") == null ? "A" : r.getString("zl_typ");
                BigDecimal zl = switch (typ) {
                    case "B" -> t;
                    case "C" -> t.add(d);
                    case "D" -> d;
                    case "E" -> BigDecimal.ONE.subtract(keep(t).multiply(keep(d))).movePointRight(2);
                    case "F" -> t.max(d);
                    default -> BigDecimal.ZERO;
                };
                row[9] = r.getString("xx");
                row[10] = nvl(r.getBigDecimal("cm_bdph")).multiply(keep(zl)).setScale(5, RoundingMode.HALF_UP);
                row[11] = nvl(r.getBigDecimal("cm_sdph")).multiply(keep(zl)).setScale(2, RoundingMode.HALF_UP);
                row[12] = typ.matches("[BCEF]") ? t : BigDecimal.ZERO;
                row[13] = zl;
            }
        }
        rs.addRow(row);
        return rs;
    }

    // Discount of SKZLAV for the product's druh and the customer's odbskup, else zlDoklad.
    private static BigDecimal groupDiscount(Connection con, String kod, String firma, String pobocka, BigDecimal zlDoklad) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT Z.zlava FROM SKZLAV Z JOIN TOVARY T ON (T.druh=Z.druh) "
                + "JOIN FIRMY F ON (F.odbskup=Z.odbskup) WHERE T.xx=? and F.xx=?")) {
            ps.setString(1, kod);
            ps.setString(2, DbUtils.firmaXX(firma, pobocka));
            ResultSet r = ps.executeQuery();
            return r.next() ? r.getBigDecimal(1) : zlDoklad;
        }
    }

    // 1 - percent/100
    private static BigDecimal keep(BigDecimal percent) {
        return BigDecimal.ONE.subtract(percent.movePointLeft(2));
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    // H2 calls a function once at prepare time only to learn its result columns.
    private static boolean isColumnList(Connection con) throws SQLException {
        return con.getMetaData().getURL().equals("jdbc:columnlist:connection");
    }
}
