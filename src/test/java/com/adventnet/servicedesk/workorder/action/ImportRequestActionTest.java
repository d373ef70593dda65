/*
 * Runs ImportRequestAction through its operations using a stub mapping and a proxy response. The
 * operations covered are the first wizard step, parsing an uploaded .xls workbook, checking the
 * column mapping, importing rows, downloading failed rows as CSV and as .xls, downloading a
 * sample, and refusing users and unreadable files. upload builds the workbook with jxl, attaches
 * it as the multipart attribute and parses it, and the request it returns carries the xlsfile name
 * that later steps pass back as a parameter. run resets the static body before each call, so every
 * download must be read straight after its run.
 */
package com.adventnet.servicedesk.workorder.action;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.workorder.form.ImportRequestForm;
import com.calvodex.servicedesk.TestDB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableWorkbook;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The import wizard and downloads of ImportRequest.do, run in the tests' home (target/bin's parent). */
class ImportRequestActionTest
{
    /**
     * findForward builds a forward named after the requested name, so run can report which forward
     * the action chose.
     */
    static final ActionMapping MAPPING = new ActionMapping()
    {
        public ActionForward findForward(String name)
        {
            return new ActionForward(name, name, false);
        }
    };
    /**
     * Replaced on every run; it collects whatever the action writes to the response output stream.
     */
    static ByteArrayOutputStream body;

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDB.init();
    }

    static String run(HttpServletRequest req, String operation) throws Exception
    {
        ImportRequestForm form = new ImportRequestForm();
        form.setOperation(operation);
        body = new ByteArrayOutputStream();
        // The proxy answers getOutputStream with a stream that appends to body, and returns null
        // for every other method, so headers and content types set by the action are ignored.
        HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(ImportRequestActionTest.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class}, (p, m, a) ->
            "getOutputStream".equals(m.getName()) ? new ServletOutputStream()
            {
                public void write(int b)
                {
                    body.write(b);
                }

                public boolean isReady()
                {
                    return true;
                }

                public void setWriteListener(WriteListener listener)
                {
                }
            } : null);
        ActionForward forward = new ImportRequestAction().execute(MAPPING, form, req, res);
        // A null forward means the action wrote the response itself, as the download operations do
        // below.
        return forward == null ? null : forward.getName();
    }

    /** Uploads a workbook of the given sheets (rows of cells) and answers the request after parseXLSFile. */
    static HttpServletRequest upload(String name, String[][]... sheets) throws Exception
    {
        // Each sheet is named S followed by its index, and the workbook is written to a fresh
        // temporary file.
        File file = File.createTempFile("import", ".xls");
        WritableWorkbook workbook = Workbook.createWorkbook(file);
        for (int s = 0; s < sheets.length; s++)
        {
            workbook.createSheet("S" + s, s);
            for (int r = 0; r < sheets[s].length; r++)
            {
                for (int c = 0; c < sheets[s][r].length; c++)
                {
                    // A jxl Label takes column first, then row, so sheets[s][r][c] lands at row r,
                    // column c.
                    workbook.getSheet(s).addCell(new Label(c, r, sheets[s][r][c]));
                }
            }
        }
        workbook.write();
        workbook.close();
        HttpServletRequest req = TestDB.request(Map.of());
        // The uploaded item is registered under the field name chooseXLS, together with the
        // browser file name and the temporary file.
        req.setAttribute("MULTIPART_FORM_REQUEST", new ArrayList<>(List.of(new UploadedFileItem("chooseXLS", name, file, null))));
        // Parsing is done as administrator; refusedUsersAndFiles shows a guest gets AuthError from
        // this action.
        TestDB.signIn("administrator");
        assertEquals("parseXLSFile", run(req, "parseXLSFile"));
        return req;
    }

    static int count(String title) throws Exception
    {
        // Counts WorkOrder rows whose title matches exactly; the query result comes back as text
        // and is parsed.
        return Integer.parseInt(TestDB.query("SELECT count(*) FROM WorkOrder WHERE TITLE = ?", title));
    }

    @Test
    void importWizardAndFailedRows() throws Exception
    {
        TestDB.signIn("administrator");
        assertEquals("importRequestWizard1", run(TestDB.request(Map.of()), "importRequestWizard1"));
        // The blank second header cell is dropped, so the headers attribute lists only three
        // names.
        String[] header = {"Subject", " ", "Requester Name", "Created Date"};
        HttpServletRequest req = upload("wizard.xls",
            new String[][]{header, {"Disk full", "", "Guest", "03 Mar 2025, 09:15:00"}, {"No owner", "", "Nobody", ""}, {"Slow PC", "", "administrator", ""}},
            new String[][]{header, {"Second sheet", "", "Guest", ""}});
        assertEquals(List.of("Subject", "Requester Name", "Created Date"), req.getAttribute("headers"));
        // rowcount maps the 1-based sheet number to its data rows without the header: sheet 1 has
        // 3 rows and sheet 2 has 1, printed as 1=3,2=1,.
        assertEquals("1=3,2=1,", req.getAttribute("rowcount").toString());
        assertEquals(2, req.getAttribute("totalsheetcount"));
        String xlsfile = (String) req.getAttribute("xlsfile");

        // With no requester column mapped, the check stops at the check forward and sets
        // requestcheck to the column name Requester Name.
        req = TestDB.request(Map.of("operation", "importRequestsCheck", "xlsfile", xlsfile, "sheetcount", "1", "subject", "Subject", "requester", ""));
        assertEquals("check", run(req, "importRequestsCheck"));
        assertEquals("Requester Name", req.getAttribute("requestcheck"));

        req = TestDB.request(Map.of("xlsfile", xlsfile, "sheetcount", "1", "subject", "Subject", "requester", "Requester Name", "createdtime", "Created Date"));
        // With all columns mapped, the check goes straight on to the import. Sheet 1 gives 2
        // successes (Disk full, Slow PC) and 1 failure (Nobody is not a known requester).
        assertEquals("importRequests", run(req, "importRequestsCheck"));
        assertEquals(2, req.getAttribute("successcount"));
        assertEquals(1, req.getAttribute("failurecount"));
        assertEquals(1, count("Disk full"));
        assertEquals(0, count("No owner"));

        // The CSV quotes every cell of the failed row, including the blank column, and appends the
        // error text as a last column.
        assertNull(run(TestDB.request(Map.of()), "failedRequestsListWithErrors"));
        assertTrue(body.toString("UTF-8").contains("\"No owner\",\"\",\"Nobody\",\"\",\"No requester named Nobody\""), body.toString("UTF-8"));
        assertNull(run(TestDB.request(Map.of()), "failedRequestsList"));
        // The .xls download holds a header row plus the one failed row, so it has 2 rows, with the
        // requester in column 2.
        Sheet failed = Workbook.getWorkbook(new ByteArrayInputStream(body.toByteArray())).getSheet(0);
        assertEquals("Nobody", failed.getCell(2, 1).getContents());
        assertEquals(2, failed.getRows());

        // sheetcount 2 imports the second sheet. The later importRequests call without parameters
        // repeats that import, which raises the count from 1 to 2.
        req = TestDB.request(Map.of("xlsfile", xlsfile, "sheetcount", "2", "subject", "Subject", "requester", "Requester Name"));
        assertEquals("importRequests", run(req, "importRequestsCheck"));
        assertEquals(1, count("Second sheet"));
        assertEquals("importRequests", run(TestDB.request(Map.of()), "importRequests"));
        assertEquals(2, count("Second sheet"));
    }

    @Test
    void sampleDownload() throws Exception
    {
        TestDB.signIn("administrator");
        // The sample file is deleted under ../importxls relative to the working directory, so
        // sampleXLS has to produce it again.
        new File("../importxls/sampleXLS.xls").delete();
        assertNull(run(TestDB.request(Map.of()), "sampleXLS"));
        Sheet sample = Workbook.getWorkbook(new ByteArrayInputStream(body.toByteArray())).getSheet(0);
        assertEquals("Requester Name", sample.getCell(2, 0).getContents());
        assertEquals("Guest", sample.getCell(2, 1).getContents());
    }

    @Test
    void refusedUsersAndFiles() throws Exception
    {
        TestDB.signIn("guest");
        assertEquals("AuthError", run(TestDB.request(Map.of()), "importRequests"));
        // Taking role 3 away from account 1 makes the system user get AuthError; the finally block
        // restores the row for the other tests.
        TestDB.sql("DELETE FROM AaaAuthorizedRole WHERE ACCOUNT_ID = 1 AND ROLE_ID = 3");
        try
        {
            TestDB.signIn("system");
            assertEquals("AuthError", run(TestDB.request(Map.of()), "sampleXLS"));
        }
        finally
        {
            TestDB.sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 3)");
        }

        File text = File.createTempFile("text", ".xls");
        // The file has an .xls name but plain-text content, so parsing returns to wizard step 1
        // with a readable error instead of throwing.
        Files.writeString(text.toPath(), "not a workbook");
        HttpServletRequest req = TestDB.request(Map.of());
        req.setAttribute("MULTIPART_FORM_REQUEST", new ArrayList<>(List.of(new UploadedFileItem("chooseXLS", "text.xls", text, null))));
        TestDB.signIn("administrator");
        assertEquals("importRequestWizard1", run(req, "parseXLSFile"));
        assertEquals("The file could not be read as an Excel (.xls) file.", req.getAttribute("operation_failed_simple"));
    }
}
