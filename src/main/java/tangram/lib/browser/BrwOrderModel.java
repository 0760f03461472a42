/*
 * Keeps the named sort orders of a browser model in insertion order, so a position used in
 * getValueByIndex lines up with the names from getNames.
 */
package tangram.lib.browser;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class BrwOrderModel {
    private final LinkedHashMap<String, BrwOrder> orders = new LinkedHashMap<>();

    public BrwOrderModel() {
    }

    @JsonCreator
    public BrwOrderModel(Map<String, BrwOrder> def) {
        orders.putAll(def);
    }

    /**
     * Builds a fresh list of values on each call; an index below zero or past the end returns null
     * instead of throwing.
     */
    public BrwOrder getValueByIndex(int index) {
        ArrayList<BrwOrder> entries = new ArrayList<>(orders.values());
        if (index >= 0 && index < entries.size()) {
            return entries.get(index);
        } else {
            return null;
        }
    }

    public Set<String> getNames() {
        return orders.keySet();
    }
}
