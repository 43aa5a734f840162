/*
 * Checks how the RMI proxy's timer restores failed targets. Targets that fail stay out of rotation
 * and answer null, even after their registries come up, until a timer pass run by hand looks them
 * up again. A second test starts a registration from inside a timer pass and expects the pass
 * still to restore its target.
 */
package com.belsania.rrobin.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.TestSupport.NamedHome;
import com.belsania.rrobin.dto.RMIRequestDTO;
import com.belsania.rrobin.timer.RMIProxyTimerTask;

import java.rmi.Remote;

import org.junit.Test;

public class RMIProxyTimerTest {

	private RMIProxy proxy = RMIProxy.getInstance();

	private Remote choose(int retryAttempts) throws Exception {
		// Failover is fixed at one, and the argument sets how many retries follow a failed lookup.
		return proxy.chooseTarget("rates", 1, retryAttempts, "t").getRemoteObject();
	}

	@Test
	public void failedTargetsAreSkippedUntilOneTimerPassBringsBothBack() throws Exception {
		int alivePort = TestSupport.freePort();
		int firstDeadPort = TestSupport.freePort();
		int secondDeadPort = TestSupport.freePort();
		TestSupport.startRegistry(alivePort, "RateService", "alive");
		proxy.register("rates", new TestSupport(
				TestSupport.target(new RMIRequestDTO(), alivePort, "RateService"),
				TestSupport.target(new RMIRequestDTO(), firstDeadPort, "RateService"),
				TestSupport.target(new RMIRequestDTO(), secondDeadPort, "RateService")));
		// The long period keeps later scheduled passes out of the test, so those passes are run by
		// hand.
		proxy.callRMIProxyTimer(30000);
		// let the timer's first, immediate pass go by
		Thread.sleep(300);

		// The rotation order is alive, first dead, second dead, so every three picks cover one
		// cycle.
		assertEquals("alive", ((NamedHome) choose(0)).name());
		// With zero retries the first dead target simply answers null.
		assertNull(choose(0));
		// retried first through callRMIProxyRemote, then put on the failed list
		assertNull(choose(2));

		TestSupport.startRegistry(firstDeadPort, "RateService", "firstBack");
		TestSupport.startRegistry(secondDeadPort, "RateService", "secondBack");
		// Both registries are up now, but the dead targets still answer null, so a running
		// registry alone does not bring them back.
		assertEquals("alive", ((NamedHome) choose(0)).name());
		assertNull(choose(0));
		assertNull(choose(0));

		// One pass restores both targets, and the rotation resumes at alive.
		new RMIProxyTimerTask().run();
		assertEquals("alive", ((NamedHome) choose(0)).name());
		assertEquals("firstBack", ((NamedHome) choose(0)).name());
		assertEquals("secondBack", ((NamedHome) choose(0)).name());
	}

	@Test
	public void aRegistrationDuringATimerPassWaitsForIt() throws Exception {
		int port = TestSupport.freePort();
		Thread[] other = new Thread[1];
		boolean[] armed = new boolean[1];
		RMIRequestDTO down = new RMIRequestDTO() {
			public String getIpAddress() {
				if (armed[0] && other[0] == null) {
					other[0] = TestSupport.meanwhile(() -> {
						proxy.register("later", new TestSupport());
						return null;
					});
				}
				return super.getIpAddress();
			}
		};
		proxy.register("down", new TestSupport(TestSupport.target(down, port, "RateService")));
		// No registry listens on the port yet, so the first pass leaves down unreachable.
		proxy.callRMIProxyTimer(30000);
		Thread.sleep(300);
		assertNull(proxy.chooseTarget("down", 0, 0, "t").getRemoteObject());

		TestSupport.startRegistry(port, "RateService", "back");
		armed[0] = true;
		// The pass reads down's address while checking it, which starts registering later on
		// another thread in the middle of the pass.
		new RMIProxyTimerTask().run();
		other[0].join();
		assertEquals("back", ((NamedHome) proxy.chooseTarget("down", 0, 0, "t").getRemoteObject()).name());
	}
}
