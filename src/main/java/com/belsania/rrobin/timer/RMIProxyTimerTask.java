package com.belsania.rrobin.timer;

import com.belsania.rrobin.dto.RMIProxyRequestDTO;
import com.belsania.rrobin.dto.SocketRequestDTO;
import com.belsania.rrobin.exception.ConnectionFailedExecption;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.proxy.RMIProxyRemoteObject;
import com.belsania.rrobin.util.RRUtilities;

import java.io.IOException;
import java.net.Socket;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This Class is responsible for executing the Timer Task 
 * based on the time specified in the configuration file. If any failed 
 * Remote Object exists, scheduler will get the remote object
 * for that resource again and place it into the cache for further use.
 * 
 */
public class RMIProxyTimerTask extends TimerTask {
	
	private static Logger log = Logger.getLogger(RMIProxyTimerTask.class);

	private static ArrayList failedResourceLst;

	private static Map resourceCache;

	/**
	 * This static flag is shared by all instances. It is cleared before the Timer is created, so a
	 * failure to schedule is not retried on later calls.
	 */
	private static boolean isFirstTime = true;

	/**
	 * Initiates the Timer Task on the first call.
	 * @param wakeupTime->Time in minutes specified in the configuration file
	 * for Scheduler wakeup.
	 * @param resCache->Used for caching the active and failed configutations.
	 * @param failedResLst->Used for reinitialization of failed resources.
	 */
	public void callRMIProxyTimerTask(int wakeupTime, Map resCache,
			ArrayList failedResLst) {
		log.info(" RMIProxyTimerTask.callRMIProxyTimerTask()  : Starting ");
		resourceCache = resCache;
		failedResourceLst = failedResLst;
		log.info(" RMIProxyTimerTask : callRMIProxyTimerTask() : resourceCache=====> "
				+ resourceCache.toString());
		log.info(" RMIProxyTimerTask : callRMIProxyTimerTask() : failedResourceLst====> "
				+ failedResLst.toString());

		// only the first call starts the timer
		if (isFirstTime) {
			isFirstTime = false;
			TimerTask rrTimerTask = new RMIProxyTimerTask();
			Timer timer = new Timer();
			// calling run function after every 'wakeupTime' minutes.
			timer.scheduleAtFixedRate(rrTimerTask, 0, wakeupTime * 60000);
		}
		log.info(" RMIProxyTimerTask.callRMIProxyTimerTask()  : Ending ");
	}

	/**
	 * This method will verify and validate the failed Remote objects available
	 * in the pool.
	 */
	public void run() {
		log.info("Invoking the RMIProxyTimerTask.run() ..."
				+ RRUtilities.getCurrentDateTime());
		// The proxy adds to and reads the same list under the same lock.
		synchronized (failedResourceLst) {
			testFailedResources(resourceCache, failedResourceLst);
		}
		log.info("Invoking the RMIProxyTimerTask.run() ..."
				+ RRUtilities.getCurrentDateTime());
	}

	/**
	 * Performs the validation and reinitialization of failed resource objects
	 * from the pool..
	 * 
	 * @param resourceCache
	 * @param failedResourceLst
	 * 
	 */
	private synchronized void testFailedResources(Map resourceCache,
			ArrayList failedResourceLst) {
		log.info(" RMIProxyTimerTask : testFailedResources() : Starting ");
		Remote remote = null;
		String stubKey = null;
		if (failedResourceLst != null && failedResourceLst.size() > 0) {
			int failedIndex = 0;
			int failedLstSize = failedResourceLst.size();
			log.info("failedLstSize====> " + failedLstSize);
			log.info("failedIndex======> " + failedIndex);
			while (failedIndex < failedLstSize) {
				try {
					// SocketProxy hands its failed sockets to this task too: a new Socket to the
					// target goes into the cache under the entry's stub key.
					if (failedResourceLst.get(failedIndex) instanceof SocketRequestDTO) {
						SocketRequestDTO socketRequestDTO = (SocketRequestDTO) failedResourceLst
								.get(failedIndex);
						SocketRequestDTO target = socketRequestDTO.getSocketRequestDTO();
						resourceCache.put(socketRequestDTO.getStubKey(),
								new Socket(target.getIpAddress(), target.getPortNo()));
						failedResourceLst.remove(failedIndex);
						failedLstSize--;
						continue;
					}
					RMIProxyRequestDTO rmiProxyRequestDTO = 
						(RMIProxyRequestDTO) failedResourceLst
							.get(failedIndex);
					stubKey = 
						rmiProxyRequestDTO.getStubKey();
					log.info("stubKey=====> " + stubKey);
					// On success the new Remote replaces the cache entry and the DTO leaves the
					// failed list. On a caught exception it stays for the next pass.
					remote = RMIProxyRemoteObject.getRemoteLookup(
						rmiProxyRequestDTO.getRmiRequestDTO(), 
						stubKey, "");
					log
					.info("<=================================RRFrameWork"
							+ "===============================>");
					log
							.info("                      Get the Remote "
									+ "for Failed Resources\t\t\t\t\t\t");
					log
					.info("<=================================RRFrameWork"
							+ "===============================>");
					resourceCache.put(stubKey, remote);
					failedResourceLst.remove(failedIndex);
					failedLstSize--;
					log
							.info("Failed Resources List Size after decreasing"
									+ "====>" + failedResourceLst.size());
				} catch (MandatoryParameterException e) {
					log.info("MandatoryParameterException");
					failedIndex++;
				} catch (ConnectionFailedExecption e) {
					log.info("ConnectionFailedExecption");
					failedIndex++;
				} catch (IOException e) {
					log.info("IOException");
					failedIndex++;
				}
			}
		}
		log.info(" RMIProxyTimerTask : testFailedResources() : Ending ");
	}

	/**
	 * A null or empty list is left as it is. Otherwise the caller's list is cleared in place.
	 */
	public void clearTimerLst() {
		log
				.info(" RMIProxyTimerTask : clearTimerLst()====>failedResourceLst Starting ");
		if (failedResourceLst != null && failedResourceLst.size() > 0) {
			synchronized (failedResourceLst) {
				failedResourceLst.clear();
			}
		}
		log
				.info(" RMIProxyTimerTask : clearTimerLst()====>failedResourceLst Ending ");
	}
}
