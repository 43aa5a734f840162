/*
 * Checks that the socket proxy leaves a target with no listener out of rotation once its timer has
 * started. The target stays out even after a listener appears, and comes back only after a timer
 * pass run by hand.
 */
package com.belsania.rrobin.proxy;

import static org.junit.Assert.assertEquals;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.dto.SocketRequestDTO;
import com.belsania.rrobin.timer.RMIProxyTimerTask;

import java.net.ServerSocket;

import org.junit.Test;

public class SocketProxyTimerTest {

	private SocketProxy proxy = SocketProxy.getInstance();

	private int choosePort() throws Exception {
		return proxy.chooseTarget("feeds", "").getSocketObject().getPort();
	}

	@Test
	public void failedTargetIsSkippedUntilTheTimerBringsItBack() throws Exception {
		ServerSocket alive = TestSupport.listen(0);
		int deadPort = TestSupport.freePort();
		proxy.register("feeds", new TestSupport(
				TestSupport.target(new SocketRequestDTO(), alive.getLocalPort(), "alive"),
				TestSupport.target(new SocketRequestDTO(), deadPort, "dead")));
		proxy.callProxyTimer(30000);
		// let the timer's first, immediate pass go by
		Thread.sleep(300);

		assertEquals(alive.getLocalPort(), choosePort());
		// Two picks in a row reach alive because the dead target is passed over.
		assertEquals(alive.getLocalPort(), choosePort());
		ServerSocket back = TestSupport.listen(deadPort);
		assertEquals(alive.getLocalPort(), choosePort());

		// The pass run here is the RMI timer task, and the test expects it to restore the socket
		// target too.
		new RMIProxyTimerTask().run();
		assertEquals(deadPort, choosePort());
		// Closing the listener frees the reused port again.
		back.close();
	}
}
