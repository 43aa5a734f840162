/*
 * Serves resources in round-robin order for each key, through one instance that getInstance
 * returns. Lists can be registered in two ways. In the flat form, the policy's list is stored
 * under the request id. In the hierarchical form, the policy returns maps from carrier id to list,
 * and each list is stored under requestId plus RRConstants.SEPERATOR plus the carrier id.
 * getNextTargetDetails advances a per-key index kept as a string and returns element index modulo
 * size. unRegister drops both the list and the index for one exact key.
 */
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

/**
 * Sequential Round Robin Pool implementation, optionally keeping
 * a separate resource list per carrier.
 */

public class SequentialRoundRobinObject  extends RoundRobin 
{

	/**
	 * Created with SequentialRoundRobin.class, so messages appear under that class's logger name.
	 */
	private static Logger log             = Logger.getLogger(SequentialRoundRobin.class);

    private ArrayList resourceList = null;
    
    /**
     * Static working value, reloaded from targetInfoHt on every selection; each key's position is
     * the string stored there.
     */
    private static int  cursor = 0;
    
    private static int listSize = 0;
    
    private  Hashtable resourceContainerHt = null;
    
    private  Hashtable targetInfoHt = null;
    //------------------
    // single instance
    //------------------
    private static SequentialRoundRobinObject me;
    /**
     * If the constructor throws, the error is printed to standard error and getInstance returns
     * null.
     */
    static
    {
        try
        {
 	       	me = new SequentialRoundRobinObject();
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
    private SequentialRoundRobinObject() throws Exception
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
     * Get the instance of SequentialRoundRobinObject object
     * created by the static static initializer.
     * @return SequentialRoundRobinObject instance of type SequentialRoundRobinObject.
     */
    public static SequentialRoundRobinObject getInstance() 
    {
        return me;
    } // getter

	/**
	 * Flat registration: the whole list goes under requestId, replacing any earlier list while
	 * keeping its stored index.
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
	 * With the flag false this behaves exactly like the two-argument form. With it true, nothing
	 * is stored under requestId alone, so selection and unRegister must use the composite carrier
	 * keys.
	 */
	public void initTargetResources(String requestId ,LoadBalancePolicy policyObject,boolean hierarchicalFlag)
	throws MandatoryParameterException {
		if(requestId == null )
		{
		 	throw new MandatoryParameterException(RRExceptionConstants.REQUESTID_REQUIRED);
		}
		if (hierarchicalFlag)
		{
			ArrayList targetList = policyObject.loadObject();
			// targetList is an ArrayList, so this resolves to the private overload, not the public
			// policy overload.
			initTargetResources(requestId,targetList);
		}
		else
		{
			initTargetResources(requestId,policyObject);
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
	   * Keys are whatever was registered, including composite "requestId + SEPERATOR + carrierId"
	   * keys. With three resources, calls return indexes 0, 1, 2, 0, 1, 2, because a stored 3
	   * resets to 0 and steps to 1. A null, unknown or empty-list key gives RoundRobinException or
	   * null, as in the sibling classes.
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
		
	
		if(listSize > 0)
		{
			sysNoChk = (String )targetInfoHt.get(requestId);
			
			if(sysNoChk != null)
			{
				// Also catches an index left over from a longer list registered earlier under the
				// same key.
				if(Integer.parseInt(sysNoChk)>= listSize)
				{
					sysNoChk="0";
				}
		
			}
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
		  
		    // A stored index of listSize wraps here to 0.
		    requestDto = (BaseRequestDTO)resourceList.get(cursor % listSize);
		
		}
		}
		catch(Exception e)
		{		
			// The MandatoryParameterException raised above is converted too, so only
			// RoundRobinException escapes, without a cause.
			throw new RoundRobinException();
		}
		return requestDto;
	  } 
	  
	  // Registers each carrier's connection list under "requestId_carrierId"
	  private void initTargetResources(String requestId ,ArrayList targetList)
	  throws MandatoryParameterException {
		  // Takes each list element that is a Map of carrier id to connection list. Elements of
		  // any other type are skipped without error. For each carrier, the list is stored under
		  // requestId + SEPERATOR + carrierId; keys must be Strings and values ArrayLists, or a
		  // ClassCastException is thrown. A null or empty Map element throws
		  // RESOURCE_DATA_REQUIRED. By then, carriers from earlier elements are already
		  // registered.
		  String carrierId              = "";		
		  ArrayList carrierConList = null;
		  Map targetMap                    = null;
		  Iterator targetIterator        = null;
		
	
		  if(targetList != null)
		    {
		    	
		    	for (int i=0;i<targetList.size();i++)
		    	{
		    		if(targetList.get(i) instanceof Map)
		    		{
		    			targetMap = (Map)targetList.get(i);
		    		if(targetMap != null && targetMap.size()>0)
		    		{
		    			targetIterator = targetMap.keySet().iterator();
		    			if(targetIterator != null)
		    			{
		    			while (targetIterator.hasNext())
		    			{
		    				carrierId = (String)targetIterator.next();
		    				log.info("carrierId===>"+carrierId);
		    				carrierConList = (ArrayList)targetMap.get(carrierId);
			    			log.info("carrierConList===>"+carrierConList.toString());
		    				 // For example, requestId "R1" with carrier "C7" is stored under "R1"
		    				 // + SEPERATOR + "C7". A carrier id repeated in a later map replaces
		    				 // the earlier list.
		    				 resourceContainerHt.put(requestId+RRConstants.SEPERATOR+carrierId, carrierConList);
		    			}
		    			}
		    			else
		    			{
		    			throw new MandatoryParameterException(RRExceptionConstants.RESOURCE_DATA_REQUIRED);
		    			}
		    		}
		    		else
			    	{
			     		throw new MandatoryParameterException(RRExceptionConstants.RESOURCE_DATA_REQUIRED);
			    	}
			}
	    		}
	    			
		    	}
	    		   
		  else
	    	{
	     		throw new MandatoryParameterException(RRExceptionConstants.RESOURCE_DATA_REQUIRED);
	    	}
	  
	 
	  }
	  
	  /**
	   * Removes only the exact key given, so each composite carrier key must be unregistered
	   * separately. Dropping the stored index means a later registration under the same key starts
	   * again at index 0. A null requestId throws NullPointerException from Hashtable.
	   */
	  public void unRegister(String requestId)
	  {
			if(resourceContainerHt.containsKey(requestId))
			{
				  resourceContainerHt.remove(requestId);
			}
			if(targetInfoHt.containsKey(requestId))
			{
				targetInfoHt.remove(requestId);
			}

	  }
   
}
