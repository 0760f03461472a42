/*
 * Hook for a browser's summary values. It receives the DB and an SQL filter string, and by default
 * returns an empty list.
 */
package tangram.lib.browser;

import java.util.Collections;
import java.util.List;

import tangram.lib.data.SummaryModel;
import tangram.lib.spring.DB;

public interface BrwSummary {
  default List<SummaryModel> calculate(DB db, String sqlFilter) {
    return Collections.emptyList();
  }
}
