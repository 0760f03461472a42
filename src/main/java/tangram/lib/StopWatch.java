package tangram.lib;

/**
 * Stopwatch for performance measurement / timing.
 * Usage:
 *  StopWatch timer = new StopWatch();
 *  oneMemotyUpdate();
 *  logger.debug("update elapsed: " + timer.elapsed());
 */
public class StopWatch {

    private long timeStart;
    private long timeLast;


    public StopWatch() {
        // Wall-clock time, so a system clock change can make results negative or too large.
        timeStart = System.currentTimeMillis();
        timeLast = timeStart;
    }

    public void restart() {
        timeStart = System.currentTimeMillis();
        timeLast = timeStart;
    }

    /* sucet od vytvorenia */
    public long elapsedFromStart() {
        // Does not move the mark used by elapsed().
        return System.currentTimeMillis() - timeStart;
    }

    /**
     * Each call measures from the previous elapsed() call, or from construction or restart, and
     * moves that mark forward.
     */
    public long elapsed() {
        long timeCurrent = System.currentTimeMillis();
        long timeDiff = timeCurrent - timeLast;
        timeLast = timeCurrent;
        return timeDiff;
    }

}
