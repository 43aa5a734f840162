package com.belsania.rrobin.timer;

import com.belsania.rrobin.dto.JMSConnectionDTO;
import com.belsania.rrobin.dto.JMSProxyRequestDTO;
import com.belsania.rrobin.exception.ConnectionFailedExecption;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.proxy.JMSProxyRemoteObject;
import com.belsania.rrobin.util.RRUtilities;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 *         This Class is responsible to run the Timer Task Based on the time
 *         specified in the configuration file. If failed JMS Connections
 *         exist, Scheduler will get the JMS Connection for that resource
 *         again and place it into the cache for further use.
 * 
 */
public class JMSProxyTimerTask extends TimerTask {
	
	static Logger log = Logger.getLogger(JMSProxyTimerTask.class);
	
	private static Map resourceCache;

	private static ArrayList failedResourceLst;

	/**
	 * Only the first call in the JVM starts a timer. Later calls just replace the static cache and
	 * list used by the running task.
	 */
	private static boolean isFirstTime = true;

	/**
	 * Initiates the Timer Task on the first call.
	 * @param wakeupTime->Time in minutes specified in the configuration file
	 * for Scheduler wakeup.
	 * @param resCache->Used for caching the active and failed configutations.
	 * @param failedResLst->Used for reinitialization of failed resources.
	 */
	public void callJMSProxyTimer(int wakeupTime, Map resCache,
			ArrayList failedResLst) {
		resourceCache = resCache;
		failedResourceLst = failedResLst;
		if (isFirstTime) {
			TimerTask rrTimerTask = new JMSProxyTimerTask();
			Timer timer = new Timer();
			// The first run is immediate, then it repeats every wakeupTime minutes, for example 10
			// gives 600000 ms. A period of zero or less throws IllegalArgumentException.
			timer.scheduleAtFixedRate(rrTimerTask, 0, wakeupTime* 60000);
			isFirstTime = false;
		}
	}

	/**
	 * This method will verify and validate the failed JMS Connections
	 * objects available in the pool.
	 */
	public void run() {
		log.debug("Invoking the JMSProxy Timer Task..."
		         + RRUtilities.getCurrentDateTime());
		// The proxy adds to and reads the same list under the same lock.
		synchronized (failedResourceLst) {
			getJMSRemoteObject(resourceCache, failedResourceLst);
		}
	}

	/**
	 * Get the JMSConnection DTO for the Particular Stub Key Verify whether any
	 * failed resources exists in the amemory or not If exists then Calling the
	 * proxy class to get the JMSConnection And placed into memory
	 * 
	 * @param resourceCache
	 * @param failedResourceLst
	 * @return the last JMSConnectionDTO obtained, or null if none was
	 */
	private JMSConnectionDTO getJMSRemoteObject(Map resourceCache,
			ArrayList failedResourceLst) {
		JMSConnectionDTO jmsConnectionDTO = null;
		String stubKey = null;
		log.debug("Failed Resources List====> " + failedResourceLst);
		log.debug("Resource Cache List======> " + resourceCache);
		if ((failedResourceLst != null) && (failedResourceLst.size() > 0)) {
			int failedLstSize = failedResourceLst.size();
			int failedIndex = 0;
			log.debug("Failed Resources List Size====> " + failedLstSize);
			while (failedIndex < failedLstSize) {
				try {
					stubKey = ((JMSProxyRequestDTO) failedResourceLst
							.get(failedIndex)).getStubKey();
					jmsConnectionDTO = JMSProxyRemoteObject
							.getJMSConnectionLookup(
									((JMSProxyRequestDTO) failedResourceLst
											.get(failedIndex))
											.getJmsRequestDTO(), stubKey);
					log
							.debug("<=================================RRFrameWork===============================>");
					log
							.debug("                      Get the JMSConnectionDTO for Failed "
									+ "Resources");
					log
							.debug("<=================================RRFrameWork===============================>");
					// The cache is updated before the DTO is removed from the failed list, so a
					// recovered connection is present in the cache by the time its DTO leaves the
					// list.
					resourceCache.put(stubKey, jmsConnectionDTO);
					failedResourceLst.remove(failedIndex);
					failedLstSize--;
					log.debug("Failed Resources List Size "
							+ "====> " + failedResourceLst.size());
				} catch (MandatoryParameterException e) {
					log.error("MandatoryParameterException");
					failedIndex++;
				} catch (ConnectionFailedExecption e) {
					log.error("ConnectionFailedExecption");
					failedIndex++;
				}
			}
		}
		return jmsConnectionDTO;
	}
}
