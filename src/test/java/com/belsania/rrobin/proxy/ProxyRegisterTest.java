/*
 * Checks two rules that the five proxy singletons share: a whitespace-only request id is refused
 * on registration, and asking for a target under an id that was never registered gives an empty
 * result rather than an error.
 */
package com.belsania.rrobin.proxy;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.exception.MandatoryParameterException;

import org.junit.Test;

public class ProxyRegisterTest {

	@Test
	public void everyProxyRefusesABlankRequestId() {
		// One loop covers all five singletons, so each is held to the same blank-id rule.
		ProxyInterface[] proxies = { SocketProxy.getInstance(), RMIProxy.getInstance(),
				EJBProxy.getInstance(), EJB3Proxy.getInstance(), JMSProxy.getInstance() };
		for (int i = 0; i < proxies.length; i++) {
			ProxyInterface proxy = proxies[i];
			assertThrows(MandatoryParameterException.class,
					() -> proxy.register(" ", new TestSupport()));
		}
	}

	@Test
	public void unregisteredRequestIdGivesNoRemote() throws Exception {
		assertNull(RMIProxy.getInstance().chooseTarget("never-registered", 2, 0, "tx").getRemoteObject());
		assertNull(EJBProxy.getInstance().chooseTarget("never-registered", 2, 0, "tx").getRemoteEJBObject());
		assertNull(EJB3Proxy.getInstance().chooseTarget("never-registered", 2, 0, "tx").getRemoteEJBObject());
		// The string overload of the EJB proxies returns null outright, while the numeric overload
		// above returns a wrapper whose remote is null.
		assertNull(EJBProxy.getInstance().chooseTarget("never-registered", "all", 0, "tx"));
		assertNull(EJB3Proxy.getInstance().chooseTarget("never-registered", "all", 0, "tx"));
	}
}
