package com.belsania.rrobin.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.TestSupport.NamedHome;
import com.belsania.rrobin.dto.EJBRequestDTO;
import com.belsania.rrobin.wrapper.RRResponseWrapper;

import java.rmi.Remote;

import org.junit.Test;

public class EJBProxyTest {

	private EJBProxy proxy = EJBProxy.getInstance();

	private Remote choose() throws Exception {
		return proxy.chooseTarget("quotes", 3, 0, "t").getRemoteObject();
	}

	@Test
	public void homesAreLookedUpInTurnNarrowedAndCached() throws Exception {
		int firstPort = TestSupport.freePort();
		int secondPort = TestSupport.freePort();
		TestSupport.deploy(firstPort, "QuoteHome", "first");
		TestSupport.deploy(secondPort, "QuoteHome", "second");
		EJBRequestDTO first = TestSupport.ejbTarget(firstPort, "QuoteHome");
		EJBRequestDTO second = TestSupport.ejbTarget(secondPort, "QuoteHome");
		proxy.register("quotes", new TestSupport(first,
				TestSupport.ejbTarget(TestSupport.freePort(), "QuoteHome"), second));

		RRResponseWrapper response = proxy.chooseTarget("quotes", 1, 0, "t");
		assertSame(first, response.getEjbRequestDTO());
		Remote one = response.getRemoteObject();
		assertEquals("first", ((NamedHome) one).name());
		// the dead naming port is passed over
		assertEquals("second", ((NamedHome) choose()).name());
		assertSame(one, choose());

		// both retry forms look the last target up again
		Remote retried = proxy.callEJBProxyRemote(1, "t", false);
		assertNotSame(one, retried);
		assertEquals("first", ((NamedHome) retried).name());
		response = proxy.callEJBProxyRemote(1, "arg", "t");
		assertSame(first, response.getEjbRequestDTO());
		assertEquals("first", ((NamedHome) response.getRemoteObject()).name());

		response = proxy.chooseTarget("quotes", "arg", 0, "t");
		assertSame(second, response.getEjbRequestDTO());
		assertEquals(3, response.getListSize());

		Remote cached = choose();
		proxy.clearCache();
		Remote fresh = choose();
		assertNotSame(cached, fresh);
		assertEquals("second", ((NamedHome) fresh).name());
	}
}
