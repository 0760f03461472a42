/*
 * Collects the rows of one browser query and an optional total row count, where null means no
 * total was set.
 */
package tangram.lib.browser;

import java.util.ArrayList;

public class BrwResultset {
  private Integer totalCount;
  private final ArrayList<BrwRow> rows = new ArrayList<>();

  public void add(BrwRow row) {
    rows.add(row);
  }

  public boolean isTotalCount() {
    return totalCount != null;
  }

  public void setTotalCount(Integer totalCount) {
    this.totalCount = totalCount;
  }

  /**
   * Reports 0 when no total was set; use isTotalCount to tell that case from a real zero.
   */
  public int getTotalCount() {
    return totalCount != null ? totalCount : 0;
  }

  public ArrayList<BrwRow> getRows() {
    return rows;
  }
}
