package com.belsania.rrobin.timer;

import com.belsania.rrobin.dto.EJBProxyRequestDTO;
import com.belsania.rrobin.exception.ConnectionFailedExecption;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.proxy.EJBProxyRemoteObject;
import com.belsania.rrobin.util.RRUtilities;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.ejb.EJBHome;

import org.apache.log4j.Logger;

/**
 * This Class is responsible for executing the Timer Task 
 * based on the time specified in the configuration file. If any failed 
 * Remote Object exists, scheduler will get the remote object
 * for that resource again and place it into the cache for further use.
 * 
 */
public class EJBProxyTimerTask extends TimerTask {
	
	static Logger log = Logger.getLogger(EJBProxyTimerTask.class);
	
	private static Map resourceCache;

	private static ArrayList failedResourceLst;

	/**
	 * This static flag is shared by all instances, so only the first call starts the timer. Later
	 * calls just repoint the static cache and list.
	 */
	private static boolean isFirstTime = true;
	
	/**
	 * Initiates the Timer Task on the first call.
	 * @param wakeupTime->Time in minutes specified in the configuration file
	 * for Scheduler wakeup.
	 * @param resCache->Used for caching the active and failed configutations.
	 * @param failedResLst->Used for reinitialization of failed resources.
	 */
	public  void callEJBProxyTimer(int wakeupTime, Map resCache,
			ArrayList failedResLst) {
		log.info(" EJBProxyTimerTask : callEJBProxyTimer() : Starting ");
		resourceCache = resCache;
		failedResourceLst = failedResLst;
		log.info(" EJBProxyTimerTask : callEJBProxyTimer() : resourceCache=====> "
				+ resourceCache.toString());
		log.info(" EJBProxyTimerTask : callEJBProxyTimer() : failedResourceLst====> "
				+ failedResLst.toString());
		if (isFirstTime) {
			TimerTask rrTimerTask = new EJBProxyTimerTask();
			Timer timer = new Timer();
			// The first run is immediate, then repeats every wakeupTime minutes. For example, 2
			// gives 120000 ms. A period of zero or less throws IllegalArgumentException.
			timer.scheduleAtFixedRate(rrTimerTask, 0, wakeupTime * 60000);
			log.info(" EJBProxyTimerTask : callEJBProxyTimer() : Timer Task Started ");
			isFirstTime = false;
		}
		log.info(" EJBProxyTimerTask : callEJBProxyTimer() : Ending ");
	}

	/**
	 * This method will verify and validate the failed Remote objects available
	 * in the pool.
	 */
	public void run() {
		log.info("Invoking the EJBProxy Timer Task..."
				+ RRUtilities.getCurrentDateTime());
		// The proxy adds to and reads the same list under the same lock.
		synchronized (failedResourceLst) {
			getEJBRemoteObject(resourceCache, failedResourceLst);
		}
		log.info(" EJBProxyTimerTask : run() Ending : "
				+ RRUtilities.getCurrentDateTime());
	}

	/**
	 * Performs the validation and reinitialization of failed resource objects
	 * from the pool..
	 * 
	 * @param resourceCache
	 * @param failedResourceLst
	 */
	private void getEJBRemoteObject(Map resourceCache,
			ArrayList failedResourceLst) {
		log.info(" EJBProxyTimerTask : callEJBProxyTimer() : Starting ");
		EJBHome remoteHome = null;
		String stubKey = null;
		log.info("Failed Resources List====> " + failedResourceLst);
		log.info("Resource Cache List======> " + resourceCache);
		if ((failedResourceLst != null) && (failedResourceLst.size() > 0)) {
			int failedIndex = 0;
			int failedLstSize = failedResourceLst.size();
			log.info("failedLstSize====> " + failedLstSize);
			log.info("failedIndex======> " + failedIndex);
			while (failedIndex < failedLstSize) {
				// Exceptions other than the two caught here escape run and end the Timer thread.
				try {
					stubKey = ((EJBProxyRequestDTO) failedResourceLst
							.get(failedIndex)).getStubKey();
					log.info("stubKey=====> " + stubKey);
					remoteHome = EJBProxyRemoteObject
							.getEJBRemoteLookup(
									((EJBProxyRequestDTO) failedResourceLst
											.get(failedIndex))
											.getEjbRequestDTO(), stubKey, "");
					log
							.info("<=================================RRFrameWork===============================>");
					log.info("                      Get the Remote for Failed "
							+ "Resources");
					log
							.info("<=================================RRFrameWork===============================>");
					resourceCache.put(stubKey, remoteHome);
					failedResourceLst.remove(failedIndex);
					failedLstSize--;
					log
							.info("Failed Resources List Size after decreasing====>"
									+ failedResourceLst.size());
				} catch (MandatoryParameterException e) {
					log.info("MandatoryParameterException");
					failedIndex++;
				} catch (ConnectionFailedExecption e) {
					log.info("ConnectionFailedExecption");
					failedIndex++;
				}

			}
		}

	}

	/**
	 * Clears the caller's list in place and throws NullPointerException if the timer was never
	 * configured.
	 */
	public void clearTimerLst() {
		log
		.info(" EJBProxyTimerTask : clearTimerLst()====>failedResourceLst Starting ");
		failedResourceLst.clear();
		log
		.info(" EJBProxyTimerTask : clearTimerLst()====>failedResourceLst Ending ");
	}

}
