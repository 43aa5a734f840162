/*
 * Static helpers for the RMI proxy. One scans a failed list for a stub key. The other looks up a
 * stub with Naming.lookup using a URL built from the DTO fields, and turns any lookup error into
 * ConnectionFailedExecption.
 */
package com.belsania.rrobin.proxy;

import com.belsania.rrobin.constants.RRConstants;
import com.belsania.rrobin.dto.RMIProxyRequestDTO;
import com.belsania.rrobin.dto.RMIRequestDTO;
import com.belsania.rrobin.exception.ConnectionFailedExecption;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.exception.constant.RRExceptionConstants;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class RMIProxyRemoteObject {

    private static Logger log = Logger.getLogger(RMIProxyRemoteObject.class);

    /**
     * A private constructor with only static members means the class is used without creating
     * instances.
     */
    private RMIProxyRemoteObject() {
    }

    /*
     * This method will check whether a resource with the given stubKey is in
     * the failed resource list
     */
    public static boolean isFailedResourceAvailableInList(ArrayList failedList, String stubKey) {
        log.info(" RMIProxyRemoteObject.isFailedResourceAvailableInList() : Coming ");
        // A null or empty list returns false without taking the list's lock.
        if ((failedList != null) && (failedList.size() > 0)) {
            // The timer task removes entries from the same list, under the same lock.
            synchronized (failedList) {
                for (int i = 0; i < failedList.size(); i++) {

                    RMIProxyRequestDTO listObj = (RMIProxyRequestDTO) (failedList.get(i));
                    // Entries are cast to RMIProxyRequestDTO and matched on stub key with equals,
                    // so the list must hold only that type.
                    if ((listObj).getStubKey().equals(stubKey)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /*
     * This method will retrieve Remote based on ipAdderss , portNo and
     * ServiceName
     */
    public static Remote getRemoteLookup(RMIRequestDTO requestDto, String stubKey, String transID)
            throws MandatoryParameterException, ConnectionFailedExecption {
        log.info(transID + " RMIProxyRemoteObject.getRemoteLookup() : Starting ");
        Remote remoteObject = null;
        long startTime = System.currentTimeMillis();
        try {
            if ((requestDto.getIpAddress() == null) || (requestDto.getPortNo() <= 0)
                    || (requestDto.getServiceName() == null)) {
                log.info(transID + RRExceptionConstants.IPADDRESS_REQUIRED);
                throw new MandatoryParameterException(RRExceptionConstants.IPADDRESS_REQUIRED);
            } else {

                log.info("RMIProxyRemoteObject.getRemoteLookup() - stubKey ==>" + stubKey);
                // The URL is RRConstants.RMI_URI_PREFIX followed by host, colon, port, slash and
                // service name. For example, host h, port 1099 and service Quote give the prefix
                // followed by h:1099/Quote.
                remoteObject = Naming.lookup(RRConstants.RMI_URI_PREFIX + requestDto.getIpAddress() + ":"
                        + requestDto.getPortNo() + "/" + requestDto.getServiceName());
                log.info(transID
                        + "<=================================RRFrameWork===============================>");
                log.info(transID
                        + "                    Get the Remote from Searching                            ");
                log.info(transID + requestDto.getIpAddress() + ":" + requestDto.getPortNo() + " ** "
                        + remoteObject);
                log.info(transID
                        + "<=================================RRFrameWork===============================>");

            }
        } catch (MalformedURLException ex) {

            // Each caught error is rethrown as a ConnectionFailedExecption built without the
            // original exception, so callers learn only that the lookup failed.
            log.error(transID + "MalformedURLException");
            throw new ConnectionFailedExecption();

        } catch (RemoteException ex) {
            log.error(transID + "RemoteException");
            throw new ConnectionFailedExecption();

        } catch (NotBoundException ex) {
            log.error(transID + "NotBoundException");
            throw new ConnectionFailedExecption();

        } catch (Exception ex) {
            log.error(transID + "Exception");
            throw new ConnectionFailedExecption();
        } finally {
            // The finally block logs the elapsed time for successful and failed lookups alike.
            log
                    .info(transID
                            + "RMIProxyRemoteObject.getRemoteLookup() - lookup time duration in milli secs "
                            + (System.currentTimeMillis() - startTime));
        }
        return remoteObject;
    }
}
