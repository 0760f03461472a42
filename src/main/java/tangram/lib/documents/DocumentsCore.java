/*
 * Lists and locates document files kept under a shared root directory, in a subfolder chosen by
 * the caller's folder plus a two-digit partition derived from the owner, with file names shaped
 * owner_brand_document. A document may have a sidecar with the extra ".data" suffix whose first
 * line is "USER:" plus a user and whose remaining lines are a note. loadDocuments filters the
 * partition folder by name prefix, sorts so each sidecar follows its document, parses every name
 * into a Document and fills user and note from the sidecar. Every path lookup resolves against the
 * static root set by setDocumentsDirectory and refuses paths that climb out of it.
 */
package tangram.lib.documents;

import java.io.File;
import java.io.FileFilter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tangram.lib.FileUtils;
import tangram.lib.Str;

public class DocumentsCore
{
  private static final Logger logger = LoggerFactory.getLogger(DocumentsCore.class);
  /**
   * Static state shared by all callers; getFileFolder resolves every lookup against it and uses it
   * as the boundary that paths may not leave.
   */
  private static String documentsDirectory = "";

  /**
   * Separates owner, brand and document in file names; extractInfoFromFilename splits on its first
   * two occurrences, so it may appear inside the document part but not in owner or brand.
   */
  private static final char FILE_PRM_DIV = '_';
  private static final String EXT_TEMPORARY = ".tmp";
  private static final String EXT_DATA = ".data";

  private static final Charset DATA_CHARSET = StandardCharsets.UTF_8;
  private static final String DATA_USER = "USER:";
  /**
   * Size cap for a sidecar, 10 * 1024 = 10240 bytes; loadDataSafe rejects larger files before
   * reading them.
   */
  private static final long DATA_MAX = 10*1024L;


  private DocumentsCore() {}

  public static void setDocumentsDirectory(String cfgDocumentsDirectory) {
    documentsDirectory = cfgDocumentsDirectory;
  }

  public static String getDocumentsDirectory() {
    return documentsDirectory;
  }


  /**
   * The prefix narrows the listing, e.g. owner "u1" with brand "inv" gives "u1_inv_", while a
   * brand for which Str.isNonEmpty is false gives "u1_" and so matches every brand of that owner.
   */
  public static List<Document> loadDocuments(String folder, String brand, String owner) throws Exception {
    File path = getFileFolder(folder, owner);
    String prefix = owner + FILE_PRM_DIV + (Str.isNonEmpty(brand) ? brand + FILE_PRM_DIV : "");
    FilterDocuments filter = new FilterDocuments(prefix);
    File[] files = path.listFiles(filter);
    // listFiles returns null when the path is not a readable directory, so a missing partition
    // folder yields an empty list instead of an error.
    if (files == null  ||  files.length == 0) return new ArrayList<>(0);
    // Sorting by the document name, a .data file counted under its document's name and placed
    // right after it; the loop relies on this order to attach data to lastDoc.
    Arrays.sort(files, Comparator.comparing((File f) -> isFileData(f.getName()) ? Str.dropLast(f.getName(), EXT_DATA.length()) : f.getName())
        .thenComparing(f -> isFileData(f.getName())));

    String lastDocFilename = null;
    Document lastDoc = null;
    ArrayList<Document> docs = new ArrayList<>(files.length);

    for (File file : files) {
      String filename = file.getName();
      if (isFileData(filename)) {
        String dataForFilename = filename.substring(0, filename.length() - EXT_DATA.length());
        // A sidecar is attached only when its name minus ".data" equals the last accepted document
        // name, e.g. "u1_inv_a.pdf.data" to "u1_inv_a.pdf"; sidecars with no such document are
        // skipped.
        if (dataForFilename.equals(lastDocFilename)) loadDataSafe(file, lastDoc);
      }
      else {
        Document doc = new Document();
        // Names that fail parsing are dropped after a logged warning and do not change lastDoc, so
        // their sidecars find no match.
        if (extractInfoFromFilename(filename, doc)) {
          doc.size = file.length();
          doc.time = new Date(file.lastModified());
          // These defaults stand for a missing sidecar; loadDataSafe overwrites recorded, user and
          // note when the sidecar comes next in the sorted order.
          doc.note = "Chýba súbor popisu dokumentu " + doc.document + EXT_DATA;
          doc.user = "?";
          doc.recorded = doc.time;
          docs.add(doc);
          lastDoc = doc;
          lastDocFilename = filename;
        }

      }
    }

    return docs;
  }


  /**
   * Returns the first non-sidecar match in listFiles order, which is not sorted here, so which
   * file comes back when several match is not fixed.
   */
  public static File getFirstDocumentFile(String folder, String brand, String owner) {
    File path = getFileFolder(folder, owner);
    String prefix = owner + FILE_PRM_DIV + (Str.isNonEmpty(brand) ? brand + FILE_PRM_DIV : "");
    FilterDocuments filter = new FilterDocuments(prefix);
    File[] files = path.listFiles(filter);
    if (files == null  ||  files.length == 0) return null;

    for (File file : files) {
      if (!isFileData(file.getName())) return file;
    }

    return null;
  }


  public static File getFileDocument(String folder, String owner, String brand, String document) {
    File path = getFileFolder(folder, owner);
    String filename = owner + FILE_PRM_DIV + brand + FILE_PRM_DIV + document;
    File file = new File(path, filename);
    // The parent check rejects a document value holding separators or "..", which would resolve
    // outside the partition folder.
    if (!isInFolder(file, path)) return null;
    return (file.exists() ? file : null);
  }


  private static boolean extractInfoFromFilename(String filename, Document doc) {
    int brandStart = filename.indexOf(FILE_PRM_DIV);
    // A result below 1 covers both a missing divider and a name starting with one, i.e. an empty
    // owner.
    if (brandStart < 1) return warningInvalidFilename(filename);
    int brandEnd = filename.indexOf(FILE_PRM_DIV, brandStart+1);
    if (brandEnd < 1) return warningInvalidFilename(filename);

    String brand = filename.substring(brandStart+1, brandEnd);
    String document = filename.substring(brandEnd+1);
    // Example: "u1_inv_a.pdf" gives brand "inv" and document "a.pdf", while "u1__a.pdf" has an
    // empty brand and is rejected.
    if (brand.isEmpty() || document.isEmpty()) return warningInvalidFilename(filename);

    doc.brand = brand;
    doc.document = document;

    return true;
  }


  private static boolean warningInvalidFilename(String filename) {
    logger.warn("Názov súboru " + filename + " nemá správny formát");
    return false;
  }


  private static void createFolderForFileIfNeed(File file) throws Exception {
    File parent = file.getParentFile();
    FileUtils.createDirsIfNeed(parent);
  }


  private static File getFileFolder(String folder, String owner) {
    Path base = Path.of(documentsDirectory).toAbsolutePath().normalize();
    Path path = Path.of(documentsDirectory, folder, getPartition(owner));
    // Both sides are absolute and normalized, so a folder such as "../x" fails the component-wise
    // startsWith test and throws instead of reaching outside the root.
    if (!path.toAbsolutePath().normalize().startsWith(base)) {
      throw new IllegalArgumentException("Adresár " + folder + " nie je v adresári dokumentov");
    }
    return path.toFile();
  }


  private static boolean isInFolder(File file, File folder) {
    Path parent = file.toPath().toAbsolutePath().normalize().getParent();
    // Demands that the folder be the file's direct parent, so names that reach into subdirectories
    // are refused as well.
    return parent != null && parent.equals(folder.toPath().toAbsolutePath().normalize());
  }


  private static String getPartition(String owner) {
    // Maps an owner to one of 100 buckets "00" to "99"; e.g. a hash of 12345 gives "45" and a hash
    // of 7 gives "07".
    int hash99 = Math.abs(owner.hashCode()) % 100;
    return String.format("%02d", hash99);
  }


  /**
   * Builds the sidecar path like getFileDocument but throws rather than returning null, and does
   * not require that the file exist.
   */
  private static File getFileDataNoCheck(String folder, String owner, String brand, String document) throws Exception {
    File path = getFileFolder(folder, owner);
    String filename = owner + FILE_PRM_DIV + brand + FILE_PRM_DIV + document + EXT_DATA;
    File file = new File(path, filename);
    if (!isInFolder(file, path)) throw new Exception("Súbor dokumentu " + document + " nie je v adresári dokumentov");
    return file;
  }


  private static boolean isFileOrDirTemporary(String name) {
    // The suffix test ignores case, so ".TMP" counts as temporary.
    String extension = Str.takeLast(name, EXT_TEMPORARY.length());
    return EXT_TEMPORARY.equalsIgnoreCase(extension);
  }

  private static boolean isFileData(String name) {
    String extension = Str.takeLast(name, EXT_DATA.length());
    return EXT_DATA.equalsIgnoreCase(extension);
  }


  /**
   * Nacita pouzivatela a poznamku zo suboru popisu dokumentu a nastavi datum jeho modifikacie;
   * pri chybe zapise popis chyby do poznamky
   */
  private static void loadDataSafe(File file, Document document) {
    try {
      // Set first so that recorded holds the sidecar's timestamp even when reading fails below.
      document.recorded = new Date(file.lastModified());
      if (file.length() > DATA_MAX) throw new Exception("Súbor popisu dokumentu je príliš veľký, má " + file.length() + " bajtov, maximum je " + DATA_MAX + " bajtov");
      List<String> lines = Files.readAllLines(file.toPath(), DATA_CHARSET);
      // An empty sidecar makes get(0) throw, which the catch turns into an error note.
      String firstLine = lines.get(0);
      if (!firstLine.startsWith(DATA_USER)) throw new Exception("Prvý riadok nezačína " + DATA_USER);

      // The user is the rest of the first line, untrimmed, e.g. "USER:u1" gives "u1".
      document.user = firstLine.substring(DATA_USER.length());

      document.note = joinLines(lines, 1);
    }
    catch (Throwable e) {
      // On any failure user keeps the "?" default from loadDocuments and the note is replaced by
      // the path and exception text.
      String text = "Chyba pri čítaní súboru " + file.getAbsolutePath();
      logger.error(text, e);
      document.note = text + "\n" + e.toString();
    }
  }


  private static String joinLines(List<String> lines, int from) {
    // Returns null both past the end and when every remaining line is empty, e.g. lines "USER:x",
    // "" and "" give null.
    if (from >= lines.size()) return null;

    StringBuilder sb = new StringBuilder();
    for (int i=from; i<lines.size(); i++) {
      if (sb.length() > 0) sb.append('\n');
      sb.append(lines.get(i));
    }

    return (sb.length() == 0 ? null : sb.toString());
  }


  /**
   * Rejects names the listing would misread: a ".tmp" suffix is filtered out, a divider in owner
   * or brand breaks name parsing, and a ".data" suffix would be taken for a sidecar.
   */
  private static void verify(String folder, String owner, String brand, String document) throws Exception {
    if (isFileOrDirTemporary(folder)) throw new Exception("Adresár " + folder + " má príponu " + EXT_TEMPORARY);
    if (owner.indexOf(FILE_PRM_DIV) >= 0) throw new Exception("Vlastník dokumentu " + owner + " obsahuje nepovolený znak " + FILE_PRM_DIV);
    if (brand.indexOf(FILE_PRM_DIV) >= 0) throw new Exception("Druh dokumentu " + brand + " obsahuje nepovolený znak " + FILE_PRM_DIV);
    if (isFileOrDirTemporary(document)) throw new Exception("Súbor dokumentu " + document + " má príponu " + EXT_TEMPORARY);
    if (isFileData(document)) throw new Exception("Súbor dokumentu " + document + " má príponu " + EXT_DATA);
  }


  /**
   * Accepts regular files starting with the prefix and not ending in ".tmp"; sidecars pass too so
   * that loadDocuments can pair them.
   */
  private static class FilterDocuments implements FileFilter
  {
    private final String prefix;

    private FilterDocuments(String prefix) {
      this.prefix = prefix;
    }

    @Override
    public boolean accept(File file) {
      if (!file.isFile()) return false;
      String name = file.getName();
      if (isFileOrDirTemporary(name)) return false;
      return name.startsWith(prefix);
    }
  }


}
