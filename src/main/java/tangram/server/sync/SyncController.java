package tangram.server.sync;

import io.swagger.v3.oas.annotations.Hidden;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tangram.lib.spring.ResponseModelOk;

/**
 * Kept out of the generated API docs. The schema names and the SQL filter text are passed to the
 * service unchanged.
 */
@Hidden
@RestController
@RequestMapping("api")
public class SyncController {

    @Autowired
    private SyncService syncService;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

   /*
    Synchronise table <table> from <src> to <dst>, only rows satisfing <filter> (SQL expression)
    Optional <mode>, a combination of :
        'i' : insert missing rows (count = INS)
        'd' : delete extra rows (count = DEL)
        'u' : changed rows (count = UPD)
    Default mode = insert, update, delete
    */
    @GetMapping("sync")
    public ResponseModelOk syncTable(
            @RequestParam(name = "table") String table,
            @RequestParam(name = "src") String srcSchema,
            @RequestParam(name = "dst") String dstSchema,
            @RequestParam(name = "filter", required = false) String filter,
            @RequestParam(name = "mode", defaultValue = "iud") String mode) {

        // Mode letters are checked with contains, so their order and repeats don't matter and
        // other letters are ignored. A mode with none of i, u or d runs nothing and reports all
        // counts as zero.
        String result = syncService.syncOneTable(table, srcSchema, dstSchema, filter, mode);
        return new ResponseModelOk(result);
    }

    /*
    Synchronise pricelist tables from one schema <src> to another schema <dst>, only rows satisfing <filter> (SQL expression)
    Optional <mode>, a combination of :
        'i' : insert missing rows
        'd' : delete extra rows
        'u' : changed rows
    Default mode = insert, update, delete
    */
    @GetMapping("syncpricelist")
    public ResponseModelOk syncPricelist(
            @RequestParam(name = "src") String srcSchema,
            @RequestParam(name = "dst") String dstSchema,
            @RequestParam(name = "filter", required = false) String filter,
            @RequestParam(name = "mode", defaultValue = "iud") String mode) {

        // Same mode rules as the single-table sync. The filter is written against product rows and
        // is applied to all six tables.
        String result = syncService.syncPricelist(srcSchema, dstSchema, filter, mode);
        return new ResponseModelOk(result);
    }


}
