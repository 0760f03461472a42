/*
 * Runs browser requests. It fetches the caller's context through Access, applies an optional
 * command, builds the SQL and queries the rows, and can add summary data; exportXLSX instead
 * streams all matching rows into an XLSX download. Changes made by a command stay in the context
 * object and are written to user parameters only when the command asks to save.
 */
package tangram.lib.browser;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tangram.lib.data.JSON;
import tangram.lib.data.SummaryModel;
import tangram.lib.files.XlsxOutputStream;
import tangram.lib.spring.DB;
import tangram.server.access.Access;
import tangram.server.configuration.AppParams;

@Component public class BrwExecutor {
    private final DB db;
    private final Access access;
    private final AppParams appParams;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    public BrwExecutor(DB db, Access access, AppParams appParams) {
        this.db = db;
        this.access = access;
        this.appParams = appParams;
    }
    
    public BrwResponse execute(String brwName, BrwCommand brwCommand, String filterDefault, BrwSummary summary) throws Exception{
        BrwContext brwContext = access.findBrwContext(brwName);
        if (brwCommand != null){
            logger.debug(brwCommand.toString());
            brwContext.applyCommand(brwCommand);
            logger.debug(brwContext.toString());
            // Saving happens after applyCommand, so the stored JSON holds the updated state.
            if (brwCommand.isSave()){
                saveContext(appParams, brwContext);
            }
        }
        String select = brwContext.createSelect(filterDefault);
        logger.debug(select);
        // createColumns uses the same visible indexes as createSelect, so the column list matches
        // the selected columns.
        BrwResultset data = db.queryForBrowser(brwContext.createColumns(), select);
        if (summary==null) return new BrwResponse(brwContext, data, null);
        // The summary gets only the filter conditions, without the order or the row limit.
        List<SummaryModel> sumdata = summary.calculate(db, brwContext.createFilter(filterDefault));
        return new BrwResponse(brwContext, data, sumdata);
    }
    
    public BrwResponse execute(String brwName, BrwCommand brwCommand, String filterDefault) throws Exception {
        return execute(brwName, brwCommand, filterDefault, null);
    }

    public BrwResponse execute(String brwName, BrwCommand brwCommand) throws Exception {
        return execute(brwName, brwCommand, null, null);
    }
    
    public void exportXLSX(String brwName, String filterDefault, HttpServletResponse response) throws Exception {
        ServletOutputStream outputStream = response.getOutputStream();
        String filename = brwName + ".xlsx";
        BrwContext brwContext = access.findBrwContext(brwName);
        // The export uses the query without a row limit and without the row_count column, so each
        // row holds only the chosen columns.
        String select = brwContext.createSelectNoLimit(filterDefault);
        logger.debug(select);
        try (Stream<List<?>> rowStream = db.queryForStreamList(select)) {
            response.setStatus(HttpServletResponse.SC_OK);
            response.addHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            XlsxOutputStream zip = new XlsxOutputStream(outputStream);
            List<String> titles = brwContext.createColumns().getColumnTitles();
            // The first row holds the column titles, in the same order as the selected columns.
            zip.writeRow(titles);
            for (Iterator<List<?>> it = rowStream.iterator(); it.hasNext();) {
                zip.writeRow(it.next());
            }
            zip.close();
        }
    }
    
    
    public void saveContext(AppParams params, BrwContext context) throws JsonProcessingException {
        // The key matches the one BrwContextCache reads, so a saved context is found the next time
        // the context is loaded from parameters.
        params.setStrUser("BRWCONTEXT_" + context.getBrowserName(), JSON.writeToString(context));
    }
}
