/*
 * Holds one report record as an ordered name-to-value map, filled from a JDBC row, from an
 * object's public fields, or by direct puts, in a form TngReportDataSourceMap can read. Each put
 * goes through a filter that keeps null, Boolean, Double, Float, Integer, Long, String, BigDecimal
 * and java.util.Date values, turns LocalDate and LocalDateTime into their java.sql types, and
 * replaces any other value with a descriptive string.
 */
package tangram.reportsimple;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.LinkedHashMap;

public class TngReportDataBuffer extends LinkedHashMap<String, Object> {

    public TngReportDataBuffer() {
    }
    
    public TngReportDataBuffer(Object obj) {
        loadPOJO(obj);
    }
    
    public TngReportDataBuffer(ResultSet rs, int rowNum) throws SQLException {
        loadRow(rs, rowNum);
    }
    
    @Override
    public Object put(String key, Object value) {
        if (value == null
        || value instanceof Boolean
        || value instanceof Double
        || value instanceof Float
        || value instanceof Integer
        || value instanceof Long
        || value instanceof String
        || value instanceof BigDecimal
        || value instanceof Date
        ) {
            return super.put(key, value);
        }

        // java.sql.Date and Timestamp both extend java.util.Date, so the stored value still fits
        // the accepted types.
        if (value instanceof LocalDate d) {
            return super.put(key, java.sql.Date.valueOf(d));
        }
        if (value instanceof LocalDateTime t) {
            return super.put(key, Timestamp.valueOf(t));
        }

        // Other types are kept as text; a Short gives "unsupported class java.lang.Short", so a
        // record never fails on an odd column.
        return super.put(key, "unsupported class " + value.getClass().getName());
    }

    public void loadPOJO(Object obj, String namePrefix) {
        
        // getFields gives public fields only, inherited ones included.
        final Field[] objFields = obj.getClass().getFields();

        for (Field f : objFields) {
            try {
                f.setAccessible(true);
                // The prefix lets several objects share one buffer: prefix "addr." and field city
                // give the key "addr.city".
                put(namePrefix + f.getName(), f.get(obj));
            } catch (IllegalAccessException e) {
            }
        }
        
    }
    
    public void loadPOJO(Object obj) {
        loadPOJO(obj, "");
    }
    
    public void loadRow(ResultSet rs, int rowNum) throws SQLException {
        // Added first, so a column labelled ROWNUM overwrites this value while keeping its
        // position.
        put("rownum", rowNum);
        final ResultSetMetaData metaData = rs.getMetaData();
        final int columnCount = metaData.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            // Labels are lowercased so keys match lowercase field names; JDBC columns are numbered
            // from 1.
            put(metaData.getColumnLabel(i).toLowerCase(), rs.getObject(i));
        }
    }

    
}
