/*
 * Checks the socket proxy against real server sockets. Targets are connected in turn, and the open
 * socket is reused when its target comes round again. A port with no listener is passed over, a
 * retry opens a new connection, clearCache drops the cached sockets, and unRegister leaves an id
 * with no target. A second test checks that a connection made for another id during a retry does
 * not swap cached sockets between targets.
 */
package com.belsania.rrobin.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.dto.SocketRequestDTO;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketProxyTest {

	private SocketProxy proxy = SocketProxy.getInstance();

	private Socket choose() throws Exception {
		return proxy.chooseTarget("feeds", "").getSocketObject();
	}

	@Test
	public void targetsAreConnectedInTurnCachedAndADeadPortPassedOver() throws Exception {
		ServerSocket first = TestSupport.listen(0);
		ServerSocket second = TestSupport.listen(0);
		proxy.register("feeds", new TestSupport(
				TestSupport.target(new SocketRequestDTO(), first.getLocalPort(), "first"),
				TestSupport.target(new SocketRequestDTO(), TestSupport.freePort(), "dead"),
				TestSupport.target(new SocketRequestDTO(), second.getLocalPort(), "second")));

		Socket one = choose();
		assertEquals(first.getLocalPort(), one.getPort());
		// The dead middle target is passed over, so the second pick already reaches the second
		// listener.
		Socket two = choose();
		assertEquals(second.getLocalPort(), two.getPort());
		assertSame(one, choose());

		// The retry reconnects the target picked last, the first one, and gives a new socket to
		// the same port.
		Socket retried = proxy.callSocketProxy(1);
		assertNotSame(one, retried);
		assertEquals(first.getLocalPort(), retried.getPort());

		proxy.clearCache();
		// After clearing, the next pick in turn skips the dead target again and opens a new socket
		// to second.
		Socket fresh = choose();
		assertNotSame(two, fresh);
		assertEquals(second.getLocalPort(), fresh.getPort());

		proxy.unRegister("feeds");
		assertNull(proxy.chooseTarget("feeds", ""));
	}

	@Test
	public void aRetryCachesItsSocketUnderItsOwnTarget() throws Exception {
		ServerSocket first = TestSupport.listen(0);
		ServerSocket second = TestSupport.listen(0);
		Thread[] other = new Thread[1];
		boolean[] armed = new boolean[1];
		SocketRequestDTO mine = new SocketRequestDTO() {
			public String getIpAddress() {
				if (armed[0] && other[0] == null) {
					// The connection to other is made on another thread while the retry for mine
					// is reading its address.
					other[0] = TestSupport.meanwhile(() -> proxy.chooseTarget("other", ""));
				}
				return super.getIpAddress();
			}
		};
		proxy.register("mine", new TestSupport(TestSupport.target(mine, first.getLocalPort(), "mine")));
		proxy.register("other", new TestSupport(
				TestSupport.target(new SocketRequestDTO(), second.getLocalPort(), "other")));
		proxy.chooseTarget("mine", "");

		armed[0] = true;
		// The retry must return mine's port even though other was connected in the middle of it.
		assertEquals(first.getLocalPort(), proxy.callSocketProxy(1).getPort());
		other[0].join();
		assertEquals(second.getLocalPort(), proxy.chooseTarget("other", "").getSocketObject().getPort());
	}
}
