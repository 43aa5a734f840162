package com.belsania.rrobin.server;

import com.belsania.rrobin.constants.RRConstants;
import com.belsania.rrobin.dto.BaseRequestDTO;
import com.belsania.rrobin.dto.RRResourceInterface;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.exception.RMIProxyException;
import com.belsania.rrobin.exception.RoundRobinException;
import com.belsania.rrobin.exception.constant.RRExceptionConstants;
import com.belsania.rrobin.policy.LoadBalancePolicy;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class SequentialRoundRobinSocket extends RoundRobin{
	
	/**
	 * The logger is registered under the SequentialRoundRobin category, so this class's messages
	 * appear under that name.
	 */
	private static Logger log = Logger.getLogger(SequentialRoundRobin.class);
	private ArrayList resourceList = null;
	/**
	 * The cursor and list size are static and shared by every request id. They are only touched
	 * inside the synchronized getNextTargetDetails on the single instance.
	 */
	private static int cursor = 0;
	private static int listSize=0;
	private Hashtable resourceContainerHt = null; 
	private Hashtable targetInfoHt=null;
	private static SequentialRoundRobinSocket me;
	static {
		try {
			me = new SequentialRoundRobinSocket();
		}
		catch(Exception se) {
			System.err.println (se);
			se.printStackTrace(System.err);
		}
	}

	private SequentialRoundRobinSocket() throws Exception {
		try{
			targetInfoHt=new Hashtable();
			resourceContainerHt = new Hashtable();
		}
		catch (Exception e) {
			throw new RMIProxyException (e);
		}
	}

	public static SequentialRoundRobinSocket getInstance() {
		return me;
	}
	/**
	 * This method is implemented for initializeing the server details for already registered resources. The method is expected to contain 
	 * the following values to initialize the resource details which are maintained in hashtable.
	 * 
	 * @param requestId
	 * @param policyObject
	 * @throws MandatoryParameterException
	 */
	public void initTargetResources(String requestId,
			LoadBalancePolicy policyObject) throws MandatoryParameterException {
		if (requestId != null) {
			ArrayList targetList = policyObject.loadObject();
			log.info("targetList=======>" + targetList);
			if(targetList != null){
				resourceContainerHt.put(requestId, targetList);
			}else{
				throw new MandatoryParameterException(
				RRExceptionConstants.RESOURCE_DATA_REQUIRED);
			}
		}else{
			throw new MandatoryParameterException(
			RRExceptionConstants.REQUESTID_REQUIRED);
		}
	}
	/**
	 * With hierarchicalFlag set, the loaded list is read as maps of carrierId to a list. Each
	 * entry is stored under the key "requestId_carrierId" instead of under requestId alone.
	 */
	public void initTargetResources(String requestId,
			LoadBalancePolicy policyObject, boolean hierarchicalFlag)
			throws MandatoryParameterException {
		if (requestId != null) {
			if (hierarchicalFlag) {
				ArrayList targetList = policyObject.loadObject();
				initTargetResources(requestId, targetList);
			}else {
				initTargetResources(requestId, policyObject);

			}
		}else{
		throw new MandatoryParameterException(
		RRExceptionConstants.REQUESTID_REQUIRED);
		}
		
	}
	/**
	 * Returns null for an id that was never registered. The shared resourceList field is left to
	 * the synchronized selection.
	 */
	public ArrayList getTargetResourceList(String requestId){
		return (ArrayList)resourceContainerHt.get(requestId);
	}
	/**
	 * This method is implemented for Returning the server details to the client application. The method is expected to contain 
	 * the following values to get the server details which are maintained in hashtable.
	 * @param requestId
	 * @return BaseRequest Dto which contains the server details.
	 * @throws MandatoryParameterException
	 */
	public synchronized RRResourceInterface getNextTargetDetails(String requestId)
	throws RoundRobinException,
	MandatoryParameterException {
		RRResourceInterface requestDto = null;
		String sysNoChk = "";
		try {
			if (requestId != null) {

				resourceList = (ArrayList) resourceContainerHt.get(requestId);
				if (resourceList != null) {
					listSize = resourceList.size();
					if (listSize > 0) {
					// The position is kept per request id as a decimal string. The first call
					// stores "0" and returns entry 0. Each later call stores the previous value
					// plus one and returns entry (value % size). With 3 entries the stored values
					// go "0","1","2","3". Once "3" is read it is reset to "0", so the next call
					// stores "1". The indices returned cycle 0,1,2,0,1,2.
					sysNoChk = (String) targetInfoHt.get(requestId);
					//To initialize the cursor with value 0 when it reaches to the last row
				    if((sysNoChk!=null)&&(Integer.parseInt(sysNoChk)>=listSize)){
				    	sysNoChk="0";
				    }
				if(sysNoChk==null){
					targetInfoHt.put(requestId, String.valueOf(0));
					cursor=0;
				}
				if(sysNoChk!=null){
					cursor =Integer.parseInt(sysNoChk);
					cursor++;
					targetInfoHt.put(requestId, String.valueOf(cursor));
				}
				
				log.info("cursor in hashtable===>" + targetInfoHt);
							// The entry is cast to BaseRequestDTO, so every element of the list
							// must be of that type.
							requestDto = (BaseRequestDTO) resourceList
									.get(cursor % listSize);
						}

					
				}else{
					log.info(RRExceptionConstants.NOSERVER_AVAILABLE);
					throw new MandatoryParameterException(
					RRExceptionConstants.NOSERVER_AVAILABLE);
					
				}
				
				
			} else{
				log.info(RRExceptionConstants.REQUESTID_REQUIRED);
				throw new MandatoryParameterException(
				RRExceptionConstants.REQUESTID_REQUIRED);
			}
		} catch (Exception e) {
			
			// Every failure is rethrown as a plain RoundRobinException without its cause,
			// including the MandatoryParameterExceptions thrown above. An empty registered list
			// returns null rather than throwing.
			throw new RoundRobinException();
		}
		return requestDto;
		
	}
	private void initTargetResources(String requestId, ArrayList targetList)
	throws MandatoryParameterException {
		// Container for holding all the target resources by RequestId
		String carrierId = "";
		ArrayList carrierConList = null;
		Map targetMap = null;
		Iterator targetIterator = null;
		if (targetList != null) {
			for (int i = 0; i < targetList.size(); i++) {
				// Elements that are not maps are skipped silently. A null or empty map throws, and
				// any maps already processed stay registered.
				if (targetList.get(i) instanceof Map) {
					targetMap = (Map) targetList.get(i);
					if (targetMap != null && targetMap.size() > 0) {
						targetIterator = targetMap.keySet().iterator();
						if (targetIterator == null) {
							throw new MandatoryParameterException(
							RRExceptionConstants.RESOURCE_DATA_REQUIRED);
						} else {
							while (targetIterator.hasNext()) {
								// Key is reterived.
								carrierId = (String) targetIterator.next();
								log.info("carrierId===>" + carrierId);
								// Get the ArrayList of configuration from the
								// Target Map based on Key
								carrierConList = (ArrayList) targetMap
										.get(carrierId);
								log.info("carrierConList===>"
										+ carrierConList.toString());
								// Resource Configuration details are stored
								// into Hastable based on the
								// Request ID and Carrier ID
								resourceContainerHt.put(requestId + RRConstants.SEPERATOR
										+ carrierId, carrierConList);
							}
						}

					} else {
						throw new MandatoryParameterException(
						RRExceptionConstants.RESOURCE_DATA_REQUIRED);
					}

				}

			}
		} else {
			throw new MandatoryParameterException(
			RRExceptionConstants.RESOURCE_DATA_REQUIRED);
		}

	}
	
	/**
	 * Only the exact requestId key is removed. Entries stored as "requestId_carrierId" stay in the
	 * container.
	 */
	public void unRegister(String requestId) {
		if (resourceContainerHt.containsKey(requestId)) {
			resourceContainerHt.remove(requestId);
		}
		if(targetInfoHt.containsKey(requestId)){
			targetInfoHt.remove(requestId);
		}
	}
}
