package com.belsania.rrobin.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.TestSupport.NamedHome;
import com.belsania.rrobin.dto.EJBRequestDTO;
import com.belsania.rrobin.timer.EJBProxyTimerTask;

import java.rmi.Remote;
import java.util.Properties;

import org.junit.Test;

public class EJBProxyTimerTest {

	private EJBProxy proxy = EJBProxy.getInstance();

	private Remote choose(int retryAttempts) throws Exception {
		return proxy.chooseTarget("quotes", 1, retryAttempts, "t").getRemoteObject();
	}

	@Test
	public void failedTargetsAreSkippedUntilOneTimerPassBringsBothBack() throws Exception {
		int alivePort = TestSupport.freePort();
		int firstDeadPort = TestSupport.freePort();
		int secondDeadPort = TestSupport.freePort();
		TestSupport.deploy(alivePort, "QuoteHome", "alive");
		proxy.register("quotes", new TestSupport(TestSupport.ejbTarget(alivePort, "QuoteHome"),
				TestSupport.ejbTarget(firstDeadPort, "QuoteHome"),
				TestSupport.ejbTarget(secondDeadPort, "QuoteHome")));
		proxy.callEJBProxyTimer(30000);
		// let the timer's first, immediate pass go by
		Thread.sleep(300);

		assertEquals("alive", ((NamedHome) choose(0)).name());
		assertNull(choose(0));
		// retried first through callEJBProxyRemote, then put on the failed list
		assertNull(choose(2));

		TestSupport.deploy(firstDeadPort, "QuoteHome", "firstBack");
		TestSupport.deploy(secondDeadPort, "QuoteHome", "secondBack");
		assertEquals("alive", ((NamedHome) choose(0)).name());
		assertNull(choose(0));
		assertNull(choose(0));

		new EJBProxyTimerTask().run();
		assertEquals("alive", ((NamedHome) choose(0)).name());
		assertEquals("firstBack", ((NamedHome) choose(0)).name());
		assertEquals("secondBack", ((NamedHome) choose(0)).name());
	}

	@Test
	public void aRegistrationDuringATimerPassWaitsForIt() throws Exception {
		int port = TestSupport.freePort();
		Thread[] other = new Thread[1];
		boolean[] armed = new boolean[1];
		EJBRequestDTO down = new EJBRequestDTO() {
			public Properties getProperties() {
				if (armed[0] && other[0] == null) {
					other[0] = TestSupport.meanwhile(() -> {
						proxy.register("later", new TestSupport());
						return null;
					});
				}
				return super.getProperties();
			}
		};
		proxy.register("down", new TestSupport(TestSupport.ejbTarget(down, port, "QuoteHome")));
		proxy.callEJBProxyTimer(30000);
		Thread.sleep(300);
		assertNull(proxy.chooseTarget("down", 0, 0, "t").getRemoteObject());

		TestSupport.deploy(port, "QuoteHome", "back");
		armed[0] = true;
		new EJBProxyTimerTask().run();
		other[0].join();
		assertEquals("back", ((NamedHome) proxy.chooseTarget("down", 0, 0, "t").getRemoteObject()).name());
	}
}
