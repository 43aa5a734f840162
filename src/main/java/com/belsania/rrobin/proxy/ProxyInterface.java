package com.belsania.rrobin.proxy;

import com.belsania.rrobin.dto.JMSConnectionDTO;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.exception.RoundRobinException;
import com.belsania.rrobin.policy.LoadBalancePolicy;
import com.belsania.rrobin.wrapper.RRResponseWrapper;

import java.rmi.Remote;

/**
 * Common contract for the proxies. Implementations return null for the operations they do not
 * support.
 */
public interface ProxyInterface {
	/**
	
	 * @param requestId
	 * @param failOverAttempts
	 * @param retryAttempts
	 * @param transID
	 * @return
	 * @throws RoundRobinException
	 */
	@SuppressWarnings("unchecked")
	public RRResponseWrapper 		chooseTarget				(String				requestId,
																	int					failOverAttempts,
																	int					retryAttempts,
																	String				transID
														)throws RoundRobinException;
	

	
	public JMSConnectionDTO chooseJMSTarget(String requestId) throws RoundRobinException;
	
	@SuppressWarnings("unchecked")
	/**
	 * @param requestId
	 * @param policyObject
	 * @throws MandatoryParameterException
	 */

	public void register(String requestId,LoadBalancePolicy policyObject) throws MandatoryParameterException;

	public  void				clearCache						(
														);
	
	/**
	 * @param noOfIterations
	 * @param transID
	 * @param isStaleConn 
	 * @return 
	 */
	@SuppressWarnings("unchecked")
	public Remote callEJBProxyRemote(int noOfIterations, String transID, boolean isStaleConn);


	
	@SuppressWarnings("unchecked")
	/**
	 * @param noOfIterations
	 * @param transID
	 * @param isStaleConn
	 * @return
	 */
	public Object callEJB3ProxyRemote(int noOfIterations, String transID,boolean isStaleConn);

}
