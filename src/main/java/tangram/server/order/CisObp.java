/*
 * Order type settings as exposed in the API schema: identifier, name, reservation mode and two
 * pricing flags.
 */
package tangram.server.order;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(pattern = "C_OBP", title = "Druh objednávky")
public class CisObp
{
    @Schema(pattern = "xx", description = "Druh objednávky - ID", example = "EO123")
    public String id;

    @Schema(pattern = "nazov", description = "Druh objednávky - názov", example = "Objednávky z e-shopu")
    public String name;

    @Schema(description = "Rezervácia A=disp. množstvo, B=celé množstvo, null=nerezervovať", example = "B")
    public String rezerv;

    /**
     * Because both flags are primitives, they read as false when they are not set.
     */
    @Schema(description = "Doplňovať predajnú cenu podľa cenníka", example = "false")
    public boolean f_doplnpc;

    @Schema(description = "Nastaviť predajnú ako záväznú (false=cena sa prepočíta pri vystavení DL a faktúry)", example = "true")
    public boolean f_zavazna;
}
