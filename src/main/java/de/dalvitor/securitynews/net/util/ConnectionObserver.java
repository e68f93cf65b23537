package de.dalvitor.securitynews.net.util;

import android.util.SparseIntArray;

import de.dalvitor.securitynews.util.Logger;

/**
 * Tracks the states of several jobs so callers can tell whether any job is still active and what
 * the combined result is.
 */
public class ConnectionObserver {
	private static final String LOG_TAG = ConnectionObserver.class.getSimpleName();
	
	public static final int JOB_STOP		= 0;	// Job wurde beendet
	public static final int JOB_PROCESSING	= 1;	// Job ist aktiv
	public static final int JOB_FAIL		= 2;	// Fehler in einem Job
	
	
	/**
	 * getAllJobsResult relies on the order STOP < PROCESSING < FAIL. A new state must keep that
	 * order.
	 */
	private static final int MAX_JOB_STATE	= JOB_FAIL;	// Hoechster Status
	
	private SparseIntArray jobStates;
	
	public ConnectionObserver() {
		jobStates = new SparseIntArray();
	}
	
	/**
	 * Scheduliert einen neuen Job ein und liefert eine Id zur Unterscheidung
	 * der verschiedenen Jobs.
	 * 
	 * @return int JobId
	 */
	public synchronized int createJob() {
		// Entries are never removed, so the count is the next unused id (0, 1, 2, ...) as long as
		// every key comes from here.
		int key = jobStates.size();
		jobStates.put(key, JOB_STOP);
		Logger.i(LOG_TAG, "Job mit der Id (" + key + ") erstellt.");
		return key;
	}
	
	/**
	 * Setzt einen neuen Status eines Jobs.
	 */
	public synchronized void setJobState(int jobId, int state) {
		Logger.i(LOG_TAG, "Status des Jobs mit der Id " + jobId + ": Job ist nun " + stateToString(state) + ".");
		jobStates.put(jobId, state);
		
		Logger.i(LOG_TAG, "\t Ergebnis der Jobs: " + stateToString(getAllJobsResult()));
	}
	
	/**
	 * Liefert den aktuellen Status für einen gewünschten Job
	 */
	public synchronized int getJobState(int jobId) {
		// SparseIntArray returns 0 for an unknown id, so an unknown job reads as JOB_STOP.
		int state = jobStates.get(jobId);
		Logger.i(LOG_TAG, "Status des Jobs mit der Id " + jobId + ": Job ist " + stateToString(state) + ".");
		return state;
	}
	
	/**
	 * Liefert true, wenn kein anderer Job als der entsprechende mehr aktiv ist
	 * oder keine anderen Jobs vorhanden sind. Sonst false.
	 */
	public synchronized boolean isLastJob(int jobId) {
		boolean isLastJob = true;
		
		// The job itself is skipped. The loop stops at the first other job that is still
		// processing. With no other jobs the result is true.
		for (int i = 0, n = jobStates.size(); isLastJob && i < n; i++) {
			int currentJobId = jobStates.keyAt(i);
			if (currentJobId != jobId) {
				isLastJob = (jobStates.get(currentJobId) != JOB_PROCESSING);
			}
		}
		
		Logger.i(LOG_TAG, "\t War Job der letzte?: " + (isLastJob ? "Ja." : "Nein."));
		return isLastJob;
	}
	
	/**
	 * Liefert das Ergebnis aller Jobs zurück.
	 * STOP 	- wenn alle einwandfrei beendet werden
	 * FAIL		- wenn mind. ein Job nicht beendet werden konnte
	 * PROCESS	- wenn mind. ein Job noch nicht beendet wurde aber keiner ein Fehlerstatus hat 
	 */
	public synchronized int getAllJobsResult() {
		int result = JOB_STOP;
		
		// Takes the highest state and stops early once FAIL is reached. For example, states {0, 1,
		// 0} give PROCESSING, and {1, 2, 1} give FAIL. With no jobs the result is STOP.
		for (int i = 0, n = jobStates.size(); result < MAX_JOB_STATE && i < n; i++) {
			int currentState = jobStates.get(jobStates.keyAt(i));
			
			if (currentState > result)
				result = currentState;
		}
		
		return result;
	}
	
	/**
	 * Liefert true, wenn noch mindestens ein Job aktiv ist, sonst false.
	 */
	public synchronized boolean jobsProcessing() {
		boolean result = false;
		
		for (int i = 0, n = jobStates.size(); !result && i < n; i++) {
			result = (jobStates.get(jobStates.keyAt(i)) == JOB_PROCESSING);
		}
		
		return result;
	}
	
	private String stateToString(int state) {
		String str = "";
		
		switch (state) {
		case JOB_STOP:
			str = "beendet";
			break;
			
		case JOB_PROCESSING:
			str = "aktiv";
			break;
			
		case JOB_FAIL:
			str = "gescheitert";
			break;
			
		default:
			str = "{state nicht bekannt}";					
		}
		
		return str;
	}
}
