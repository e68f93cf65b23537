/*
 * Works through a stored queue of observer jobs in the background, one request at a time. On
 * creation it opens the job store, and a worker thread with a Looper fetches the first job, loads
 * the client or group it refers to and starts the matching network request on a new thread. Each
 * request's workIsDone callback either removes its job and fetches the next one, or stops the
 * service and leaves the job stored. The chain ends with stopSelf once no job is left. The static
 * status shows whether an instance exists between onCreate and onDestroy.
 */
package de.dalvitor.securitynews.net.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dto.observer.ObserverClientDTO;
import de.dalvitor.securitynews.dto.observer.ObserverGroupDTO;
import de.dalvitor.securitynews.dto.observer.ObserverJobDTO;
import de.dalvitor.securitynews.net.request.observer.ClientAddRequest;
import de.dalvitor.securitynews.net.request.observer.ClientRefreshScanRequest;
import de.dalvitor.securitynews.net.request.observer.GroupAddRequest;
import de.dalvitor.securitynews.util.Logger;

import java.util.Date;

public class ObserverSyncService extends Service {
	public static final String LOG_TAG = ObserverSyncService.class.getSimpleName();

	/**
	 * Codes compared with a stored job's objectType and jobType in executeNextJob.
	 */
	public static final int OBJECT_TYPE_CLIENT = 1;
	public static final int OBJECT_TYPE_GROUP = 2;
	public static final int JOB_TYPE_ADD_OBJECT = 1;
	public static final int JOB_TYPE_REFRESH_SCAN_FOR_CLIENT = 2;

	public static final int DEAD = 0;
	public static final int ALIVE = 1; 
	
	/**
	 * Static so getStatus works without a service instance; set ALIVE in onCreate and DEAD in
	 * onDestroy.
	 */
	private static int sStatus = DEAD;
	private int mJobCount;
	private Context mContext;
	
	private ObserverDataSource mObserverDataSource;
	
	@Override
	public void onCreate() {
		Logger.i(LOG_TAG, (new Date(System.currentTimeMillis())).toString());
		sStatus = ALIVE;
		mContext = this;
		mObserverDataSource = new ObserverDataSource(mContext);
		// Read only once; startJobs uses it only to decide whether any work exists, and later jobs
		// are fetched one at a time.
		mJobCount = mObserverDataSource.getObserverJobCount();
		
		// The jobs run on their own thread with a Looper, so the service's main thread is not
		// blocked. startJobs ends this loop with Looper.myLooper().quit().
		Thread bgThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				startJobs();
				Looper.loop();
			}
		});
		
		bgThread.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		sStatus = DEAD;
		Logger.i(LOG_TAG, "Finished at (" + (new Date(System.currentTimeMillis())).toString() + ")");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if its process is killed; jobs
		// begin in onCreate, so extra start commands to a running instance start no second job
		// chain.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null rejects binding, so the service can only be started.
		return null;
	}

	private void startJobs() {
		if (mJobCount > 0) {
			Logger.i(LOG_TAG, "Ready to work.");
			executeNextJob();
		} else {
			Logger.i(LOG_TAG, "Keine Jobs vorhanden.");
			// With zero stored jobs the service ends without touching the network.
			stopSelf();
		}
		// The requests run on their own threads, so this thread's loop has nothing left to do.
		Looper.myLooper().quit();
	}

	private void executeNextJob() {
		// Called from the looper thread for the first job and from jobFinished afterwards, which
		// can run on a request thread, so the next request starts only after the previous one has
		// reported back.
		ObserverJobDTO jobDto = getNextJob();
		if (jobDto != null) {
			// The extras carry the loaded DTO to the request under the key clientDto or groupDto.
			Intent intent = new Intent();
			
			switch (jobDto.objectType) {
			case OBJECT_TYPE_CLIENT:
				ObserverClientDTO clientDto = mObserverDataSource.getClientById(jobDto.objectId);
				// A job for a client that no longer exists is dropped, and the next job runs.
				if (clientDto == null) {
					jobFinished(jobDto);
					break;
				}
				
				switch (jobDto.jobType) {
				case JOB_TYPE_ADD_OBJECT:
					Logger.i(LOG_TAG, "Next job is client job, lets do this: " + clientDto.toString());
					intent.putExtra("clientDto", clientDto);
					
					// This method returns at once; the request's workIsDone callback continues the
					// chain.
					new Thread(new AddClient(mContext, intent, jobDto)).start();
					break;
					
				case JOB_TYPE_REFRESH_SCAN_FOR_CLIENT:
					Logger.i(LOG_TAG, "Next job is refresh job, lets do this: " + clientDto.toString());
					intent.putExtra("clientDto", clientDto);
					
					new Thread(new RefreshClientScan(mContext, intent, jobDto)).start();
					break;
				}
				
				break;
				
			// Group jobs keep the numeric group id as a string, so objectId must parse as an int.
			// If the group no longer exists, no request starts, its job is dropped and the next job
			// runs.
			case OBJECT_TYPE_GROUP:
				ObserverGroupDTO groupDTO = mObserverDataSource.getGroupById(Integer.parseInt(jobDto.objectId));
				if (groupDTO != null) {
					Logger.i(LOG_TAG, "Next job is group job, lets do this: " + groupDTO.toString());
					intent.putExtra("groupDto", groupDTO);
					
					new Thread(new AddGroup(mContext, intent, jobDto)).start();
				} else {
					jobFinished(jobDto);
				}
				break;
			}
		} else {
			Logger.i(LOG_TAG, "Alle Jobs erledigt. Vielen Dank f\u00fcr Ihre Aufmerksamkeit.");
			// An empty queue ends both this thread's loop and the service.
			Looper.myLooper().quit();
			stopSelf();
		}
	}
	
	/**
	 * On success the job is removed and the next one starts; on failure the service stops and the
	 * job stays stored for the next run. The base workIsDone runs last in both cases.
	 */
	private class AddClient extends ClientAddRequest {
		
		private ObserverJobDTO mJob;
		
		public AddClient(Context ctx, Intent requestObject, ObserverJobDTO job) {
			super(ctx, requestObject);
			
			mJob = job;
		}
		
		@Override
		public void workIsDone(boolean requestSucceded) {
			if (requestSucceded) {
				jobFinished(mJob);
			} else {
				stopSelf();
			}
			
			super.workIsDone(requestSucceded);
		}
	}
	
	/**
	 * Same success and failure handling as AddClient, for group add requests.
	 */
	private class AddGroup extends GroupAddRequest {
		
		private ObserverJobDTO mJob;
		
		public AddGroup(Context ctx, Intent request, ObserverJobDTO job) {
			super(ctx, request);
			
			mJob = job;
		}
		
		@Override
		public void workIsDone(boolean requestSucceded) {
			if (requestSucceded) {
				jobFinished(mJob);
			} else {
				stopSelf();
			}
			
			super.workIsDone(requestSucceded);
		}
	}
	
	/**
	 * Same success and failure handling as AddClient, for refresh scan requests.
	 */
	private class RefreshClientScan extends ClientRefreshScanRequest {
		
		private ObserverJobDTO mJob;
		
		public RefreshClientScan(Context ctx, Intent request, ObserverJobDTO job) {
			super(ctx, request);
			
			mJob = job;
		}
		
		@Override
		public void workIsDone(boolean requestSucceeded) {
			if (requestSucceeded) {
				jobFinished(mJob);
			} else {
				stopSelf();
			}
			
			super.workIsDone(requestSucceeded);
		}
		
	}
	
	/**
	 * Deletes the job by its jobId and then fetches the next one, so every finished or dropped job
	 * leads straight into the next step.
	 */
	private void jobFinished(ObserverJobDTO job) {
		Logger.i(LOG_TAG, "Job fertig: " + job.toString() + " Entferne Job...");
		mObserverDataSource.removeObserverJob(job.jobId);
		
		executeNextJob();
	}
	
	private ObserverJobDTO getNextJob() {
		return mObserverDataSource.getNextObserverJob();
	}
	
	public static int getStatus() {
		return sStatus;
	}
}
