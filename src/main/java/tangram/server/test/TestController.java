/*
 * Serves test endpoints under /test that exercise the shared libraries and the database. They
 * cover running a browser definition, simple JSON replies, error responses, creating and dropping
 * a TEST table, inserting, reading, listing and updating its rows, calling the procedure TNG.TEST
 * in two ways, and streaming a spreadsheet and slow text. The table endpoints depend on order:
 * POST testtable must create the table before rows are inserted, read or updated, and DELETE
 * testtable drops the table together with its data. db serves typed table access, and the
 * JdbcTemplate taken from it in the constructor serves raw SQL.
 */
package tangram.server.test;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

import tangram.lib.Convert;
import tangram.lib.browser.BrwExecutor;
import tangram.lib.browser.BrwResponse;
import tangram.lib.data.DataBuffer;
import tangram.lib.files.XlsxOutputStream;
import tangram.lib.spring.DB;
import tangram.lib.spring.ResponseExceptionError;
import tangram.lib.spring.ResponseExceptionNoData;
import tangram.lib.spring.ResponseModelOk;
import tangram.server.configuration.AppConfig;

@RestController
@RequestMapping("test")
@Tag(name = "T. TEST", description = "Test endpoints")
public class TestController {

    private final DB db;
    private final JdbcTemplate jdbcTemplate;

    private final AppConfig appConfig;
    private final BrwExecutor brwExecutor;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Value("${server.port}")
    private String serverPort;
    
    public TestController(DB db, AppConfig appConfig, BrwExecutor brwExecutor) {
        this.db = db;
        this.jdbcTemplate = db.getJdbcTemplate();
        this.appConfig = appConfig;
        this.brwExecutor = brwExecutor;
    }

    /* endpoint #1 - BROWSE TEST DATA */
    @Operation(summary = "Spustenie TEST browsera (nacitanie dat z databazy)")
    @GetMapping("browse")
    public BrwResponse browseUsersExecute () throws Exception {
        // Runs the browser definition named test with null as its second argument and returns the
        // result unchanged.
        return brwExecutor.execute("test", null);
    }

    /* endpoint #2 */
    @GetMapping(path = "hello/{id}")
    public Map<String, Object> sayHello(@PathVariable("id") String id) {
        return Map.of("Test-Hello", "World", "Welcome", id);
    }

    /* endpoint #3 */
    @GetMapping(path = "hello")
    public Object sayHelloParam(@RequestParam("name") String name) {
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
        return Map.of("Test-Hello", name, "Time", time);
    }

    /* endpoint #4 */
    @GetMapping(path = "validate")
    public Object validateParameter(@RequestParam String code) {
        // A code passes only if it equals both its upper-case and lower-case forms, which means it
        // has no cased letters, such as 123. The code abc fails here with INVALID, and ABC fails
        // the next check with HTTP 400 LOWER.
        if (!code.equals(code.toUpperCase()))
            throw new ResponseExceptionError("INVALID", "Invalid parameter COD, should be uppercase");
        if (!code.equals(code.toLowerCase()))
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "LOWER", new Exception("Code should be lowercase"));
        return Map.of("code", code, "text", "Všetko je OK");
    }

    /* endpoint #5 - create test table */
    @PostMapping("testtable")
    public ResponseModelOk createTestTable() {
        // The column names line up with TestModel's fields, with Xx and yesno reached through its
        // Schema patterns; running this a second time fails because TEST already exists.
        jdbcTemplate.execute("CREATE TABLE TEST (Xx VARCHAR2(16), Celecislo NUMBER(8,0), "
                + "Descislo NUMBER(13,2), datum DATE, xcas DATE, yesno VARCHAR2(1))");
        return new ResponseModelOk("Table TEST created");
    }

    /* endpoint #6 - delete test table */
    @DeleteMapping("testtable")
    public ResponseModelOk deleteTestTable() {
        jdbcTemplate.execute("DROP TABLE TEST");
        return new ResponseModelOk("Table TEST deleted");
    }

    /* endpoint #7 - insert to test table */
    @PostMapping("testMAP")
    public ResponseModelOk insertTestMap(@RequestBody Map<String, Object> data) {
        logger.debug(data.toString());
        // The request map is turned into a TestModel, and db.insert writes that model, so the
        // target table and columns come from TestModel.
        TestModel model = Convert.parseMapToPOJO(data, TestModel.class);
        logger.debug(model.toString());
        db.insert(model);
        return new ResponseModelOk("Row inserted");
    }

    /* endpoint #9 - get all from test table */
    @GetMapping("testtable")
    public List<TestModel> readTestTable() {
        // Reads every row of the table that TestModel maps to and returns them as TestModel
        // objects.
        return db.queryTableToList(TestModel.class);
    }

    /* endpoint #10 - test reading app configuration */
    @GetMapping("test")
    public Object getTest() {
        // The admin password is replaced by asterisks unless it is empty, so it is never returned.
        // Map.of rejects null values, so each value read from the config must be non-null.
        return Map.of("Authentication", appConfig.isAuthentication(),
                      "Admin password", appConfig.getAdminPassword().isEmpty() ? "" : "********",
                      "Docs directory", appConfig.getDocumentsDirectory());
    }

    /* endpoint #11 - update row in TEST */
    @PatchMapping("test")
    public ResponseModelOk updateTest(@RequestParam String id,  @RequestBody DataBuffer data) {
        logger.debug("UPDATE data=" + data);
        // A count below one means no row had that id, and this is reported as a no-data error
        // instead of success.
        int count = db.update(TestModel.class, id, data);
        if (count < 1)
            throw new ResponseExceptionNoData("UPDATE ERROR, table %s, id [%s] not found".formatted("TEST", id));
        return new ResponseModelOk("Row updated");
    }


    /* endpoint #12 - list all rows from TEST table */
    @GetMapping("test/list")
    public Object listTest() {
        // Unlike readTestTable, this returns the rows as queryForStream gives them, in Xx order,
        // without mapping them to TestModel.
        return db.queryForStream("SELECT * FROM TEST ORDER BY Xx");
    }

    /* endpoint #13 - test call procedure */
    @GetMapping("procedure")
    public Object testProcedure() {
        // A separate template on the same DataSource keeps the case-insensitive result map local
        // to this call; it lets pVysledok be found whatever case the driver reports.
        JdbcTemplate callTemplate = new JdbcTemplate(jdbcTemplate.getDataSource());
        callTemplate.setResultsMapCaseInsensitive(true);
        // Parameters are declared by hand and metadata lookup is turned off, so the call relies on
        // pKod as input and pVysledok as output exactly as declared here.
        SimpleJdbcCall callProcedure = new SimpleJdbcCall(callTemplate)
                .withCatalogName("TNG")
                .withProcedureName("TEST")
                .withoutProcedureColumnMetaDataAccess()
                .declareParameters(new SqlParameter("pKod", Types.VARCHAR), new SqlOutParameter("pVysledok", Types.VARCHAR));
        MapSqlParameterSource in = new MapSqlParameterSource();
        in.addValue("pKod", "test-hodnota-1", Types.VARCHAR);
        DataBuffer out = new DataBuffer(callProcedure.execute(in));
        System.out.println("RESULT=" + out);
        return out;
    }

    /**
     * Calls the same TNG.TEST procedure through plain JDBC. Any failure is printed, not rethrown,
     * and the endpoint then returns the text ERROR; the connection is closed in finally whether or
     * not the call worked.
     */
    @GetMapping("jdbc")
    public String testJdbc() throws SQLException {

        Connection con = null;
        String result = "ERROR";

        try {
            con = jdbcTemplate.getDataSource().getConnection();
            // Parameter indexes start at 1: index 1 is the input, and index 2 is the registered
            // VARCHAR output, read after execute.
            CallableStatement cs = con.prepareCall( "call TNG.TEST(?,?)" );
            cs.setString(1, "ABCD");
            cs.registerOutParameter(2, Types.VARCHAR);
            cs.execute();

            result = cs.getString(2);
            System.out.println("Result : " + result);

        } catch (Exception e) {
            System.out.println(e);
        } finally {
            try {
                if ( con != null ) con.close();
            }
            catch (SQLException e) {
                System.out.println(e);
            }
        }
        return result;
    }


    /**
     * Writes a 20-row spreadsheet straight to the response as an attachment named test.xlsx; the
     * status and header are set before any body is written, since headers cannot change once the
     * response is committed.
     */
    @GetMapping(value="zip", produces = "application/zip")
    public void testZip(HttpServletResponse response) throws Exception {

        response.setStatus(HttpServletResponse.SC_OK);
        response.addHeader("Content-Disposition", "attachment; filename=\"test.xlsx\"");

        XlsxOutputStream zip = new XlsxOutputStream( response.getOutputStream());

        for (int i=1; i<=20; i++) {
            // Ten divided by the row number at scale 6: i=3 gives 3.333333, and i=6 gives 1.666667
            // because the dropped digits are more than half.
            BigDecimal num1 = BigDecimal.TEN.divide(new BigDecimal(i), 6, RoundingMode.HALF_DOWN);
            boolean bool1 = (i%2 == 0);
            // Each row mixes text, integer, decimal, boolean, date and date-time cells; the text
            // holds characters that are special in XML, and even rows carry true.
            zip.writeRow(List.of("Riadok<>&\"", i, num1, bool1, LocalDate.now(), LocalDateTime.now()));
        }

        zip.close();
    }

    /**
     * Writes 500 numbered lines, 000 to 499, sleeping 100 ms after each, so a full response takes
     * about 50 seconds.
     */
    @GetMapping(value="stream", produces = "text/html")
    public void testStream(HttpServletResponse response) throws IOException, InterruptedException {
        response.setStatus(HttpServletResponse.SC_OK);
        ServletOutputStream os = response.getOutputStream();
        for (int i=0; i<500; i++) {
            String value = "%03d >> Now, lets discuss how to zip an entire directory. Here, well compress the zipTest folder into the dirCompressed.zip file";
            os.println(value.formatted(i));
            Thread.sleep(100);
        }
        os.close();
    }

}
