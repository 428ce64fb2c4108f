/*
 * Starts the init service when the scheduled job runs; returning false from both callbacks marks
 * the job finished and asks for no reschedule.
 */
package com.obrilor.castapp.service;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.obrilor.castapp.CastApp;

@SuppressLint("NewApi")
public class JobSchedulerService extends JobService {

	@Override
	public boolean onStartJob(JobParameters arg0) {
		CastApp.getInstance().startInitService();
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters arg0) {
		return false;
	}

}
