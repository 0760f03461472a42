package tangram.lib.db;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.springframework.jdbc.support.rowset.SqlRowSetMetaData;

import tangram.lib.Convert;
import tangram.lib.TException;
import tangram.lib.data.DataPOJO;

/**
 * Columns of one database table, read from its result-set metadata; builds parameterised INSERT and
 * UPDATE statements that write only the columns the table has.
 */
public class Table {

    private final String tableName;
    private final Map<String, Integer> columns = new LinkedHashMap<>();

    public Table(String tableName, SqlRowSetMetaData meta) {
        this.tableName = tableName;
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            // Names are lowercased, as in Fields, so lookups by name match.
            columns.put(meta.getColumnName(i).toLowerCase(), meta.getColumnType(i));
        }
    }

    @Override
    public String toString() {
        return tableName + " " + columns.keySet();
    }

    public boolean hasXX() {
        return hasColumn("xx");
    }

    public boolean hasXIO() {
        return hasColumn("xio");
    }

    public boolean hasXUO() {
        return hasColumn("xuo");
    }

    /**
     * Public fields of the object that are not null, each in the column of its {@code @Schema(pattern)}
     * or its name; the entries of a field xAttr in their x_ columns.
     */
    public Fields createFieldsFromPOJO(DataPOJO data) {
        Fields fields = new Fields();
        // The order of getFields is set by the JVM. The column order follows it, and names and
        // values stay aligned.
        for (Field field : data.getClass().getFields()) {
            try {
                Object value = field.get(data);
                // Null fields are skipped, so an update built from an object never sets a column
                // to null.
                if (value instanceof Map<?, ?> attributes && field.getName().equals("xAttr")) addAttributes(fields, attributes);
                else if (value != null) fields.addForTable(this, Convert.columnName(field), value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return fields;
    }

    /**
     * Map keys are column names.
     */
    public Fields createFieldsFromMap(Map<String, Object> data) {
        Fields fields = new Fields();
        // Unlike an object, null values are kept here and set the column to null; keys the table
        // lacks are skipped.
        data.forEach((column, value) -> fields.addForTable(this, column, value));
        return fields;
    }

    /**
     * Map keys are the JSON names of the model; a key that names a field goes to that field's column, any
     * other key is taken as a column name; the entries of xAttr go to their x_ columns.
     */
    public <T> Fields createFieldsFromMap(Map<String, Object> data, Class<T> model) {
        Fields fields = new Fields();
        data.forEach((key, value) -> {
            // The xAttr key matches in any case, but only when its value is a map.
            if (value instanceof Map<?, ?> attributes && key.equalsIgnoreCase("xAttr")) {
                addAttributes(fields, attributes);
                return;
            }
            String column = key;
            for (Field field : model.getFields()) {
                // Compared case-insensitively; when several fields match, the last one wins.
                if (field.getName().equalsIgnoreCase(key)) column = Convert.columnName(field);
            }
            fields.addForTable(this, column, value);
        });
        return fields;
    }

    /**
     * User-defined attributes: each entry goes to the column x_ + its key.
     */
    private void addAttributes(Fields fields, Map<?, ?> attributes) {
        // The key is lowercased in addForTable.
        attributes.forEach((name, value) -> fields.addForTable(this, "x_" + name, value));
    }

    public String createInsert(Fields fields) throws TException {
        // An INSERT with no columns would be invalid SQL.
        if (fields.getNames().isEmpty()) throw new TException("No values for table " + tableName);
        StringJoiner names = new StringJoiner(", ");
        StringJoiner params = new StringJoiner(", ");
        fields.getNames().forEach(name -> {
            names.add(name);
            params.add("?");
        });
        return "INSERT INTO " + tableName + " (" + names + ") VALUES (" + params + ")";
    }

    /**
     * The row's ID is added to the fields as the last parameter. Without fields only the ID is set, so the
     * count still tells whether the row exists.
     */
    public String createUpdate(String id, Fields fields) {
        StringJoiner set = new StringJoiner(", ");
        // A SET list cannot be empty; xx=xx changes nothing but still counts the matched row.
        set.setEmptyValue("xx=xx");
        fields.getNames().forEach(name -> set.add(name + "=?"));
        // The ID is appended to fields, so each Fields object may go to createUpdate only once.
        fields.addKey(id, Types.VARCHAR);
        return "UPDATE " + tableName + " SET " + set + " WHERE xx=?";
    }

    boolean hasColumn(String column) {
        return columns.containsKey(column);
    }

    int getSqlType(String column) {
        // Unboxing requires the column to exist; callers test hasColumn first.
        return columns.get(column);
    }

    /**
     * Booleans become Oracle flags, text for a date column a date.
     */
    Object convertValue(String column, Object value) {
        if (value instanceof Boolean b) return DbUtils.booleanToOracle(b);
        int type = getSqlType(column);
        // Text for a date column becomes a LocalDateTime; text that does not parse becomes null.
        if (value instanceof String && (type == Types.DATE || type == Types.TIMESTAMP)) return Convert.toLocalDateTime(value);
        return value;
    }
}
