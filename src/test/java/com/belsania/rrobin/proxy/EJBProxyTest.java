package com.belsania.rrobin.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.belsania.rrobin.TestSupport;
import com.belsania.rrobin.TestSupport.NamedHome;
import com.belsania.rrobin.constants.RRConstants;
import com.belsania.rrobin.dto.EJBRequestDTO;
import com.belsania.rrobin.wrapper.RRResponseWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.junit.Test;

public class EJBProxyTest {

	private EJBProxy proxy = EJBProxy.getInstance();

	/**
	 * The JNP context factory, counting how many of the contexts it gives are closed again.
	 */
	public static class CountingFactory implements InitialContextFactory {
		static int closed;

		public Context getInitialContext(Hashtable environment) throws NamingException {
			Hashtable jnp = (Hashtable) environment.clone();
			jnp.put(Context.INITIAL_CONTEXT_FACTORY, RRConstants.NAMING_FACTORY_INITIAL);
			Context context = new InitialContext(jnp);
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
					new Class[] { Context.class }, (proxy, method, args) -> {
						if (method.getName().equals("close")) {
							closed++;
						}
						try {
							return method.invoke(context, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					});
		}
	}

	private Remote choose() throws Exception {
		return proxy.chooseTarget("quotes", 3, 0, "t").getRemoteObject();
	}

	@Test
	public void homesAreLookedUpInTurnNarrowedAndCached() throws Exception {
		int firstPort = TestSupport.freePort();
		int secondPort = TestSupport.freePort();
		TestSupport.deploy(firstPort, "QuoteHome", "first");
		TestSupport.deploy(secondPort, "QuoteHome", "second");
		EJBRequestDTO first = TestSupport.ejbTarget(firstPort, "QuoteHome");
		EJBRequestDTO second = TestSupport.ejbTarget(secondPort, "QuoteHome");
		proxy.register("quotes", new TestSupport(first,
				TestSupport.ejbTarget(TestSupport.freePort(), "QuoteHome"), second));

		RRResponseWrapper response = proxy.chooseTarget("quotes", 1, 0, "t");
		assertSame(first, response.getEjbRequestDTO());
		Remote one = response.getRemoteObject();
		assertEquals("first", ((NamedHome) one).name());
		// the dead naming port is passed over
		assertEquals("second", ((NamedHome) choose()).name());
		assertSame(one, choose());

		// both retry forms look the last target up again
		Remote retried = proxy.callEJBProxyRemote(1, "t", false);
		assertNotSame(one, retried);
		assertEquals("first", ((NamedHome) retried).name());
		response = proxy.callEJBProxyRemote(1, "arg", "t");
		assertSame(first, response.getEjbRequestDTO());
		assertEquals("first", ((NamedHome) response.getRemoteObject()).name());

		response = proxy.chooseTarget("quotes", "arg", 0, "t");
		assertSame(second, response.getEjbRequestDTO());
		assertEquals(3, response.getListSize());

		Remote cached = choose();
		proxy.clearCache();
		Remote fresh = choose();
		assertNotSame(cached, fresh);
		assertEquals("second", ((NamedHome) fresh).name());
	}

	@Test
	public void aSecondCallerCannotSwapTheTargetBeingLookedUp() throws Exception {
		int minePort = TestSupport.freePort();
		TestSupport.deploy(minePort, "QuoteHome", "mine");
		Thread[] other = new Thread[1];
		EJBRequestDTO mine = new EJBRequestDTO() {
			public String getIpAddress() {
				if (other[0] == null) {
					other[0] = TestSupport.meanwhile(() -> proxy.chooseTarget("other", 0, 0, "t"));
				}
				return super.getIpAddress();
			}
		};
		proxy.register("mine", new TestSupport(TestSupport.ejbTarget(mine, minePort, "QuoteHome")));
		proxy.register("other",
				new TestSupport(TestSupport.ejbTarget(TestSupport.freePort(), "QuoteHome")));

		RRResponseWrapper response = proxy.chooseTarget("mine", 0, 0, "t");
		other[0].join();
		assertSame(mine, response.getEjbRequestDTO());
		assertEquals("mine", ((NamedHome) response.getRemoteObject()).name());
	}

	@Test
	public void theNamingContextOfALookupIsClosed() throws Exception {
		int port = TestSupport.freePort();
		TestSupport.deploy(port, "QuoteHome", "counted");
		EJBRequestDTO target = TestSupport.ejbTarget(port, "QuoteHome");
		target.getProperties().put(Context.INITIAL_CONTEXT_FACTORY, CountingFactory.class.getName());
		proxy.register("counted", new TestSupport(target));
		Remote home = proxy.chooseTarget("counted", 0, 0, "t").getRemoteObject();
		assertEquals("counted", ((NamedHome) home).name());
		assertEquals(1, CountingFactory.closed);
	}
}
