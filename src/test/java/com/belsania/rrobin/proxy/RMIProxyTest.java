/*
 * Exercises the RMI proxy singleton against real registries started on free ports. One test walks
 * a live, dead, live rotation to show turn order, the failover bound, caching of looked-up remotes
 * and clearCache. The other checks that a lookup for one request id, started while a retry for
 * another id is under way, leaves each remote with its own target.
 */
package com.belsania.rrobin.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.TestSupport.NamedHome;
import com.belsania.rrobin.dto.RMIRequestDTO;
import com.belsania.rrobin.wrapper.RRResponseWrapper;

import java.rmi.Remote;

import org.junit.Test;

public class RMIProxyTest {

	private RMIProxy proxy = RMIProxy.getInstance();

	/**
	 * The first argument is the failover bound, and the retry count stays at zero.
	 */
	private Remote choose(int failoverAttempts) throws Exception {
		return proxy.chooseTarget("rates", failoverAttempts, 0, "t").getRemoteObject();
	}

	@Test
	public void servicesAreLookedUpInTurnWithinTheFailoverBound() throws Exception {
		int firstPort = TestSupport.freePort();
		int secondPort = TestSupport.freePort();
		TestSupport.startRegistry(firstPort, "RateService", "first");
		TestSupport.startRegistry(secondPort, "RateService", "second");
		Object first = TestSupport.target(new RMIRequestDTO(), firstPort, "RateService");
		// The middle target points at a free port with no registry behind it, so every lookup
		// there fails.
		proxy.register("rates", new TestSupport(first,
				TestSupport.target(new RMIRequestDTO(), TestSupport.freePort(), "RateService"),
				TestSupport.target(new RMIRequestDTO(), secondPort, "RateService")));

		RRResponseWrapper response = proxy.chooseTarget("rates", 1, 0, "t");
		assertSame(first, response.getRmiRequestDTO());
		Remote one = response.getRemoteObject();
		assertEquals("first", ((NamedHome) one).name());
		// one failover attempt tries the dead target alone
		assertNull(choose(1));
		// Three attempts are enough to step past the dead slot to the second registry.
		Remote two = choose(3);
		assertEquals("second", ((NamedHome) two).name());
		// Wrapping back to the first target returns the very remote object from the first pick, so
		// it was cached.
		assertSame(one, choose(3));
		// the dead target is passed over to the next
		assertSame(two, choose(3));

		proxy.clearCache();
		Remote fresh = choose(3);
		// Clearing forces a new remote, yet the rotation still lands on the first target because
		// the pass-over used up the third slot.
		assertNotSame(one, fresh);
		assertEquals("first", ((NamedHome) fresh).name());
	}

	@Test
	public void aRetryCachesItsRemoteUnderItsOwnTarget() throws Exception {
		int minePort = TestSupport.freePort();
		int otherPort = TestSupport.freePort();
		TestSupport.startRegistry(minePort, "RateService", "mine");
		TestSupport.startRegistry(otherPort, "RateService", "other");
		// One-slot arrays let the anonymous class and the lambdas set and read shared values that
		// they could not reassign as captured locals.
		Thread[] other = new Thread[1];
		boolean[] armed = new boolean[1];
		RMIRequestDTO mine = new RMIRequestDTO() {
			public String getIpAddress() {
				// The hook fires only once and only after arming, so the plain chooseTarget below
				// caches mine's remote without starting the other thread.
				if (armed[0] && other[0] == null) {
					other[0] = TestSupport.meanwhile(() -> proxy.chooseTarget("other", 1, 0, "t"));
				}
				return super.getIpAddress();
			}
		};
		proxy.register("mine", new TestSupport(TestSupport.target(mine, minePort, "RateService")));
		proxy.register("other", new TestSupport(
				TestSupport.target(new RMIRequestDTO(), otherPort, "RateService")));
		proxy.chooseTarget("mine", 1, 0, "t");

		armed[0] = true;
		// The retry reads mine's address, which starts the choice for other on another thread;
		// each result must stay with its own target.
		assertEquals("mine", ((NamedHome) proxy.callRMIProxyRemote(1, "t", false, mine)).name());
		// Waits for the parallel choice to finish before checking that other still yields its own
		// remote.
		other[0].join();
		assertEquals("other", ((NamedHome) proxy.chooseTarget("other", 1, 0, "t").getRemoteObject()).name());
	}
}
