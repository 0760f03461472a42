package tangram.lib.documents;

import java.util.Date;

public final class DocumentFile {
  /**
   * Defaults to false, so a new instance reports a missing file until set.
   */
  public Boolean exists = false;
  public Long size;
  public Date time;           // datum poslednej modifikacie suboru z importu
}
