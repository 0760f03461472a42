/*
 * Keeps fixed-width string keys in files under a relative "cache" directory, each named by a
 * generated ID of a timestamp and a random number. A file is a four-byte ASCII decimal record size
 * followed by records padded to that width, so the record count follows from the file length. An
 * instance holds at most one open handle plus the size and count of that file; create or open must
 * come before add(key) and position. The methods taking a file ID open that file themselves,
 * replacing whatever was open, and close it again before returning.
 */
package tangram.lib.files;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import tangram.lib.Convert;
import tangram.lib.Str;
import tangram.lib.Sys;
import tangram.lib.TException;

/*
    File structure:
    ---------------
    4 bytes            Record size
    <KEY record size>  Record

    Minimum file size = 4, header only file.
 */
public class IndexFile
{
  /**
   * Null whenever no file is open; checkOpen rejects record operations in that state.
   */
  private RandomAccessFile file;
  private String fileID;
  private String fileName;
  private int recordSize;
  private int recordCount;

  private static final String DIRECTORY = "cache";
  private static final DateTimeFormatter TIMEFORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
  /**
   * keySize must be at most 9999 so that "%04d" writes exactly these four bytes, e.g. 32 becomes
   * "0032".
   */
  private static final int HEADER_SIZE = 4;


  public String getFileID()
  {
    return fileID;
  }

  public String getFileName()
  {
    return fileName;
  }

  public int getRecordSize()
  {
    return recordSize;
  }

  public int getRecordCount()
  {
    return recordCount;
  }

  // Create
  public void create(int keySize) throws TException
  {
    close();
    recordSize = keySize;
    recordCount = 0;
    // The ID is the timestamp in the yyyyMMdd-HHmmss pattern, a dash and Sys.randomInt(99999)
    // zero-padded to five digits.
    fileID = LocalDateTime.now().format(TIMEFORMAT) + "-" + String.format("%05d", Sys.randomInt(99999));
    fileName = createFileName(fileID);
    try {
      file = new RandomAccessFile(fileName, "rw");
      // Truncates any existing file of that name so the header starts at offset 0 and the count of
      // 0 holds.
      file.setLength(0);
      // header: 4 byte record size as a check
      file.writeBytes(String.format("%04d", keySize));
    }
    catch (IOException e) {
      throwError("Create file", e);
    }
  }

  // Open
  public void open(String fileID) throws TException
  {
    close();
    this.fileID = fileID;
    this.fileName = createFileName(fileID);
    // Rejects IDs with separators or ".." that would place the file outside the cache directory.
    if (!isInDirectory(fileName)) throwError("Invalid file ID", null);
    if (Files.notExists(Path.of(fileName))) throwError("File not found", null);
    try {
      file = new RandomAccessFile(fileName, "rw");
      byte[] header = new byte[HEADER_SIZE];
      // header: 4 byte record size as a check
      file.read(header, 0, HEADER_SIZE);
      this.recordSize = Convert.toInt(new String(header));
      // Count is (length - 4) / recordSize, e.g. a 100-byte file with size 32 holds 3 records.
      this.calcRecordCount();
    }
    catch (IOException e) {
      throwError("Open file", e);
    }
  }

  // Add
  public int add(String key) throws TException
  {
    checkOpen();
    try {
      // Writes at the current pointer, so repeated adds after create append one record each; the
      // return is the new count.
      file.writeBytes(Str.pad(key, recordSize));
      recordCount++;
    }
    catch (IOException e) {
      throwError("Write to file", e);
    }
    return recordCount;
  }

  public int add(String fileID, String key) throws TException
  {
    open(fileID);
    try {
      // open leaves the pointer right after the header, so it is moved to the end before
      // appending.
      file.seek(file.length());
      file.writeBytes(Str.pad(key, recordSize));
      recordCount++;
    }
    catch (IOException e) {
      throwError("Write to file", e);
    }
    close();
    return recordCount;
  }

  // Set file pointer to record index
  public void position(long index) throws TException
  {
    checkOpen();
    try {
      // <0: go to end of file (for append)
      if (index < 0) {
        file.seek(file.length());
        return;
      }

      if (index>= recordCount) {
        throwError(String.format("Index %d out of bounds (%d records)", index, recordCount), null);
      }

      // Example: index 2 with record size 32 starts at byte 2 * 32 + 4 = 68.
      long seekPosition = (index * recordSize) + HEADER_SIZE;

      file.seek(seekPosition);
    }
    catch (IOException e) {
      throwError("Set position to record " + index, e);
    }
  }

  // Read KEY of file index n
  public String readKey(String fileID, long index) {
    try {
      open(fileID);
      position(index);
      return readNext();
    }
    catch (TException | IOException e) {
      // Any failure gives "" rather than an exception; the finally block still closes the file.
      return "";
    }
    finally {
      close();
    }
  }

  // Read "count" KEYs stored to index n
  public String[] readKeys(String fileID, long indexFrom, int count) {
    // Slots not reached because of an exception stay null.
    String[] keys = new String[count];
    try {
      open(fileID);
      position(indexFrom);
      for (int i=0; i<count; i++) {
        keys[i] = readNext();
      }
    }
    catch (TException | IOException e) {
      // ignore
    }
    finally {
      close();
    }
    return keys;
  }

  // File close
  public void close()
  {
    if (file != null) {
      try {
        file.close();
      }
      catch (IOException e) {
        // Close errors are only printed; the handle is cleared regardless so the instance counts
        // as closed.
        System.err.println("FILE CLOSE ERROR: " + e);
      }
      file = null;
    }
  }

  public void delete(String fileID)
  {
    String fileName = createFileName(fileID);
    // Fails with unchecked exceptions only; a missing file surfaces as an IOException wrapped in a
    // RuntimeException.
    if (!isInDirectory(fileName)) throw new IllegalArgumentException("Invalid file ID " + fileID);
    try {
      Files.delete(Path.of(fileName));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }


  // Check file open
  private void checkOpen() throws TException
  {
    if (file == null) throwError("Index file is not opened", null);
  }

  // Calc
  private void calcRecordCount() {
    recordCount = 0;
    // A size of 0 would divide by zero, so the count stays 0.
    if (file != null && recordSize != 0) {
      try {
        long len = file.length();
        recordCount = (int) ((len - HEADER_SIZE) / recordSize);
      }
      catch (IOException e) {
        // ignore
      }
    }
  }

  // Create filename
  private String createFileName(String fileID)
  {
    // The path is relative to the working directory, e.g. "cache/<id>.idx".
    return Path.of(DIRECTORY, fileID + ".idx").toString();
  }

  private static boolean isInDirectory(String fileName)
  {
    // normalize collapses "..", so only direct children of the relative "cache" path pass.
    Path parent = Path.of(fileName).normalize().getParent();
    return parent != null && parent.equals(Path.of(DIRECTORY));
  }

  // Throw Exception
  private void throwError(String message, Exception e) throws TException
  {
    // e may be null; the file name is appended to every message.
    throw new TException(message + " file=" + fileName, e);
  }

  private String readNext() throws IOException {
    byte[] buf = new byte[recordSize];
    file.read(buf);
    // trim strips the padding that Str.pad added, along with any leading or trailing whitespace of
    // the key itself.
    return (new String(buf)).trim();
  }

}
