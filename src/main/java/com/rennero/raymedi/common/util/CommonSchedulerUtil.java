/*
 * Lazily builds one Quartz scheduler with an in-memory RAMJobStore and five daemon worker threads,
 * starts it, and shares it with every other method here. Callers build a JobDetail and a trigger
 * with the create methods, then pass both to scheduleJob; existence checks and unscheduling go
 * through the same instance. Because the store is in memory, jobs last only as long as the JVM.
 */
package com.rennero.raymedi.common.util;

import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The program's one Quartz scheduler, started on first use.
 */
public class CommonSchedulerUtil {

	private static Logger logger = Logger.getLogger("CommonSchedulerUtil.class");

	/**
	 * Null until the first successful getScheduler call.
	 */
	private static Scheduler scheduler = null;

	/**
	 * Synchronized so that concurrent first callers cannot create two schedulers.
	 */
	public static synchronized Scheduler getScheduler() throws SchedulerException {
		if (scheduler == null) {
			Properties props = new Properties();
			props.setProperty("org.quartz.scheduler.instanceName", "WebReporterScheduler");
			props.setProperty("org.quartz.threadPool.threadCount", "5");
			// Daemon threads let the JVM exit without an explicit scheduler shutdown.
			props.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
			props.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
			props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
			Scheduler s = new StdSchedulerFactory(props).getScheduler();
			s.start();
			// Assigned only after start() returns, so a failed start leaves the field null and the
			// next call tries again.
			scheduler = s;
		}
		return scheduler;
	}

	public static boolean isTriggerExists(String triggerName, String group) throws SchedulerException {
		// A key pairs name and group; the same name in another group is a different trigger.
		return getScheduler().checkExists(TriggerKey.triggerKey(triggerName, group));
	}

	public static boolean isJobExists(String jobName, String group) throws SchedulerException {
		return getScheduler().checkExists(JobKey.jobKey(jobName, group));
	}

	/**
	 * Removes the trigger, and its job when no other trigger fires it.
	 */
	public static void unScheduleTrigger(String triggerName, String group) {
		try {
			getScheduler().unscheduleJob(TriggerKey.triggerKey(triggerName, group));
		} catch (SchedulerException e) {
			// Failures are logged, not thrown, so callers carry on regardless.
			logger.log(Level.SEVERE, "Unable to unschedule " + group + "." + triggerName, e);
		}
	}

	public static JobDetail createJobDetail(String jobName, String group, Class jobClass) {
		// The job is not made durable, so Quartz drops it once no trigger refers to it.
		return JobBuilder.newJob((Class<? extends Job>) jobClass).withIdentity(jobName, group).build();
	}

	public static CronTrigger createCronTrigger(String triggerName, String group, String cronExpression) {
		// An invalid cron expression makes cronSchedule throw a runtime exception.
		return TriggerBuilder.newTrigger().withIdentity(triggerName, group)
				.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();
	}

	/**
	 * @return a trigger that fires from startTime on, every intervalSeconds seconds
	 */
	public static SimpleTrigger createRepeatForeverSimpleTrigger(String triggerName, String group, Date startTime,
			int intervalSeconds) {
		// With an interval of 60 the trigger fires at startTime, then 60 seconds later, and so on
		// with no end count.
		return TriggerBuilder.newTrigger().withIdentity(triggerName, group).startAt(startTime)
				.withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(intervalSeconds)).build();
	}

	public static void scheduleJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException {
		// Quartz throws when a job or trigger with the same key is already stored.
		getScheduler().scheduleJob(jobDetail, trigger);
	}
}
