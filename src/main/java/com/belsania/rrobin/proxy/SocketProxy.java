/*
 * Opens plain TCP sockets to targets picked by SequentialRoundRobinSocket, caches them by key, and
 * tracks targets that refused connection, in the same way as the RMI proxy. register clears the
 * cache, the failed list and the timer's list, then loads the targets. chooseTarget makes up to
 * one pass per listed resource: it reuses a cached socket, skips a failed-listed target while the
 * timer is active, or opens a new socket through getSocketObject, which records failures.
 * callSocketProxy retries against the requestDto and stubKey fields left by the last chooseTarget.
 * The cache is an instance field, while the failed list is static and holds SocketRequestDTO
 * entries.
 */
package com.belsania.rrobin.proxy;

import com.belsania.rrobin.constants.RRConstants;
import com.belsania.rrobin.dto.JMSConnectionDTO;
import com.belsania.rrobin.dto.RRPropertiesDTO;
import com.belsania.rrobin.dto.SocketRequestDTO;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.exception.RoundRobinException;
import com.belsania.rrobin.exception.constant.RRExceptionConstants;
import com.belsania.rrobin.policy.LoadBalancePolicy;
import com.belsania.rrobin.server.SequentialRoundRobinSocket;
import com.belsania.rrobin.timer.RMIProxyTimerTask;
import com.belsania.rrobin.wrapper.RRResponseWrapper;

import java.net.Socket;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SocketProxy implements ProxyInterface {

    private static Logger Log = Logger.getLogger(SocketProxy.class);

    /**
     * Maps stub key to Socket, wrapped as a synchronized map. callProxyTimer passes it to the
     * timer task together with the failed list.
     */
    private Map resourceCache;

    private SequentialRoundRobinSocket roundRobin;

    private static volatile SocketProxy ref;
    
    private RMIProxyTimerTask rrTimerTask = null;

    /**
     * Stays 0 until callProxyTimer receives a positive value. While it is 0, failed targets are
     * neither skipped nor recorded.
     */
    private int wakeupTime = 0;
    
    /**
     * Holds SocketRequestDTO entries, each carrying a stub key and its target. Code that changes
     * or scans it synchronizes on the list itself.
     */
    private static ArrayList failedResourceLst;
    
    /**
     * The last chosen target; callSocketProxy retries against this target, so chooseTarget must
     * have run first. Both are synchronized, so neither sees the other half done.
     */
    private SocketRequestDTO requestDto = null;

    /**
     * Written by createAndCacheSocketStub and read by callSocketProxy, so a retry reconnects under
     * the last chosen key.
     */
    private String stubKey = "";

    /*
     * Instianiate Constructor for SocketProxy Class
     */
    private SocketProxy() {
    	// The static failed list is reassigned here, which happens once, when getInstance first
    	// builds the instance.
    	resourceCache = Collections.synchronizedMap(new HashMap());
        this.roundRobin = SequentialRoundRobinSocket.getInstance();
        rrTimerTask = new RMIProxyTimerTask();
        failedResourceLst = new ArrayList();
    }

    /*
     * Synchronized Instance of SocketProxy Class
     */
    public static SocketProxy getInstance() {
        if (ref == null) {

            synchronized (SocketProxy.class) {
                if (ref == null) {
                    // object was not created yet
                    ref = new SocketProxy();
                }
            }
        }
        return ref;
    }

    /*
     * This method will retrieve Socket Object based on RequestId
     */
    public synchronized RRResponseWrapper chooseTarget(String requestId, String transID)
            throws RoundRobinException {
        RRResponseWrapper rrResponse = new RRResponseWrapper();
        Socket socketObject = null;
        ArrayList requestList = null;
        int listSize = 0;
        if (requestId != null && requestId.trim().length() > 0) {
            requestList = this.roundRobin.getTargetResourceList(requestId);
            Log.info("RequestType=======>" + requestId);
            if (requestList != null) {

                listSize = requestList.size();
                Log.info("listSize=======>" + listSize);
                // Unlike the RMI proxy there is no failover cap: each listed resource gets one
                // pass. Example: 3 resources give up to 3 policy calls.
                if (listSize > 0) {
                    for (int i = 0; i < listSize; i++) {

                        try {

                            // GetTarget Policy
                            this.requestDto = (SocketRequestDTO) this.roundRobin
                                    .getNextTargetDetails(requestId);
                            Log.info("IP Address and Port from the getNextTargetDetails==>"
                                    + this.requestDto.getIpAddress() + ":"
                                    + this.requestDto.getPortNo());
                        } catch (MandatoryParameterException e1) {

                            e1.printStackTrace();
                            this.requestDto = null;
                        }
                        // If the policy call failed, requestDto is null and no target is tried
                        // in this pass.
                        if (this.requestDto != null) {
                            try {
                                // Returns a cached socket or a newly opened one. It returns null
                                // when the target is skipped or the connection fails, and throws
                                // when the DTO lacks fields.
                                socketObject = this.createAndCacheSocketStub(this.requestDto,
                                        requestId);
                            } catch (MandatoryParameterException e) {
                                e.printStackTrace();
                            }
                            Log.info("socketObject in chooseTarget Method==>" + socketObject);
                            // Only the socket is set on the wrapper, and the first non-null socket
                            // ends the search.
                            if (socketObject != null) {
                                rrResponse.setSocketObject(socketObject);
                                return rrResponse;
                            }
                        } else {
                            try {
                                // The exception is thrown and caught on the spot, so it is only
                                // printed.
                                throw new MandatoryParameterException(RRExceptionConstants.RESOURCE_DATA_REQUIRED);
                            } catch (MandatoryParameterException e) {

                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {

                try {
                    // A null resource list for this id is reported only by printing the exception.
                    throw new MandatoryParameterException(
                            RRExceptionConstants.NOSERVER_AVAILABLE);
                } catch (MandatoryParameterException e) {

                    e.printStackTrace();
                }
            }
        } else {
            try {
                throw new MandatoryParameterException(RRExceptionConstants.REQUESTID_REQUIRED);
            } catch (MandatoryParameterException e) {
                e.printStackTrace();
            }

        }
        // Every failure path returns null rather than a wrapper, so callers must check for null.
        return null;
    }

    /*
     * This method will retrieve Socket Object based on IPAddress, PortNumber
     * and RequestId
     */
    private Socket createAndCacheSocketStub(SocketRequestDTO requestDto, String requestId)
            throws MandatoryParameterException {
        Socket socketObject = null;
        // The service name is required even though the socket uses only host and port, because the
        // name is part of the cache key.
        if ((requestDto.getIpAddress() == null) || (requestDto.getPortNo() <= 0)
                || (requestDto.getServiceName() == null)) {
            Log.info(RRExceptionConstants.IPADDRESS_REQUIRED);
            throw new MandatoryParameterException(RRExceptionConstants.IPADDRESS_REQUIRED);
        } else {

            this.stubKey = getStubKey(requestDto, requestId);
            Log.info("cacheKey in getSocketProxy()==>" + this.stubKey);
            // A cache hit returns the stored socket as is; its state is not checked here.
            if ((resourceCache != null) && (resourceCache.containsKey(this.stubKey))) {
                socketObject = (Socket) resourceCache.get(this.stubKey);

                Log
                        .info("<=================================RRFrameWork===============================>");
                Log.info("Get the Socket from Cache");
                Log.info(this.stubKey + " ===> " + socketObject);
                Log
                        .info("<=================================RRFrameWork===============================>");
            } else {
            	// With the timer active, a failed-listed target is skipped and null is returned,
            	// so chooseTarget moves on to the next target.
            	if((this.wakeupTime > 0)
                        && (isFailedResourceAvailableInList(failedResourceLst,
                                stubKey))){
            		socketObject=null;
            	}else {
            	socketObject = getSocketObject(requestDto, stubKey);
            	}
            }

            return socketObject;
        }
    }

    /*
     * This method will register the resources The register method should be
     * called once to initiate the resources. The RequestId Parameter is used to
     * locate Resources from thepolicyObject
     */
    @Override
    public void register(String requestId, LoadBalancePolicy policyObject)
            throws MandatoryParameterException {
        if (requestId != null && requestId.trim().length() > 0) {
            // clearCache empties both the socket cache and the failed list, and the timer's list
            // is cleared next. Only then are the targets loaded again.
            clearCache();
            rrTimerTask.clearTimerLst();
            this.roundRobin.initTargetResources(requestId, policyObject);
        } else {
            Log.info(RRExceptionConstants.REQUESTID_REQUIRED);
            throw new MandatoryParameterException(RRExceptionConstants.REQUESTID_REQUIRED);
        }
    }

    /*
     * Registers the resources, passing the hierarchy flag from the properties
     */
    public void register(String requestId, LoadBalancePolicy policyObject, RRPropertiesDTO rrprops)
            throws MandatoryParameterException {
        if (requestId != null && requestId.trim().length() > 0) {
            clearCache();
            rrTimerTask.clearTimerLst();
            // rrprops must be non-null, since its hierarchy flag is read and passed to the
            // round-robin store.
            this.roundRobin.initTargetResources(requestId, policyObject, rrprops.isHirearchyFlag());
        } else {
            Log.info(RRExceptionConstants.REQUESTID_REQUIRED);
            throw new MandatoryParameterException(RRExceptionConstants.REQUESTID_REQUIRED);
        }
    }

    /*
     * This method will retrieve Socket Object based on IPAddress, PortNumber
     * and stubKey
     */
    private Socket getSocketObject(SocketRequestDTO requestDto, String stubKey) {
        Socket socketObject = null;
        SocketRequestDTO socketProxyDTO = null;
        try {

            // The Socket constructor connects immediately, so a refused or unreachable target
            // fails here. On success the socket is cached under the key.
            socketObject = new Socket(requestDto.getIpAddress(), requestDto.getPortNo());
            resourceCache.put(stubKey, socketObject);
            return socketObject;
        } catch (Exception e) {
            Log.info("ConnectionFailedExecption");
            if ((wakeupTime > 0)
            && (!isFailedResourceAvailableInList(failedResourceLst,
                                                        stubKey))){
            	 Log.info("Timer WakeupTime :==>" + wakeupTime);
            	 socketProxyDTO=new SocketRequestDTO();
                 socketProxyDTO.setStubKey(stubKey);
                 socketProxyDTO.setSocketRequestDTO(requestDto);
                 synchronized (failedResourceLst) {
                     failedResourceLst.add(socketProxyDTO);
                     Log.info("Server Details are added into Failed Resource List==>" + failedResourceLst.toString());
                 }
            }
            return null;
        }
    }

    /*
     * It will the call RMIProxyTimer task based on wakeup time
     */
    public void callProxyTimer(int wakeupTime) {
        // A value of zero or below is ignored, leaving wakeupTime unchanged and starting no timer.
        if (wakeupTime > 0) {
            this.wakeupTime = wakeupTime;
            rrTimerTask.callRMIProxyTimerTask(wakeupTime, resourceCache, failedResourceLst);
        }
    }

    /*
     * Retries opening a socket to the last chosen target
     */
    public synchronized Socket callSocketProxy(int noOfIterations){
    	Socket socketObject= null;
    	SocketRequestDTO socketProxyDTO=null;
        if (noOfIterations > 0) {
            // A single iteration is raised to two, with no stale flag involved. Example: 1 gives 2
            // attempts, and 3 gives 3.
            if (noOfIterations == 1) {
                noOfIterations = 2;
            }
            for (int index = 0; index < noOfIterations; index++) {
                try {
                	// Look up the Resources
                	socketObject = getSocketObject(this.requestDto,this.stubKey);
                    Log.info("Socket Object in the callSockteProxy=============> " + socketObject);

                    if (socketObject==null) {
                        continue;
                    }

                    // Put the Socket in Cache
                    resourceCache.put(this.stubKey, socketObject);
                    return socketObject;

                } catch (Exception ex) {
                    Log.info("ConnectionFailedExecption");
                    if ((index == (noOfIterations - 1))
                            && (!isFailedResourceAvailableInList(failedResourceLst, this.stubKey))) {
                        Log.info("Timer noOfIterations :==>" + noOfIterations);
                        socketProxyDTO=new SocketRequestDTO();
                        socketProxyDTO.setStubKey(stubKey);
                        socketProxyDTO.setSocketRequestDTO(this.requestDto);
                        synchronized (failedResourceLst) {
                            failedResourceLst.add(socketProxyDTO);
                            Log.info("Server Details are added into Failed Resource List==>" + failedResourceLst.toString());
                        }
                    }
                }
            }
        }
        // Null when noOfIterations is zero or below, or when every attempt returned null.
        return socketObject;
    }

    /*
     * This method will generate cache key based on ipAddress , portNum ,
     * serviceName
     */
    private String getStubKey(SocketRequestDTO requestDto, String requestId) {
        // Joins the key parts with RRConstants.SEPERATOR, in the order host, port, service name,
        // request id.
        return (requestDto.getIpAddress() + RRConstants.SEPERATOR + requestDto.getPortNo() + RRConstants.SEPERATOR
                + requestDto.getServiceName() + RRConstants.SEPERATOR + requestId);
    }

    @Override
    public void clearCache() {
        // The failed list is cleared under its own lock, matching the lock held by the scan below
        // and by the code that adds entries.
        if (resourceCache != null && resourceCache.size() > 0) {
            resourceCache.clear();
        }
        if (failedResourceLst!=null && failedResourceLst.size()>0){
        	synchronized (failedResourceLst) {
        		failedResourceLst.clear();
        	}
        }

    }

    /*
     * This method will unregister the requestId
     */
    public void unRegister(String requestId) {
        // A null or blank request id is ignored without an error.
        if (requestId != null && requestId.trim().length() > 0) {
            roundRobin.unRegister(requestId);
        }
    }

    /*
     * This Method will return whether the faliedResource is availablein List or
     * not
     */
    private static boolean isFailedResourceAvailableInList(ArrayList failedList, String stubKey) {

        // Same scan as the RMI helper, but entries are cast to SocketRequestDTO. A null or empty
        // list returns false without locking.
        if ((failedList != null) && (failedList.size() > 0)) {
            // The timer task removes entries from the same list, under the same lock.
            synchronized (failedList) {
                for (int i = 0; i < failedList.size(); i++) {

                    SocketRequestDTO listObj = (SocketRequestDTO) (failedList.get(i));
                    if ((listObj).getStubKey().equals(stubKey)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

	/**
	 * The four-argument chooseTarget is not served here and returns null; the two-argument
	 * overload above does the selection.
	 */
	@Override
	public RRResponseWrapper chooseTarget(String requestId,
			int failOverAttempts, int retryAttempts, String transID) throws RoundRobinException {
		return null;
	}

	/**
	 * ProxyInterface members this proxy does not serve each return null.
	 */
	@Override
	public JMSConnectionDTO chooseJMSTarget(String requestId)
			throws RoundRobinException {
		return null;
	}

    @Override
    public Remote callEJBProxyRemote(int noOfIterations, String transID, boolean isStaleConn) {
        return null;
    }

    @Override
    public Object callEJB3ProxyRemote(int noOfIterations, String transID, boolean isStaleConn) {
        return null;
    }

}
