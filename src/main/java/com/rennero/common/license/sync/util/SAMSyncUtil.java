/*
 * Posts new or changed users to SAM on a cron schedule. scheduleDifferentialEmployeeSync installs
 * the Quartz job, and its execute calls syncEmployees. That method reads the SAM URL, the customer
 * id and each user of rsm_employee_master, compares each user with the static synced map, and
 * posts only the differing ones as JSON. The map holds what SAM last accepted and lives only in
 * memory, so after a restart every user counts as changed and all are sent on the first run.
 */
package com.rennero.common.license.sync.util;

import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.OutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The differential user sync to SAM: a job that posts the users (rsm_employee_master) that are new or
 * changed since its last run to SAM_URL/license_module/employee_sync.php.
 */
public class SAMSyncUtil implements Job {

    private static final Logger LOGGER = Logger.getLogger("SAMSyncUtil.class");

    private static final String JOB_NAME = "SAM_EMPLOYEE_SYNC_JOB";
    private static final String TRIGGER_NAME = "SAM_EMPLOYEE_SYNC_TRIGGER";
    private static final String GROUP = "DEFAULT";

    /** user id : "userid|active", as last posted to SAM */
    private static final Map<String, String> synced = new HashMap<String, String>();

    public static void scheduleDifferentialEmployeeSync(String cronExpression) throws Exception {
        // Any existing trigger is removed first, so a second call replaces the schedule with the
        // new cron expression instead of adding another one.
        if (CommonSchedulerUtil.isTriggerExists(TRIGGER_NAME, GROUP)) {
            CommonSchedulerUtil.unScheduleTrigger(TRIGGER_NAME, GROUP);
        }
        CommonSchedulerUtil.scheduleJob(CommonSchedulerUtil.createJobDetail(JOB_NAME, GROUP, SAMSyncUtil.class),
                CommonSchedulerUtil.createCronTrigger(TRIGGER_NAME, GROUP, cronExpression));
        LOGGER.log(Level.INFO, "Differential user sync to SAM scheduled: " + cronExpression);
    }

    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Errors are only logged, so Quartz sees every run as successful, and the next cron firing
        // simply tries again.
        try {
            syncEmployees();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while syncing the users to SAM", e);
        }
    }

    /**
     * Synchronized because every run reads and updates the shared static synced map, which is a
     * plain HashMap.
     */
    static synchronized void syncEmployees() throws Exception {
        Map<String, String> changed = new HashMap<String, String>();
        JSONArray employees = new JSONArray();
        Connection con = ConnectionUtil.getConnection();
        String samUrl;
        String customerId;
        try {
            samUrl = DatabaseUtil.getProjectProperty(con, "SAM_URL");
            customerId = DatabaseUtil.getString(con, "select MSM_CUSTOMERID from med_shop_mast");
            ResultSet rs = DatabaseUtil.getResultSet(con, "select rem_emp_id, rem_emp_userid, rem_active from rsm_employee_master");
            try {
                while (rs.next()) {
                    String id = rs.getString("rem_emp_id");
                    // Example: user id anu with active Y gives "anu|Y". Changing active to N gives
                    // "anu|N", which no longer equals the stored value, so the user is sent. A
                    // null column becomes the text "null". Users deleted from the table are never
                    // sent.
                    String state = rs.getString("rem_emp_userid") + "|" + rs.getString("rem_active");
                    if (!state.equals(synced.get(id))) {
                        changed.put(id, state);
                        JSONObject employee = new JSONObject();
                        employee.put("id", id);
                        employee.put("user_id", rs.getString("rem_emp_userid"));
                        employee.put("active", rs.getString("rem_active"));
                        employees.put(employee);
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            // The database connection is closed before the HTTP call, so it is not held while
            // waiting on the network.
            con.close();
        }
        if (changed.isEmpty()) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("customer_id", customerId);
        data.put("employees", employees);
        HttpURLConnection http = (HttpURLConnection) new URL(samUrl + "/license_module/employee_sync.php").openConnection();
        try {
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/json");
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("SAM answered " + http.getResponseCode() + " to the user sync");
            }
            try (InputStream in = http.getInputStream()) {
                String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // A reply that is not JSON makes the JSONObject constructor throw. A missing
                // status reads as "", which fails this check as well.
                if (!"success".equalsIgnoreCase(new JSONObject(answer).optString("status"))) {
                    throw new Exception("SAM did not take the user sync: " + answer);
                }
            }
        } finally {
            http.disconnect();
        }
        // This is reached only after a 200 reply with status success. On any failure changed is
        // dropped, so the same users are sent again on the next run.
        synced.putAll(changed);
        LOGGER.log(Level.INFO, changed.size() + " users synced to SAM");
    }
}
