package tangram.lib.browser;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Sort order as a list of column ids; a trailing '*' marks descending order, e.g. ["datum*", "cdok"].
 * JSON form is the array of ids.
 */
public class BrwOrder {
    private final ArrayList<String> items = new ArrayList<>();

    public BrwOrder() {
    }

    /**
     * Built from the bare JSON array, so ["datum*"] needs no wrapping object.
     */
    @JsonCreator
    public BrwOrder(List<String> items) {
        this.items.addAll(items);
    }

    /**
     * Written as the bare array. This is the live list, so changes to it change this order.
     */
    @JsonValue
    public List<String> getOrderItems() {
        return items;
    }

    /**
     * Copies the items of the other order; null leaves this order empty.
     */
    public void setOrder(BrwOrder order) {
        items.clear();
        // Copies the ids, so later changes to the other order do not reach this one.
        if (order != null) items.addAll(order.items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
