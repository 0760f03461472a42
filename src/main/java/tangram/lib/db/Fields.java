package tangram.lib.db;

import java.util.ArrayList;

/**
 * Column values of one insert or update, in order, with the SQL types of the table's columns.
 */
public class Fields {

    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<Object> values = new ArrayList<>();
    private final ArrayList<Integer> sqlTypes = new ArrayList<>();

    /**
     * Adds the value when the table has the column; a column that is already there is not added again.
     */
    public void addForTable(Table table, String column, Object value) {
        String name = column.toLowerCase();
        // Names are lowercased. A column the table lacks is skipped, and a repeated column keeps
        // its first value.
        if (!table.hasColumn(name) || containsField(name)) return;
        names.add(name);
        // The three lists stay parallel, with one index per column.
        values.add(table.convertValue(name, value));
        sqlTypes.add(table.getSqlType(name));
    }

    public boolean containsField(String name) {
        return names.contains(name.toLowerCase());
    }

    public Object getValue(String name) {
        int index = names.indexOf(name.toLowerCase());
        return index < 0 ? null : values.get(index);
    }

    public Object[] getValues() {
        // Same order as the ? placeholders built from getNames.
        return values.toArray();
    }

    public int[] getSqlTypes() {
        return sqlTypes.stream().mapToInt(Integer::intValue).toArray();
    }

    ArrayList<String> getNames() {
        return names;
    }

    /**
     * A value without a name: it stays out of the SET list but follows its parameters, matching
     * WHERE xx=?.
     */
    void addKey(Object id, int sqlType) {
        values.add(id);
        sqlTypes.add(sqlType);
    }
}
