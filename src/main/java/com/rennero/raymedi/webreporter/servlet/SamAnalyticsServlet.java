package com.rennero.raymedi.webreporter.servlet;

import com.rennero.addon_analytics.core.SamAnalytic;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The job (cron: project property SAM_POST_CRON) that posts the WebReporter's analytics to SAM.
 */
public class SamAnalyticsServlet implements Job {

    /**
     * Runs on each firing of the SAM_POST_CRON schedule. Nothing is caught here, so an unchecked
     * exception from doUpdate reaches the scheduler.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        SamAnalytic.doUpdate("WebReporter");
    }
}
