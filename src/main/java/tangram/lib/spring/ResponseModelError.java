/*
 * JSON error body with a code and a message, stamped with the time the object is built. NON_EMPTY
 * leaves null or empty fields out of the output, and the Schema annotations describe each field
 * for the generated OpenAPI documentation.
 */
package tangram.lib.spring;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

@Schema(name = "Návratová hodnota pre chyby")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ResponseModelError {

    @JsonProperty
    @Schema(description = "Dátum a čas",
            example = "2022-09-18T20:48:00.3260082")
    private final LocalDateTime timestamp = LocalDateTime.now();

    @JsonProperty
    @Schema(description = "Kód chyby", example = "NODATA")
    private final String error;

    @JsonProperty
    @Schema(description = "Popis chyby", example = "Záznam [1234] nenájdený v databáze")
    private final String message;

    public ResponseModelError(String error, String message) {
        this.error = error;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ERROR "+error+"\n message="+message;
    }
}
