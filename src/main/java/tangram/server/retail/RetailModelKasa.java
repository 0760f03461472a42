/*
 * Describes one cash register as the API returns it, loaded as a DataPOJO; the stored neaktivna
 * marker is hidden from JSON and turned into the boolean active once loading finishes.
 */
package tangram.server.retail;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import tangram.lib.Str;
import tangram.lib.data.DataPOJO;

@Schema(pattern = "PCKASALIST", title = "PCkasa - parametre zo zoznamu pokladníc")
public class RetailModelKasa extends DataPOJO {

    @Schema(pattern = "xx", description = "Kód pokladnice (unique ID)", example = "KASA03")
    public String id;

    @Schema(description = "Názov pokladnice", example =  "Pokladnica 03")
    public String nazov;

    @Schema(description = "Priradený kód skladu", example = "003")
    public String sklad;

    @Schema(description = "Kód predajne", example =  "KE01")
    public String xp;

    @Schema(description = "Daňový kód pokladnice", example = "1234567890")
    public String dkp;

    @Schema(description = "Pokladnica aktívna", example = "true")
    public Boolean active;

    /**
     * Hidden from JSON; through afterLoad only its emptiness matters.
     */
    @JsonIgnore
    public String neaktivna;


    @Override
    public void afterLoad() {
        // A null or empty neaktivna gives active true, and any other value gives false.
        active = Str.isNullOrEmpty(neaktivna);
    }
}
