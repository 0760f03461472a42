package tangram.lib.db;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import tangram.lib.Str;

/**
 * Builder of an SQL condition. Values are written into the text as SQL literals (quotes doubled), and a
 * null or empty value or column adds no condition, so optional filters can be chained.
 */
public class Filter {

    /**
     * Whole seconds only; any fraction of a second is dropped.
     */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ArrayList<String> conditions = new ArrayList<>();
    /**
     * Once set, the mode stays OR.
     */
    private boolean modeOr = false;

    /**
     * Conditions are joined by OR instead of AND.
     */
    public Filter setModeOr() {
        modeOr = true;
        return this;
    }

    public Filter add(String condition) {
        if (Str.isNonEmpty(condition)) conditions.add(condition);
        return this;
    }

    public Filter addIf(boolean add, String condition) {
        return add ? add(condition) : this;
    }

    public Filter equal(String column, String value) {
        return Str.isNullOrEmpty(value) ? this : addColumn(column, "=" + literal(value));
    }

    public Filter equal(String column, LocalDate value) {
        return value == null ? this : addColumn(column, "=" + literal(value));
    }

    /**
     * Boolean true means the Oracle flag 'A', false an empty flag.
     */
    public Filter equal(String column, Object value) {
        // true compares with 'A'. false tests for null, since false is stored as null.
        if (value instanceof Boolean b) return b ? equal(column, "A") : isNull(column);
        return value == null || "".equals(value) ? this : addColumn(column, "=" + literal(value));
    }

    /**
     * Customer ID "firma.pobocka" over the columns firma and pobocka of the alias.
     */
    public Filter equalCustomer(String alias, String customerId) {
        if (Str.isNullOrEmpty(customerId)) return this;
        equal(DbUtils.aliasColumn(alias, "firma"), DbUtils.firmaFirma(customerId));
        String pobocka = DbUtils.firmaPobocka(customerId);
        // Without pobocka the row must have an empty pobocka, so firma alone matches the main row,
        // not its branches.
        return Str.isNullOrEmpty(pobocka) ? isNull(DbUtils.aliasColumn(alias, "pobocka")) : equal(DbUtils.aliasColumn(alias, "pobocka"), pobocka);
    }

    public Filter in(String column, String[] values) {
        return values == null ? this : in(column, Arrays.asList(values));
    }

    public Filter in(String column, Collection<?> values) {
        // An empty collection adds no condition, not a list matching nothing.
        if (values == null || values.isEmpty()) return this;
        StringJoiner list = new StringJoiner(",", " in (", ")");
        values.forEach(v -> list.add(literal(v)));
        return addColumn(column, list.toString());
    }

    public Filter isNull(String column) {
        return addColumn(column, " is null");
    }

    public Filter isNotNull(String column) {
        return addColumn(column, " is not null");
    }

    /**
     * Column contains the text, case-insensitive.
     */
    public Filter quick(String column, String text) {
        if (Str.isNullOrEmpty(text) || Str.isNullOrEmpty(column)) return this;
        return add("upper(" + column + ") like " + literal("%" + text.toUpperCase() + "%"));
    }

    /**
     * Any of the columns contains the text.
     */
    public Filter search(String text, List<String> columns) {
        // With no columns the OR group is "", which add skips.
        if (Str.isNullOrEmpty(text) || columns == null) return this;
        Filter any = new Filter().setModeOr();
        columns.forEach(column -> any.quick(column, text));
        // Combined with other conditions, the OR group is wrapped in parentheses.
        return add(any.getFilter());
    }

    public Filter search(String text, String[] columns) {
        return search(text, Arrays.asList(columns));
    }

    /**
     * Date from..to, both days included; a null bound is left open.
     */
    public Filter dateBetween(String column, LocalDate from, LocalDate to) {
        return dateGTE(column, from).dateLTE(column, to);
    }

    public Filter dateGTE(String column, LocalDate date) {
        return date == null ? this : addColumn(column, ">=" + literal(date));
    }

    /**
     * Up to the end of the day, so a date with a time of day is included too.
     */
    public Filter dateLTE(String column, LocalDate date) {
        // Compares with the next day, exclusive, so a time late on the last day still matches.
        return date == null ? this : addColumn(column, "<" + literal(date.plusDays(1)));
    }

    public Filter timestampBetween(String column, LocalDateTime from, LocalDateTime to) {
        // Both timestamp bounds are inclusive.
        if (from != null) addColumn(column, ">=" + literal(from));
        return to == null ? this : addColumn(column, "<=" + literal(to));
    }

    public Filter numberBetween(String column, BigDecimal from, BigDecimal to) {
        // Both bounds are inclusive; a null bound is left open.
        if (from != null) addColumn(column, ">=" + literal(from));
        return to == null ? this : addColumn(column, "<=" + literal(to));
    }

    /**
     * Rows of the alias inserted or changed, nvl(xud, xid), within the last hours and minutes; 0 and 0 add
     * no condition.
     */
    public Filter changed(String alias, int hours, int minutes) {
        String column = "nvl(" + DbUtils.aliasColumn(alias, "xud") + "," + DbUtils.aliasColumn(alias, "xid") + ")";
        // (1, 30) -> 90 minutes. A total of zero or less adds nothing.
        return changedCustom(column, hours * 60 + minutes);
    }

    public Filter changedCustom(String column, int minutes) {
        return minutes <= 0 ? this : addColumn(column, " > (sysdate - interval '%d' minute)".formatted(minutes));
    }

    /**
     * The condition without WHERE, "" when empty.
     */
    public String getFilter() {
        // A single condition is returned bare; no conditions give "".
        if (conditions.size() == 1) return conditions.getFirst();
        StringJoiner result = new StringJoiner(modeOr ? " or " : " and ");
        // Each condition is parenthesised, so an and or an or inside it keeps its meaning.
        conditions.forEach(c -> result.add("(" + c + ")"));
        return result.toString();
    }

    @Override
    public String toString() {
        return getFilter();
    }

    /**
     * " WHERE condition " or " " when empty, so "ORDER BY" can follow directly.
     */
    public String getWhere() {
        return where(getFilter());
    }

    public static String where(String filter) {
        // The spaces around it let the result be pasted between other SQL parts.
        return Str.isNullOrEmpty(filter) ? " " : " WHERE " + filter + " ";
    }

    private Filter addColumn(String column, String condition) {
        return Str.isNullOrEmpty(column) ? this : add(column + condition);
    }

    private static String literal(Object value) {
        // DATE and TIMESTAMP literals; text has its quotes doubled, it's -> 'it''s'.
        if (value instanceof LocalDate d) return "DATE '" + d + "'";
        if (value instanceof LocalDateTime t) return "TIMESTAMP '" + t.format(TIMESTAMP) + "'";
        // Plain notation, since an exponent is not wanted in the SQL text.
        if (value instanceof BigDecimal b) return b.toPlainString();
        if (value instanceof Number) return value.toString();
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
