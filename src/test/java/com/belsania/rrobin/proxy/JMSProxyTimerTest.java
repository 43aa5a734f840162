package com.belsania.rrobin.proxy;

import static org.junit.Assert.assertEquals;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.dto.JMSConnectionDTO;
import com.belsania.rrobin.timer.JMSProxyTimerTask;

import org.junit.Test;

public class JMSProxyTimerTest {

	private JMSProxy proxy = JMSProxy.getInstance();

	private void sendNext(String text) throws Exception {
		JMSConnectionDTO connection = proxy.chooseJMSTarget("orders");
		connection.getQueueSender().send(connection.getQueueSession().createTextMessage(text));
	}

	@Test
	public void recoveredTargetsBehindADeadOneComeBackInOneTimerPass() throws Exception {
		int alivePort = TestSupport.freePort();
		int deadPort = TestSupport.freePort();
		int firstBackPort = TestSupport.freePort();
		int secondBackPort = TestSupport.freePort();
		TestSupport.deployQueue(alivePort, "alive");
		proxy.register("orders", new TestSupport(TestSupport.jmsTarget(alivePort),
				TestSupport.jmsTarget(deadPort), TestSupport.jmsTarget(firstBackPort),
				TestSupport.jmsTarget(secondBackPort)));
		proxy.callJMSProxyTimer(30000);
		// let the timer's first, immediate pass go by
		Thread.sleep(300);

		sendNext("order 1");
		assertEquals("order 1", TestSupport.receive("alive"));
		// the three dead targets go on the failed list
		sendNext("order 2");
		assertEquals("order 2", TestSupport.receive("alive"));

		TestSupport.deployQueue(firstBackPort, "firstBack");
		TestSupport.deployQueue(secondBackPort, "secondBack");
		sendNext("order 3");
		assertEquals("order 3", TestSupport.receive("alive"));

		new JMSProxyTimerTask().run();
		sendNext("order 4");
		assertEquals("order 4", TestSupport.receive("firstBack"));
		sendNext("order 5");
		assertEquals("order 5", TestSupport.receive("secondBack"));
	}
}
