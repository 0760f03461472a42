/*
 * Copies rows of one table from a source schema into the table of the same name in a destination
 * schema, matching rows by their Xx column. Each phase runs a single SELECT and passes the rows to
 * a local RowCallbackHandler, which writes to the destination row by row and counts what it
 * changed. syncOneTable and syncPricelist run the insert, update and delete phases in that fixed
 * order, picked by letters in a mode string, and return a one-line summary.
 */
package tangram.server.sync;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

import tangram.lib.db.DbUtils;
import tangram.lib.db.Filter;
import tangram.lib.spring.DB;
import tangram.lib.spring.Tables;

@Service
public class SyncService {

    /**
     * Every phase uses it: its JdbcTemplate runs the selecting query, and its insert, updateTable
     * and delete calls write to the destination.
     */
    private final DB db;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public SyncService(DB db) {
        this.db = db;
    }

    /* Insert missing rows (Xx not in <dst> table */
    public int syncTableIns(String tableName, String srcSchema, String dstSchema, String filter) {

        String srcTable = Tables.tableFullName(srcSchema, tableName);
        String dstTable = Tables.tableFullName(dstSchema, tableName);

        // Keeps only source rows with no destination row of the same Xx, because the LEFT JOIN
        // leaves the D columns null for those; the caller's filter is added through Filter and can
        // use the aliases S and D.
        String flt = new Filter().add("D.Xx is null").add(filter).getWhere();

        // This is a local class rather than a lambda because the count must change inside the
        // callback, and a lambda cannot reassign a captured local.
        class InsertRow implements RowCallbackHandler {
            private int count = 0;
            @Override
            public void processRow(@NotNull ResultSet rs) throws SQLException {
                // Every column of the source row is copied as it is, so both tables need matching
                // column names; the count grows by one for each row, whatever insert returns.
                db.insert(dstTable, DbUtils.rowToMap(rs));
                count++;
            }
        }

        InsertRow insertRow = new InsertRow();

        db.getJdbcTemplate()
            .query("SELECT S.* FROM " + srcTable + " S LEFT JOIN " + dstTable + " D"
                 + " ON (S.Xx=D.Xx) " + flt
                 + " ORDER BY S.Xx", insertRow);

        return insertRow.count;
    }


    /* Update rows which have different change date in Xud or Xid */
    public int syncTableUpd(String tableName, String srcSchema, String dstSchema, String filter) {

        String srcTable = Tables.tableFullName(srcSchema, tableName);
        String dstTable = Tables.tableFullName(dstSchema, tableName);

        // A row counts as changed when its latest date differs, taking Xud and falling back to Xid
        // when Xud is null; with source Xud null and Xid day 1 against destination Xud day 2, day
        // 1 is compared with day 2. If both sides come out null, the comparison is unknown and the
        // row is skipped.
        String flt = new Filter().add("nvl(S.Xud, S.Xid) <> nvl(D.Xud,D.Xid)").add(filter).getWhere();

        String cmd = "SELECT S.* FROM " + srcTable + " S JOIN " + dstTable + " D"
                   + " ON (S.Xx=D.Xx) " + flt
                   + " ORDER BY S.Xx";

        class UpdateRow implements RowCallbackHandler {
            private int count = 0;
            @Override
            public void processRow(@NotNull ResultSet rs) throws SQLException {
                // Adds the number of rows that updateTable reports for the source row's Xx, rather
                // than one for each fetched row.
                count += db.updateTable(dstTable, rs.getString("Xx"), DbUtils.rowToMap(rs));
            }
        }

        UpdateRow updateRow = new UpdateRow();

        db.getJdbcTemplate().query(cmd, updateRow);

        return updateRow.count;
    }

    /* Delete extra rows (Xx not found in <src> table */
    public int syncTableDel(String tableName, String srcSchema, String dstSchema, String filter) {

        String srcTable = Tables.tableFullName(srcSchema, tableName);
        String dstTable = Tables.tableFullName(dstSchema, tableName);

        // The aliases are swapped here: S is the destination and D the source, so a caller's
        // filter on S tests destination rows, and D.Xx being null marks destination rows that are
        // missing from the source.
        String flt = new Filter().add("D.Xx is null").add(filter).getWhere();

        String cmd = "SELECT S.Xx FROM " + dstTable + " S LEFT JOIN " + srcTable + " D"
                   + " ON (S.Xx=D.Xx) " + flt
                   + " ORDER BY S.Xx";

        class DeleteRow implements RowCallbackHandler {
            private int count = 0;
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String id = rs.getString(1);
                count += db.delete(dstTable, id);
            }
        }

        DeleteRow deleteRow = new DeleteRow();

        db.getJdbcTemplate().query(cmd, deleteRow);

        return deleteRow.count;
    }

    /* Delete extra detail rows (Xx not found in <src> table */
    public int syncTableDel(String parentTable, String childTable, String srcSchema, String dstSchema, String filter) {

        String srcTable = Tables.tableFullName(srcSchema, childTable);
        String dstTable = Tables.tableFullName(dstSchema, childTable);

        String flt = new Filter().add("D.Xx is null").add(filter).getWhere();

        String cmd = "SELECT S.Xx FROM " + dstTable + " S LEFT JOIN " + srcTable + " D"
                   + " ON (S.Xx=D.Xx) " + flt
                   + " ORDER BY S.Xx";

        class DeleteRow implements RowCallbackHandler {
            private int count = 0;
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String id = rs.getString(1);
                count += db.delete(dstTable, id);
            }
        }

        DeleteRow deleteRow = new DeleteRow();

        db.getJdbcTemplate().query(cmd, deleteRow);

        return deleteRow.count;
    }

    /* Synchronize table = insert, update, delete */
    public String syncOneTable(String table, String srcSchema, String dstSchema, String filter, String mode) {

        logger.debug("STARTING DATABASE SYNC " + srcSchema + "->" + dstSchema + " mode=" + mode + " filter=" + filter);

        int inserted = 0, updated = 0, deleted = 0;

        // Phases run as insert, update, delete whatever the order of the letters, and other
        // characters are ignored: mode "di" gives INS and DEL counts with UPD=0, and mode "x"
        // changes nothing. mode must not be null, since contains is called on it.
        if (mode.contains("i"))
            inserted = syncTableIns(table, srcSchema, dstSchema, filter);
        if (mode.contains("u"))
            updated = syncTableUpd(table, srcSchema, dstSchema, filter);
        if (mode.contains("d"))
            deleted = syncTableDel(table, srcSchema, dstSchema, filter);

        String result = String.format("SYNC TABLE %s %s->%s, INS=%d, UPD=%d, DEL=%d", table, srcSchema, dstSchema, inserted, updated, deleted);
        logger.info(result);

        return result;
    }

    /* Synchronize 6 pricelist tables = insert, update, delete */
    public String syncPricelist(String srcSchema, String dstSchema, String filter, String mode) {

        // A null filter stays null for all six tables. Otherwise the filter is wrapped in an
        // exists subquery on tovary, so child rows follow their product: TOVARY rows are
        // correlated by S.xx and child tables by S.kod. For example, filter F becomes exists
        // (select null from tovary where S.kod=xx and F).
        String filterTovary = (filter == null) ? null : "exists (select null from tovary where S.xx=xx and " + filter + ")";
        String filterChild  = (filter == null) ? null : "exists (select null from tovary where S.kod=xx and " + filter + ")";

        // A single total across all six tables and all three phases; the returned text does not
        // split it by table or by operation.
        int count = 0;

        if (mode.contains("i")) {
            // TOVARY comes before its child tables, and the same table list repeats in each phase.
            count += syncTableIns("TOVARY",     srcSchema, dstSchema, filterTovary);
            count += syncTableIns("TOVBARCODE", srcSchema, dstSchema, filterChild);
            count += syncTableIns("TOVCENY",    srcSchema, dstSchema, filterChild);
            count += syncTableIns("TOVKOEF",    srcSchema, dstSchema, filterChild);
            count += syncTableIns("SKALIAS",    srcSchema, dstSchema, filterChild);
            count += syncTableIns("SKMINSTAV",  srcSchema, dstSchema, filterChild);
        }

        if (mode.contains("u")) {
            count += syncTableUpd("TOVARY",     srcSchema, dstSchema, filterTovary);
            count += syncTableUpd("TOVBARCODE", srcSchema, dstSchema, filterChild);
            count += syncTableUpd("TOVCENY",    srcSchema, dstSchema, filterChild);
            count += syncTableUpd("TOVKOEF",    srcSchema, dstSchema, filterChild);
            count += syncTableUpd("SKALIAS",    srcSchema, dstSchema, filterChild);
            count += syncTableUpd("SKMINSTAV",  srcSchema, dstSchema, filterChild);
        }

        if (mode.contains("d")) {
            count += syncTableDel("TOVARY",     srcSchema, dstSchema, filterTovary);
            count += syncTableDel("TOVBARCODE", srcSchema, dstSchema, filterChild);
            count += syncTableDel("TOVCENY",    srcSchema, dstSchema, filterChild);
            count += syncTableDel("TOVKOEF",    srcSchema, dstSchema, filterChild);
            count += syncTableDel("SKALIAS",    srcSchema, dstSchema, filterChild);
            count += syncTableDel("SKMINSTAV",  srcSchema, dstSchema, filterChild);
        }

        return String.format("SYNC PRICELIST %s->%s, modified rows %d", srcSchema, dstSchema, count);
    }

}
