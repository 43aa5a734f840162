package com.belsania.rrobin.server;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.dto.RMIRequestDTO;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.exception.RoundRobinException;

import java.util.ArrayList;

import org.junit.Test;

public class SequentialRoundRobinTest {

	private SequentialRoundRobin roundRobin = SequentialRoundRobin.getInstance();

	@Test
	public void targetsComeBackInTurnAndWrapAround() throws Exception {
		TestSupport policy = new TestSupport(new RMIRequestDTO(), new RMIRequestDTO(),
				new RMIRequestDTO());
		roundRobin.initTargetResources("orders", policy);
		ArrayList targets = roundRobin.getTargetResourceList("orders");
		assertSame(policy.loadObject(), targets);
		for (int i = 0; i < 7; i++) {
			assertSame(targets.get(i % 3), roundRobin.getNextTargetDetails("orders"));
		}
	}

	@Test
	public void missingRequestIdOrTargetsEndInExceptions() {
		assertThrows(RoundRobinException.class, () -> roundRobin.getNextTargetDetails(null));
		assertThrows(RoundRobinException.class, () -> roundRobin.getNextTargetDetails("unknown"));
		assertThrows(MandatoryParameterException.class,
				() -> roundRobin.initTargetResources(null, new TestSupport()));
		TestSupport loadsNull = new TestSupport() {
			public ArrayList loadObject() {
				return null;
			}
		};
		assertThrows(MandatoryParameterException.class,
				() -> roundRobin.initTargetResources("orders", loadsNull));
	}
}
