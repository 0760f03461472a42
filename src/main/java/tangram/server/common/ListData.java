/*
 * Caches the id/name rows of one table in memory and reloads them only when the table's latest
 * change timestamp moves. The database is checked at most once per CHECK_INTERVAL. getData and
 * findNameById both call checkAndReload first and then read the same list. The fluent setters
 * change how reload builds its SELECT and must be called before first use.
 */
package tangram.server.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;

import tangram.lib.Str;
import tangram.lib.spring.DB;

public class ListData
{
    @SuppressWarnings("FieldCanBeLocal")
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final DB db;
    private final String tableName;
    /**
     * Any SQL expression set here is inserted verbatim as the second selected column.
     */
    private String nameExpression = "nazov";
    private boolean sortByName = false;
    private boolean activeOnly = true;

    private final List<ListUniModel> data = new ArrayList<>();
    /**
     * timestamp is the database value the current data was loaded for; lastCheck throttles how
     * often that value is queried.
     */
    private LocalDateTime timestamp = null;
    private LocalDateTime lastCheck = null;

    private final int CHECK_INTERVAL = 60;      // seconds

    public ListData(DB db, String tableName)
    {
        this.db = db;
        this.tableName = tableName;
    }

    public ListData setNameExpression(String expression)
    {
        this.nameExpression = expression;
        return this;
    }

    public ListData setSortByName()
    {
        this.sortByName = true;
        return this;
    }

    public ListData clearActiveOnly()
    {
        this.activeOnly = false;
        return this;
    }

    /**
     * Linear scan. Returns "?" when no row has the id, including while nothing has been loaded
     * yet.
     */
    public String findNameById(String id)
    {
        checkAndReload();
        for (ListUniModel e : data)
            if (e.getId().equals(id)) return e.getName();
        return "?";
    }

    public List<ListUniModel> getData(String search)
    {
        checkAndReload();
        // The unfiltered branch returns the internal list itself, which a later reload clears and
        // refills.
        if (Str.isNonEmpty(search)) return filteredData(search);
        else return data;
    }



    // INTERNAL

    // vykonany iba SELECT nad casovym poliom - ak sa ich nezmenil datum tak nerobi RELOAD
    private void checkAndReload()
    {
        if (Str.isNullOrEmpty(tableName)) return;

        // Example: after a check at 10:00:00, every call before 10:01:00 skips the database.
        if (lastCheck != null && LocalDateTime.now().isBefore(lastCheck.plusSeconds(CHECK_INTERVAL))) return;
        lastCheck = LocalDateTime.now();

        // nvl takes xud when set, else xid, and max gives the newest such value over all rows.
        LocalDateTime dbTimestamp = db.selectTimestamp("SELECT max(nvl(xud,xid)) FROM " + tableName);
        logger.debug("LIST " + tableName + " TIMESTAMP=" + dbTimestamp);
        // A null maximum, as for an empty table, leaves the current data as it is.
        if (dbTimestamp == null) return;
        else if (timestamp != null && timestamp.isEqual(dbTimestamp)) return;

        logger.debug("LIST " + tableName + " CACHE RELOADING");
        timestamp = dbTimestamp;
        reload();
    }

    private void reload()
    {
        data.clear();
        // Column 1 is always xx and column 2 the name, so ORDER BY 2 sorts by name. The neaktivna
        // filter is added only when activeOnly is set.
        String select = "SELECT xx, " + nameExpression + " FROM " + tableName +
                (activeOnly ? " WHERE neaktivna is null" : "") +
                (sortByName ? " ORDER BY 2" : " ORDER BY 1");
        class MyHandler implements RowCallbackHandler
        {
            public void processRow(ResultSet rs) throws SQLException
            {
                String id = rs.getString(1);
                String name  = rs.getString(2);
                data.add(new ListUniModel(id, name));
            }
        }
        db.queryForCallback(new MyHandler(), select);
    }

    private List<ListUniModel> filteredData(String search)
    {
        // Row ids are upper-cased and must start with the search, while names, via getNameAscii,
        // only need to contain it. For example, "ab" keeps id "AB7" and name "Tabak".
        String searchUpper = Str.asciiUpper(search);
        ArrayList<ListUniModel> newData = new ArrayList<>();
        for (ListUniModel e : data)
            if (Str.upper(e.getId()).startsWith(searchUpper) || e.getNameAscii().contains(searchUpper)) newData.add(e);
        return newData;
    }
}
