/*
 * A string-keyed map kept in insertion order, where the overridden get, put, remove and
 * containsKey lower-case the key, so lookups ignore case. It can be filled from another map, from
 * an object's public fields or from the current row of a JDBC result set. Typed getters pass the
 * stored values through Convert.
 */
package tangram.lib.data;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import tangram.lib.Convert;

public class DataBuffer extends LinkedHashMap<String, Object> {
    public DataBuffer() {
        super();
    }

    public DataBuffer(int capacity) {
        super(capacity);
    }

    public DataBuffer(Map<String, Object> m) {
        loadMap(m);
    }

    public DataBuffer(Object pojo) {
        loadPOJO(pojo);
    }

    public DataBuffer(ResultSet rs) throws SQLException {
        loadResultSet(rs);
    }

    public DataBuffer(String key, Object value) {
        put(key, value);
    }

    /**
     * Keys are matched by their toString in lower case, so "Name" and "NAME" reach the same entry.
     */
    @Override
    public Object get(Object key) {
        return super.get(key.toString().toLowerCase());
    }

    @Override
    public Object put(String key, Object value) {
        return super.put(key.toLowerCase(), value);
    }

    @Override
    public Object remove(Object key) {
        return super.remove(key.toString().toLowerCase());
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key.toString().toLowerCase());
    }

    public String getString(String key) {
        return Convert.toStr(get(key));
    }

    /**
     * The default applies only when the key is absent; a key stored with a null value still goes
     * through Convert.toStr.
     */
    public String getString(String key, String defValue) {
        return containsKey(key) ? getString(key) : defValue;
    }

    public int getInt(String key) {
        return Convert.toInt(get(key));
    }

    public int getInt(String key, int defValue) {
        return containsKey(key) ? Convert.toInt(get(key)) : defValue;
    }

    public long getLong(String key) {
        return Convert.toLongOrNull(get(key));
    }

    public boolean getBoolean(String key) {
        return Convert.toBoolean(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        return Convert.toBigDecimal(get(key));
    }

    public BigDecimal getBigDecimalOrNull(String key) {
        return Convert.toBigDecimal(get(key), null);
    }

    public LocalDate getLocalDate(String key) {
        return Convert.toLocalDate(get(key));
    }

    public LocalDateTime getLocalDateTime(String key) {
        return Convert.toLocalDateTime(get(key));
    }

    /**
     * A nested DataBuffer is returned as the same instance, so changes to it show in this buffer.
     * A plain Map is wrapped in a new buffer with lower-cased keys. Anything else gives a new
     * empty buffer.
     */
    public DataBuffer getObject(String key) {
        Object value = get(key);
        if (value instanceof DataBuffer v) {    // nestedDataBuffer !!!
            return v;
        } else if (value instanceof Map v) {
            return new DataBuffer(v);
        } else {
            return new DataBuffer();
        }
    }

    /**
     * Only an ArrayList value is returned, as the same instance; any other value, or an absent
     * key, gives a new empty list.
     */
    public ArrayList getArray(String key) {
        Object value = get(key);
        if (value instanceof ArrayList v) {
            return v;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Reads public fields only, inherited ones included, as Class.getFields returns them. A field
     * that cannot be read is skipped after its error is printed.
     */
    public void loadPOJO(Object object) {
        Class<?> objClass = object.getClass();
        Field[] objFields = objClass.getFields();
        for (Field f : objFields) {
            System.out.println(f.toString() + " = " + f.getType());
            try {
                put(f.getName(), f.get(object));
            } catch (IllegalAccessException e) {
                System.err.println(e.getMessage());
            }
        }
    }

    public void loadMap(Map<String, Object> data) {
        // Calls super.put directly but lower-cases the key itself, matching put.
        data.forEach((k, v) -> super.put(k.toLowerCase(), v));
    }

    /**
     * Copies each non-null column of the current row under its lower-cased column name. Null
     * columns are left out, so containsKey is false for them. When two columns share a name, the
     * later one wins.
     */
    public void loadResultSet(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int columnCount = meta.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            Object object = rs.getObject(i);    // NE getString !!!
            if (object != null) {
                Object data;
                if (object instanceof Date date) {  // DATE -> LocalDate
                    data = date.toLocalDate();
                } else if (object instanceof Timestamp time) {  // TIMESTAMP -> LocalDateTime
                    LocalDateTime ldt = time.toLocalDateTime();
                    // A timestamp whose time of day is 00:00:00 is stored as a LocalDate, any
                    // other as a LocalDateTime; this test ignores fractions of a second.
                    if (ldt.toLocalTime().toSecondOfDay() > 0) {
                        data = ldt;
                    } else {
                        data = ldt.toLocalDate();
                    }
                } else {
                    data = object;
                }
                put(meta.getColumnName(i), data);
            }
        }
    }

}
