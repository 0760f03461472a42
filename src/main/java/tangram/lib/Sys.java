package tangram.lib;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ThreadLocalRandom;

/**
 * ENG:
 * System and environment utilities
 */
public class Sys {

    /**
     * Get temp directory.
     */
    public static String tempDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * Get java process working directore.
     */
    public static String currentDirectory() {
        return System.getProperty("user.dir");
    }

    /**
     * Sleep for specified milliseconds (1 millisecond = 1/1000 second).
     */
    public static void sleep(long milliseconds) {
        try {
            // An interrupt ends the sleep early and is passed on by restoring the thread's
            // interrupt flag.
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Calculate MD5 hash from string.
     */
    public static String calcMD5(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // A null text throws NullPointerException; only a missing MD5 algorithm is turned into
            // an empty result.
            byte[] digest = md5.digest(text.getBytes(StandardCharsets.UTF_8));
            // byte[] => hex string
            return Convert.bytesToHex(digest).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Some system info.
     */
    public static String sysInfo() {
        return ("Current directory = " + Sys.currentDirectory() + "\n") +
            ("Java version = " + Runtime.version() + "\n") +
            ("Temp directory = " + Sys.tempDirectory() + "\n") +
            ("OS Name = " + System.getProperty("os.name") + "\n") +
            ("OS Version = " + System.getProperty("os.version"));
    }

    /**
     * For debug purposes only. System will wait for 'Enter' key.
     */
    public static void pressEnterToContinue() {
        System.out.println("PRESS <Enter> TO CONTINUE");
        try {
            System.in.read();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * close without throwing exception.
     */
    public static void closeSafe(AutoCloseable handle) {
        if (handle == null) return;
        try {
            handle.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 0..max
     */
    public static int randomInt(int max) {
        // The bound is inclusive, so max must be at least 0 and below Integer.MAX_VALUE, or
        // nextInt throws for a non-positive bound.
        return ThreadLocalRandom.current().nextInt(max + 1);
    }

    public static <T> String annotationSchemaDb(Class<T> myClass) {
        if (myClass.isAnnotationPresent(Schema.class)) {
            Schema annotInstance = myClass.getAnnotation(Schema.class);
            // Returns the pattern attribute of @Schema, which the annotation defines with a
            // default of an empty string when it is not set.
            return annotInstance.pattern(); //* e.g. sql. table name
        }
        return null;
    }

    public static String annotationSchemaDb(Field field) {
        if (field.isAnnotationPresent(Schema.class)) {
            Schema annotInstance = field.getAnnotation(Schema.class);
            return annotInstance.pattern(); //* e.g. sql. table name
        }
        return null;
    }

    public static <T> String annotationTableName(Class<T> myClass) {
        String tableName = Sys.annotationSchemaDb(myClass);
        // Both a missing annotation and an empty pattern are rejected here, so callers always get
        // a non-empty name.
        if (Str.isNullOrEmpty(tableName)) throw new RuntimeException("CLASS " + myClass.getName() + ", MISSING ANNOTATION @Schema(pattern=sql_table_name)");
        return tableName;
    }

}
