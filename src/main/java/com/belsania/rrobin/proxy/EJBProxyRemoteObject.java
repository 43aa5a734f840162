package com.belsania.rrobin.proxy;

import com.belsania.rrobin.dto.EJBProxyRequestDTO;
import com.belsania.rrobin.dto.EJBRequestDTO;
import com.belsania.rrobin.exception.ConnectionFailedExecption;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.exception.constant.RRExceptionConstants;

import java.util.ArrayList;

import javax.ejb.EJBHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Logger;

public class EJBProxyRemoteObject{

    /**
     * Logger reference to log messages with Log4j
     */
    static Logger log = Logger.getLogger(EJBProxyRemoteObject.class);
    
    /**
     * Constructor
     */
    private EJBProxyRemoteObject() {
    }
    
    /**
     * Scans the given list for matching cache key 
     * @param failedList - Failed resource list
     * @param stubKey - - Combination of resource details
     * @return true if the key is found in the list
     */
    public static boolean isFailedResourceAvailableInList(ArrayList failedList, String stubKey){
        log.info(" EJBProxyRemoteObject.isFailedResourceAvailableInList() : Coming ");
        if(failedList!=null && failedList.size()>0){
            // The timer task removes entries from the same list, under the same lock.
            synchronized(failedList){
                for(int i = 0 ;i<failedList.size(); i++){
                    if(((EJBProxyRequestDTO)failedList.get(i)).getStubKey().equals(stubKey))
                        return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Looks up the home interface with provided service name. Exception will be thrown if failed to create the remote object OR exception occurs during narrow process.
     * @param requestDto - Request DTO containing cred info.
     * @param stubKey - Generated using Resource details OR Service Name along with requestID
     * @return - EJBHome, home intance of the call
     * @throws MandatoryParameterException
     * @throws ConnectionFailedExecption
     */
    public static EJBHome getEJBRemoteLookup(EJBRequestDTO requestDto, String stubKey, String transID) throws MandatoryParameterException, ConnectionFailedExecption{
        log.info(transID+" EJBProxyRemoteObject.getEJBRemoteLookup() : Starting ");
        EJBHome remoteHome = null;
        InitialContext initialContext = null;
        long startTime = System.currentTimeMillis();
        try {
          // A new context is built from each target's own properties, so the lookup reaches that
          // target's naming service; it is this call's own, and closed when the lookup is done.
          initialContext = new InitialContext(requestDto.getProperties());
          /** If the remote object exists then it tries to PortableRemoteObject.narrow
            * which in turns creates the stub for the given resource and return as ServiceUnavailableException if the server is not available
            */
          Object objref = initialContext.lookup(requestDto.getServiceName());
          
          // The service name is looked up before the home class is checked, so a missing home
          // class still costs one network lookup.
          if(requestDto.getHomeClass()!=null){
              
              Object obj = PortableRemoteObject.narrow(objref, Class.forName(requestDto.getHomeClass()));
              
              if(obj!=null){
                  remoteHome = (EJBHome)obj;
                  log.info(transID+"<=================================RRFrameWork===============================>");
                  log.info(transID+"Get the Remote from Searching");
                  log.info(transID+""+requestDto.getIpAddress()+":"+ requestDto.getPortNo() + " ** "+ remoteHome);
                  log.info(transID+"<=================================RRFrameWork===============================>");
              }
              
          }else{
              log.info(transID+RRExceptionConstants.HOME_CLASS_REQUIRED);
              throw new MandatoryParameterException(RRExceptionConstants.HOME_CLASS_REQUIRED);
          }
        } catch (ServiceUnavailableException e) {
            log.info(transID+"ServiceUnavailableException:");
            throw new ConnectionFailedExecption();
        } catch (NamingException e) {
            log.info(transID+"NamingException:");
            throw new ConnectionFailedExecption();
        } catch (ClassCastException e){
            log.info(transID+"ClassCastException:");
            throw new ConnectionFailedExecption();
        } catch (ClassNotFoundException e) {
            log.info(transID+"ClassNotFoundException:");
            throw new ConnectionFailedExecption();
        } finally {
            try {
                if(initialContext!=null) initialContext.close();
            } catch (NamingException e) {
                log.info(transID+"NamingException on close:");
            }
            log.info(transID+"EJBProxyRemoteObject.getEJBRemoteLookup - lookup time duration in milli secs "+(System.currentTimeMillis()-startTime));
        }
        
        return remoteHome;
        
    }
    
}
