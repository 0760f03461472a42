package tangram.reportsimple;

/**
 * Called once for each record read during the fill, with the record count and the 0-based index.
 */
public interface Progress {
    /**
     * Report progress.
     * @param total počet prvkov
     * @param current aktuálny prvok
     */
    void progress(int total, int current);
}
