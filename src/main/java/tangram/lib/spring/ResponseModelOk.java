/*
 * JSON success body holding a message and the time of construction; the no-argument constructor
 * uses "OK", and NON_EMPTY drops a null or empty message from the output.
 */
package tangram.lib.spring;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

@Schema(name = "Návratová hodnota OK pre POST-PATCH-DELETE")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ResponseModelOk
{
    @Schema(description = "Dátum a čas", example = "2022-09-18T20:48:00.3260082")
    @JsonProperty
    private final LocalDateTime timestamp = LocalDateTime.now();

    @Schema(description = "Návratová hodnota", example = "OK")
    @JsonProperty
    private final String message;

    public ResponseModelOk(String message) {
        this.message = message;
    }

    public ResponseModelOk() { message = "OK"; }

    @Override
    public String toString() {
        return "OK "+message;
    }
}
