/*
 * Maps the TEST table created in TestController for DB insert, read and update calls; the Schema
 * pattern values name the table TEST and the columns xx and yesno behind id and active.
 */
package tangram.server.test;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import tangram.lib.data.DataPOJO;

@Schema(pattern="TEST", title="Test table")
public class TestModel extends DataPOJO {

    @Schema(pattern="xx")
    public String id;

    public Integer celecislo;

    public BigDecimal descislo;

    public LocalDate datum;

    public LocalDateTime xcas;

    @Schema(pattern="yesno")
    public Boolean active;

    @Override
    public String toString() {
        return "TestModel { id=" + id + " celecislo=" + celecislo + " descislo=" + descislo + " datum=" + datum + " cas=" + xcas + " active=" + active + " }";
    }

}
