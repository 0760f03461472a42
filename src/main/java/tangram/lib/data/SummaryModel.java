/*
 * One labelled summary value for display: an id, a name, the value as already formatted text and a
 * suffix such as a currency or unit code. The Schema annotations describe these fields in the
 * OpenAPI description.
 */
package tangram.lib.data;

import io.swagger.v3.oas.annotations.media.Schema;

public final class SummaryModel {
  @Schema(description = "ID hodnoty", example = "PSUM")
  public String id;

  @Schema(description = "Názov hodnoty", example = "Pohľadávky (suma)")
  public String name;

  @Schema(description = "Hodnota (naformátovaný text)", example = "1 528,70")
  public String value;

  @Schema(description = "Suffix (kód meny, MJ a pod.)", example = "Eur")
  public String suffix;

  public SummaryModel() {
  }

  public SummaryModel(String id, String name, String value, String suffix) {
    this.id = id;
    this.name = name;
    this.value = value;
    this.suffix = suffix;
  }

  @Override
  public String toString() {
    return "Summary[id=" + id + " name=" + name + " value=" + value + " suffix=" + suffix + "]";
  }
}
