/*
 * Spring component that runs SQL through one JdbcTemplate and gets table metadata from Tables.
 * Inserts and updates turn a POJO or map into Fields through the Table, add the xx, xio or xuo
 * columns when the table has them and the caller left them out, then execute the SQL the Table
 * generates. Reads either bind args into caller SQL or build a SELECT from the table name on a
 * class annotation, mapping rows to DataBuffer, POJOs, lists or strings. The select helpers turn
 * query failures into default values instead of throwing.
 */
package tangram.lib.spring;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.dao.RecoverableDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import tangram.lib.Convert;
import tangram.lib.Str;
import tangram.lib.Sys;
import tangram.lib.TException;
import tangram.lib.browser.BrwColumns;
import tangram.lib.browser.BrwResultset;
import tangram.lib.browser.BrwRow;
import tangram.lib.data.DataBuffer;
import tangram.lib.data.DataPOJO;
import tangram.lib.db.DbUtils;
import tangram.lib.db.Fields;
import tangram.lib.db.Filter;
import tangram.lib.db.Table;

@Component
public class DB {

    private final JdbcTemplate jdbcTemplate;
    private final Tables tables;
    public static final String NO_SQL = "*NO_SQL*";
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public DB(JdbcTemplate jdbcTemplate, Tables tables) {
        this.jdbcTemplate = jdbcTemplate;
        this.tables = tables;
    }

    // -------------------------------------------------------------------
    // Insert or Update
    // -------------------------------------------------------------------

    public void insert(DataPOJO data) {
        // The table name comes from the class annotation; beforeSave runs before the fields are
        // read, so any values it sets become part of the insert.
        String tableName = Sys.annotationTableName( data.getClass() );
        data.beforeSave();
        Table table = getTable(tableName);
        Fields fields = table.createFieldsFromPOJO(data);
        // New ID
        if (table.hasXX() && fields.getValue("xx") == null) {
            // A value the caller already supplied is kept; a new one from DbUtils.createXX is
            // added only when it is null.
            fields.addForTable(table, "xx", DbUtils.createXX());
        }
        // Xio = Insert operation
        String userName = HttpUtils.getCurrentUserNameOrNull();
        // Skipped outside an HTTP request or without a logged user, because
        // getCurrentUserNameOrNull then returns null; an xio the caller gave is never overwritten.
        if (table.hasXIO() && !fields.containsField("xio") && userName != null) fields.addForTable(table, "xio", userName);
        // Insert
        try {
            String sql = table.createInsert(fields);
            jdbcTemplate.update(sql, fields.getValues(), fields.getSqlTypes());
        } catch (TException e) {
            // SQL build errors become a Spring data-access exception, while a duplicate key
            // becomes ResponseExceptionError with code EXIST.
            throw new RecoverableDataAccessException("INSERT INTO TABLE " + tableName, e);
        } catch (DuplicateKeyException e) {
            throw new ResponseExceptionError("EXIST","Duplicate key in table " + tableName + " " + data);
        }
    }

    public void insert(String tableName, Map<String, Object> data) {
        // Unlike the POJO version, the map does not pass through beforeSave, and the table name
        // with the data is logged before anything runs.
        String title = "INSERT INTO "+tableName+" VALUES "+data;
        logger.debug(title);
        Table table = getTable(tableName);
        Fields fields = table.createFieldsFromMap(data);
        // xx - register new system ID
        if (table.hasXX() && fields.getValue("xx") == null) {
            fields.addForTable(table, "xx", DbUtils.createXX());
        }
        // xio = Operation by insert
        String userName = HttpUtils.getCurrentUserNameOrNull();
        if (table.hasXIO() && !fields.containsField("xio") && userName != null) fields.addForTable(table, "xio", userName);
        String sql;
        // Building and executing are split, so only build errors are wrapped as
        // RecoverableDataAccessException and only duplicate keys from the database map to EXIST;
        // other database errors propagate unchanged.
        try {
            sql = table.createInsert(fields);
        } catch (TException e) {
            throw new RecoverableDataAccessException(title, e);
        }
        try {
            jdbcTemplate.update(sql, fields.getValues(), fields.getSqlTypes());
        } catch (DuplicateKeyException e) {
            throw new ResponseExceptionError("EXIST", "Duplicate key: "+title);
        }
    }

    /**
     * Returns the number of rows the generated UPDATE changed, 0 when id matches nothing; xuo is
     * filled from the current user under the same rules as xio on insert.
     */
    public int updateTable(String tableName, String id, Map<String, Object> data) {
        logger.debug("UPDATE {} VALUES {}", tableName, data );
        Table table = getTable(tableName);
        Fields fields = table.createFieldsFromMap(data);
        // xuo = Operation by update
        String userName = HttpUtils.getCurrentUserNameOrNull();
        if (table.hasXUO() && !fields.containsField("xuo") && userName!=null) fields.addForTable(table, "xuo", userName);
        String sql = table.createUpdate(id, fields);
        return jdbcTemplate.update(sql, fields.getValues(), fields.getSqlTypes());
    }

    /**
     * Same as updateTable, but the table comes from the model's annotation and the model is also
     * passed to createFieldsFromMap.
     */
    public <T> int update(Class<T> model, String id, Map<String, Object> data ) {
        String tableName = Sys.annotationTableName(model);
        logger.debug("UPDATE {} VALUES {}", tableName, data );
        Table table = getTable(tableName);
        Fields fields = table.createFieldsFromMap(data, model);
        // xuo = Operation by update
        String userName = HttpUtils.getCurrentUserNameOrNull();
        if (table.hasXUO() && !fields.containsField("xuo") && userName!=null) fields.addForTable(table, "xuo", userName);
        String sql = table.createUpdate(id, fields);
        return jdbcTemplate.update(sql, fields.getValues(), fields.getSqlTypes());
    }

    public int update(String sql, Object ...args) {
        return jdbcTemplate.update(sql, args);
    }

    /**
     * Removes rows whose Xx equals id and returns how many went, 0 if none; the table name is
     * placed in the SQL as text while id is bound.
     */
    public int delete(String tableName, Object id) {
        logger.debug("DELETE {} ID={}", tableName, id );
        return jdbcTemplate.update(
                "DELETE FROM " + tableName + " WHERE Xx=?",
                new Object[]{id}
        );
    }

    public <T> int delete(Class<T> model, String id) {
        String tableName = Sys.annotationTableName(model);
        return delete(tableName, id);
    }

    // -------------------------------------------------------------------
    // Select from Table
    // -------------------------------------------------------------------

    public DataBuffer queryFirstTable(String tableName, String id) {
        // queryForMap expects exactly one row; zero or several raise
        // IncorrectResultSizeDataAccessException, which yields an empty DataBuffer. That catch
        // must stay ahead of the DataAccessException one, which logs and rethrows every other
        // failure.
        try {
            Map<String, Object> data = jdbcTemplate.queryForMap(
                    "SELECT * FROM "+tableName+" WHERE Xx=?",
                    id
            );
            return new DataBuffer(data);
        } catch (IncorrectResultSizeDataAccessException e) {
            logger.warn("DB.FindById, table={}, id={}: NOT FOUND", tableName, id);
            return new DataBuffer();
        } catch (DataAccessException e) {
            String text = "SQL error, read from table " + tableName + ", row ID=" + id + ": " + e.getMessage();
            logger.error(text);
            throw e;
        }
    }

    public <T> T queryFirstSelect(Class<T> resultClass, String select, Object ...args) {
        // Wraps the caller's select as a subquery limited by rownum, so at most one row is mapped
        // and args bind inside the inner select; returns null when nothing matches.
        String selectSingle =  "SELECT * FROM (" + select + ") WHERE rownum<=1";
        class MyMapper implements RowMapper<T> {
            @Override
            public T mapRow(@NotNull ResultSet rs, int rowNum) {
                return Convert.parseRowToPOJO(rs, resultClass);
            }
        }
        List<T> results = jdbcTemplate.query(selectSingle, new MyMapper(), args);
        if (results.isEmpty()) return null;
        else return results.getFirst();
    }

    public DataBuffer queryFirstSelect(String select, Object ...args) {
        // Same single-row limit as the typed version, but the row is copied into a DataBuffer.
        String selectSingle =  "SELECT * FROM (" + select + ") WHERE rownum<=1";
        class MyMapper implements RowMapper<DataBuffer> {
            @Override
            public DataBuffer mapRow(@NotNull ResultSet rs, int rowNum) throws SQLException {
                return new DataBuffer(rs);
            }
        }
        List<DataBuffer> results = jdbcTemplate.query(selectSingle, new MyMapper(), args);
        if (results.isEmpty()) return null;
        else return results.getFirst();
    }

    public <T> T queryTableById(Class<T> resultClass, String id) {
        String tableName = Sys.annotationTableName(resultClass);
        // Goes through queryFirstSelect, so a missing row gives null rather than an exception.
        return queryFirstSelect(resultClass, "SELECT * FROM " + tableName + " WHERE Xx=?", id);
    }

    public <T> T queryTableFirst(Class<T> resultClass, String filter) {
        String tableName = Sys.annotationTableName(resultClass);
        // filter is pasted after WHERE as raw SQL and must not be empty, since no form without
        // WHERE is built here.
        return queryFirstSelect(resultClass, "SELECT * FROM " + tableName + " WHERE " +filter);
    }

    public List<DataBuffer> queryForListMap(String select, Object ...args) {
        // The stream from queryForStream holds an open connection until closed; try-with-resources
        // closes it once toList has read every row.
        try (Stream<DataBuffer> stream = queryForStream(select, args)) {
            return stream.toList();
        }
    }

    public ArrayList<ArrayList<Object>> queryForListArray(String select, Object ...args) {
        // The handler appends rows in result order; the list is empty, never null, when no row
        // matches.
        ArrayList<ArrayList<Object>> list = new ArrayList<>();
        class RowHandler implements RowCallbackHandler {
            public void processRow(@NotNull ResultSet rs) {
                list.add( DbUtils.rowToList(rs) );
            }
        }
        jdbcTemplate.query(select, new RowHandler(), args);
        return list;
    }

    public BrwResultset queryForBrowser(BrwColumns columns, String select, Object ...args) {
        BrwResultset data = new BrwResultset();
        class RowHandler implements RowCallbackHandler {
            public void processRow(@NotNull ResultSet rs) throws SQLException {
                // row_count is read only while the total is still unset; if that column is
                // missing, the error is printed and the row is still added with the total left
                // unset.
                try {
                    // total rows count
                    if (!data.isTotalCount()) {
                        int rowCount = rs.getInt("row_count");
                        data.setTotalCount( rowCount );
                    }
                } catch (SQLException e) {
                    System.out.println("queryForBrowser error (reading [row_count] column)");
                }
                data.add( new BrwRow(columns, rs) );
            }
        }
        jdbcTemplate.query(select, new RowHandler(), args);
        return data;
    }

    public ArrayList<String> queryForListString(String select, Object ...args) {
        ArrayList<String> list = new ArrayList<>();
        class RowHandler implements RowCallbackHandler {
            public void processRow(@NotNull ResultSet rs) throws SQLException {
                // Only the first column of each row is kept.
                list.add( rs.getString(1) );
            }
        }
        jdbcTemplate.query(select, new RowHandler(), args);
        return list;
    }

    /**
     * Returns a lazy stream tied to an open connection and result set; callers must close it, as
     * queryForListMap does.
     */
    public Stream<DataBuffer> queryForStream(String select, Object ...args) {
        class MyRowMapper implements RowMapper<DataBuffer> {
            @Override
            public DataBuffer mapRow(@NotNull ResultSet rs, int rowNum) throws SQLException {
                return new DataBuffer(rs);
            }
        }
        return jdbcTemplate.queryForStream(select, new MyRowMapper(), args);
    }

    public <T> Stream<T> queryForStream(Class<T> resultClass, String select, Object ...args) {
        class MyRowMapper implements RowMapper<T> {
            @Override
            public T mapRow(@NotNull ResultSet rs, int rowNum) {
                return Convert.parseRowToPOJO(rs, resultClass);
            }
        }
        return jdbcTemplate.queryForStream(select, new MyRowMapper(), args);
    }

    public Stream<List<?>> queryForStreamList(String select, Object ...args) {
        class MyRowMapper implements RowMapper<List<?>> {
            @Override
            public List<?> mapRow(@NotNull ResultSet rs, int rowNum) {
                return Convert.parseRowToList(rs);
            }
        }
        return jdbcTemplate.queryForStream(select, new MyRowMapper(), args);
    }

    public Stream<String> queryForStreamString(String select, Object ...args) {
        class MyRowMapper implements RowMapper<String> {
            @Override
            public String mapRow(@NotNull ResultSet rs, int rowNum) throws SQLException {
                return rs.getString(1);
            }
        }
        return jdbcTemplate.queryForStream(select, new MyRowMapper(), args);
    }

    public <T> List<T> queryForList(Class<T> resultClass, String select, Object ...args) {
        class MyRowMapper implements RowMapper<T> {
            @Override
            public T mapRow(@NotNull ResultSet rs, int rowNum) {
                return Convert.parseRowToPOJO(rs, resultClass);
            }
        }
        return jdbcTemplate.query(select, new MyRowMapper(), args);
    }

    public <T> List<T> queryTableRows(Class<T> tableClass, String id) {
        String tableName = Sys.annotationTableName( tableClass );
        return queryForList(tableClass, "SELECT * FROM " + tableName + " WHERE Xh=? ORDER BY Xn", id);
    }

    public <T> Stream<T> queryTableToStream(Class<T> tableClass) { return queryTableToStream(tableClass, null, null); }

    public <T> Stream<T> queryTableToStream(Class<T> tableClass, String filter) { return queryTableToStream(tableClass, filter, null); }

    public <T> Stream<T> queryTableToStream(Class<T> tableClass, String filter, String order) {
        String tableName = Sys.annotationTableName(tableClass);
        // A null or empty filter drops the WHERE clause and an empty order falls back to Xx, so
        // rows always come back sorted; the caller must close the stream.
        String where = Str.isNonEmpty(filter) ? " WHERE " + filter : "";
        if (Str.isNullOrEmpty(order)) order="Xx";
        return queryForStream(tableClass,"SELECT * FROM "+tableName+where+" ORDER BY "+order);
    }

    public <T> List<T> queryTableToList(Class<T> tableClass) { return queryTableToList(tableClass, null, null); }

    public <T> List<T> queryTableToList(Class<T> tableClass, String filter) { return queryTableToList(tableClass, filter, null); }

    /**
     * Same rules as queryTableToStream, but all rows are read into a list and the default sort
     * column is written xx.
     */
    public <T> List<T> queryTableToList(Class<T> tableClass, String filter, String order) {
        String tableName = Sys.annotationTableName( tableClass );
        return queryForList(tableClass,
                "SELECT * FROM "+tableName + (Str.isNonEmpty(filter) ? " WHERE "+filter : "") +  " ORDER BY "+ (Str.isNonEmpty(order) ? order : "xx")
        );
    }

    public void queryForCallback(RowCallbackHandler handler, String select, Object ...args) {
        jdbcTemplate.query(select, handler, args);
    }

    // --------------------------------------------------------------
    // Utilities
    // --------------------------------------------------------------

    public String selectString(String select, String defaultValue) {
        // queryForObject throws when there are zero or several rows, so those cases, a null value
        // and any other data-access error all give defaultValue.
        try {
            String result = jdbcTemplate.queryForObject(select, String.class);
            return result!=null ? result : defaultValue;
        }
        catch(DataAccessException e) { return defaultValue; }
    }

    public String selectString(String table, String column, String id) {
        try {
            // column and table are formatted into the SQL and id is bound; a missing row, a null
            // value or any data-access error returns an empty string.
            String result = jdbcTemplate.queryForObject("SELECT %s FROM %s WHERE xx=?".formatted(column, table), String.class, id);
            return result!=null ? result : "";
        }
        catch(DataAccessException e) { return ""; }
    }

    public int selectInteger(String select) {
        // Any data-access error, including no row, gives 0.
        try { return Convert.toInt( jdbcTemplate.queryForObject(select, Integer.class) ); }
        catch(DataAccessException e) { return 0; }
    }

    public long selectLong(String select) {
        try { return Convert.toLong( jdbcTemplate.queryForObject(select, Long.class) ); }
        catch(DataAccessException e) { return 0; }
    }

    public BigDecimal selectBigDecimal(String select) {
        try { return jdbcTemplate.queryForObject(select, BigDecimal.class); }
        catch(DataAccessException e) { return null; }
    }

    public LocalDateTime selectTimestamp(String select) {
        // Unlike the other helpers, this one logs the failure before returning null.
        try { return jdbcTemplate.queryForObject(select, LocalDateTime.class); }
        catch(DataAccessException e) { logger.error(e.getMessage()); return null; }
    }

    public boolean exist(String tableName, String id) {
        String select = String.format("SELECT count(*) FROM %s WHERE Xx=?", tableName);
        // Errors are not caught here, so a data-access failure propagates instead of meaning
        // false.
        int count = Convert.toInt( jdbcTemplate.queryForObject(select, Integer.class, id) );
        return (count>0);
    }

    public long maxPlus(String tableName, String columnName, String filter) {
        // max over no matching rows is null, so an empty set starts at 1; with a current maximum
        // of 41 the result is 42.
        String query = "SELECT max("+columnName+") FROM "+tableName + Filter.where(filter);
        Long max = jdbcTemplate.queryForObject(query, Long.class);
        return (max==null ? 1 : max+1);
    }

    public String genIdMaxPlus(String tableName, String columnName, int size) {
        // The pattern keeps only values of exactly size digits, e.g. size 4 matches 0041 but not
        // 41 or A041, so other formats in the column do not affect the maximum.
        String search = String.format("^[[:digit:]]{%d}$", size);
        String select = String.format("SELECT to_number(max(%s)) FROM %s WHERE regexp_like(%s, '%s')", columnName, tableName, columnName, search);
        // A failed query yields 0 from selectLong, so the next value is then 1 before being
        // formatted to size by Convert.formatLongZero.
        long max = selectLong(select);
        return Convert.formatLongZero( max+1, size);
    }

    public Table getTable(String tableName) {
        return tables.getTable(tableName);
    }

    public Connection getConnection() throws SQLException {
        // The connection comes straight from the DataSource, outside JdbcTemplate's handling, so
        // the caller must close it.
        return jdbcTemplate.getDataSource().getConnection();
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

}
