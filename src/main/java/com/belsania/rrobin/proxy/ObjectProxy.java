/*
 * Hands out plain object targets for a request id, taking each in turn from
 * SequentialRoundRobinObject and returning it inside an RRResponseWrapper. register sets up the
 * resource list for an id after clearing the local cache, and can pass a hierarchy flag taken from
 * RRPropertiesDTO; unRegister removes an id. The instance is a lazily built singleton. The JMS and
 * EJB methods of ProxyInterface, and the four-argument chooseTarget, return null here.
 */
package com.belsania.rrobin.proxy;

import com.belsania.rrobin.dto.JMSConnectionDTO;
import com.belsania.rrobin.dto.ObjectRequestDTO;
import com.belsania.rrobin.dto.RRPropertiesDTO;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.exception.RoundRobinException;
import com.belsania.rrobin.exception.constant.RRExceptionConstants;
import com.belsania.rrobin.policy.LoadBalancePolicy;
import com.belsania.rrobin.server.SequentialRoundRobinObject;
import com.belsania.rrobin.wrapper.RRResponseWrapper;

import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ObjectProxy implements ProxyInterface{

	private static Logger Log = Logger.getLogger(ObjectProxy.class);	
	
	//Member Variables
	
	private Map resourceCache;	
	private SequentialRoundRobinObject roundRobin;
	private static volatile ObjectProxy ref;
	/**
	 * Static and shared across callers; holds the last target returned. chooseTarget, which sets
	 * and reads it, is synchronized.
	 */
	private static ObjectRequestDTO requestDto=null;

	/**
	 * Constructor
	 */
	@SuppressWarnings("unchecked")
	private ObjectProxy(){
		resourceCache 	= Collections.synchronizedMap(new HashMap());
		roundRobin		= SequentialRoundRobinObject.getInstance();
	}
	
	

	/**
	 * Double-checked lazy init; ref is volatile, so the built object is fully visible to other
	 * threads. The lock taken is the RMIProxy class object, not this class's.
	 */
	public static ObjectProxy getInstance(){
		
		if (ref == null){
			synchronized(RMIProxy.class) {
			 if (ref == null) {
			    // it's ok, we can call this constructor
			    ref = new ObjectProxy();
			 }
			}
		}
		return ref;
	}
	
	
	/**
	 * Only logs; no timer is started for object targets.
	 */
	public void callProxyTimer(int wakeupTime) {
		Log.info("callProxyTimer(int wakeupTime) called.....");
		
	}
	
	@SuppressWarnings("unchecked")
	public synchronized RRResponseWrapper chooseTarget(String requestId,
										String transID) throws RoundRobinException {
		RRResponseWrapper rrResponse 	= new RRResponseWrapper();
		int listSize 			= 0;
		int i					= 0;
		ArrayList requestList	=	null;
		// A blank id or a missing list prints a stack trace and returns null, and an empty list
		// also returns null.
		if((requestId!=null) && (requestId.trim().length() > 0)){
			 requestList = roundRobin.getTargetResourceList(requestId);
			 Log.info("RequestType=======>" + requestId);
			if(requestList!=null){
				listSize = requestList.size();
				Log.info("listSize=======>" + listSize);
				if(listSize > 0){	
					// i counts only failures. Each MandatoryParameterException from
					// getNextTargetDetails adds one, and the first target returned ends the call.
					// With listSize 3 and two failures, the third call's target is returned; three
					// failures return null.
					while(i<listSize){
						try {
							requestDto=(ObjectRequestDTO)roundRobin.getNextTargetDetails(requestId);
							Log.info("IP Address and Port from the getNextTargetDetails==>"+requestDto.getIpAddress()+":"+requestDto.getPortNo());
								
								// The wrapper carries the same object stored in the shared static
								// requestDto.
								rrResponse.setObject(requestDto);
								return rrResponse;
						} catch (MandatoryParameterException e) {
							e.printStackTrace();
							i++;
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
	public void clearCache() {
		if (resourceCache!=null && resourceCache.size()>0){
			resourceCache.clear();
		}
		
		
	}
	
	
	@SuppressWarnings("unchecked")
	public void register(String requestId, LoadBalancePolicy policyObject)
	throws MandatoryParameterException {
		// This overload clears the cache and registers with the hierarchy flag false. It does not
		// make the blank-id check that the three-argument form makes.
		clearCache();
		roundRobin.initTargetResources(requestId, policyObject, false);
		Log.info("register(String requestId, LoadBalancePolicy policyObject) called.....");
	}

	public void register(String requestId, LoadBalancePolicy policyObject,
	RRPropertiesDTO rrprops) throws MandatoryParameterException {
		if ((requestId != null) && (requestId.trim().length() > 0)) {
			clearCache();
			// A null rrprops means a hierarchy flag of false, the same as the two-argument
			// register.
			if (rrprops != null) {
				roundRobin.initTargetResources(requestId, policyObject,
				rrprops.isHirearchyFlag());
			} else {
				roundRobin.initTargetResources(requestId, policyObject, false);
			}
		} else {
			Log.info(RRExceptionConstants.REQUESTID_REQUIRED);
			throw new MandatoryParameterException(
			RRExceptionConstants.REQUESTID_REQUIRED);
		}
	}
	
	public void unRegister(String requestId) {
		// A null or blank id is ignored silently, unlike register, which throws.
		if ((requestId != null) && (requestId.trim().length() > 0)) {
			roundRobin.unRegister(requestId);
		}
	}



	@SuppressWarnings("unchecked")
	@Override
	public RRResponseWrapper chooseTarget(String requestId,
		int failOverAttempts, int retryAttempts, String transID)
	throws RoundRobinException {
		// Returns null; this proxy serves targets only through chooseTarget(requestId, transID).
		return null;
	}



	@SuppressWarnings("unchecked")
	@Override
	public JMSConnectionDTO chooseJMSTarget(String requestId)
	throws RoundRobinException {
		return null;
	}



	@SuppressWarnings("unchecked")
	@Override
	public Remote callEJBProxyRemote(int noOfIterations, String transID,
		boolean isStaleConn) {
		return null;
	}



	@SuppressWarnings("unchecked")
	@Override
	public Object callEJB3ProxyRemote(int noOfIterations, String transID,
		boolean isStaleConn) {
		return null;
	}

	
	
	
}
