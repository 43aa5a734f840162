/*
 * Checks the sequential round-robin pools. Targets come back in registration order and wrap, while
 * a null or unknown request id and a null target list raise exceptions. In each of five pool
 * singletons, reading another id's list in the middle of a selection leaves the pick unchanged.
 * HookedList provides that mid-selection point: it runs a hook on the first size call a selection
 * makes, and policy hands that exact list to the pool. A last test uses the same hook to start a
 * selection for a second id on another thread.
 */
package com.belsania.rrobin.server;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.dto.RMIRequestDTO;
import com.belsania.rrobin.exception.MandatoryParameterException;
import com.belsania.rrobin.exception.RoundRobinException;
import com.belsania.rrobin.policy.LoadBalancePolicy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class SequentialRoundRobinTest {

	private SequentialRoundRobin roundRobin = SequentialRoundRobin.getInstance();

	/**
	 * A registered target list that runs a hook once, when a selection next asks for its size.
	 */
	private static class HookedList extends ArrayList {
		/**
		 * Set by a test just before a selection and run at most once.
		 */
		private Runnable hook;

		HookedList(Object target) {
			super(Arrays.asList(target));
		}

		public int size() {
			Runnable run = hook;
			// Clearing before running keeps a size call made from inside the hook from running it
			// again.
			hook = null;
			if (run != null) {
				run.run();
			}
			return super.size();
		}
	}

	/**
	 * Wraps the given list as the policy's loaded targets, so the pool registers that exact list
	 * object.
	 */
	private static LoadBalancePolicy policy(final ArrayList targets) {
		return new TestSupport() {
			public ArrayList loadObject() {
				return targets;
			}
		};
	}

	/**
	 * getNextTargetDetails(requestId) or, in the RMI and EJB pools, (requestId, transID).
	 */
	private static Object next(Object pool, String requestId) throws Exception {
		// Matches by name only; the two-argument form gets "t" as its transaction id.
		for (Method method : pool.getClass().getMethods()) {
			if (method.getName().equals("getNextTargetDetails")) {
				return method.getParameterCount() == 1 ? method.invoke(pool, requestId)
						: method.invoke(pool, requestId, "t");
			}
		}
		throw new NoSuchMethodException("getNextTargetDetails");
	}

	@Test
	public void targetsComeBackInTurnAndWrapAround() throws Exception {
		TestSupport policy = new TestSupport(new RMIRequestDTO(), new RMIRequestDTO(),
				new RMIRequestDTO());
		roundRobin.initTargetResources("orders", policy);
		ArrayList targets = roundRobin.getTargetResourceList("orders");
		// The pool keeps the policy's list object itself, not a copy.
		assertSame(policy.loadObject(), targets);
		for (int i = 0; i < 7; i++) {
			// Seven picks over three targets expect indexes 0, 1, 2, 0, 1, 2, 0, so the seventh
			// pick wraps to the first target.
			assertSame(targets.get(i % 3), roundRobin.getNextTargetDetails("orders"));
		}
	}

	@Test
	public void missingRequestIdOrTargetsEndInExceptions() {
		assertThrows(RoundRobinException.class, () -> roundRobin.getNextTargetDetails(null));
		assertThrows(RoundRobinException.class, () -> roundRobin.getNextTargetDetails("unknown"));
		assertThrows(MandatoryParameterException.class,
				() -> roundRobin.initTargetResources(null, new TestSupport()));
		// A policy whose loadObject returns null must be refused in the same way as a null id.
		TestSupport loadsNull = new TestSupport() {
			public ArrayList loadObject() {
				return null;
			}
		};
		assertThrows(MandatoryParameterException.class,
				() -> roundRobin.initTargetResources("orders", loadsNull));
	}

	@Test
	public void aListFetchedForAnotherIdDuringASelectionLeavesItsPickAlone() throws Exception {
		Object[] pools = { roundRobin, SequentialRoundRobinObject.getInstance(),
				SequentialRoundRobinRMI.getInstance(), SequentialRoundRobinEJB.getInstance(),
				SequentialRoundRobinJMX.getInstance() };
		for (int i = 0; i < pools.length; i++) {
			Object pool = pools[i];
			Method init = pool.getClass().getMethod("initTargetResources", String.class,
					LoadBalancePolicy.class);
			Method list = pool.getClass().getMethod("getTargetResourceList", String.class);
			HookedList mine = new HookedList(new RMIRequestDTO());
			init.invoke(pool, "mine", policy(mine));
			init.invoke(pool, "other", new TestSupport(new RMIRequestDTO()));
			// The hook runs when the selection for mine first asks the list's size, so the lookup
			// for other falls inside that selection.
			mine.hook = () -> {
				try {
					list.invoke(pool, "other");
				} catch (Exception e) {
					// Runnable cannot throw the checked exceptions of Method.invoke, so they are
					// wrapped.
					throw new RuntimeException(e);
				}
			};
			// The class name is the failure message, so a failure shows which pool picked wrongly.
			assertSame(pool.getClass().getSimpleName(), mine.get(0), next(pool, "mine"));
		}
	}

	@Test
	public void objectPoolSelectionsForTwoIdsDoNotInterleave() throws Exception {
		SequentialRoundRobinObject pool = SequentialRoundRobinObject.getInstance();
		HookedList mine = new HookedList(new RMIRequestDTO());
		pool.initTargetResources("mine", policy(mine));
		pool.initTargetResources("other", new TestSupport(new RMIRequestDTO()));
		Thread[] other = new Thread[1];
		// The selection for other starts on another thread while mine's selection is still under
		// way.
		mine.hook = () -> other[0] = TestSupport.meanwhile(() -> pool.getNextTargetDetails("other"));
		assertSame(mine.get(0), pool.getNextTargetDetails("mine"));
		// Waits for the other selection to end.
		other[0].join();
	}
}
