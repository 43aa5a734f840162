package com.belsania.rrobin.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.TestSupport.NamedHome;
import com.belsania.rrobin.dto.EJBRequestDTO;
import com.belsania.rrobin.wrapper.RRResponseWrapper;

import org.junit.Test;

public class EJB3ProxyTest {

	private EJB3Proxy proxy = EJB3Proxy.getInstance();

	private Object choose() throws Exception {
		return proxy.chooseTarget("quotes", 3, 0, "t").getRemoteEJBObject();
	}

	@Test
	public void remotesAreLookedUpInTurnAndCached() throws Exception {
		int firstPort = TestSupport.freePort();
		int secondPort = TestSupport.freePort();
		TestSupport.deploy(firstPort, "QuoteBean", "first");
		TestSupport.deploy(secondPort, "QuoteBean", "second");
		EJBRequestDTO first = TestSupport.ejbTarget(firstPort, "QuoteBean");
		EJBRequestDTO second = TestSupport.ejbTarget(secondPort, "QuoteBean");
		proxy.register("quotes", new TestSupport(first,
				TestSupport.ejbTarget(TestSupport.freePort(), "QuoteBean"), second));

		RRResponseWrapper response = proxy.chooseTarget("quotes", 1, 0, "t");
		assertSame(first, response.getEjbRequestDTO());
		Object one = response.getRemoteEJBObject();
		assertEquals("first", ((NamedHome) one).name());
		// the dead naming port is passed over
		assertEquals("second", ((NamedHome) choose()).name());
		assertSame(one, choose());

		Object retried = proxy.callEJB3ProxyRemote(1, "t", false);
		assertNotSame(one, retried);
		assertEquals("first", ((NamedHome) retried).name());

		response = proxy.chooseTarget("quotes", "arg", 0, "t");
		assertSame(second, response.getEjbRequestDTO());
		assertEquals(3, response.getListSize());

		Object cached = choose();
		proxy.clearCache();
		Object fresh = choose();
		assertNotSame(cached, fresh);
		assertEquals("second", ((NamedHome) fresh).name());
	}

	@Test
	public void aSecondCallerCannotSwapTheTargetBeingLookedUp() throws Exception {
		int minePort = TestSupport.freePort();
		TestSupport.deploy(minePort, "QuoteHome", "mine");
		Thread[] other = new Thread[1];
		EJBRequestDTO mine = new EJBRequestDTO() {
			public String getIpAddress() {
				if (other[0] == null) {
					other[0] = TestSupport.meanwhile(() -> proxy.chooseTarget("other", 0, 0, "t"));
				}
				return super.getIpAddress();
			}
		};
		proxy.register("mine", new TestSupport(TestSupport.ejbTarget(mine, minePort, "QuoteHome")));
		proxy.register("other",
				new TestSupport(TestSupport.ejbTarget(TestSupport.freePort(), "QuoteHome")));

		RRResponseWrapper response = proxy.chooseTarget("mine", 0, 0, "t");
		other[0].join();
		assertSame(mine, response.getEjbRequestDTO());
		assertEquals("mine", ((NamedHome) response.getRemoteEJBObject()).name());
	}
}
