/*
 * A list of summary values whose put appends one entry and returns the list itself, so calls can
 * be chained.
 */
package tangram.lib.data;

import java.util.ArrayList;

public class SummaryArray extends ArrayList<SummaryModel> {
  public SummaryArray put(String id, String name, String value, String suffix) {
    this.add(new SummaryModel(id, name, value, suffix));
    return this;
  }
}
