/*
 * Tests ZiaSettingsAction commands, the schedules AIConfigUtil creates, and training runs through
 * AITrainingUtil against a local engine whose URL is stored as engine_url in AI_Properties. setUp
 * seeds twelve work orders, 9101 to 9112 of helpdesk 1, cycling through three titles and their
 * matching categories. settings() calls the action directly and captures what it writes, while
 * row() and model() read back rows and the stored model file. The tests share one database, so
 * each inserts modules and jobs under IDs of its own from 9003 up.
 */
package com.calvodex.servicedesk.sdpai;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.standins.ZiaEngine;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.TestDB;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.sdpai.action.ZiaSettingsAction;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AITrainingUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Zia settings, training schedules and training runs against the training engine stand-in. */
class ZiaTrainingTest
{
    static HttpServer engine;
    /**
     * Text written to the response by the last settings() call.
     */
    static String body;
    /**
     * The actionlist request attribute of the last settings() call, or null if the action set
     * none.
     */
    static JSONObject actionList;

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDB.init();
        engine = ZiaEngine.start(0);
        TestDB.sql("UPDATE AI_Properties SET PROPVALUE = ? WHERE PROPNAME = 'engine_url'", "http://localhost:" + engine.getAddress().getPort());
        TestDB.sql("INSERT INTO WorkOrder (WORKORDERID, HELPDESKID, TITLE, CATEGORY) SELECT 9100 + i, 1, (ARRAY['printer jammed', 'password locked', 'excel crashes'])[i % 3 + 1] || ' ' || i,"
            + " (ARRAY['Hardware', 'Access', 'Software'])[i % 3 + 1] FROM generate_series(1, 12) i");
    }

    @AfterAll
    static void tearDown()
    {
        engine.stop(0);
    }

    static ActionForward settings(String... params) throws Exception
    {
        Map<String, String> map = new HashMap<>();
        // Parameters come as name, value pairs, so params must have an even length.
        for (int i = 0; i < params.length; i += 2)
        {
            map.put(params[i], params[i + 1]);
        }
        HttpServletRequest req = TestDB.request(map);
        StringWriter out = new StringWriter();
        // The proxy answers getWriter with a writer on out and returns null for every other
        // method, so only text written through getWriter is captured.
        HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(ZiaTrainingTest.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class},
            (p, m, a) -> "getWriter".equals(m.getName()) ? new PrintWriter(out) : null);
        ActionMapping mapping = new ActionMapping();
        // Registers the ziaconfiguration forward the action returns, which the tests see as the
        // path /sdpai/ZiaSettings.jsp.
        mapping.addForwardConfig(new org.apache.struts.action.ActionForward("ziaconfiguration", "/sdpai/ZiaSettings.jsp", false));
        ActionForward forward = new ZiaSettingsAction().execute(mapping, null, req, res);
        body = out.toString();
        actionList = (JSONObject) req.getAttribute("actionlist");
        return forward;
    }

    /** The first row of the query, its columns joined with |; values go as parameters (the ? marks of the SQL, in order). */
    static String row(String sql, Object... params) throws Exception
    {
        try (PreparedStatement st = RelationalAPI.getInstance().getConnection().prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                st.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery())
            {
                StringJoiner values = new StringJoiner("|");
                rs.next();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                {
                    // String.valueOf renders SQL NULL as "null", and booleans as true or false.
                    values.add(String.valueOf(rs.getObject(i)));
                }
                return values.toString();
            }
        }
    }

    static JSONObject model(long moduleId) throws Exception
    {
        // The active model's ID names a file in the model directory, and that file's text is
        // parsed as JSON.
        String modelId = ZIAModelDAO.getInstance().getActiveModel(moduleId).getModelId();
        return new JSONObject(Files.readString(new File(AIUtil.getModelDir(), modelId).toPath()));
    }

    @Test
    void settingsCommands() throws Exception
    {
        TestDB.signIn("administrator");
        // The asserts that follow show that module request with action templateprediction is the
        // AI_Module row with MODULEID 2.
        assertEquals("/sdpai/ZiaSettings.jsp", settings("command", "updatetraining", "module", "request", "actionname", "templateprediction").getPath());
        assertEquals("{status:'success'}", body);
        assertEquals(4, actionList.getJSONArray("request").length());
        Long jobId = AIUtil.getTrainingJobID(2L);
        assertEquals("true|false|2", row("SELECT TRAINING_ENABLED, ACTION_ENABLED, INITIATEDBY FROM AI_Module WHERE MODULEID = 2"));
        // Turning training on creates an enabled AITrainingSchedule_<jobId> running
        // AITrainingTask, linked through Task_Input to the job.
        assertEquals("AITrainingTask|ENABLED|2", row("SELECT s.TASK_NAME, s.STATUS, a.USERID FROM Schedule s JOIN Task_Input t ON t.SCHEDULE_ID = s.SCHEDULE_ID"
            + " JOIN AI_Task_Input a ON a.INSTANCE_ID = t.INSTANCE_ID WHERE s.SCHEDULE_NAME = ? AND a.JOBID = ?", "AITrainingSchedule_" + jobId, jobId));
        // with training on only the action is switched off; a module and action of no row change nothing
        TestDB.sql("UPDATE AI_Module SET ACTION_ENABLED = true");
        settings("command", "updatetraining", "module", "request", "actionname", "templateprediction");
        settings("command", "updatetraining", "module", "problem", "actionname", "templateprediction");
        assertEquals("{status:'success'}", body);
        // Repeating the command still leaves a single training job for module 2.
        assertEquals("true|false|1", row("SELECT TRAINING_ENABLED, ACTION_ENABLED, (SELECT COUNT(*) FROM AI_TrainingJob WHERE MODULEID = 2) FROM AI_Module WHERE MODULEID = 2"));
        assertEquals("true", row("SELECT ACTION_ENABLED FROM AI_Module WHERE MODULEID = 1"));
        settings("command", "updatescheduletime", "hours", "2", "minutes", "5");
        settings("command", "updateaccuracy");
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(Long.parseLong(row("SELECT NEXT_RUN FROM Schedule WHERE SCHEDULE_NAME = ?", "AIAccuracySchedule_" + jobId)));
        // After updatescheduletime 2:05, the accuracy schedule's next run is at that clock time
        // and lies in the future.
        assertEquals("2:5|true", next.get(Calendar.HOUR_OF_DAY) + ":" + next.get(Calendar.MINUTE) + "|" + (next.getTimeInMillis() > System.currentTimeMillis()));
        // A period of 86400 seconds is one day, matching the 604800 seconds of the seven-day
        // periodic schedule below.
        assertEquals("AIRetrainingTask|86400", row("SELECT TASK_NAME, PERIOD FROM Schedule WHERE SCHEDULE_NAME = ?", "AIAccuracySchedule_" + jobId));
        // With no command, nothing is written and the JSP forward is still returned.
        assertEquals("/sdpai/ZiaSettings.jsp", settings().getPath());
        assertEquals("", body);
        // Stored as hours:minutes without zero padding.
        assertEquals("2:5", AIUtil.getAIProperty("preferred_schedule_time"));
    }

    @Test
    void trainingSchedules() throws Exception
    {
        TestDB.sql("INSERT INTO AI_Module (MODULEID, MODULENAME, ACTIONNAME, ACTION_ENABLED, HELPDESKID) VALUES (9003, 'problem', 'reopenprediction', true, 1), (9004, 'problem', 'approvalprediction', true, 1);"
            + "INSERT INTO AI_TrainingJob (ID, NAME, MODULEID, ROWSCOUNT) VALUES (9004, 'approval', 9004, 10)");
        // at start-up every helpdesk counts as unlicensed, so nothing is scheduled
        String schedules = row("SELECT COUNT(*) FROM Schedule");
        AIConfigUtil.addDefaultAITraining();
        AIConfigUtil.addApprovalPredictionTraining();
        assertEquals(schedules, row("SELECT COUNT(*) FROM Schedule"));
        // the first call adds the module's job, the second updates it and sets its schedule anew
        AIConfigUtil.addInitialTraining(9003L);
        Long jobId = AIUtil.getTrainingJobID(9003L);
        AIConfigUtil.addInitialTraining(9003L);
        // One job for the module, with ROWSCOUNT 5000, and exactly one schedule under its name.
        assertEquals("1|5000|1", row("SELECT COUNT(*), MAX(ROWSCOUNT), (SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_NAME = ?) FROM AI_TrainingJob WHERE MODULEID = 9003", "AITrainingSchedule_" + jobId));
        AIConfigUtil.addTrainingJob(jobId, new JSONObject("{type: 'Periodic', days: 7}"));
        assertEquals("AIRetrainingTask|604800", row("SELECT TASK_NAME, PERIOD FROM Schedule WHERE SCHEDULE_NAME = ?", "AIPeriodicSchedule_" + jobId));
        AIConfigUtil.addTrainingJob(jobId, new JSONObject());
    }

    /** Runs the due schedules of Zia training alone. */
    static void runTrainingSchedules() throws Exception
    {
        // Holds every other enabled schedule so that only the AI schedules run, then re-enables
        // the held ones afterwards.
        TestDB.sql("UPDATE Schedule SET STATUS = 'HELD' WHERE STATUS = 'ENABLED' AND SCHEDULE_NAME NOT LIKE 'AI%'");
        Scheduler.getInstance().runDueSchedules();
        TestDB.sql("UPDATE Schedule SET STATUS = 'ENABLED' WHERE STATUS = 'HELD'");
    }

    @Test
    void trainingFromItsSchedule() throws Exception
    {
        TestDB.signIn("administrator");
        // A limit of 100 is above the twelve seeded requests, so the first run creates no model.
        TestDB.sql("UPDATE AI_Properties SET PROPVALUE = '100' WHERE PROPNAME = 'min_limit_create'");
        AIConfigUtil.addInitialTraining(1L);
        runTrainingSchedules();
        assertNull(ZIAModelDAO.getInstance().getActiveModel(1L));
        TestDB.sql("UPDATE AI_Properties SET PROPVALUE = '10' WHERE PROPNAME = 'min_limit_create'");
        // The schedule is re-enabled with NEXT_RUN 0 so it is due again on the next run.
        TestDB.sql("UPDATE Schedule SET STATUS = 'ENABLED', NEXT_RUN = 0 WHERE SCHEDULE_NAME = ?", "AITrainingSchedule_" + AIUtil.getTrainingJobID(1L));
        runTrainingSchedules();
        JSONObject model = model(1L);
        // The model is built from all twelve seeded work orders, with their three categories as
        // labels.
        assertEquals("12|create", model.getInt("records") + "|" + model.getString("operation"));
        assertEquals(Set.of("Hardware", "Access", "Software"), model.getJSONObject("labels").keySet());
    }

    @Test
    void approvalRetrainingAndMissingModelFile() throws Exception
    {
        TestDB.sql("INSERT INTO AI_Module (MODULEID, MODULENAME, ACTIONNAME, HELPDESKID) VALUES (9005, 'change', 'approvalprediction', 1), (9006, 'change', 'reopenprediction', 1);"
            + "INSERT INTO AI_TrainingJob (ID, NAME, MODULEID, ROWSCOUNT) VALUES (9005, 'a', 9005, 5000), (9006, 'r', 9006, 5000)");
        AITrainingUtil.handleTrainingJob(9005L, "create");
        String first = model(9005).getString("model_id");
        AITrainingUtil.handleTrainingJob(9005L, "create");
        // Each create for approval prediction makes a new model ID, leaving two rows of which only
        // one is active.
        assertNotEquals(first, model(9005).getString("model_id"));
        assertEquals("2|1", row("SELECT COUNT(*), COUNT(*) FILTER (WHERE ISACTIVE) FROM ZIAModel WHERE MODULEID = 9005"));
        // reopen prediction: a model whose file is there is kept; a missing file is trained anew as an update
        AITrainingUtil.handleTrainingJob(9006L, "create");
        String kept = model(9006).getString("model_id");
        AITrainingUtil.handleTrainingJob(9006L, "create");
        assertEquals(kept, model(9006).getString("model_id"));
        new File(AIUtil.getModelDir(), kept).delete();
        AITrainingUtil.handleTrainingJob(9006L, "create");
        // Retraining after the file is deleted is an update, with 4 records and initial set to
        // false.
        assertEquals("update|4|false", model(9006).getString("operation") + "|" + model(9006).getInt("records") + "|" + model(9006).getBoolean("initial"));
    }

    @Test
    void userInitiatedTrainingStatus() throws Exception
    {
        TestDB.sql("INSERT INTO AI_Module (MODULEID, MODULENAME, ACTIONNAME, HELPDESKID) VALUES (9007, 'problem', 'categoryprediction', 1);"
            + "INSERT INTO AI_TrainingJob (ID, NAME, MODULEID, ROWSCOUNT) VALUES (9007, 'c', 9007, 5000)");
        // The form with a user and schedule name sets the module status to training, and the new
        // model records CREATEDBY 2.
        AITrainingUtil.handleTrainingJob(9007L, 2L, "AIUserTrainingSchedule_9007", "create");
        assertEquals("training|2", row("SELECT m.STATUS, z.CREATEDBY FROM AI_Module m JOIN ZIAModel z ON z.MODULEID = m.MODULEID AND z.ISACTIVE WHERE m.MODULEID = 9007"));
        // the engine refuses an algorithm it does not know: no model id, status failure
        TestDB.sql("UPDATE AI_Properties SET PROPVALUE = 'svm' WHERE PROPNAME = 'categoryprediction_algorithm'");
        AITrainingUtil.handleTrainingJob(9007L, 2L, "AIUserTrainingSchedule_9007", "create");
        TestDB.sql("UPDATE AI_Properties SET PROPVALUE = 'naivebayes' WHERE PROPNAME = 'categoryprediction_algorithm'");
        // The failed run adds no model row, so the count stays at 1.
        assertEquals("failure|1", row("SELECT STATUS, (SELECT COUNT(*) FROM ZIAModel WHERE MODULEID = 9007) FROM AI_Module WHERE MODULEID = 9007"));
    }
}
