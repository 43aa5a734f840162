/*
 * Hands out RMI stubs for targets picked by a round-robin policy, caches each stub it looks up,
 * and tracks servers whose lookup failed. register loads the targets for a request id into
 * SequentialRoundRobinRMI and empties the failed list. chooseTarget then asks the policy for
 * successive targets and passes each one to createAndCacheRMIStub. That method returns a cached
 * stub, skips a target already in the failed list while the timer is active, or looks the stub up
 * through RMIProxyRemoteObject. When the timer is active, a failed lookup is retried through
 * callRMIProxyRemote or recorded in the failed list; callRMIProxyTimer hands that list and the
 * cache to the timer task. The cache and failed list are static, while stubKey is an instance
 * field written by createAndCacheRMIStub and read by callRMIProxyRemote.
 */
package com.belsania.rrobin.proxy;

import com.belsania.rrobin.constants.RRConstants;
import com.belsania.rrobin.dto.JMSConnectionDTO;
import com.belsania.rrobin.dto.RMIProxyRequestDTO;
import com.belsania.rrobin.dto.RMIRequestDTO;
import com.belsania.rrobin.exception.ConnectionFailedExecption;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.exception.RoundRobinException;
import com.belsania.rrobin.exception.constant.RRExceptionConstants;
import com.belsania.rrobin.policy.LoadBalancePolicy;
import com.belsania.rrobin.server.SequentialRoundRobinRMI;
import com.belsania.rrobin.timer.RMIProxyTimerTask;
import com.belsania.rrobin.wrapper.RRResponseWrapper;

import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RMIProxy implements ProxyInterface {

    static Logger log = Logger.getLogger(RMIProxy.class);

    /**
     * Holds RMIProxyRequestDTO entries, each pairing a stub key with its target, for servers whose
     * lookup failed. Code that changes or scans it synchronizes on the list itself, and
     * callRMIProxyTimer passes the same list to the timer task.
     */
    private static ArrayList failedResourceLst;

    /**
     * Maps stub key to Remote. Wrapping it as a synchronized map makes each single get, put or
     * containsKey atomic, but a containsKey followed by a get is two separate calls.
     */
    private static Map resourceCache;

    private SequentialRoundRobinRMI roundRobin;

    /**
     * Stays 0 until callRMIProxyTimer receives a positive value. While it is 0, failed targets are
     * neither skipped nor recorded, and a failed first lookup is not retried.
     */
    private int wakeupTime = 0;

    private static volatile RMIProxy ref;

    /**
     * Key of the target last handled by createAndCacheRMIStub. callRMIProxyRemote caches stubs and
     * records failures under this key, not under a key built from its own requestDto argument.
     */
    private String stubKey = "";

    private RMIProxyTimerTask rrTimerTask = null;

    /**
     * Creates the resource cache, the failed resource list and the timer task
     */
    private RMIProxy() {
        // The static collections are created here, so they are built once, when getInstance first
        // constructs the instance.
        resourceCache = Collections.synchronizedMap(new HashMap());
        this.roundRobin = SequentialRoundRobinRMI.getInstance();
        failedResourceLst = new ArrayList();
        rrTimerTask = new RMIProxyTimerTask();
    }

    /**
     * Returns the single RMIProxy instance, creating it on first use
     */
    public static RMIProxy getInstance() {
        // Double-checked creation; the inner null check stops two threads that both saw null from
        // each building an instance, and the volatile field keeps others from seeing it half
        // built.
        if (ref == null) {

            synchronized (RMIProxy.class) {
                if (ref == null) {
                    // object was not created yet
                    ref = new RMIProxy();
                }
            }
        }
        return ref;
    }

    /**
     * It will return remote object based on requestId
     * 
     * @param String
     *            requestId (Parameter is mandatory?)
     * @param int failoverAttempts (the number of servers instances connection
     *        failed)
     * @param int retryAttempts (the number of retry attempts)
     * @return RRResponseWrapper
     */
    @Override
    public RRResponseWrapper chooseTarget(String requestId, int failoverAttempts, int retryAttempts,
            String transID) throws RoundRobinException {
        Remote remoteObj = null;
        RRResponseWrapper responseWrapper = new RRResponseWrapper();
        RMIRequestDTO requestDto = null;

        ArrayList requestList = null;
        int listSize = 0;
        int index = 0;
        if (requestId != null && requestId.trim().length() > 0) {
            requestList = this.roundRobin.getTargetResourceList(requestId);
            if (requestList != null) {
                listSize = requestList.size();

                log.info(transID + " RMIProxy.chooseTarget() Resource listSize ==>" + listSize
                        + " FailoverAttempts==> " + failoverAttempts + " RetryAttempts==> "
                        + retryAttempts);
                // The loop count is the resource list size, capped by failoverAttempts. Example
                // with 4 resources: failoverAttempts 0 gives 1 pass, 2 gives 2 passes, and 6 or -1
                // leaves 4 passes.
                if (failoverAttempts == 0) {
                    listSize = 1;
                }
                if ((failoverAttempts > 0) && (failoverAttempts <= listSize)) {
                    listSize = failoverAttempts;
                }

                if (listSize > 0) {
                    // Each pass asks the policy for the next target, so a target that yields no
                    // stub moves the loop on to another server.
                    for (index = 0; index < listSize; index++) {
                        try {

                            // GetTarget Policy
                            requestDto = (RMIRequestDTO) this.roundRobin.getNextTargetDetails(
                                    requestId, transID);
                        } catch (MandatoryParameterException e1) {
                            // A policy error is printed and no target is tried in this pass.
                            e1.printStackTrace();
                            requestDto = null;
                        }
                        if (requestDto != null) {
                            try {
                                log.info(transID + " RMIProxy.chooseTarget()" + "- IPAddress: "
                                        + requestDto.getIpAddress() + "Port: "
                                        + requestDto.getPortNo() + "Service Name : "
                                        + requestDto.getServiceName());
                                // Returns null when the target is skipped as failed, when the
                                // lookup and any retries fail, or when the DTO lacks fields. In
                                // the last case it throws instead, and that exception is printed
                                // below.
                                remoteObj = this.createAndCacheRMIStub(requestDto, requestId,
                                        retryAttempts, transID);
                            } catch (MandatoryParameterException e) {
                                e.printStackTrace();
                            }

                            // The first non-null stub ends the search, and the wrapper carries the
                            // DTO that produced it.
                            if (remoteObj != null) {
                                responseWrapper.setRmiRequestDTO(requestDto);
                                responseWrapper.setRemoteObject(remoteObj);
                                return responseWrapper;
                            }
                        } else {
                            try {
                                // The exception is thrown and caught on the spot, so it is only
                                // printed and the caller receives no exception.
                                throw new MandatoryParameterException(RRExceptionConstants.RESOURCE_DATA_REQUIRED);
                            } catch (MandatoryParameterException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {

                try {
                    // A null list for this request id means nothing was registered; this is
                    // reported only by printing the exception.
                    throw new MandatoryParameterException(
                            RRExceptionConstants.NOSERVER_AVAILABLE);
                } catch (MandatoryParameterException e) {

                    e.printStackTrace();
                }
            }
        } else {
            try {
                // A null or blank request id skips the search entirely, and the method falls
                // through to return an empty wrapper.
                throw new MandatoryParameterException(RRExceptionConstants.REQUESTID_REQUIRED);
            } catch (MandatoryParameterException e) {
                e.printStackTrace();
            }
        }
        // Reached when no stub was found or the input was rejected. The wrapper then holds a null
        // remote object and the DTO from the last pass, which is null if no pass ran or the last
        // policy call failed.
        responseWrapper.setRmiRequestDTO(requestDto);
        responseWrapper.setRemoteObject(remoteObj);
        return responseWrapper;
    }

    /**
     * It will generate StubKey,CacheLookup and return remote/null object
     * 
     * @param RMIRequestDTO
     *            (Fields expected: ipAddress (mandatory),portNo(mandatory),
     *            serviceName(mandatory))
     * @return Remote
     */
    private synchronized Remote createAndCacheRMIStub(RMIRequestDTO requestDto, String requestId,
            int retryAttempts, String transID) throws MandatoryParameterException {
        // Synchronized on the proxy, the same monitor that callRMIProxyRemote uses.
        // getRMIRemoteLookup calls that method from inside this one, and Java monitors are
        // reentrant, so the nested call does not block.
        Remote remoteObj = null;
        // A missing IP address or service name, or a port of zero or below, is rejected before any
        // key is built. chooseTarget catches the exception and prints it.
        if ((requestDto.getIpAddress() == null)
                || (requestDto.getPortNo() <= 0)
                || (requestDto.getServiceName() == null)) {
            log
                    .info("Service Name Parmeter is Expected OR IP Address Parmeter is Expected");
            throw new MandatoryParameterException(
                    "Service Name Parmeter is Expected OR IP Address Parmeter is Expected");
        } else {
            // The key is stored in the field so that a retry in callRMIProxyRemote caches under,
            // and records failure for, this same target.
            stubKey = this.getStubKey(requestDto, requestId);
            log.info(transID + "RMIProxy.createAndCacheRMIStub()"
                    + "- cacheKey in getRemoteProxy()==>" + stubKey);
            log.info(transID + "RMIProxy.createAndCacheRMIStub() - resourceCache ==>"
                    + resourceCache.toString());
            // A cache hit returns the stored stub without contacting the server.
            if ((resourceCache != null) && (resourceCache.containsKey(stubKey))) {
                remoteObj = (Remote) resourceCache.get(stubKey);
                log.info(transID
                        + "<=================================RRFrameWork===============================>");
                log.info(transID + "Get the Remote from Cache");
                log.info(transID + stubKey + " ===> " + remoteObj);
                log.info(transID
                        + "<=================================RRFrameWork===============================>");
            } else {
                // With the timer active, a target already in the failed list is skipped and null
                // is returned, so chooseTarget moves on to the next target. This continues until
                // the entry is removed from the list.
                if ((this.wakeupTime > 0)
                        && (RMIProxyRemoteObject.isFailedResourceAvailableInList(failedResourceLst,
                                stubKey))) {

                    remoteObj = null;
                } else {
                    remoteObj = this.getRMIRemoteLookup(requestDto, stubKey, retryAttempts,
                            transID);
                }

            }
            return remoteObj;
        }
    }

    /**
     * This Method will register resources and clear the failed resource list and
     * stores the resources in RoundRobinRMI. This method should be called once to
     * initiate the resources .
     * 
     * @param String
     *            requestId (which will be used to locate resources)
     * @param LoadBalancePolicy
     *            policyObject (object of LoadBalancePolicy implementation)
     */
    @Override
    public void register(String requestId, LoadBalancePolicy policyObject)
            throws MandatoryParameterException {
        log.info(" RMIProxy : register() : Starting ");
        // A null or blank request id is logged and thrown, and no targets are loaded.
        if (requestId != null && requestId.trim().length() > 0) {

            // The failed list and the timer's list are cleared under the failed list's lock. This
            // keeps a concurrent scan of the list from seeing it half cleared. The stub cache is
            // not cleared here.
            if (failedResourceLst != null && failedResourceLst.size() > 0) {

                synchronized (failedResourceLst) {
                    failedResourceLst.clear();
                    rrTimerTask.clearTimerLst();
                }

            }

            // The policy's targets are loaded into SequentialRoundRobinRMI under this request id,
            // and later chooseTarget calls read them from there.
            this.roundRobin.initTargetResources(requestId, policyObject);
            log.info(" RMIProxy : register() : Ending ");
        } else {
            log.info(RRExceptionConstants.REQUESTID_REQUIRED);
            throw new MandatoryParameterException(RRExceptionConstants.REQUESTID_REQUIRED);
        }

    }

    /**
     * This Method will gets the Remote Object
     */
    private Remote getRMIRemoteLookup(RMIRequestDTO requestDto, String stubKey, int retryAttempts,
            String transID) {
        Remote remoteObj = null;
        RMIProxyRequestDTO rmiProxyDTO = null;
        try {
            // Look up the Resources
            remoteObj = RMIProxyRemoteObject.getRemoteLookup(requestDto, stubKey, transID);
            // Put the Remote in Cache
            resourceCache.put(stubKey, remoteObj);
            return remoteObj;

        } catch (MandatoryParameterException e) {
            // A missing-field failure returns null and is neither recorded nor retried.
            log.info(transID + "MandatoryParameterException");
            return null;

        } catch (ConnectionFailedExecption ex) {
            log.info(transID + "ConnectionFailedExecption");
            // Retrying or recording happens only while the timer is active and the key is not
            // already listed. Otherwise the failure simply returns null.
            if ((this.wakeupTime > 0)
                    && (!RMIProxyRemoteObject.isFailedResourceAvailableInList(failedResourceLst,
                            stubKey))) {
                log.info(transID + "Timer WakeupTime :==>" + this.wakeupTime);
                try {

                    // With no retry attempts allowed, the target goes straight into the failed
                    // list.
                    if (retryAttempts <= 0) {
                        rmiProxyDTO = new RMIProxyRequestDTO();
                        rmiProxyDTO.setStubKey(stubKey);
                        rmiProxyDTO.setRmiRequestDTO(requestDto);
                        synchronized (failedResourceLst) {
                            failedResourceLst.add(rmiProxyDTO);
                            log.info(transID + "RMIProxy.getRMIRemoteLookup() "
                                    + "Exception - Server Details are added into Failed Resource List==>"
                                    + failedResourceLst.toString());
                        }
                        return null;
                    }
                    log
                            .info(transID
                                    + "RMIProxy.getRMIRemoteLookup() Exception calling Retry Meachanism for First Time Request");
                    // isStaleConn is false, so the retry count is not raised. Example:
                    // retryAttempts 3 gives one first lookup plus up to three retries.
                    // callRMIProxyRemote records the failure itself after its last attempt.
                    remoteObj = this.callRMIProxyRemote(retryAttempts, transID, false, requestDto);
                    if (remoteObj == null) {
                        return null;
                    }
                } catch (Exception e) {
                    log.info(transID + "RMIProxy.getRMIRemoteLookup() "
                            + "Exception calling Retry Meachanism ===>" + e.getMessage());
                    return null;
                }
            } else {
                return null;
            }
        }
        // Reached only after a retry returned a stub, which callRMIProxyRemote has already cached.
        return remoteObj;

    }

    /**
     * This Method will Geneate Cache Key for Storing and Getting remote Object
     */
    private String getStubKey(RMIRequestDTO requestDto, String requestId) {
        // Joins IP, port, service name and request id with CACHESEPERATOR. The same server
        // registered under two request ids therefore gets separate cache and failed-list entries.
        String key = requestDto.getIpAddress() + RRConstants.CACHESEPERATOR + requestDto.getPortNo() + RRConstants.CACHESEPERATOR
                + requestDto.getServiceName() + RRConstants.CACHESEPERATOR + requestId;

        log.info(" RMIProxy.getStubKey() : Geneated Stub Key ===> " + key);
        return key;
    }

    /**
     * This method will call RMIProxyTImerTAsk according to the WakeUpTime
     */
    public void callRMIProxyTimer(int wakeupTime) {
        log.info(" RMIProxy : callRMIProxyTimer() : Starting ");
        // A value of zero or below is ignored: wakeupTime keeps its old value and no timer task is
        // started.
        if (wakeupTime > 0) {
            this.wakeupTime = wakeupTime;
            // The timer task receives the shared cache and the failed list itself, not copies made
            // here.
            rrTimerTask.callRMIProxyTimerTask(wakeupTime, resourceCache, failedResourceLst);
            log.info(" RMIProxy : callRMIProxyTimer() : Ending ");
        }
    }

    /**
     * This Method is used to Call Retry meachanism
     * 
     * @param noOfIterations
     *            (number of iterations of the retry meachanism)
     * @param isStaleConn
     *            (is stale connection excpetion)
     * @return remoteObj
     */
    public synchronized Remote callRMIProxyRemote(int noOfIterations, String transID,
            boolean isStaleConn, RMIRequestDTO requestDto) {
        Remote remoteHome = null;
        RMIProxyRequestDTO rmiProxyDTO = null;
        log.info(transID + "RMIProxy.callRMIProxyRemote() isStaleConnection===> " + isStaleConn);
        if (noOfIterations > 0) {
            // A stale connection with a single iteration is raised to two attempts. Example: 1
            // with isStaleConn true gives 2 lookups, 1 with false gives 1, and 3 gives 3 either
            // way.
            if (isStaleConn && (noOfIterations == 1)) {
                noOfIterations = 2;
            }
            for (int index = 0; index < noOfIterations; index++) {
                try {
                    // Look up the Resources
                    remoteHome = RMIProxyRemoteObject.getRemoteLookup(requestDto, this.stubKey,
                            transID);
                    log.info(transID + "Remote Home in the callRMIProxyRemote=============> "
                            + remoteHome);

                    // A null stub without an exception counts as a used attempt, and the loop
                    // moves on.
                    if (remoteHome == null) {
                        continue;
                    }

                    // Put the Remote in Cache
                    resourceCache.put(this.stubKey, remoteHome);
                    return remoteHome;

                } catch (MandatoryParameterException e) {
                    // A missing-field failure is logged and the loop continues, without recording
                    // the target.
                    log.info(transID + "MandatoryParameterException");

                } catch (ConnectionFailedExecption ex) {
                    log.info(transID + "ConnectionFailedExecption");
                    // Only a connection failure on the final attempt records the target, and only
                    // if its key is not already listed. Earlier failures just move to the next
                    // attempt.
                    if ((index == (noOfIterations - 1))
                            && (!RMIProxyRemoteObject.isFailedResourceAvailableInList(
                                    failedResourceLst, this.stubKey))) {
                        log.info(transID + " noOfIterations :==>" + noOfIterations);
                        rmiProxyDTO = new RMIProxyRequestDTO();
                        rmiProxyDTO.setStubKey(this.stubKey);
                        rmiProxyDTO.setRmiRequestDTO(requestDto);
                        synchronized (failedResourceLst) {
                            failedResourceLst.add(rmiProxyDTO);
                            log
                                    .info(transID
                                            + "RMIProxy.callRMIProxyRemote() "
                                            + "Server Details are added into Failed Resource List==>"
                                            + failedResourceLst.toString());
                        }
                    }
                }
            }
        }
        // Null when noOfIterations is zero or below, or when every attempt failed.
        return remoteHome;
    }

    /**
     * This Method is used to Clear the RMICACHE
     */
    @Override
    public void clearCache() {
        log.info(" RMIProxy : clearCache() : Called ");
        // Only the stub cache is emptied; the failed list and the timer's list keep their entries.
        resourceCache.clear();
    }

    /**
     * ProxyInterface members this proxy does not serve each return null.
     */
    @Override
    public JMSConnectionDTO chooseJMSTarget(String requestId) throws RoundRobinException {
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
