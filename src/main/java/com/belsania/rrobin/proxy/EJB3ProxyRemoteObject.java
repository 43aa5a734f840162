/*
 * Static helpers for EJB3Proxy: one checks whether a stub key is in a failed-target list, and the
 * other does a JNDI lookup for a target, turning naming failures into ConnectionFailedExecption so
 * callers can treat them as a down target.
 */
package com.belsania.rrobin.proxy;

import com.belsania.rrobin.dto.EJBProxyRequestDTO;
import com.belsania.rrobin.dto.EJBRequestDTO;
import com.belsania.rrobin.exception.ConnectionFailedExecption;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.exception.constant.RRExceptionConstants;

import java.util.ArrayList;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

import org.apache.log4j.Logger;

public class EJB3ProxyRemoteObject {
	static Logger log = Logger.getLogger(EJB3ProxyRemoteObject.class);

	
	/**
	 * A null or empty list gives false without taking the lock. Entries must be EJBProxyRequestDTO
	 * objects, and they are matched by equal stub key.
	 */
	public static boolean isFailedResourceAvailableInList(ArrayList failedList,String stubKey) {
		log.info(" EJB3ProxyRemoteObject.isFailedResourceAvailableInList() : Coming ");
		if(failedList!=null && failedList.size()>0){
			// The timer task removes entries from the same list, under the same lock.
			synchronized(failedList){
				for(int i=0;i<failedList.size();i++){
					if(((EJBProxyRequestDTO)failedList.get(i)).getStubKey().equals(stubKey)){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Each call builds its own InitialContext from the DTO's properties and closes it when the
	 * lookup is done. Any naming failure, including an unavailable service, and a
	 * ClassCastException are all reported as ConnectionFailedExecption. A null lookup result
	 * gives MandatoryParameterException instead.
	 */
	public static Object getEJBRemoteLookup(EJBRequestDTO requestDto,String stubKey,String transID) throws MandatoryParameterException,ConnectionFailedExecption {
		log.info(transID+" EJB3ProxyRemoteObject.getEJBRemoteLookup() : Starting ");
		Object remote = null;
		InitialContext initialContext = null;
		// Taken before the context is built, so the logged duration covers connecting as well as
		// the lookup itself.
		long startTime = System.currentTimeMillis();
		try {
			// The DTO's properties set up the naming environment, so each target can point at a
			// different server.
			initialContext = new InitialContext(requestDto.getProperties());
			remote=initialContext.lookup(requestDto.getServiceName());
			if(remote==null){
				log.info(transID+RRExceptionConstants.REMOTE_CLASS_REQUIRED );
				throw new MandatoryParameterException(RRExceptionConstants.REMOTE_CLASS_REQUIRED);
			}else{
				log.info(transID+"<=================================RRFrameWork===============================>");
				log.info(transID+"Get the Remote from Searching");
				log.info(transID+requestDto.getIpAddress()+":"+requestDto.getPortNo()+" ** "+remote);
				log.info(transID+"<=================================RRFrameWork===============================>");

			}
		} catch (ServiceUnavailableException e) {
			log.info(transID+"ServiceUnavailableException:");
			throw new ConnectionFailedExecption();
		} catch (NamingException e) {
			log.info(transID+"NamingException:");
			throw new ConnectionFailedExecption();
		} catch (ClassCastException e) {
			log.info(transID+"ClassCastException:");
			throw new ConnectionFailedExecption();
		} finally {
			// Closing in finally releases the context on success and on failure alike; a failed
			// close is only logged, so it never replaces the result or the thrown exception.
			try {
				if(initialContext!=null) initialContext.close();
			} catch (NamingException e) {
				log.info(transID+"NamingException on close:");
			}
			log.info(transID+"EJB3ProxyRemoteObject.getEJBRemoteLookup - lookup time duration in milli secs "+(System.currentTimeMillis()-startTime));
		}
		
		return remote;
	}
}
