package com.belsania.rrobin.proxy;

import static org.junit.Assert.assertThrows;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.exception.MandatoryParameterException;

import org.junit.Test;

public class ProxyRegisterTest {

	@Test
	public void everyProxyRefusesABlankRequestId() {
		ProxyInterface[] proxies = { SocketProxy.getInstance(), RMIProxy.getInstance(),
				EJBProxy.getInstance(), EJB3Proxy.getInstance(), JMSProxy.getInstance() };
		for (int i = 0; i < proxies.length; i++) {
			ProxyInterface proxy = proxies[i];
			assertThrows(MandatoryParameterException.class,
					() -> proxy.register(" ", new TestSupport()));
		}
	}
}
