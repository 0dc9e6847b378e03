/*
 * Schedules a one-shot Quartz job a minute ahead and, when it fires, runs the PeerGroup
 * registration and logs its result. doScheduleJob removes any trigger of the same name and group,
 * builds a new trigger starting at now plus DELAY_MILLIS and schedules a fresh job detail with it;
 * execute does the registration.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * The start-up work done a minute after the start, once: the WebReporter registers with PeerGroup
 * (CmnlUtil.registerIP, with the PEER_* settings the start read).
 */
public class LazyInitJob implements Job {

    private static final Logger LOGGER = Logger.getLogger("LazyInitJob.class");

    private static final String JOB_NAME = "LAZY_INIT_JOB";
    private static final String TRIGGER_NAME = "LAZY_INIT_TRIGGER";
    private static final String GROUP = "DEFAULT";
    /**
     * 60 * 1000 = 60000 ms, the one-minute delay; the L suffix makes the product a long.
     */
    private static final long DELAY_MILLIS = 60 * 1000L;

    public static void doScheduleJob() throws Exception {
        // Removing the pending trigger first means a second call replaces it and restarts the
        // one-minute wait.
        if (CommonSchedulerUtil.isTriggerExists(TRIGGER_NAME, GROUP)) {
            CommonSchedulerUtil.unScheduleTrigger(TRIGGER_NAME, GROUP);
        }
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(TRIGGER_NAME, GROUP)
                .startAt(new Date(System.currentTimeMillis() + DELAY_MILLIS)).build();
        CommonSchedulerUtil.scheduleJob(CommonSchedulerUtil.createJobDetail(JOB_NAME, GROUP, LazyInitJob.class), trigger);
    }

    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            LOGGER.log(Level.INFO, "PeerGroup registration: " + CmnlUtil.registerIP());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while registering with PeerGroup", e);
        }
    }
}
