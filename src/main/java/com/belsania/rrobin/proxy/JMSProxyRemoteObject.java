/*
 * Static helpers for the JMS proxy. One checks whether a stub key is already in a failed-resource
 * list; the other opens a queue sender on the server named by a JMSRequestDTO. The lookup builds a
 * fresh JNDI context on each call from the request's IP and port, finds the queue and the
 * connection factory, and opens a connection, session and sender. It returns the session and
 * sender wrapped in a JMSConnectionDTO. Naming, cast and JMS failures all come back as
 * ConnectionFailedExecption, which JMSProxy uses to put the target in the failed list.
 */
package com.belsania.rrobin.proxy;

import com.belsania.rrobin.constants.RRConstants;
import com.belsania.rrobin.dto.JMSConnectionDTO;
import com.belsania.rrobin.dto.JMSProxyRequestDTO;
import com.belsania.rrobin.dto.JMSRequestDTO;
import com.belsania.rrobin.exception.ConnectionFailedExecption;
import com.belsania.rrobin.exception.MandatoryParameterException;

import java.util.ArrayList;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

import org.apache.log4j.Logger;

public class JMSProxyRemoteObject {
	static Logger log=Logger.getLogger(JMSProxyRemoteObject.class);
	/**
	 *  This function returns true if the specified stubKey is available in 
	 *	the failedResource List otherwise returns false
	 * @param failedList Failed ArrayList
	 * @param stubKey
	 * @return true/false
	 */
	public static boolean isFailedResourceAvailableInList(ArrayList failedList,
		String stubKey) {
		int i = 0; 
		// A null or empty list gives false without taking the lock. Otherwise a linear scan
		// compares each entry's stub key with equals, so every element must be a
		// JMSProxyRequestDTO.
		if ((failedList != null) && (failedList.size() > 0)) {
			// The timer task removes entries from the same list, under the same lock.
			synchronized (failedList) {
				for (i = 0; i < failedList.size(); i++) {
					if ((((JMSProxyRequestDTO) failedList.get(i)).getStubKey())
					.equals(stubKey)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * This method gets the Queue Connection details
	 * @param requestDto
	 * @param stubKey
	 * @return JMSConnectionDTO
	 * @throws MandatoryParameterException
	 * @throws ConnectionFailedExecption
	 */
	public static JMSConnectionDTO getJMSConnectionLookup(JMSRequestDTO requestDto,String stubKey)
	throws MandatoryParameterException, ConnectionFailedExecption { 
		QueueSession  session  = null;				
		ConnectionFactory connectionFactory = null;
		Queue queue = null;
		QueueConnection queueConnection = null;
		QueueSender queueSender = null;
		JMSConnectionDTO jmsConnectionDTO =null;
		InitialContext initialContext = null;
		try{
			log.debug("============= JMSProxyRemoteObject:getJMSConnectionLookup()================= ");
			
			Properties properties = new Properties();
			properties.put(Context.INITIAL_CONTEXT_FACTORY,
						  RRConstants.NAMING_FACTORY_INITIAL);
			properties.put(Context.URL_PKG_PREFIXES,
						   RRConstants.NAMING_FACTORY_URL_PKG);
			// The provider URL is the jnp scheme followed by the request's IP, a colon and its
			// port number.
			properties.put(Context.PROVIDER_URL,"jnp://"+requestDto.getIpAddress()+":"+requestDto.getPortNo());
			log.debug("Looking up JMSQueue using Properties: "+ properties);		
			initialContext = new InitialContext(properties);
	
			queue = (Queue)initialContext.lookup(requestDto.getQueueJndiName());
			connectionFactory = (ConnectionFactory) initialContext
					.lookup(RRConstants.JMS_CONNECTION_FACTORY_JNDI_NAME);
			// The factory's connection is cast to QueueConnection. A factory that yields another
			// connection type fails the cast and surfaces as ConnectionFailedExecption. The
			// session is non-transacted with automatic acknowledgement.
			queueConnection =  (QueueConnection) connectionFactory.createConnection();
			session =queueConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
			queueSender = session.createSender(queue);
			
			// The returned DTO holds only the sender and session, not the connection. The
			// connection stays open after a successful return, because the finally block closes it
			// only when no DTO was built.
			if(session!=null&&queueSender!=null){
				log.debug(" QueueSender: " +queueSender);
				log.debug(" Session    : " + session);
				jmsConnectionDTO =new JMSConnectionDTO();
				jmsConnectionDTO.setQueueSender(queueSender);
				jmsConnectionDTO.setQueueSession(session);
			}else{
				log.info(" Could not get connection to the JMSQueue : "+requestDto.getQueueJndiName());
			}
			log.debug("============= JMSProxyRemoteObject:getJMSConnectionLookup()================= ");
			return jmsConnectionDTO;
		}catch(ServiceUnavailableException e){
			log.error("ServiceUnavailableException:");
			throw new ConnectionFailedExecption();
		}catch(CommunicationException ce){
			log.error("CommunicationException: ");
			throw new ConnectionFailedExecption();
		}catch(NamingException e){
			log.error("NamingException: ");
			throw new ConnectionFailedExecption();
		}catch(ClassCastException e){
			log.error("ClassCastException:");
			throw new ConnectionFailedExecption();
		}catch(JMSException e){
			log.error("JMSException: ");
			throw new ConnectionFailedExecption();
		}finally{
			// A connection that gave no sender is closed again; the naming context always is.
			try{
				if(jmsConnectionDTO==null&&queueConnection!=null) queueConnection.close();
			}catch(JMSException e){
				log.error("JMSException on close: ");
			}
			try{
				if(initialContext!=null) initialContext.close();
			}catch(NamingException e){
				log.error("NamingException on close: ");
			}
		}
	} 
}
