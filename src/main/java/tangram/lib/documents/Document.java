package tangram.lib.documents;

import java.util.Date;

/*
Document metadata:

document
brand
size
time: datum poslednej modifikacie suboru z importu (nie z modifikacie textoveho suboru)
user
recorded: datum modifikacie text suboru popisu dokumentu
note: obsah textoveho suboru popisu dokumentu
 */

public final class Document {
  /**
   * Document name is the part of the filename after the second underscore; brand is the part
   * between the first and second underscore.
   */
  public String document;
  public String brand;
  public String note;
  public Long size;
  public Date time;           // datum poslednej modifikacie suboru z importu
  public String user;
  public Date recorded;       // datum modifikacie text suboru popisu dokumentu
}
