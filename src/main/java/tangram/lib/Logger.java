/*
 * Logger keeps log settings and a line buffer in static state shared by every caller. Each message
 * goes to the console at once, and is also added to the buffer while the logger is running. Start
 * launches a daemon thread that flushes the buffer to a file every two minutes. A full buffer is
 * also flushed early, and stop flushes before ending. The file name holds the month, or the day
 * when daily is set, so appends move to a new file as the date changes.
 */
package tangram.lib;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Logger {

    public static String dir = "";
    public static String name = "LOG";
    public static boolean daily = false;
    public static boolean debug = false;

    /**
     * Both write and flush check this flag, so before start or after stop, messages reach only the
     * console.
     */
    private static boolean running = false;
    private static final int MAXLEN = 2048; //max buffer size
    private static final long FLUSH_INTERVAL = 120_000L;
    private static final StringBuilder buffer = new StringBuilder(MAXLEN);
    private static final DateTimeFormatter daytimeFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    private static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter dayFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter monthFormat = DateTimeFormatter.ofPattern("yyyy-MM");


    /**
     * Utility class.
     */
    private Logger() {
    }


    /**
     * start write thread
     */
    public static synchronized void start() {
        if (running) {
            return;
        }
        Runnable runnable = () -> {
            while (running) {
                Sys.sleep(FLUSH_INTERVAL); //wait 2min
                flush();
            }
        };
        //* start write thread
        Thread t = new Thread(runnable);
        t.setDaemon(true);
        // The flag is set before the thread starts, so the loop's first check already sees true.
        running = true;
        t.start();
    }


    /**
     * stop logger.
     */
    public static synchronized void stop() {
        // Flush runs before the flag is cleared because flush does nothing once running is false;
        // the writer thread ends after its current sleep.
        flush();
        running = false;
    }


    public static void info(String msg) {
        String text = timestamp() +  " " +  msg;
        System.out.println(text);
        write(text);
    }


    public static void error(String msg) {
        String text = timestamp() + " ERROR: " + msg;
        System.err.println(text);
        write(text);
    }


    public static void debug(String msg) {
        if (!debug) {
            return;
        }
        String text = timestamp() + " > " + msg;
        System.out.println(text);
        write(text);
    }


    public static void newLine() {
        System.out.println("");
        write("");
    }


    public static String readLine(String prompt) {
        System.out.println(prompt);
        try {
            System.in.read();
            return "XXX";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * @return current time as dd.MM.yyyy HH:mm:ss (HH:mm:ss for daily log files)
     */
    private static String timestamp() {
        return LocalDateTime
            .now()
            .format(daily ? timeFormat : daytimeFormat);
    }


    /**
     * @return log file name
     */
    private static String createFileName() {
        String timeStamp = LocalDateTime
            .now()
            .format(daily ? dayFormat : monthFormat); // 2022-12-03, 2022-12
        // With dir empty, the result is only the file name, which is resolved against the working
        // directory.
        return Paths.get(dir, name + "-" + timeStamp + ".log").toString();
    }


    /**
     * add line to the buffer
     */
    private static synchronized void write(String text) {
        if (!running) {
            return;
        }
        if (text == null) {
            return;
        }
        // The 2 counts the CRLF ending. For example, a 2000-char buffer plus a 50-char line gives
        // 2052 > 2048, so the buffer is flushed first. A single line longer than MAXLEN is still
        // appended whole.
        if (buffer.length() + text.length() + 2 > MAXLEN) {
            flush(); /* flush buffer immediately */
        }
        buffer.append(text).append("\r\n");
    }


    /**
     * write buffer content to the file
     */
    private static synchronized void flush() {
        if (!running) {
            return;
        }
        if (buffer.isEmpty()) {
            return;
        }
        String fileName = createFileName();
        try {
            FileUtils.fileAppend(fileName, buffer);
        } catch (Exception e) {
            System.err.println("ERROR: write to log-file\n" + e);
        }
        // The buffer is cleared even when the append failed, so those lines are dropped rather
        // than retried.
        buffer.setLength(0);
    }

}
