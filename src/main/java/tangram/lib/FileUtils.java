package tangram.lib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

public class FileUtils {

    
    /**
     * Append text to file. If the file exists, it will be appended to.
     * If the file does not exist it is created.
     */
    public static void fileAppend(String filename, CharSequence s) throws TException {
        // A null file name or null text makes the call do nothing, so no file is created and no
        // exception is thrown.
        if (filename == null || s == null) {
            return;
        }
        try {
            // CREATE together with APPEND opens an existing file at its end and creates a missing
            // one, while parent directories must already exist.
            Files.writeString(Path.of(filename), s, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            throw new TException("Append text to file " + filename, e);
        }
    }

    
    /**
     * Text file loaded as one string.
     */
    public static String fileRead(String filename) throws TException {
        Path path = Path.of(filename);
        // A missing file is reported with its own message rather than as an I/O error, so callers
        // can tell the two cases apart.
        if (!Files.exists(path)) {
            throw new TException("File not found: " + filename);
        }
        try {
            return Files.readString(path);
        } catch (IOException e) {
            throw new TException("File read error " + filename, e);
        }
    }

    
    /**
     * Text file loaded as a list of lines.
     */
    public static List<String> fileLines(String filename) throws TException {
        Path path = Path.of(filename);
        if (!Files.exists(path)) {
            throw new TException("File not found: " + filename);
        }
        try {
            return Files.readAllLines(path);
        } catch (IOException e) {
            throw new TException("File read error " + filename, e);
        }
    }

    
    /**
     * Get parent directory of the file, or null if there is none.
     */
    public static String fileDir(String filename) {
        return new File(filename).getParent();
    }

    
    /**
     * Get file extension. filneme = "123.xml", result = "xml".
     */
    public static String fileExt(String filename) {
        if (filename == null) {
            return "";
        }
        // Only the file's own name counts, so a path such as "dir.v1/file" gives "". The
        // lastIndexOf result of -1 becomes 0, so "0 means no dot" covers both a missing dot
        // and a trailing dot: "a.xml" gives 2 and "xml", "a." gives "".
        filename = new File(filename).getName();
        int idx = filename.lastIndexOf('.') + 1;
        return ((idx > 0) && (idx < filename.length())) ? filename.substring(idx) : "";
    }

    
    /**
     * Create directories for path if needed.
     */
    public static void createDirsIfNeed(File file) throws TException {
        try {
            // An existing directory is not an error, but an existing regular file at this path
            // makes the call fail.
            Files.createDirectories(file.toPath());
        } catch (IOException e) {
            throw new TException("", e);
        }
    }

}
