/*
 * One browser row, held as a list of values in model column order.
 */
package tangram.lib.browser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class BrwRow extends ArrayList<Object> {
  public BrwRow() {
    super();
  }

  public BrwRow(int columnCount) {
    super(columnCount);
  }

  /**
   * The model column at list position i is read from result set column i + 2, so the first model
   * column reads column 2. Each value passes through that column's convertValue before it is
   * stored.
   */
  public BrwRow(BrwColumns columns, ResultSet rs) throws SQLException {
    super(columns.size());
    int rsIndex = 2;  // PRVY STLPEC JE ID (ROWID)
    for (BrwColumn c : columns.getList()) {
      Object dbValue = rs.getObject(rsIndex);
      Object value = c.convertValue(dbValue);
      add(value);
      rsIndex++;
    }
  }

}
