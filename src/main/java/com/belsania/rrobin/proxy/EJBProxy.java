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
import com.belsania.rrobin.timer.EJBProxyTimerTask;
import com.belsania.rrobin.wrapper.RRResponseWrapper;

import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBHome;

import org.apache.log4j.Logger;

/******************************************************************************************************************
 * 
 * Implementation of ProxyInterface serves the remote objects to the client. Every time client requests
 * for remote, exposes one of the resource to the client based on load balancing policy.
 * It maintains the failed EJB server details.
 * A timer task is used to check the failed servers periodically.
 * 
 */
public class EJBProxy implements ProxyInterface {
    /**
     * Logger reference to log messages with Log4j
     */
    static Logger log = Logger.getLogger(EJBProxy.class);

    /**
     * List contains the details of failed resources
     */
    private static ArrayList failedResourceLst;

    /**
     * Cached Remote object will be stored in the Map for Re-Use 
     */
    private static Map resourceCache;

    /**
     * Round Robin reference which will be used to get the Target server list etc.
     */
    private SequentialRoundRobinEJB roundRobin;

    /**
     * Time between two consecutive checks for failed servers
     */
    private int wakeupTime = 0;

    /**
     * Single shared instance, created lazily by getInstance(); the cache and failed list are
     * static, so every caller in the JVM shares them.
     */
    private static volatile EJBProxy ref;
    
    /**
     * Last target picked by chooseTarget and last key built by createAndCacheRMIStub;
     * callEJBProxyRemote retries against these, so a retry only makes sense right after a
     * chooseTarget on the same instance and thread. Every method that sets or reads them is
     * synchronized, so one caller's target is not swapped for another's midway.
     */
    private EJBRequestDTO requestDto = null;
    private String stubKey = "";
    
    private EJBProxyTimerTask rrTimerTask = null;

    /**
     * Private so that getInstance() is the only way in; the timer task is created here but only
     * scheduled once callEJBProxyTimer receives a positive wakeup time.
     */
    private EJBProxy(){
        resourceCache   =   Collections.synchronizedMap(new HashMap());
        roundRobin      =   SequentialRoundRobinEJB.getInstance();
        failedResourceLst    =   new ArrayList();
        rrTimerTask =   new EJBProxyTimerTask();

    }

    /**
     * Double-checked creation; the inner null check under the class lock keeps two threads from
     * each building an instance, and the volatile field keeps others from seeing it half built.
     */
    public static EJBProxy getInstance(){
        if(ref==null){
            synchronized(EJBProxy.class) {
            if(ref==null) {
                ref=new EJBProxy();
                }
            }
        }
        return ref;
    }

    /**
     *  EJBHome will be returned from the Cache when call comes second time onwards.
     *  TargetList will be search and return to caller if it is not available in the cache.
     */
    @Override
    public synchronized RRResponseWrapper chooseTarget(String requestId, int failoverAttempts, int retryAttempts, String transID) throws RoundRobinException{
        // Stays null when no candidate yields a home, and the wrapper then carries a null remote
        // object rather than an exception.
        Remote remoteObj = null;
        RRResponseWrapper responseWrapper = new RRResponseWrapper();
        
        int listSize=0;
        int index=0;
        
        if(requestId!=null && requestId.trim().length()>0){
            /**
             * Get the list of resource from the Round Robin Object
             */
            ArrayList requestList = roundRobin.getTargetResourceList(requestId);
            
            if(requestList!=null){
                listSize = requestList.size();
                
                log.info(transID+" EJBProxy.chooseTarget() Resource listSize ==>"+listSize+" FailoverAttempts==> "+failoverAttempts+" RetryAttempts==> "+retryAttempts);
                /**
                 * If Failover Attempt is zero then Remote will be searched only in the first resource
                 */
                
                if(failoverAttempts==0)
                    listSize= 1;
                 /**
                  * If the failover attempt is non zero then the list size will be
                  * checked against this value so that the objects can be exposed list.
                  * If the list size is greater than that of failover attempt then the
                  * remote object will be searched in the specifed value, If it is 
                  * less then the list size, the remotes will continue to completion
                  * of the list.
                  */
                if(failoverAttempts>0&&failoverAttempts<=listSize)
                    listSize = failoverAttempts;
                
                if(listSize>0){
                    
                    // Each pass rotates the round robin by one, so with no break the loop visits
                    // listSize distinct entries in order.
                    for(index =0;index<listSize;index++){

                        try{
                            /**
                             * First element from the targetList will be returned by the
                             * Round Robin and pushes the same element to the end so that
                             * the next client will choose the next element from the list.
                             */
                            requestDto=(EJBRequestDTO)roundRobin.getNextTargetDetails(requestId, transID);
                        } catch(MandatoryParameterException e1) {
                                e1.printStackTrace();
                        }
                        /**
                         * The existence of the remote object is checked against the cache list,
                         * if the remote is not available in the cache list then try to create 
                         * new remote object.
                         */
                        
                       
                        if(requestDto!=null){                    
                            
                            try {
                                log.info(transID +" EJBProxy.chooseTarget()- IPAddress: "+requestDto.getIpAddress()+ "Port: "+ requestDto.getPortNo()
                                		+"Service Name : "+requestDto.getServiceName());
                                
                                remoteObj= createAndCacheRMIStub(requestDto, requestId, retryAttempts, transID);
                            } catch (MandatoryParameterException e) {
                                e.printStackTrace();
                            }
                            
                                           // A non-null stub ends the search; null means a lookup
                                           // failure or a server already in the failed list, so
                                           // the next server is tried.
                                           if(remoteObj!=null){
                                               responseWrapper.setEjbRequestDTO(requestDto);
                                               responseWrapper.setRemoteObject(remoteObj);
                                               break;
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
        // Set again after the loop, so when nothing was found the wrapper still holds the last
        // target tried along with a null remote.
        responseWrapper.setEjbRequestDTO(requestDto);
        responseWrapper.setRemoteObject(remoteObj);
        return responseWrapper;
        
    }
    /**
     * Overload that walks the whole resource list and also reports the list size.
     */
    
    public synchronized RRResponseWrapper chooseTarget(String requestId, String arg, int retryAttempts, String transID) throws RoundRobinException{
        Remote remoteObj = null;
        RRResponseWrapper rrResponseWrapper =   null;
        
        int listSize=0;
        int index=0;
        
        if(requestId!=null && requestId.trim().length()>0){
            /**
             * Get the list of resource from the Round Robin Object
             */
            ArrayList requestList = roundRobin.getTargetResourceList(requestId);
            
            if(requestList!=null){
                listSize = requestList.size();
                
                log.info("Resource listSize==>"+listSize);
                
                if(listSize>0){
                    
                    for(index =0;index<listSize;index++){

                        try{
                            /**
                             * First element from the targetList will be returned by the
                             * Round Robin and pushes the same element to the end so that
                             * the next client will choose the next element from the list.
                             */
                            requestDto=(EJBRequestDTO)roundRobin.getNextTargetDetails(requestId, transID);
                        } catch(MandatoryParameterException e1) {
                                e1.printStackTrace();
                        }
                        /**
                         * The existence of the remote object is checked against the cache list,
                         * if the remote is not available in the cache list then try to create 
                         * new remote object.
                         */
                        
                       
                        if(requestDto!=null){                    
                            
                            try {
                                remoteObj= createAndCacheRMIStub(requestDto, requestId, retryAttempts, transID);
                            } catch (MandatoryParameterException e) {
                                e.printStackTrace();
                            }
                            
                                           if(remoteObj!=null){
                                               rrResponseWrapper = new RRResponseWrapper();
                                               rrResponseWrapper.setRemoteObject(remoteObj);
                                               rrResponseWrapper.setEjbRequestDTO(requestDto);
                                               // The size is reported back so the caller can tell
                                               // how many servers this request id has.
                                               rrResponseWrapper.setListSize(listSize);
                                               
                                               break;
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
     * Synchronized because it writes the shared stubKey field that the retry methods read
     * afterwards.
     */
    private synchronized EJBHome createAndCacheRMIStub(EJBRequestDTO requestDto, String requestId, int retryAttempts, String transID) throws MandatoryParameterException{
    	EJBHome remoteHome = null;
        // All three of address, positive port and service name are required; the home class is
        // checked later, during the lookup.
        if(requestDto.getIpAddress() !=null && requestDto.getPortNo()>0 && requestDto.getServiceName()!=null){
            
               /**
             * Generate key with the combination of resource details and
             * check it exists with the cache list.
             */
            
            stubKey = getStubKey(requestDto,requestId);
            log.info(transID+"RMIProxy.createAndCacheRMIStub()-cacheKey in getRemoteProxy()==>"+stubKey);        
            log.info(transID+"RMIProxy.createAndCacheRMIStub()-resourceCache ==>"+resourceCache.toString());
            
            /**
             * Condition to check the cache list contains stub already
             */
            if(resourceCache!=null && resourceCache.containsKey(stubKey)){
                remoteHome = (EJBHome)resourceCache.get(stubKey);
                log.info(transID+"<=================================RRFrameWork===============================>");
                log.info(transID+"Get the Remote from Cache");
                log.info(transID+stubKey +" ===> "+remoteHome);
                log.info(transID+"<=================================RRFrameWork===============================>");
            }else{

                      // The failed list is only consulted when the timer is active, since nothing
                      // else clears failed entries; without a timer every cache miss does a fresh
                      // lookup.
                      if(wakeupTime>0){
                            /* check whether failed resource lst contains the current resource */
                          if(EJBProxyRemoteObject.isFailedResourceAvailableInList(failedResourceLst, stubKey)){
                                  // A server that is known to be failed is skipped with no network
                                  // call until the timer task removes it from the list.
                                  remoteHome = null;
                          }else{
                              remoteHome = getEJBRemoteLookup(requestDto, stubKey, retryAttempts, transID);
                          }
                          
                      }
                   else{
                       remoteHome = getEJBRemoteLookup(requestDto, stubKey, retryAttempts, transID);
                   }
                
            }
        }else{
            log.info("Service Name Parmeter is Expected OR IP Address Parmeter is Expected");
            throw new MandatoryParameterException("Service Name Parmeter is Expected OR IP Address Parmeter is Expected");
        }
    	return remoteHome;
    }
    
    /**
     * Method will be used to register the client id's with the roundrobin object. This id will be used to divide the calls to seperate server list.
     * @param requestId
     * @param policyObject
     * @throws MandatoryParameterException
     */
    @Override
    public void register(String requestId, LoadBalancePolicy policyObject) throws MandatoryParameterException{
        log.info(" EJBProxy : register() : Starting ");
        if(requestId!=null && requestId.trim().length()>0){
            
            if(failedResourceLst!=null && failedResourceLst.size()>0) {
                synchronized(failedResourceLst) {
                    failedResourceLst.clear();
                    rrTimerTask.clearTimerLst();
                }
            }
            
            roundRobin.initTargetResources(requestId, policyObject);
            log.info(" EJBProxy : register() : Ending ");
        }else{
            log.info(RRExceptionConstants.REQUESTID_REQUIRED);
            throw new MandatoryParameterException(RRExceptionConstants.REQUESTID_REQUIRED);
        }
    }
    
    /**
     * Returns null on any failure; the failure is recorded or retried only when the timer is
     * active, otherwise the caller just moves on.
     */
    private EJBHome getEJBRemoteLookup(EJBRequestDTO requestDto, String stubKey, int retryAttempts, String transID) {
        /**
         * Remote object will be looked up for the first time
         */
    	EJBHome remoteHome = null;
    	EJBProxyRequestDTO ejbProxyDTO=	null;
        try {
            /**
             *  Lookup the remote home is made.
             *  If the objects exists then return with the EJBHome obj. 
             */
            
            remoteHome = EJBProxyRemoteObject.getEJBRemoteLookup(requestDto, stubKey, transID);
            
            // Only a home that was found is cached, so a null result is looked up again next time.
            if(remoteHome!=null) resourceCache.put(stubKey, remoteHome);
            
        } catch (MandatoryParameterException e) {
            log.info(transID+"EJBProxy.getEJBRemoteLookup() : MandatoryParameterException");
        } catch (ConnectionFailedExecption e) {
            log.info(transID+"EJBProxy.getEJBRemoteLookup() ConnectionFailedExecption");
            
            if(wakeupTime>0){
                                if(!EJBProxyRemoteObject.isFailedResourceAvailableInList(failedResourceLst, stubKey)){
                    log.info(transID+"EJBProxy.getEJBRemoteLookup() Timer WakeupTime :==>"+wakeupTime);
                                            try{
                                                /**
                                                * Without retry attempts the resource is recorded as failed,
                                               * otherwise the lookup is retried the given number of times.
                                               */
                                              if(retryAttempts<=0){ 
                                                  ejbProxyDTO =   new EJBProxyRequestDTO();
                                                  ejbProxyDTO.setStubKey(stubKey);
                                                  ejbProxyDTO.setEjbRequestDTO(requestDto);
                                                  synchronized(failedResourceLst) {
                                                      failedResourceLst.add(ejbProxyDTO);
                                                      log.info(transID+"EJBProxy.getEJBRemoteLookup() Server Details are added into Failed Resource List==>"+failedResourceLst.toString());
                                                  }
                                                  return null;
                                              }
                                              
                                              log.info(transID+"EJBProxy.getEJBRemoteLookup() Exception calling Retry Meachanism for First Time Request");

                                              // The retry reads the instance fields requestDto and
                                              // stubKey, which match this call's arguments only
                                              // because chooseTarget and createAndCacheRMIStub set
                                              // them under the same lock.
                                              Remote remote = callEJBProxyRemote( retryAttempts, transID, false);
                                              if(remote==null) return null;
                                              remoteHome = (EJBHome) remote;
                                            }catch(Exception ex){
                                                log.info(transID+"EJBProxy.getEJBRemoteLookup() Exception calling Retry Meachanism ===>"+ex.getMessage());
                                                return null;
                                            }
                                }             
            }
            else return null;
        }
    	return remoteHome;
    }
    
    private String getStubKey(EJBRequestDTO requestDto, String requestId){
        String key = requestDto.getIpAddress() + RRConstants.CACHESEPERATOR + requestDto.getPortNo()+ RRConstants.CACHESEPERATOR
                    + requestDto.getServiceName() + RRConstants.CACHESEPERATOR+ requestDto.getHomeClass() +RRConstants.CACHESEPERATOR +requestId;
        log.info(" EJBProxy : getStubKey() : Geneated Stub Key ===> "+key);
        return key;
    }
    
    public void callEJBProxyTimer(int wakeupTime){
    	log.info(" EJBProxy : callEJBProxyTimer() : Starting ");
    	// A non-positive value leaves the timer off and wakeupTime at its current value, so
    	// failure tracking stays disabled.
    	if(wakeupTime>0){
	    	this.wakeupTime = wakeupTime;
	    	rrTimerTask.callEJBProxyTimer(wakeupTime, resourceCache,failedResourceLst);
	    	log.info(" EJBProxy : callEJBProxyTimer() : Ending ");
    	}
    }
    
    
    @Override
    public synchronized Remote callEJBProxyRemote(int noOfIterations, String transID ,boolean isStaleConn){
    	log.info(transID+" EJBProxy : callEJBProxyRemote() : Starting noOfIterations ===> "+noOfIterations+" isStaleConnection=============> "+isStaleConn);
        EJBHome remoteHome = null;
        EJBProxyRequestDTO ejbProxyDTO=	null;
        if(noOfIterations>0){
        	
        	// A stale connection with only one iteration is raised to two, so there is at least
        	// one attempt beyond the one that went stale.
        	if (isStaleConn == true && noOfIterations == 1) {
                noOfIterations = 2;
        	}
        	for(int index=0;index<noOfIterations;index++){
	            try {
	                remoteHome = EJBProxyRemoteObject.getEJBRemoteLookup(requestDto, stubKey, transID);
	                log.info(transID+"EJBProxy.callEJBProxyRemote() Remote Home in the callEJBProxyRemote=============> "+remoteHome);
	                
	                if(remoteHome==null) continue;
	                resourceCache.put(stubKey, remoteHome);
	                return remoteHome;
	            } catch (MandatoryParameterException e) {
	                log.info(transID+"MandatoryParameterException");
	            } catch (ConnectionFailedExecption e) {
	                log.info(transID+"EJBProxy.callEJBProxyRemote() ConnectionFailedExecption, index="+index+",isFailedResourceAvailableInList="+EJBProxyRemoteObject.isFailedResourceAvailableInList(failedResourceLst, stubKey));

	                // The server is recorded as failed only after the last attempt fails, and only
	                // once, which keeps the list free of duplicate keys.
	                if(index==(noOfIterations-1)&&(EJBProxyRemoteObject.isFailedResourceAvailableInList(failedResourceLst, stubKey) == false)){
	                    log.info("EJBProxy.callEJBProxyRemote() Timer noOfIterations :==>"+noOfIterations+", index="+index);
	                                              ejbProxyDTO =   new EJBProxyRequestDTO();
	                                              ejbProxyDTO.setStubKey(stubKey);
	                                              ejbProxyDTO.setEjbRequestDTO(requestDto);
	                                              synchronized(failedResourceLst) {
	                                                  failedResourceLst.add(ejbProxyDTO);
	                                                  log.info(transID+"EJBProxy.callEJBProxyRemote() Server Details are added into Failed Resource List==>"+failedResourceLst.toString());
	                                              }
	                                              
	                }
	            }
        	}
        }
    	return remoteHome;
    }
    
    public synchronized RRResponseWrapper callEJBProxyRemote(int noOfIterations, String arg, String transID){
    	EJBHome remoteHome = null;
        EJBProxyRequestDTO ejbProxyDTO=	null;
        RRResponseWrapper rrReponseWrapper = null;
        
        if(noOfIterations>0){
        	
        	// Unlike the other overload, a single iteration is always raised to two attempts,
        	// whether or not the connection is stale.
        	if(noOfIterations==1) noOfIterations = 2;
        	for(int index=0;index<noOfIterations;index++){
	            try {
	                remoteHome = EJBProxyRemoteObject.getEJBRemoteLookup(requestDto, stubKey, transID);
	                log.info(transID+"EJBProxy.callEJBProxyRemote() Remote Home in the callEJBProxyRemote=============> "+remoteHome);
	                
	                if(remoteHome==null) continue;
	                rrReponseWrapper = new RRResponseWrapper();
	                resourceCache.put(stubKey, remoteHome);
	                rrReponseWrapper.setRemoteObject(remoteHome);
	                rrReponseWrapper.setEjbRequestDTO(requestDto);
	                
	                return rrReponseWrapper;
	            } catch (MandatoryParameterException e) {
	                log.info(transID+"MandatoryParameterException");
	            } catch (ConnectionFailedExecption e) {
	                log.info(transID+"ConnectionFailedExecption");

	                if(index==(noOfIterations-1)&&(EJBProxyRemoteObject.isFailedResourceAvailableInList(failedResourceLst, stubKey) == false)){
	                    log.info(transID+"Timer noOfIterations :==>"+noOfIterations);
	                                              ejbProxyDTO =   new EJBProxyRequestDTO();
	                                              ejbProxyDTO.setStubKey(stubKey);
	                                              ejbProxyDTO.setEjbRequestDTO(requestDto);
	                                              synchronized(failedResourceLst) {
	                                                  failedResourceLst.add(ejbProxyDTO);
	                                                  log.info(transID+"EJBProxy.callEJBProxyRemote Server Details are added into Failed Resource List==>"+failedResourceLst.toString());
	                                              }
	                                              
	                }
	            }
        	}
        }
    	
    	return rrReponseWrapper;
    }

    @Override
    public void clearCache(){
        log.info(" EJBProxy : clearCache() : called ");
        resourceCache.clear();
    }

    @Override
    public JMSConnectionDTO chooseJMSTarget(String requestId)
            throws RoundRobinException {
        return null;
    }

	@Override
	public Object callEJB3ProxyRemote(int noOfIterations, String transID,
			boolean isStaleConn) {
		return null;
	}

}
