/*
 * Picks an EJB target for a registered request id by asking the shared round-robin server for the
 * next target, then returns a remote object either from a cache or from a fresh JNDI lookup. The
 * cache is keyed by address, port, service name, home class and request id. One shared instance
 * holds the cache, a list of failed targets and a timer task. register clears the failed list
 * before loading targets, and callEJBProxyTimer sets the wakeup time and hands the cache and the
 * failed list to the timer task. Retries through callEJB3ProxyRemote reuse the target and key
 * stored by the last chooseTarget call, so chooseTarget must run first.
 */
package com.belsania.rrobin.proxy;

import com.belsania.rrobin.constants.RRConstants;
import com.belsania.rrobin.dto.EJBProxyRequestDTO;
import com.belsania.rrobin.dto.EJBRequestDTO;
import com.belsania.rrobin.dto.JMSConnectionDTO;
import com.belsania.rrobin.exception.ConnectionFailedExecption;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.exception.RoundRobinException;
import com.belsania.rrobin.exception.constant.RRExceptionConstants;
import com.belsania.rrobin.policy.LoadBalancePolicy;
import com.belsania.rrobin.server.SequentialRoundRobinEJB;
import com.belsania.rrobin.timer.EJB3ProxyTimerTask;
import com.belsania.rrobin.wrapper.RRResponseWrapper;

import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class EJB3Proxy implements ProxyInterface {
	static Logger log = Logger.getLogger(EJB3Proxy.class);
	/**
	 * Targets whose lookup failed, held as EJBProxyRequestDTO entries; code that changes it
	 * synchronizes on the list itself, and the same list is handed to the timer task.
	 */
	private static ArrayList failedResourceLst;
	/**
	 * Remote objects by stub key; a synchronized map, because the timer task receives this same
	 * map.
	 */
	private static Map resourceCache;
	private SequentialRoundRobinEJB roundRobin;
	/**
	 * Zero until callEJBProxyTimer gets a positive value; while zero, createAndCacheRMIStub never
	 * skips listed failed targets, and a first lookup failure is neither retried nor recorded.
	 */
	private int wakeupTime=0;
	private static volatile EJB3Proxy ref;
	/**
	 * Together with stubKey, holds the last target tried; the retry methods read these fields
	 * instead of taking the target as a parameter.
	 */
	private EJBRequestDTO requestDto=null;
	private String stubKey ="";
	private EJB3ProxyTimerTask rrTimerTask=null;
	
	/**
	 * The static fields are assigned here, so they exist only once getInstance has built the
	 * instance.
	 */
	private EJB3Proxy() {
		resourceCache=Collections.synchronizedMap(new HashMap());
		roundRobin=SequentialRoundRobinEJB.getInstance();
		failedResourceLst=new ArrayList();
		rrTimerTask = new EJB3ProxyTimerTask();
	}

	public static EJB3Proxy getInstance(){
		// Double-checked locking. The field is volatile, so no other thread sees a partly built
		// instance.
		if(ref==null){
			synchronized (EJB3Proxy.class) {
				if(ref==null)
					ref=new EJB3Proxy();
			}
		}
		return ref;
	}
	
	/**
	 * Tries targets in round-robin order and returns the first that yields a remote object; errors
	 * are printed, not thrown. The number of tries comes from failoverAttempts: with 4 targets, 0
	 * gives 1 try, 2 gives 2 tries, and 6 or -1 leaves it at 4.
	 */
	public synchronized RRResponseWrapper chooseTarget(String requestId,int failoverAttempts,int retryAttempts,String transID) throws RoundRobinException
	{
		Object remoteObj = null;
		RRResponseWrapper responseWrapper =new RRResponseWrapper();
		int listSize = 0;
		int index =0;
		if(requestId!=null && requestId.trim().length()>0)
		{
			ArrayList requestList = roundRobin.getTargetResourceList(requestId);
			if(requestList!=null)
			{
				listSize = requestList.size();
				log.info(transID+" EJB3Proxy.chooseTarget() Resource listSize ==>"+listSize +" FailoverAttempts==> "+failoverAttempts + " RetryAttempts==> "+retryAttempts);
				if(failoverAttempts==0){
					listSize =1;
				}
				// A value above the list size leaves every target in play rather than trying any
				// of them twice.
				if((failoverAttempts>0 && failoverAttempts<=listSize)){
					listSize = failoverAttempts;
				} 
				if(listSize>0){
					for(index=0;index<listSize;index++)
					{
						try {
							// requestDto is an instance field, and callEJB3ProxyRemote later reads
							// it for retries; this method is synchronized, so concurrent callers
							// do not overwrite each other's target here.
							requestDto =(EJBRequestDTO)roundRobin.getNextTargetDetails(requestId,transID);
						} catch (MandatoryParameterException e1) {
							e1.printStackTrace();
						}
						if(requestDto!=null)
						{
							try {
								log.info(transID+" EJB3Proxy.chooseTarget()- IPAddress: " +requestDto.getIpAddress() + "Port: " +requestDto.getPortNo() + "Service Name : "  +requestDto.getServiceName());
								remoteObj = createAndCacheRMIStub(requestDto,requestId,retryAttempts,transID);
							} catch (MandatoryParameterException e) {
								e.printStackTrace();
							}
							if(remoteObj!=null)
							{	
								//gets the RRResponseWrapper Object
								responseWrapper.setEjbRequestDTO(requestDto);
								responseWrapper.setRemoteEJBObject(remoteObj);
								return responseWrapper;
							}
						}else{
							// The exception is created and caught at once, so it is only printed
							// and the loop goes on to the next target.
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
			// Reached when no target gave a remote object; the remote is null, and requestDto may
			// still hold a target from an earlier call.
			responseWrapper.setEjbRequestDTO(requestDto);
			responseWrapper.setRemoteEJBObject(remoteObj);
		return responseWrapper;
	}
	
	/**
	 * Same search as the other chooseTarget, but every registered target is tried once with no
	 * failover cap. On success the wrapper also carries the list size, and on failure the method
	 * returns null instead of an empty wrapper.
	 */
	public synchronized RRResponseWrapper chooseTarget(String requestId,String arg,int retryAttempts,String transID) throws RoundRobinException
	{
		Object remoteObj = null;
		RRResponseWrapper rrResponseWrapper = null;
		int listSize = 0;
		int index =0;
		if(requestId!=null && requestId.trim().length()>0)
		{
			ArrayList requestList = roundRobin.getTargetResourceList(requestId);
			if(requestList!=null)
			{
				listSize = requestList.size();
				log.info("Resource listSize==>"+listSize);
				if(listSize>0){
					for(index=0;index<listSize;index++)
					{
						try {
							requestDto =(EJBRequestDTO)roundRobin.getNextTargetDetails(requestId,transID);
						} catch (MandatoryParameterException e1) {
							e1.printStackTrace();
						}
						if(requestDto!=null)
						{
							try {
								remoteObj = createAndCacheRMIStub(requestDto,requestId,retryAttempts,transID);
							} catch (MandatoryParameterException e) {
								e.printStackTrace();
							}
							if(remoteObj!=null)
							{	
								//gets the RRResponseWrapper Object
								rrResponseWrapper = new RRResponseWrapper();
								rrResponseWrapper.setRemoteEJBObject(remoteObj);
								rrResponseWrapper.setEjbRequestDTO(requestDto);
								rrResponseWrapper.setListSize(listSize);
								return rrResponseWrapper;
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
		return rrResponseWrapper;
	}
	
	/**
	 * Requires an IP address, a port above zero and a service name, or throws. As a side effect it
	 * stores the computed key in stubKey, which the retry methods later read. A cache hit returns
	 * the cached object, and only a cache miss leads to a lookup.
	 */
	private synchronized Object createAndCacheRMIStub(EJBRequestDTO requestDto,String requestId,int retryAttempts,String transID) throws MandatoryParameterException {
		Object remote=null;
		if(requestDto.getIpAddress()!=null && requestDto.getPortNo()>0 && requestDto.getServiceName()!=null){
			stubKey=getStubKey(requestDto,requestId);
			log.info(transID+"RMIProxy.createAndCacheRMIStub()-cacheKey in getRemoteProxy()==>"+stubKey);
			log.info(transID+"RMIProxy.createAndCacheRMIStub()-resourceCache ==>"+resourceCache.toString());
			if(resourceCache!=null && resourceCache.containsKey(stubKey)){
				remote=resourceCache.get(stubKey);
				log.info(transID+"<=================================RRFrameWork===============================>");
				log.info(transID+"Get the Remote from Cache");
				log.info(transID+stubKey+" ===> "+remote);
				log.info(transID+"<=================================RRFrameWork===============================>");
			}else if(wakeupTime>0 && EJB3ProxyRemoteObject.isFailedResourceAvailableInList(failedResourceLst, stubKey)){
				remote = null;
			}else{
				remote =getEJBRemoteLookup(requestDto,stubKey,retryAttempts,transID);
			}
			
		}else{
			log.info("Service Name Parmeter is Expected OR IP Address Parmeter is Expected");
			throw new MandatoryParameterException("Service Name Parmeter is Expected OR IP Address Parmeter is Expected");
		}
		return remote;
	}

	
	/**
	 * Blank or null ids throw. The failed list and the timer task's own list are cleared together
	 * under the list lock before targets are loaded; the resource cache is left as it is.
	 */
	public void register(String requestId, LoadBalancePolicy policyObject) throws  MandatoryParameterException {
		log.info(" EJB3Proxy : register() : Starting ");
		if(requestId!=null && requestId.trim().length()>0){
			if(failedResourceLst!=null && failedResourceLst.size()>0){
				synchronized(failedResourceLst){
					failedResourceLst.clear();
					rrTimerTask.clearTimerLst();
				}
			}
			roundRobin.initTargetResources(requestId, policyObject);
		}else{
			log.info(RRExceptionConstants.REQUESTID_REQUIRED);
			throw new MandatoryParameterException(RRExceptionConstants.REQUESTID_REQUIRED);
		}
		log.info(" EJB3Proxy : register() : Ending ");
	}
	
	/**
	 * Caches the object on success. On a connection failure with the timer active and the target
	 * not yet listed, it retries retryAttempts times, or records the target as failed when
	 * retryAttempts is zero. In the other failure cases it returns null.
	 */
	private Object getEJBRemoteLookup(EJBRequestDTO requestDto,String stubKey,int retryAttempts,String transID) {
		EJBProxyRequestDTO ejbProxyDTO = null;
		Object remote=null;
		try {
			remote =EJB3ProxyRemoteObject.getEJBRemoteLookup(requestDto,stubKey,transID);
			resourceCache.put(stubKey, remote);
		} catch (MandatoryParameterException e) {
			log.info(transID+"EJB3Proxy.getEJBRemoteLookup() : MandatoryParameterException");
			return null;
		} catch (ConnectionFailedExecption e) {
			log.info(transID+"EJB3Proxy.getEJBRemoteLookup() ConnectionFailedExecption");
			if(wakeupTime>0 && !EJB3ProxyRemoteObject.isFailedResourceAvailableInList(failedResourceLst, stubKey)){
				log.info(transID+"EJB3Proxy.getEJBRemoteLookup() Timer WakeupTime :==>"+wakeupTime);
				try {
					if(retryAttempts>0){
						log.info(transID+"EJB3Proxy.getEJBRemoteLookup() Exception calling Retry Meachanism for First Time Request");
						// callEJB3ProxyRemote reads requestDto and stubKey, which chooseTarget and
						// createAndCacheRMIStub have just set to this same target; if every retry
						// fails, that method records the target itself.
						remote=callEJB3ProxyRemote(retryAttempts,transID,false);
						if(remote==null){
							return null;
						}
					}else {
						ejbProxyDTO=new EJBProxyRequestDTO();
						ejbProxyDTO.setStubKey(stubKey);
						ejbProxyDTO.setEjbRequestDTO(requestDto);
						synchronized(failedResourceLst){
							failedResourceLst.add(ejbProxyDTO);
							log.info(transID+"EJB3Proxy.getEJBRemoteLookup() Server Details are added into Failed Resource List==>"+failedResourceLst.toString());
						}
						return null;
					}
				} catch (Exception ex) {
					log.info(transID+"EJB3Proxy.getEJBRemoteLookup() Exception calling Retry Meachanism ===>"+ex.getMessage());
					return null;
				}
			}
		}
			
		return remote;
	}
	
	
	/**
	 * The same server registered under two request ids gets two separate cache entries, because
	 * the request id is the last part of the key.
	 */
	private String getStubKey(EJBRequestDTO requestDto, String requestId) {
		String key = requestDto.getIpAddress() +RRConstants.CACHESEPERATOR+requestDto.getPortNo() +RRConstants.CACHESEPERATOR+ requestDto.getServiceName() +RRConstants.CACHESEPERATOR+requestDto.getHomeClass()+RRConstants.CACHESEPERATOR+requestId;
		log.info(" EJB3Proxy : getStubKey() : Geneated Stub Key ===> "+key);
		return key;
	}
	
	
	/**
	 * A value of zero or less is ignored, leaving any earlier wakeup time and timer state in
	 * place.
	 */
	public void callEJBProxyTimer(int wakeupTime){
		log.info(" EJB3Proxy : callEJBProxyTimer() : Starting ");
		if(wakeupTime>0){
			this.wakeupTime=wakeupTime;
			rrTimerTask.callEJBProxyTimer(wakeupTime,resourceCache,failedResourceLst);
			log.info(" EJB3Proxy : callEJBProxyTimer() : Ending ");
		}
	}

	/**
	 * Repeats the lookup for the stored target and caches the first result. A stale connection
	 * with a single iteration gets two tries. A value of zero or less returns null at once.
	 */
	public synchronized Object callEJB3ProxyRemote(int noOfIterations,String transID,boolean isStaleConn) {
		log.info(transID+" EJB3Proxy : callEJBProxyRemote() : Starting noOfIterations ===> "+noOfIterations + " isStaleConnection=============> "+isStaleConn);
		EJBProxyRequestDTO ejbProxyDTO = null;
		Object remote=null;
		if(noOfIterations>0){
			if(isStaleConn && noOfIterations == 1){
				noOfIterations++;
			}
			int index =0;
			for(index=0; index<noOfIterations;index++){
				try {
					remote=EJB3ProxyRemoteObject.getEJBRemoteLookup(this.requestDto,this.stubKey,transID);
					log.info(transID+"EJB3Proxy.callEJBProxyRemote() Remote Home in the callEJBProxyRemote=============> "+remote);
					if(remote!=null){
						resourceCache.put(stubKey, remote);
						return remote;
					}
				} catch (MandatoryParameterException e) {
					log.info(transID+"MandatoryParameterException");
				} catch (ConnectionFailedExecption e) {
					log.info(transID+"EJB3Proxy.callEJBProxyRemote() ConnectionFailedExecption, index="+index+",isFailedResourceAvailableInList="+
							EJBProxyRemoteObject.isFailedResourceAvailableInList(failedResourceLst, stubKey));
					// Only the final failed try records the target, and only if it is not already
					// listed, so this method never adds a duplicate; a null lookup result is never
					// recorded.
					if(index==noOfIterations-1 && !EJB3ProxyRemoteObject.isFailedResourceAvailableInList(failedResourceLst, this.stubKey)){
						log.info("EJB3Proxy.callEJBProxyRemote() Timer noOfIterations :==>"+noOfIterations+", index="+index);
						ejbProxyDTO=new EJBProxyRequestDTO();
						ejbProxyDTO.setStubKey(this.stubKey);
						ejbProxyDTO.setEjbRequestDTO(this.requestDto);
						synchronized(failedResourceLst){
							failedResourceLst.add(ejbProxyDTO);
							log.info(transID+"EJB3Proxy.callEJBProxyRemote() Server Details are added into Failed Resource List==>"+failedResourceLst.toString());
						}
					}
				}
			}
		}
		return remote;
	}

	/**
	 * Like callEJB3ProxyRemote, but a single iteration always becomes two. It returns a wrapper
	 * holding the object and the stored target, or null when every try fails.
	 */
	public synchronized RRResponseWrapper callEJBProxyRemote(int noOfIterations,String arg,String transID) {
		Object remote=null;
		EJBProxyRequestDTO ejbProxyDTO = null;
		RRResponseWrapper rrReponseWrapper = null;
		if(noOfIterations>0){
			if(noOfIterations==1){
				noOfIterations=2;
			}
			int index =0;
			for(index=0; index<noOfIterations;index++){
				try {
					remote=EJB3ProxyRemoteObject.getEJBRemoteLookup(this.requestDto,this.stubKey,transID);
					log.info(transID+"EJB3Proxy.callEJBProxyRemote() Remote Home in the callEJBProxyRemote=============> "+remote);
					if(remote!=null){
						rrReponseWrapper = new RRResponseWrapper();
						resourceCache.put(stubKey, remote);
						rrReponseWrapper.setRemoteEJBObject(remote);
						rrReponseWrapper.setEjbRequestDTO(requestDto);
						return rrReponseWrapper;
					}
				} catch (MandatoryParameterException e) {
					log.info(transID+"MandatoryParameterException");
				} catch (ConnectionFailedExecption e) {
					log.info(transID+"ConnectionFailedExecption");
					if(index==noOfIterations-1 && !EJB3ProxyRemoteObject.isFailedResourceAvailableInList(failedResourceLst, this.stubKey)){
						log.info(transID+"Timer noOfIterations :==>"+noOfIterations);
						ejbProxyDTO=new EJBProxyRequestDTO();
						ejbProxyDTO.setStubKey(this.stubKey);
						ejbProxyDTO.setEjbRequestDTO(this.requestDto);
						synchronized(failedResourceLst){
							failedResourceLst.add(ejbProxyDTO);
							log.info(transID+"EJB3Proxy.callEJBProxyRemote Server Details are added into Failed Resource List==>"+failedResourceLst.toString());
						}
					}
				}
			}
		}
		return rrReponseWrapper;
	}
	/**
	 * Only cached remote objects are dropped; the failed list is kept, so failed targets can still
	 * be skipped.
	 */
	public void clearCache() {
		log.info(" EJB3Proxy : clearCache() : called ");
		resourceCache.clear();
	}

	public JMSConnectionDTO chooseJMSTarget(String requestId)
			throws RoundRobinException {
		return null;
	}

	public Remote callEJBProxyRemote(int noOfIterations, String transID,
			boolean isStaleConn) {
		return null;
	}

	
}
