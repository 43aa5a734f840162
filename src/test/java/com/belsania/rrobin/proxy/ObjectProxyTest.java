package com.belsania.rrobin.proxy;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.dto.ObjectRequestDTO;
import com.belsania.rrobin.dto.RRPropertiesDTO;
import com.belsania.rrobin.exception.MandatoryParameterException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class ObjectProxyTest {

	private ObjectProxy proxy = ObjectProxy.getInstance();

	@Test
	public void targetsAreHandedOutInTurnUntilUnregistered() throws Exception {
		Object first = TestSupport.target(new ObjectRequestDTO(), 7001, "first");
		Object second = TestSupport.target(new ObjectRequestDTO(), 7002, "second");
		proxy.register("quotes", new TestSupport(first, second));
		assertSame(first, proxy.chooseTarget("quotes", "t1").getObject());
		assertSame(second, proxy.chooseTarget("quotes", "t2").getObject());
		assertSame(first, proxy.chooseTarget("quotes", "t3").getObject());

		proxy.unRegister("quotes");
		assertNull(proxy.chooseTarget("quotes", "t4"));
	}

	@Test
	public void hierarchyFlagStoresEachCarrierUnderItsOwnId() throws Exception {
		Object first = TestSupport.target(new ObjectRequestDTO(), 7001, "first");
		Object second = TestSupport.target(new ObjectRequestDTO(), 7002, "second");
		Object other = TestSupport.target(new ObjectRequestDTO(), 7003, "other");
		HashMap carriers = new HashMap();
		carriers.put("C7", new ArrayList(Arrays.asList(first, second)));
		carriers.put("C8", new ArrayList(Arrays.asList(other)));
		RRPropertiesDTO rrprops = new RRPropertiesDTO();
		rrprops.setHirearchyFlag(true);
		proxy.register("fares", new TestSupport(carriers), rrprops);

		assertSame(first, proxy.chooseTarget("fares_C7", "t1").getObject());
		assertSame(second, proxy.chooseTarget("fares_C7", "t2").getObject());
		assertSame(other, proxy.chooseTarget("fares_C8", "t3").getObject());
		assertNull(proxy.chooseTarget("fares", "t4"));
	}

	@Test
	public void blankRequestIdIsRefused() throws Exception {
		assertThrows(MandatoryParameterException.class,
				() -> proxy.register("  ", new TestSupport(), new RRPropertiesDTO()));
		assertNull(proxy.chooseTarget(" ", "t1"));
	}

	@Test
	public void aSecondCallerCannotSwapTheTargetBeingHandedOut() throws Exception {
		Thread[] other = new Thread[1];
		ObjectRequestDTO mine = new ObjectRequestDTO() {
			public String getIpAddress() {
				if (other[0] == null) {
					other[0] = TestSupport.meanwhile(() -> proxy.chooseTarget("other", "t2"));
				}
				return super.getIpAddress();
			}
		};
		proxy.register("mine", new TestSupport(TestSupport.target(mine, 7001, "mine")));
		proxy.register("other",
				new TestSupport(TestSupport.target(new ObjectRequestDTO(), 7002, "other")));
		assertSame(mine, proxy.chooseTarget("mine", "t1").getObject());
		other[0].join();
	}
}
