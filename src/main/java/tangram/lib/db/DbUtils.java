package tangram.lib.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import tangram.lib.Str;

/**
 * Database conventions: 16-character ids, customer id firma[.pobocka], Oracle flags 'A'/null.
 */
public class DbUtils {

    /**
     * Starts at a random value, so separate processes start at different counter values.
     */
    private static final AtomicLong counter = new AtomicLong(ThreadLocalRandom.current().nextLong());

    private DbUtils() {
    }

    /**
     * New unique ID: 11 hex digits of the time in milliseconds and 5 of a running counter.
     */
    public static String createXX() {
        // 16 characters, ordered by time across milliseconds. The mask keeps 20 bits, so the
        // counter part wraps after 1048576 ids, 0x100000 -> "00000".
        return String.format("%011X%05X", System.currentTimeMillis(), counter.getAndIncrement() & 0xFFFFF);
    }

    /**
     * Customer ID: firma, or firma.pobocka when pobocka is not empty.
     */
    public static String firmaXX(String firma, String pobocka) {
        return Str.isNullOrEmpty(pobocka) ? firma : firma + "." + pobocka;
    }

    /**
     * firma part of the customer ID "firma.pobocka".
     */
    public static String firmaFirma(String id) {
        if (id == null) return null;
        int dot = id.indexOf('.');
        // Split at the first dot, "A.B.C" -> firma "A".
        return dot < 0 ? id : id.substring(0, dot);
    }

    /**
     * pobocka part of the customer ID "firma.pobocka", null when there is none.
     */
    public static String firmaPobocka(String id) {
        if (id == null) return null;
        int dot = id.indexOf('.');
        // "A.B.C" gives "B.C", and "A." gives "", not null.
        return dot < 0 ? null : id.substring(dot + 1);
    }

    public static String aliasColumn(String alias, String column) {
        return Str.isNullOrEmpty(alias) ? column : alias + "." + column;
    }

    public static String booleanToOracle(boolean value) {
        // false is stored as null, because the flag column holds 'A' or null.
        return value ? "A" : null;
    }

    /**
     * Current row as column name -> value, values as JDBC returns them.
     */
    public static Map<String, Object> rowToMap(ResultSet rs) {
        try {
            ResultSetMetaData meta = rs.getMetaData();
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // With duplicate labels the later value replaces the earlier one, which keeps its
                // position.
                row.put(meta.getColumnLabel(i), rs.getObject(i));
            }
            return row;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Current row as a list of values; DATE and TIMESTAMP become LocalDate (at midnight) or LocalDateTime,
     * as in DataBuffer.
     */
    public static ArrayList<Object> rowToList(ResultSet rs) {
        try {
            ArrayList<Object> row = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                Object value = rs.getObject(i);
                if (value instanceof java.sql.Date d) value = d.toLocalDate();
                // A timestamp at exactly midnight becomes a LocalDate. Only whole seconds are
                // checked, so 00:00:00.5 also becomes a date.
                if (value instanceof Timestamp t) value = t.toLocalDateTime().toLocalTime().toSecondOfDay() > 0 ? t.toLocalDateTime() : t.toLocalDateTime().toLocalDate();
                row.add(value);
            }
            return row;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
