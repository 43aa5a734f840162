package com.belsania.rrobin.timer;

import com.belsania.rrobin.dto.EJBProxyRequestDTO;
import com.belsania.rrobin.exception.ConnectionFailedExecption;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.proxy.EJB3ProxyRemoteObject;
import com.belsania.rrobin.util.RRUtilities;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 *         This Class is responsible for executing the Timer Task based on the
 *         time specified in the configuration file. If any failed EJB3
 *         Remote Object exists, scheduler will get the remote object for that
 *         resource again and place it into the cache for further use.
 * 
 */
public class EJB3ProxyTimerTask extends TimerTask {
	
	static Logger log = Logger.getLogger(EJB3ProxyTimerTask.class);
	
	private static Map resourceCache;

	private static ArrayList failedResourceLst;

	/**
	 * This static flag is shared by all instances, so only the first call of callEJBProxyTimer in
	 * the JVM starts a timer.
	 */
	private static boolean isFirstTime = true;
	
	/**
	 * Initiates the Timer Task on the first call.
	 * @param wakeupTime->Time in minutes specified in the configuration file
	 * for Scheduler wakeup.
	 * @param resCache->Used for caching the active and failed configutations.
	 * @param failedResLst->Used for reinitialization of failed resources.
	 */
	public void callEJBProxyTimer(int wakeupTime, Map resCache,
			ArrayList failedResLst) {
		log.info(" EJB3ProxyTimerTask : callEJBProxyTimer() : Starting ");
		resourceCache = resCache;
		failedResourceLst = failedResLst;
		log.info(" EJB3ProxyTimerTask : callEJBProxyTimer() : resourceCache=====> "
				+ resourceCache.toString());
		log.info(" EJB3ProxyTimerTask : callEJBProxyTimer() : failedResourceLst====> "
				+ failedResLst.toString());
		if (isFirstTime) {
			TimerTask rrTimerTask = new EJB3ProxyTimerTask();
			Timer timer = new Timer();
			// This call will initiate the task which runs in every wake
			// up time specified in the configuration file.
			timer.scheduleAtFixedRate(rrTimerTask, 0, wakeupTime * 60000);
			log.info(" EJB3ProxyTimerTask : callEJBProxyTimer() : Timer Task Started ");
			isFirstTime = false;
		}
		log.info(" EJB3ProxyTimerTask : callEJBProxyTimer() : Ending ");
	}

	/**
	 * This method will verify and validate the failed Remote objects available
	 * in the pool.
	 */
	public void run() {
		log.info("Invoking the EJB3Proxy Timer Task..."+ RRUtilities.getCurrentDateTime() );
		// The proxy adds to and reads the same list under the same lock.
		synchronized (failedResourceLst) {
			getEJBRemoteObject(resourceCache, failedResourceLst);
		}
		log.info(" EJB3ProxyTimerTask : run() Ending : "+ RRUtilities.getCurrentDateTime()  );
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
		log.info(" EJB3ProxyTimerTask : callEJBProxyTimer() : Starting ");
		Object remote = null;
		String stubKey = null;
		log.info("Failed Resources List====> " + failedResourceLst);
		log.info("Resource Cache List======> " + resourceCache);
		if ((failedResourceLst != null) && (failedResourceLst.size() > 0)) {
			int failedIndex = 0;
			int failedLstSize = failedResourceLst.size();
			log.info("failedLstSize====> " + failedLstSize);
			log.info("failedIndex======> " + failedIndex);
			while (failedIndex < failedLstSize) {
				// Any exception other than the two caught below ends this pass and stops the Timer
				// thread, so later passes do not run.
				try {
					stubKey = ((EJBProxyRequestDTO) failedResourceLst
							.get(failedIndex)).getStubKey();
					log.info("stubKey=====> " + stubKey);
					remote = EJB3ProxyRemoteObject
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
					resourceCache.put(stubKey, remote);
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
	 * Clears the shared list in place, so the caller that passed it in sees it empty too.
	 */
	public void clearTimerLst() {
		log
		.info(" EJB3ProxyTimerTask : clearTimerLst()====>failedResourceLst Starting ");
		failedResourceLst.clear();
		log
		.info(" EJB3ProxyTimerTask : clearTimerLst()====>failedResourceLst Ending ");
	}

}
