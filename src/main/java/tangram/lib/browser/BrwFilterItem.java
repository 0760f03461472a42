/*
 * Describes one browser filter condition as a field id, an operator and a list of string values.
 * Static builders encode common conditions into that shape: dates become ISO text, a lower bound
 * becomes BETWEEN with an empty upper value, and boolean tests become null checks.
 */
package tangram.lib.browser;

import java.time.LocalDate;
import java.util.List;

import tangram.lib.Convert;

public class BrwFilterItem {
    public enum Operator {
        EQ, SUBSTR, BETWEEN, IN, ISNULL, ISNOTNULL,
    }

    public String id;
    public Operator operator;
    public List<String> values;

    public BrwFilterItem() {
    }

    /**
     * The list is stored as given, not copied.
     */
    public BrwFilterItem(String id, Operator operator, List<String> values) {
        this.id = id;
        this.operator = operator;
        this.values = values;
    }

    public BrwFilterItem(String id, Operator operator, String value) {
        this.id = id;
        this.operator = operator;
        // List.of rejects null, so value must not be null, and the stored list is immutable.
        this.values = List.of(value);
    }

    @Override
    public String toString() {
        return this.id + " " + operator + " " + values;
    }

    //region BUILDERS

    public static BrwFilterItem eq(String fieldId, String value) {
        return new BrwFilterItem(fieldId, Operator.EQ, value);
    }

    public static BrwFilterItem eq(String fieldId, LocalDate value) {
        return new BrwFilterItem(fieldId, Operator.EQ, Convert.formatDateISO(value));
    }

    public static BrwFilterItem gte(String fieldId, LocalDate value) {
        // Greater-or-equal is written as BETWEEN with an empty second value as the upper bound.
        return new BrwFilterItem(fieldId, Operator.BETWEEN, List.of(Convert.formatDateISO(value), ""));
    }

    /**
     * True maps to a non-null test; the single empty value only fills the list.
     */
    public static BrwFilterItem isTrue(String fieldId) {
        return new BrwFilterItem(fieldId, Operator.ISNOTNULL, "");
    }

    public static BrwFilterItem isFalse(String fieldId) {
        return new BrwFilterItem(fieldId, Operator.ISNULL, "");
    }

    //endregion

}
