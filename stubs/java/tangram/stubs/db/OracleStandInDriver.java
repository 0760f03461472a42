package tangram.stubs.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Stands in for the Oracle JDBC driver: hands jdbc:oracle-h2:<rest> on to H2 as jdbc:h2:<rest>,
// rewrites the Oracle SQL that H2 cannot run and registers TO_NUMBER and the package TNG.
public class OracleStandInDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle-h2:";
    private static final Pattern KEEP = Pattern.compile(
            "max\\s*\\(([^()]+)\\)\\s*KEEP\\s*\\(\\s*DENSE_RANK\\s+(FIRST|LAST)\\s+ORDER\\s+BY\\s+([^()]+)\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern POSIX = Pattern.compile("\\[:(\\w+):]");
    private static final Pattern TRUNC_MM = Pattern.compile("trunc\\s*\\(([^(),]+),\\s*'MM'\\s*\\)", Pattern.CASE_INSENSITIVE);

    static {
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Connection con = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()), info);
        try (Statement st = con.createStatement()) {
            st.execute("CREATE ALIAS IF NOT EXISTS TO_NUMBER FOR \"tangram.stubs.db.OracleStandInDriver.toNumber\"");
            st.execute("CREATE SCHEMA IF NOT EXISTS TNG");
            st.execute("CREATE ALIAS IF NOT EXISTS TNG.FirmaXX FOR \"tangram.lib.db.DbUtils.firmaXX\"");
            st.execute("CREATE ALIAS IF NOT EXISTS TNG.TEST FOR \"tangram.stubs.db.Tng.test\"");
            st.execute("CREATE ALIAS IF NOT EXISTS TNG.PriceCalc FOR \"tangram.stubs.db.Tng.priceCalc\"");
        }
        return wrap(con, Connection.class);
    }

    // Statements get their SQL rewritten; statements made by createStatement and prepareCall are wrapped
    // too. A call answers its OUT parameters as Oracle does: execute() gives no result set, so callers
    // (Spring's JdbcTemplate.call) read them from the call instead of consuming H2's result row first.
    @SuppressWarnings("unchecked")
    private static <T> T wrap(T target, Class<T> type) {
        return (T) Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            if (args != null && args[0] instanceof String sql && (name.startsWith("prepare")
                    || name.startsWith("execute") || name.equals("nativeSQL") || name.equals("addBatch")))
                args[0] = rewrite(sql);
            try {
                Object result = method.invoke(target, args);
                if (target instanceof CallableStatement && name.equals("execute")) return false;
                if (name.equals("prepareCall")) return wrap((CallableStatement) result, CallableStatement.class);
                return name.equals("createStatement") ? wrap((Statement) result, Statement.class) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    static String rewrite(String sql) {
        // max(X) KEEP (DENSE_RANK FIRST|LAST ORDER BY ...): first element of X ordered by the keys
        // (inverted for LAST, Oracle's null order made explicit), then by X descending.
        Matcher m = KEEP.matcher(sql);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            boolean last = m.group(2).equalsIgnoreCase("LAST");
            StringBuilder order = new StringBuilder();
            for (String key : m.group(3).split(",")) {
                String[] part = key.trim().split("\\s+");
                boolean desc = (part.length > 1 && part[1].equalsIgnoreCase("DESC")) != last;
                order.append(part[0]).append(desc ? " DESC NULLS FIRST, " : " ASC NULLS LAST, ");
            }
            String x = m.group(1).trim();
            m.appendReplacement(sb, Matcher.quoteReplacement("ARRAY_AGG(" + x + " ORDER BY " + order + x + " DESC NULLS LAST)[1]"));
        }
        sql = m.appendTail(sb).toString();
        // regexp POSIX class [:digit:] -> Java \p{Digit}
        sql = POSIX.matcher(sql).replaceAll(r -> Matcher.quoteReplacement("\\p{"
                + (r.group(1).equals("xdigit") ? "XDigit" : r.group(1).substring(0, 1).toUpperCase() + r.group(1).substring(1)) + "}"));
        // trunc(d,'MM') -> first day of the month
        return TRUNC_MM.matcher(sql).replaceAll("DATE_TRUNC('MONTH', $1)");
    }

    public static BigDecimal toNumber(String value) {
        return value == null ? null : new BigDecimal(value.trim());
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // This always reports version 1.0, unlike Oracle's driver, which reports its own release
        // numbers.
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        // This reports false, unlike Oracle's driver, which reports itself JDBC compliant.
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("tangram.stubs.db");
    }
}
