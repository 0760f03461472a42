/*
 * Collects id and name pairs into an ordered list of ListUniModel entries; add returns the same
 * instance so calls can chain.
 */
package tangram.server.common;

import java.util.ArrayList;

public class ListUniArray {

    private final ArrayList<ListUniModel> data = new ArrayList<>();

    public ListUniArray add(String id, String name) {
        data.add(new ListUniModel(id, name));
        return this;
    }

    public void clear() {
        data.clear();
    }

    public ArrayList<ListUniModel> getData() {
        return data;
    }
}
