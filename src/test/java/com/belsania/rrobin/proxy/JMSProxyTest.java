package com.belsania.rrobin.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.dto.JMSConnectionDTO;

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
}
