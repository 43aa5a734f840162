package com.belsania.rrobin.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.TestSupport.NamedHome;
import com.belsania.rrobin.timer.EJB3ProxyTimerTask;

import org.junit.Test;

public class EJB3ProxyTimerTest {

	private EJB3Proxy proxy = EJB3Proxy.getInstance();

	private Object choose(int retryAttempts) throws Exception {
		return proxy.chooseTarget("quotes", 1, retryAttempts, "t").getRemoteEJBObject();
	}

	@Test
	public void failedTargetsAreSkippedUntilOneTimerPassBringsBothBack() throws Exception {
		int alivePort = TestSupport.freePort();
		int firstDeadPort = TestSupport.freePort();
		int secondDeadPort = TestSupport.freePort();
		TestSupport.deploy(alivePort, "QuoteBean", "alive");
		proxy.register("quotes", new TestSupport(TestSupport.ejbTarget(alivePort, "QuoteBean"),
				TestSupport.ejbTarget(firstDeadPort, "QuoteBean"),
				TestSupport.ejbTarget(secondDeadPort, "QuoteBean")));
		proxy.callEJBProxyTimer(30000);
		// let the timer's first, immediate pass go by
		Thread.sleep(300);

		assertEquals("alive", ((NamedHome) choose(0)).name());
		assertNull(choose(0));
		// retried first through callEJB3ProxyRemote, then put on the failed list
		assertNull(choose(2));

		TestSupport.deploy(firstDeadPort, "QuoteBean", "firstBack");
		TestSupport.deploy(secondDeadPort, "QuoteBean", "secondBack");
		assertEquals("alive", ((NamedHome) choose(0)).name());
		assertNull(choose(0));
		assertNull(choose(0));

		new EJB3ProxyTimerTask().run();
		assertEquals("alive", ((NamedHome) choose(0)).name());
		assertEquals("firstBack", ((NamedHome) choose(0)).name());
		assertEquals("secondBack", ((NamedHome) choose(0)).name());
	}
}
