/*
 * Hands out JMS queue senders for a registered request id. It takes targets in turn from
 * SequentialRoundRobinJMX and connects to each through JMSProxyRemoteObject. register must run
 * first so the round robin has a resource list. chooseJMSTarget then walks that list: it returns a
 * cached JMSConnectionDTO when the target's stub key is already in resourceCache, and otherwise
 * looks one up and caches it. Once callJMSProxyTimer sets a positive wake-up time, targets whose
 * lookups fail go into the static failed list, which is handed to JMSProxyTimerTask with the
 * cache, and are skipped while listed. callJMSProxyRemote retries the last chosen target through
 * the shared requestDto and stubKey fields.
 */
package com.belsania.rrobin.proxy;

import com.belsania.rrobin.constants.RRConstants;
import com.belsania.rrobin.dto.JMSConnectionDTO;
import com.belsania.rrobin.dto.JMSProxyRequestDTO;
import com.belsania.rrobin.dto.JMSRequestDTO;
import com.belsania.rrobin.exception.ConnectionFailedExecption;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.exception.RoundRobinException;
import com.belsania.rrobin.exception.constant.RRExceptionConstants;
import com.belsania.rrobin.policy.LoadBalancePolicy;
import com.belsania.rrobin.server.SequentialRoundRobinJMX;
import com.belsania.rrobin.timer.JMSProxyTimerTask;
import com.belsania.rrobin.wrapper.RRResponseWrapper;

import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class JMSProxy implements ProxyInterface{
	
	static Logger log=Logger.getLogger(JMSProxy.class);
	//Member Variables
	private static ArrayList failedResourceLst;
	/**
	 * Maps stub keys to JMSConnectionDTOs. It is static and wrapped as a synchronized map, and the
	 * same map object is passed to the timer task in callJMSProxyTimer.
	 */
	private static Map resourceCache;
	private SequentialRoundRobinJMX roundRobin;
	/**
	 * Zero until callJMSProxyTimer gets a positive value. While it is zero, getJMSConnectionLookup
	 * records no failures and createAndCacheQueueSender skips its failed-list check.
	 */
	private int wakeupTime=0;
	private static volatile JMSProxy ref;
	/**
	 * Instance fields shared by every caller of the singleton: callJMSProxyRemote reuses the last
	 * target chosen by chooseJMSTarget. Both methods are synchronized, so one caller's target is
	 * not swapped for another's midway.
	 */
	private JMSRequestDTO requestDto=null;
	/**
	 * Stub key of the target last passed to createAndCacheQueueSender, and empty before that.
	 * callJMSProxyRemote reads it together with requestDto.
	 */
	private String stubKey="";
	
	/**
	 * Constructor
	 */
	private JMSProxy(){
		
		// The static cache and failed list are assigned here, and getInstance builds only one
		// instance.
		resourceCache = Collections.synchronizedMap(new HashMap());
		roundRobin= SequentialRoundRobinJMX.getInstance();
		failedResourceLst= new ArrayList();
	}

	/**
	 * Double-checked lazy init on the class lock; ref is volatile, so no thread sees a partly
	 * built instance.
	 */
	public static JMSProxy getInstance(){
		
		if (ref == null){
			synchronized(JMSProxy.class) {
			 if (ref == null) {
			    // it's ok, we can call this constructor
			    ref = new JMSProxy();
			 }
			}
		}
		return ref;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public synchronized JMSConnectionDTO chooseJMSTarget(String requestId) throws RoundRobinException {
		JMSConnectionDTO jmsConnectionDTO =null;
		int listSize 			= 0;
		int i					= 0;
		ArrayList requestList	=	null;
		// A null or blank id, a missing resource list and an exhausted list all end at return
		// null. The exceptions built in those branches are only printed, never thrown to the
		// caller.
		if((requestId!=null) && (requestId.trim().length() > 0)){
			 requestList = roundRobin.getTargetResourceList(requestId);
			if(requestList!=null){
				listSize = requestList.size();
				log.debug("Resource listSize==>" + listSize);
				if(listSize > 0){	
					// Makes up to listSize attempts, each taking the next target from the round
					// robin. With three resources where the first two give null (listed as failed,
					// or failed lookup) and the third connects, the third pass returns.
					for(i=0;i<listSize;i++){
						try {
							requestDto=(JMSRequestDTO)roundRobin.getNextTargetDetails(requestId);
						} catch (MandatoryParameterException e1) {
							e1.printStackTrace();
							requestDto=null;
						}
						// If getNextTargetDetails threw, requestDto is null and no target is
						// tried in this pass.
						if(requestDto!=null){
							try {
								// A MandatoryParameterException here (missing IP, port or service
								// name) leaves jmsConnectionDTO null, so the loop moves on to the
								// next target.
								jmsConnectionDTO =createAndCacheQueueSender(requestDto,requestId);
							} catch (MandatoryParameterException e) {
								e.printStackTrace();	
							}
							if(jmsConnectionDTO!=null){
								return jmsConnectionDTO;
							}
						}else{
							try {
								throw new MandatoryParameterException(RRExceptionConstants.RESOURCE_DATA_REQUIRED);
							} catch (MandatoryParameterException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}else{
				try {
					throw new MandatoryParameterException(RRExceptionConstants.NOSERVER_AVAILABLE);
				} catch (MandatoryParameterException e) {
					e.printStackTrace();
				}
			}
		}else{
			try {
				throw new MandatoryParameterException(RRExceptionConstants.REQUESTID_REQUIRED);
			} catch (MandatoryParameterException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	
	@SuppressWarnings("unchecked")
	/**
	 * @param requestId
	 * @return JMSConnectionDTO
	 */
	private synchronized JMSConnectionDTO createAndCacheQueueSender(JMSRequestDTO requestDto,String requestId)
	throws MandatoryParameterException {
		JMSConnectionDTO jmsConnectionDTO =null;
		
		// The port must be positive and the IP and service name non-null; the queue JNDI name is
		// not checked here. The stub key is stored in the field so callJMSProxyRemote can reuse
		// it.
		if((requestDto.getIpAddress() !=null)&&(requestDto.getPortNo() > 0)&&(requestDto.getServiceName() !=null)) {
			stubKey = getStubKey(requestDto,requestId);
			log.debug("resourceCache ==> " + resourceCache);
			log.debug("cacheKey ==> " + stubKey);
			if (resourceCache != null
					&& (resourceCache.containsKey(stubKey))) {
				jmsConnectionDTO = (JMSConnectionDTO) resourceCache.get(stubKey);
				log.debug("<=================================RRFrameWork===============================>");
				log.debug("Get the ConnectionDTO from Cache");
				log.debug(stubKey + " ===> " + jmsConnectionDTO);
				log.debug("<=================================RRFrameWork===============================>");
			} else if ((wakeupTime > 0)
			&& JMSProxyRemoteObject.isFailedResourceAvailableInList(failedResourceLst,
					stubKey)) {
				// With the timer active, a target already in the failed list is skipped without a
				// new lookup. The null makes chooseJMSTarget try the next target.
				jmsConnectionDTO = null;
			}else { 				jmsConnectionDTO = getJMSConnectionLookup(requestDto,stubKey);
			}
			return jmsConnectionDTO;
		}else{
			log.error("Service Name Parmeter is Expected OR IP Address Parmeter is Expected");
			throw new MandatoryParameterException(
			"Service Name Parmeter is Expected OR IP Address Parmeter is Expected"); 
		}
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public void register(String requestId,LoadBalancePolicy policyObject) throws MandatoryParameterException {
		
		// A blank or null id is logged and thrown. Otherwise the policy goes to the round robin,
		// which chooseJMSTarget later reads through getTargetResourceList.
		if ((requestId != null) && (requestId.trim().length() > 0)) {
			roundRobin.initTargetResources(requestId, policyObject);
		}
		else {
			log.error(RRExceptionConstants.REQUESTID_REQUIRED);
			throw new MandatoryParameterException(RRExceptionConstants.REQUESTID_REQUIRED);
		}
	}
	
	@SuppressWarnings("unchecked")
	/**
	 * @param requestDto
	 * @return JMSConnectionDTO
	 */
	private JMSConnectionDTO getJMSConnectionLookup(JMSRequestDTO requestDto,String stubKey ){
		
		JMSProxyRequestDTO jmsProxyDTO =null;
		JMSConnectionDTO jmsConnectionDTO=null;
		try {
			jmsConnectionDTO =JMSProxyRemoteObject.getJMSConnectionLookup(requestDto,stubKey);
			// Only a connection that was made is cached, so a null result is looked up again.
			if(jmsConnectionDTO!=null) resourceCache.put(stubKey, jmsConnectionDTO);
			return jmsConnectionDTO;
		} catch (MandatoryParameterException e) {
			log.error("MandatoryParameterException");
		} catch(ConnectionFailedExecption e){
			log.error("ConnectionFailedExecption");
			// A failure is recorded only while the timer is on, and only once per stub key. The
			// add holds the list's own monitor, the lock the other users of this list take. Both
			// exception paths end at return null.
			if (wakeupTime > 0) {
				if (!JMSProxyRemoteObject.isFailedResourceAvailableInList(
				failedResourceLst, stubKey)) {
				log.debug("Timer WakeupTime :==> " + wakeupTime);
				jmsProxyDTO = new JMSProxyRequestDTO();
				jmsProxyDTO.setStubKey(stubKey);
				jmsProxyDTO.setJmsRequestDTO(requestDto);
				synchronized(failedResourceLst) {
					failedResourceLst.add(jmsProxyDTO);
					log.debug("Server Details are added into "
					+ "Failed Resource List: "
					+ failedResourceLst.toString());
				}
				}
			}
		}
		return null;
	}
	
	
	/**
	 * @param requestDto
	 * @return String
	 */
	private String getStubKey(JMSRequestDTO requestDto,String requestId) {
		// Joins IP, port, service name, queue JNDI name and request id with CACHESEPERATOR between
		// each. Host hostA, port 1099, service svc, queue queue/A and id R1 give those five parts
		// in that order. The same server under two request ids therefore gets two cache entries.
		return 			requestDto.getIpAddress() +RRConstants.CACHESEPERATOR
					+	requestDto.getPortNo()	  +RRConstants.CACHESEPERATOR
					+	requestDto.getServiceName()+RRConstants.CACHESEPERATOR
					+	requestDto.getQueueJndiName()+RRConstants.CACHESEPERATOR
					+	requestId;
 	}

	
	@SuppressWarnings("unchecked")
	public void callJMSProxyTimer(int wakeupTime) {
		// Non-positive values leave the timer off and wakeupTime unchanged. Each positive call
		// builds a new JMSProxyTimerTask over the shared cache and failed list.
		if (wakeupTime > 0) {
			this.wakeupTime = wakeupTime;
			JMSProxyTimerTask rrTimerTask = new JMSProxyTimerTask();
			rrTimerTask.callJMSProxyTimer(wakeupTime,resourceCache,failedResourceLst);
		}
	}

	
	@SuppressWarnings("unchecked")
	public synchronized JMSConnectionDTO callJMSProxyRemote(int noOfIterations) {
		JMSConnectionDTO jmsConnectionDTO=null;
		JMSProxyRequestDTO jmsProxyDTO =null;
		// Retries the target last chosen by chooseJMSTarget through the requestDto and stubKey
		// fields, so it depends on that call having run. A value of 1 is raised to 2, so one call
		// makes at least two attempts. Zero or a negative value makes none and returns null.
		if ((noOfIterations > 0)) {
			if (noOfIterations == 1) {
				noOfIterations = 2;
			}
			for (int i = 0; i < noOfIterations; i++) {
				try {
					jmsConnectionDTO =JMSProxyRemoteObject.getJMSConnectionLookup(requestDto,stubKey);
					log.debug("ConnectionDTO in the callJMSProxyRemote =============> " +jmsConnectionDTO);
					// A null result moves on to the next attempt. The first non-null result is
					// cached under stubKey and returned.
					if (jmsConnectionDTO==null){
						continue;
					}else{					
						resourceCache.put(stubKey, jmsConnectionDTO);
						return jmsConnectionDTO;
					}
				}  catch (MandatoryParameterException e) {
					log.error("MandatoryParameterException");
				}catch (ConnectionFailedExecption e) {
					log.error("ConnectionFailedExecption");
					// Only a failure on the last attempt records the target, and unlike
					// getJMSConnectionLookup this does not check wakeupTime. With noOfIterations
					// 1, attempts i=0 and i=1 run, and a failure at i=1 adds the entry if its key
					// is not yet listed.
					if ((i == (noOfIterations - 1))) {
						if (!JMSProxyRemoteObject
						.isFailedResourceAvailableInList(failedResourceLst,
						stubKey)) {
							log.debug("Timer noOfIterations :==>" + noOfIterations);
							jmsProxyDTO = new JMSProxyRequestDTO();
							jmsProxyDTO.setStubKey(stubKey);
							jmsProxyDTO.setJmsRequestDTO(requestDto);
							synchronized(failedResourceLst) {
								failedResourceLst.add(jmsProxyDTO);
								log.debug("Server Details are added into Failed Resource List==>"
										+ failedResourceLst.toString());
							}
						}
					}
				}
			}
		}
	// Always null here, since any non-null result is returned inside the loop.
	return jmsConnectionDTO;
	}


	@SuppressWarnings("unchecked")
	@Override
	public RRResponseWrapper chooseTarget(String requestId,
			int failOverAttempts, int retryAttempts, String transID)
			throws RoundRobinException {
		// Returns null; in this class targets come only through chooseJMSTarget.
		return null;
	}


	@SuppressWarnings("unchecked")
	@Override
	public void clearCache() {
				// Drops every cached connection, so later chooseJMSTarget calls look targets up
				// again. Failed-list entries are kept.
				resourceCache.clear();
	}


	@SuppressWarnings("unchecked")
	@Override
	public Remote callEJBProxyRemote(int noOfIterations, String transID,
		boolean isStaleConn) {
		// Both EJB variants return null in this class.
		return null;
	}


	@SuppressWarnings("unchecked")
	@Override
	public Object callEJB3ProxyRemote(int noOfIterations, String transID,
		boolean isStaleConn) {
		return null;
	}
}
