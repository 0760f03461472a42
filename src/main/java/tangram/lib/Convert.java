/*
 * Static conversions that turn JDBC values, JSON maps and user text into strings, numbers,
 * booleans and java.time values, and that format numbers and dates as Slovak display text. Number
 * parsing goes through toBigDecimal with a default, so toLongOrNull, toLong and toInt differ only
 * in what they return for unreadable input. Text and JDBC dates all pass through toLocalDateTime,
 * and toLocalDate drops the time of day. parseRowToPOJO maps the row's column labels to indexes,
 * then fills each public field through toFieldType, which sends each value to one of these
 * converters.
 */
package tangram.lib;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tangram.lib.data.DataPOJO;
import tangram.lib.data.JSON;
import tangram.lib.db.DbUtils;

/**
 * Conversions between database, JSON and display values. Null-safe.
 */
public class Convert {

    /**
     * Display form with two-digit day and month; used only for output.
     */
    private static final DateTimeFormatter DDMMYYYY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter DMYHMS = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    /**
     * Parse form that accepts a one- or two-digit day and month.
     */
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("d.M.yyyy");
    /**
     * Hour may have one or two digits, and the seconds in brackets are optional.
     */
    private static final DateTimeFormatter DMY_HMS = DateTimeFormatter.ofPattern("d.M.yyyy H:mm[:ss]");


    /**
     * Utility class.
     */
    private Convert() {
    }

    /**
     * null -> "", numbers without exponent.
     */
    public static String toStr(Object value) {
        if (value == null) return "";
        // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 gives "1000" and not
        // "1E+3".
        if (value instanceof BigDecimal b) return b.toPlainString();
        return value.toString();
    }

    /**
     * null or text that is no number -> 0.
     */
    public static int toInt(Object value) {
        // Fractions are dropped by toLong, so "12,7" gives 12.
        return (int) toLong(value);
    }

    public static long toLong(Object value) {
        Long result = toLongOrNull(value);
        return result != null ? result : 0;
    }

    /**
     * A Number is narrowed directly, so a Double 3.9 gives 3. Other values are parsed with a null
     * default, so here unreadable text gives null and not 0.
     */
    public static Long toLongOrNull(Object value) {
        if (value instanceof Number n) return n.longValue();
        BigDecimal b = toBigDecimal(value, null);
        return b != null ? b.longValue() : null;
    }

    /**
     * null or text that is no number -> 0.
     */
    public static BigDecimal toBigDecimal(Object value) {
        return toBigDecimal(value, BigDecimal.ZERO);
    }

    public static BigDecimal toBigDecimal(Object value, BigDecimal defaultValue) {
        if (value == null) return defaultValue;
        // The same instance is returned, not a copy.
        if (value instanceof BigDecimal b) return b;
        try {
            // Trims and accepts a comma as the decimal mark, so " 12,5 " gives 12.5. Inner spaces
            // are not removed, so "1 528,70" fails and gives the default.
            return new BigDecimal(value.toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Oracle flag 'A', Boolean true or text "true" -> true.
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean b) return b;
        // "A" must match exactly, so "a" gives false, while "true" matches in any case.
        return value != null && ("A".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /**
     * Text yyyy-MM-dd or dd.MM.yyyy, or a JDBC / java.time value. Anything else -> null.
     */
    public static LocalDate toLocalDate(Object value) {
        LocalDateTime dateTime = toLocalDateTime(value);
        return dateTime != null ? dateTime.toLocalDate() : null;
    }

    public static LocalDate toLocalDate(Object value, LocalDate defaultValue) {
        LocalDate result = toLocalDate(value);
        return result != null ? result : defaultValue;
    }

    /**
     * Text yyyy-MM-dd[THH:mm[:ss]], yyyy-MM-dd HH:mm[:ss], dd.MM.yyyy [HH:mm[:ss]], or a JDBC / java.time
     * value; a date alone gives its midnight. Anything else -> null.
     */
    public static LocalDateTime toLocalDateTime(Object value) {
        if (value instanceof LocalDateTime t) return t;
        if (value instanceof LocalDate d) return d.atStartOfDay();
        // Timestamp and java.sql.Date extend java.util.Date, so they must be tested before the
        // java.util.Date case or they would take its branch.
        if (value instanceof Timestamp t) return t.toLocalDateTime();
        if (value instanceof java.sql.Date d) return d.toLocalDate().atStartOfDay();
        // Converts through Timestamp to the local date-time in the JVM's default time zone.
        if (value instanceof java.util.Date d) return new Timestamp(d.getTime()).toLocalDateTime();
        if (!(value instanceof String s) || s.isBlank()) return null;
        // A space between date and time becomes 'T', so "yyyy-MM-dd HH:mm" takes the ISO form that
        // LocalDateTime.parse expects.
        String text = s.trim().replace(' ', 'T');
        try {
            // One or two digits and then a dot select the Slovak day-first form, and everything
            // else is treated as ISO.
            if (text.matches("\\d{1,2}\\..*")) {
                // The 'T' added above is turned back into a space, because DMY_HMS expects a
                // space.
                return text.contains("T") ? LocalDateTime.parse(text.replace('T', ' '), DMY_HMS) : LocalDate.parse(text, DMY).atStartOfDay();
            }
            // Ten characters or fewer is a bare ISO date. A longer text must be an ISO date-time,
            // where the seconds are optional.
            return text.length() <= 10 ? LocalDate.parse(text).atStartOfDay() : LocalDateTime.parse(text);
        } catch (Exception e) {
            // Any text that fails to parse gives null rather than an exception.
            return null;
        }
    }

    /**
     * Minutes after midnight -> "HH:mm", 690 -> "11:30"; null -> null.
     */
    public static String toTimeMinutes(Integer minutes) {
        // plusMinutes wraps past midnight, so 1500 gives "01:00" and -30 gives "23:30". LocalTime
        // prints no seconds when they are zero.
        return minutes == null ? null : LocalTime.MIDNIGHT.plusMinutes(minutes).toString();
    }

    /**
     * "HH:mm" -> minutes after midnight, "11:30" -> 690; empty or invalid -> null.
     */
    public static Integer toTimeMinutes(String time) {
        try {
            // LocalTime.parse needs a two-digit hour, so "9:30" gives null. Seconds are cut by the
            // division, so "11:30:45" gives 690.
            return Str.isNullOrEmpty(time) ? null : LocalTime.parse(time.trim()).toSecondOfDay() / 60;
        } catch (Exception e) {
            return null;
        }
    }

    public static String formatDDMMYYYY(LocalDate date) {
        // An empty string for null, so the result can go straight into display text.
        return date == null ? "" : date.format(DDMMYYYY);
    }

    public static String formatDMYHMS(LocalDateTime dateTime) {
        return dateTime == null ? "" : dateTime.format(DMYHMS);
    }

    public static String formatDateISO(LocalDate date) {
        return date == null ? "" : date.toString();
    }

    /**
     * Slovak number text with 2 decimals, 1528.7 -> "1 528,70"; null -> "".
     */
    public static String formatNum2(BigDecimal value) {
        return formatNum(value, 2);
    }

    public static String formatNum3(BigDecimal value) {
        return formatNum(value, 3);
    }

    public static String formatInt(BigDecimal value) {
        return formatNum(value, 0);
    }

    /**
     * Each call builds a new DecimalFormat, which is not shared between threads.
     */
    private static String formatNum(BigDecimal value, int decimals) {
        if (value == null) return "";
        // The symbols start from the default locale, and both separators are then set, so the
        // output is the same on any locale.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator(',');
        // For 3 decimals the pattern is "#,##0.000", which groups thousands in threes.
        DecimalFormat format = new DecimalFormat(decimals > 0 ? "#,##0." + "0".repeat(decimals) : "#,##0", symbols);
        // The value is rounded HALF_UP first, because DecimalFormat rounds HALF_EVEN by default.
        // So 2.345 gives "2,35" at 2 decimals, and 1528.5 gives "1 529" at 0 decimals.
        return format.format(value.setScale(decimals, RoundingMode.HALF_UP));
    }

    /**
     * Number padded with zeros to size digits, (42, 8) -> "00000042".
     */
    public static String formatLongZero(long value, int size) {
        // A longer number is not cut, so (123456, 3) gives "123456". The sign counts toward the
        // width, so (-42, 5) gives "-0042".
        return String.format("%0" + size + "d", value);
    }

    public static String bytesToHex(byte[] bytes) {
        // Two uppercase hex digits per byte with no separator, so the bytes 0x0A and 0xFF give
        // "0AFF".
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    /**
     * Current row -> new object of the class: each public field takes the column named by its
     * {@code @Schema(pattern)}, or else by its name, case-insensitive; a field timestamp without a column
     * takes nvl(xud, xid), a field xAttr each column x_name under name; then afterLoad() of a DataPOJO.
     */
    public static <T> T parseRowToPOJO(ResultSet rs, Class<T> resultClass) {
        try {
            ResultSetMetaData meta = rs.getMetaData();
            Map<String, Integer> columns = new HashMap<>();
            // The loop runs backwards, so when two columns share a label the first column's index
            // is the one kept.
            for (int i = meta.getColumnCount(); i >= 1; i--) {
                columns.put(meta.getColumnLabel(i).toLowerCase(), i);
            }
            // The class needs a no-argument constructor that this code can call. Otherwise the
            // failure is wrapped below.
            T result = resultClass.getDeclaredConstructor().newInstance();
            // getFields returns public fields only, inherited ones included.
            for (Field field : resultClass.getFields()) {
                Integer index = columns.get(columnName(field).toLowerCase());
                if (index != null) {
                    field.set(result, toFieldType(rs.getObject(index), field.getType()));
                } else if (field.getName().equals("timestamp")) {
                    // The change time xud is preferred, and the insert time xid is used when xud
                    // is absent or null. Neither column gives null, which toFieldType then
                    // converts.
                    Object changed = columns.containsKey("xud") ? rs.getObject(columns.get("xud")) : null;
                    if (changed == null && columns.containsKey("xid")) changed = rs.getObject(columns.get("xid"));
                    field.set(result, toFieldType(changed, field.getType()));
                } else if (field.getName().equals("xAttr")) {
                    Map<String, Object> attributes = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        String column = meta.getColumnLabel(i).toLowerCase();
                        if (column.startsWith("x_")) attributes.put(column.substring(2), rs.getObject(i));
                    }
                    field.set(result, attributes);
                }
            }
            // afterLoad runs only once every field is set, so it can derive values from them.
            if (result instanceof DataPOJO pojo) pojo.afterLoad();
            return result;
        } catch (Exception e) {
            // SQL, reflection and field-type errors all surface as one unchecked exception that
            // names the target class.
            throw new RuntimeException("Row to " + resultClass.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Current row as a list of values, dates as java.time (see DbUtils.rowToList).
     */
    public static List<?> parseRowToList(ResultSet rs) {
        return DbUtils.rowToList(rs);
    }

    /**
     * Map with the JSON names of the class -> new object of the class.
     */
    public static <T> T parseMapToPOJO(Map<String, Object> data, Class<T> resultClass) {
        // Keys unknown to the class are ignored, because the shared mapper does not fail on them.
        return JSON.convert(data, resultClass);
    }

    /**
     * Column of a field: its {@code @Schema(pattern)}, else its name.
     */
    public static String columnName(Field field) {
        String pattern = Sys.annotationSchemaDb(field);
        // A null or empty pattern falls back to the field name.
        return Str.isNonEmpty(pattern) ? pattern : field.getName();
    }

    private static Object toFieldType(Object value, Class<?> type) {
        // String and boolean are handled before the null check. So null stays null for a String,
        // and gives false for both boolean and Boolean.
        if (type == String.class) return value == null ? null : toStr(value);
        if (type == boolean.class || type == Boolean.class) return toBoolean(value);
        // A null for a primitive int or long is converted again as the number 0, giving 0. A null
        // for a reference type stays null.
        if (value == null) return type.isPrimitive() ? toFieldType(0, type) : null;
        if (type == Integer.class || type == int.class) return toInt(value);
        if (type == Long.class || type == long.class) return toLong(value);
        if (type == BigDecimal.class) return toBigDecimal(value);
        if (type == LocalDate.class) return toLocalDate(value);
        if (type == LocalDateTime.class) return toLocalDateTime(value);
        // Any other type keeps the value only if it already has that type, and gets null
        // otherwise.
        return type.isInstance(value) ? value : null;
    }

}
