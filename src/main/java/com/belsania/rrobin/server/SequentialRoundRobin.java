/*
 * Hands out resources in turn for each request id, from lists that a LoadBalancePolicy supplies.
 * One instance is built by the static initializer and reached through getInstance. It keeps two
 * Hashtables: one maps an id to its resource list, the other maps the id to the last index handed
 * out, stored as a decimal string. initTargetResources must register an id before
 * getNextTargetDetails can advance that index and return the element at index modulo list size.
 */
package com.belsania.rrobin.server;

import com.belsania.rrobin.dto.BaseRequestDTO;
import com.belsania.rrobin.dto.RRResourceInterface;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.exception.RMIProxyException;
import com.belsania.rrobin.exception.RoundRobinException;
import com.belsania.rrobin.exception.constant.RRExceptionConstants;
import com.belsania.rrobin.policy.LoadBalancePolicy;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class SequentialRoundRobin  extends RoundRobin 
{

	private static Logger log             = Logger.getLogger(SequentialRoundRobin.class);

    private ArrayList resourceList = null;
    
    /**
     * Static and recomputed from the stored per-id index on every selection, so each request id
     * keeps its own position in targetInfoHt.
     */
    private static int  cursor = 0;
    
    private static int listSize = 0;
    
    private  Hashtable resourceContainerHt = null;
    
    private  Hashtable targetInfoHt = null;
    //------------------
    // single instance
    //------------------
    private static SequentialRoundRobin me;
    /**
     * If construction throws, the error goes to standard error and me stays null, so getInstance
     * returns null.
     */
    static
    {
        try
        {
 	       	me = new SequentialRoundRobin();
        }
        catch (Exception se)
        {
            // log error directly to std error
            System.err.println(se);
            se.printStackTrace(System.err);
        }
    }
    
   
    
    /** 
     * Construct and initialize the Round Robin Pool Objects 
     * for target server.
     */
    private SequentialRoundRobin() throws Exception
    {
        try
        {
	        targetInfoHt = new Hashtable();
	        resourceContainerHt = new Hashtable();
        }
        catch (Exception e)
        {      
            throw new RMIProxyException(e);
        }
    } // Constructor 
    
    
    
    /**
     * Get the instance of SequentialRoundRobin object
     * created by the static static initializer.
     * @return SequentialRoundRobin instance of type SequentialRoundRobin.
     */
    public static SequentialRoundRobin getInstance() 
    {
        return me;
    } // getter

	/**
	 * Stores the policy's list under requestId and replaces any earlier list there. The stored
	 * index is kept; getNextTargetDetails resets it once it reaches the new size.
	 */
	public void initTargetResources(String requestId ,LoadBalancePolicy policyObject)
			throws MandatoryParameterException {

		 if(requestId == null )
		    {
		     	throw new MandatoryParameterException(RRExceptionConstants.REQUESTID_REQUIRED);
		    }		 
		 ArrayList targetList = policyObject.loadObject();
		 
		 log.info("targetList======="+">"+targetList);		
		 	 if(targetList != null)
		     {
		 		resourceContainerHt.put(requestId, targetList);
		     }
			 else
			 {
			 	throw new MandatoryParameterException(RRExceptionConstants.RESOURCE_DATA_REQUIRED);
			 }
	}

    /**
     * Get the Carriers Connection list from hashMap for single resource 
     * @param requestId : Resuource Id
     * @return ArrayList : Carriers
     */
	
	 public ArrayList getTargetResourceList(String requestId)
	 {
	     return (ArrayList)resourceContainerHt.get(requestId);
	 }
	
	
	
	  /**
	   * Synchronized on the single instance, so reading, advancing and storing an id's index
	   * happen as one step. With three resources, successive calls return indexes 0, 1, 2, 0, 1,
	   * 2. The stored values run 0, 1, 2, 3; then 3 resets to 0 and is incremented to 1, and 3
	   * modulo 3 gives 0.
	   */
	  public synchronized RRResourceInterface getNextTargetDetails(String requestId)
	  throws RoundRobinException, MandatoryParameterException
	  {
		RRResourceInterface requestDto = null;
		String sysNoChk = "";
		try
		{
		if(requestId == null )
	    {
	     	log.info(RRExceptionConstants.REQUESTID_REQUIRED);
		 	throw new MandatoryParameterException(RRExceptionConstants.REQUESTID_REQUIRED);
	    }		
		 
		 resourceList = (ArrayList)resourceContainerHt.get(requestId);
		 
		 	 if(resourceList != null)
		 	 {
		 	
		     }
		     else
		     {
		     	log.info(RRExceptionConstants.NOSERVER_AVAILABLE);
		     	throw new MandatoryParameterException(RRExceptionConstants.NOSERVER_AVAILABLE);
		     }
		 listSize = resourceList.size();
		
	
		// An empty registered list skips selection, and the method returns null.
		if(listSize > 0)
		{
			sysNoChk = (String )targetInfoHt.get(requestId);
			
			if(sysNoChk != null)
			{
				if(Integer.parseInt(sysNoChk)>= listSize)
				{
					sysNoChk="0";
				}
		
			}
//			no cursor stored yet for this request, so start at zero
			if(sysNoChk == null)
		    {				
		    	targetInfoHt.put(requestId,String.valueOf(0));
		    	cursor =0;
		    }
			
		if(sysNoChk != null)
		    {
		    	cursor = Integer.parseInt(sysNoChk);
		    	cursor++;
		    	
		    	targetInfoHt.put(requestId,String.valueOf(cursor));
		    }
		    
		    log.info("cursor in hashtable===>"+targetInfoHt);
		  
		    // Each element must be a BaseRequestDTO; any other type throws ClassCastException,
		    // which the catch below converts.
		    requestDto = (BaseRequestDTO)resourceList.get(cursor % listSize);
		
		}
		}
		catch(Exception e)
		{		
			// Every exception in the try leaves as a new RoundRobinException without the original
			// cause. This includes the MandatoryParameterException thrown for a null or
			// unregistered id.
			throw new RoundRobinException();
		}
		return requestDto;
	  }  
   
}
