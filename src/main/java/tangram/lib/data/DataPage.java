/*
 * A list of DataBuffer rows with an optional cap on its size.
 */
package tangram.lib.data;

import java.util.ArrayList;

public class DataPage {
    private int maxSize = 0;    // 0 = INFINITY
    private final ArrayList<DataBuffer> data;

    public DataPage() {
        data = new ArrayList<>();
    }

    /**
     * A negative maxSize makes the ArrayList constructor throw.
     */
    public DataPage(int maxSize) {
        this.maxSize = maxSize;
        this.data = new ArrayList<>(maxSize);
    }

    /**
     * Once maxSize rows are held, further rows are silently dropped; with maxSize 2, for example,
     * a third add keeps only the first two.
     */
    public void add(DataBuffer row) {
        if (maxSize > 0) {
            if (data.size() >= maxSize) {
                return;
            }
        }
        data.add(row);
    }

    public int size() {
        return this.data.size();
    }

    public DataBuffer get(int index) {
        return this.data.get(index);
    }

}
