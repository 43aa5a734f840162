/*
 * Contract with two methods, each returning a raw ArrayList, to load objects and to load them
 * again.
 */
package com.belsania.rrobin.policy;

import java.util.ArrayList;

public interface LoadBalancePolicy {
	
	public ArrayList loadObject();
	
	public ArrayList reloadObject();

}
