package com.belsania.rrobin.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.dto.JMSConnectionDTO;
import com.belsania.rrobin.dto.JMSRequestDTO;

import org.junit.Test;

public class JMSProxyTest {

	private JMSProxy proxy = JMSProxy.getInstance();

	private void send(JMSConnectionDTO connection, String text) throws Exception {
		connection.getQueueSender().send(connection.getQueueSession().createTextMessage(text));
	}

	@Test
	public void sendersAreOpenedInTurnAndCached() throws Exception {
		int firstPort = TestSupport.freePort();
		int secondPort = TestSupport.freePort();
		TestSupport.deployQueue(firstPort, "first");
		TestSupport.deployQueue(secondPort, "second");
		proxy.register("orders", new TestSupport(TestSupport.jmsTarget(firstPort),
				TestSupport.jmsTarget(TestSupport.freePort()), TestSupport.jmsTarget(secondPort)));

		JMSConnectionDTO one = proxy.chooseJMSTarget("orders");
		send(one, "order 1");
		assertEquals("order 1", TestSupport.receive("first"));
		// the dead naming port is passed over at once, without discovery
		long start = System.currentTimeMillis();
		JMSConnectionDTO two = proxy.chooseJMSTarget("orders");
		assertTrue(System.currentTimeMillis() - start < 3000);
		send(two, "order 2");
		assertEquals("order 2", TestSupport.receive("second"));
		assertSame(one, proxy.chooseJMSTarget("orders"));

		JMSConnectionDTO retried = proxy.callJMSProxyRemote(1);
		assertNotSame(one, retried);
		send(retried, "order 3");
		assertEquals("order 3", TestSupport.receive("first"));

		proxy.clearCache();
		JMSConnectionDTO fresh = proxy.chooseJMSTarget("orders");
		assertNotSame(two, fresh);
		send(fresh, "order 4");
		assertEquals("order 4", TestSupport.receive("second"));
	}

	@Test
	public void aTargetWithoutAPortGivesNoConnection() throws Exception {
		proxy.register("portless", new TestSupport(TestSupport.jmsTarget(0)));
		assertNull(proxy.chooseJMSTarget("portless"));
	}

	@Test
	public void aRetryCachesItsSenderUnderItsOwnTarget() throws Exception {
		int minePort = TestSupport.freePort();
		int otherPort = TestSupport.freePort();
		TestSupport.deployQueue(minePort, "mine");
		TestSupport.deployQueue(otherPort, "other");
		Thread[] other = new Thread[1];
		boolean[] armed = new boolean[1];
		JMSRequestDTO mine = new JMSRequestDTO() {
			public String getIpAddress() {
				if (armed[0] && other[0] == null) {
					other[0] = TestSupport.meanwhile(() -> proxy.chooseJMSTarget("other"));
				}
				return super.getIpAddress();
			}
		};
		TestSupport.target(mine, minePort, "OrderQueue");
		mine.setQueueJndiName("queue/orders");
		proxy.register("mine", new TestSupport(mine));
		proxy.register("other", new TestSupport(TestSupport.jmsTarget(otherPort)));
		proxy.chooseJMSTarget("mine");

		armed[0] = true;
		send(proxy.callJMSProxyRemote(1), "to mine");
		other[0].join();
		assertEquals("to mine", TestSupport.receive("mine"));
		send(proxy.chooseJMSTarget("other"), "to other");
		assertEquals("to other", TestSupport.receive("other"));
	}
}
