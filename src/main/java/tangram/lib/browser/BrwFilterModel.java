/*
 * Holds the named filters of a browser model in insertion order, so a filter can be fetched by its
 * position or all names can be listed.
 */
package tangram.lib.browser;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class BrwFilterModel {
  private final LinkedHashMap<String, BrwFilter> filters = new LinkedHashMap<>();

  public BrwFilterModel() {
  }

  @JsonCreator
  public BrwFilterModel(Map<String, BrwFilter> filters) {
    this.filters.putAll(filters);
  }

  /**
   * Copies the keys on each call so that index n matches the nth name from getNames; an
   * out-of-range index, negative included, gives null.
   */
  public BrwFilter getFilterByIndex(int index) {
    Object[] keyArray = filters.keySet().toArray();
    if (index >= 0 && index < keyArray.length) {
      return filters.get(keyArray[index]);
    } else {
      return null;
    }
  }

  public Collection<String> getNames() {
    return filters.keySet();
  }
}
