package com.rennero.raymedi.common.servlet;

import com.rennero.raymedi.common.util.CommonSchedulerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;

/**
 * The status of the program's scheduled jobs.
 */
public class SchedulerStatusServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger("SchedulerStatusServlet.class");

    /**
     * Fires the triggers of the job anew from now on, keeping their schedules.
     */
    public static void processReschedule(String jobName, String groupName) throws Exception {
        Scheduler scheduler = CommonSchedulerUtil.getScheduler();
        // A job with no triggers does nothing and logs nothing.
        for (Trigger trigger : scheduler.getTriggersOfJob(JobKey.jobKey(jobName, groupName))) {
            // The builder carries over the trigger's own settings; startNow moves its start to
            // now, and rescheduleJob swaps it in under the same key.
            scheduler.rescheduleJob(trigger.getKey(), trigger.getTriggerBuilder().startNow().build());
            logger.log(Level.INFO, "Rescheduled " + groupName + "." + jobName + " trigger " + trigger.getKey());
        }
    }
}
