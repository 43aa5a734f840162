package com.belsania.rrobin;

import com.belsania.rrobin.constants.RRConstants;
import com.belsania.rrobin.dto.BaseRequestDTO;
import com.belsania.rrobin.dto.EJBRequestDTO;
import com.belsania.rrobin.dto.JMSRequestDTO;
import com.belsania.rrobin.policy.LoadBalancePolicy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

/**
 * A caller's LoadBalancePolicy over a fixed list, and the targets, ports and servers the tests
 * use, all on 127.0.0.1: RMI registries, JNP naming servers and embedded ActiveMQ brokers.
 */
public class TestSupport implements LoadBalancePolicy {

	public static final String LOCALHOST = "127.0.0.1";

	private static final RMIServerSocketFactory LOOPBACK = port -> listen(port);

	private static HashSet usedPorts = new HashSet();

	/**
	 * Keeps every exported server reachable, so that it is not collected while stubs point at it.
	 */
	private static ArrayList servers = new ArrayList();

	private static boolean globalServiceInstalled = false;

	private ArrayList targets;

	public TestSupport(Object... targets) {
		this.targets = new ArrayList(Arrays.asList(targets));
	}

	public ArrayList loadObject() {
		return targets;
	}

	public ArrayList reloadObject() {
		return targets;
	}

	public static BaseRequestDTO target(BaseRequestDTO requestDto, int portNo, String serviceName) {
		requestDto.setIpAddress(LOCALHOST);
		requestDto.setPortNo(portNo);
		requestDto.setServiceName(serviceName);
		return requestDto;
	}

	/**
	 * A port on 127.0.0.1 where nothing listens, until a test starts a server on it.
	 */
	public static int freePort() throws IOException {
		ServerSocket serverSocket;
		do {
			serverSocket = listen(0);
			serverSocket.close();
		} while (!usedPorts.add(serverSocket.getLocalPort()));
		return serverSocket.getLocalPort();
	}

	public static ServerSocket listen(int port) throws IOException {
		return new ServerSocket(port, 50, InetAddress.getByName(LOCALHOST));
	}

	/**
	 * The remote interface of every test server; as an EJBHome it serves the EJB proxies too.
	 */
	public interface NamedHome extends EJBHome {
		String name() throws RemoteException;
	}

	/**
	 * Exports a server on 127.0.0.1 whose name() answers the given name.
	 */
	public static Remote export(final String name) throws RemoteException {
		NamedHome server = new NamedHome() {
			public String name() {
				return name;
			}

			public void remove(Handle handle) {
			}

			public void remove(Object primaryKey) {
			}

			public EJBMetaData getEJBMetaData() {
				return null;
			}

			public HomeHandle getHomeHandle() {
				return null;
			}
		};
		servers.add(server);
		return UnicastRemoteObject.exportObject(server, 0, null, LOOPBACK);
	}

	/**
	 * Starts an RMI registry on 127.0.0.1:port with a server of the given name bound under
	 * serviceName.
	 */
	public static void startRegistry(int port, String serviceName, String name) throws Exception {
		LocateRegistry.createRegistry(port, null, LOOPBACK).rebind(serviceName, export(name));
	}

	/**
	 * What a caller builds for a target reached through JNP: the factory, no discovery, and the
	 * target's URL.
	 */
	public static Properties jnpProperties(int port) {
		Properties properties = new Properties();
		properties.put(Context.INITIAL_CONTEXT_FACTORY, RRConstants.NAMING_FACTORY_INITIAL);
		properties.put(Context.URL_PKG_PREFIXES, RRConstants.NAMING_FACTORY_URL_PKG);
		properties.put(RRConstants.JNP_DISABLE_DISCOVERY, "true");
		properties.put(Context.PROVIDER_URL, "jnp://" + LOCALHOST + ":" + port);
		return properties;
	}

	public static EJBRequestDTO ejbTarget(int port, String serviceName) {
		return ejbTarget(new EJBRequestDTO(), port, serviceName);
	}

	public static EJBRequestDTO ejbTarget(EJBRequestDTO requestDto, int port, String serviceName) {
		target(requestDto, port, serviceName);
		requestDto.setHomeClass(NamedHome.class.getName());
		requestDto.setProperties(jnpProperties(port));
		return requestDto;
	}

	/**
	 * Starts a second caller on a thread of its own and waits, five seconds at the most, until it
	 * has ended or is held at a lock: a caller arriving at that moment.
	 */
	public static Thread meanwhile(Callable caller) {
		Thread thread = new Thread(() -> {
			try {
				caller.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		thread.start();
		try {
			for (int i = 0; i < 500 && thread.getState() != Thread.State.BLOCKED
					&& thread.getState() != Thread.State.TERMINATED; i++) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return thread;
	}

	/**
	 * Starts a JNP naming server of its own on 127.0.0.1:port and returns a context bound to it.
	 */
	public static Context startNaming(int port) throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, RRConstants.NAMING_FACTORY_INITIAL);
		System.setProperty(Context.URL_PKG_PREFIXES, RRConstants.NAMING_FACTORY_URL_PKG);
		NamingBeanImpl bean = new NamingBeanImpl();
		bean.setUseGlobalService(false);
		bean.setInstallGlobalService(!globalServiceInstalled);
		globalServiceInstalled = true;
		bean.start();
		Main main = new Main();
		main.setNamingInfo(bean);
		main.setBindAddress(LOCALHOST);
		main.setPort(port);
		main.setRmiBindAddress(LOCALHOST);
		main.setRmiPort(0);
		main.start();
		return new InitialContext(jnpProperties(port));
	}

	/**
	 * Starts a naming server on port with a server of the given name bound under serviceName, as
	 * an EJB deployment would.
	 */
	public static void deploy(int port, String serviceName, String name) throws Exception {
		startNaming(port).bind(serviceName, export(name));
	}

	public static JMSRequestDTO jmsTarget(int port) {
		JMSRequestDTO requestDto = (JMSRequestDTO) target(new JMSRequestDTO(), port, "OrderQueue");
		requestDto.setQueueJndiName("queue/orders");
		return requestDto;
	}

	/**
	 * Starts an embedded broker named brokerName and a naming server on port that holds its
	 * "ConnectionFactory" and "queue/orders", as a JMS server would.
	 */
	public static void deployQueue(int port, String brokerName) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName(brokerName);
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		Context context = startNaming(port);
		context.bind(RRConstants.JMS_CONNECTION_FACTORY_JNDI_NAME,
				new ActiveMQConnectionFactory("vm://" + brokerName + "?create=false"));
		context.createSubcontext("queue").bind("orders", new ActiveMQQueue("orders"));
	}

	/**
	 * The text of the next message on brokerName's queue, or null if none comes.
	 */
	public static String receive(String brokerName) throws Exception {
		Connection connection = new ActiveMQConnectionFactory("vm://" + brokerName + "?create=false")
				.createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			TextMessage message = (TextMessage) session.createConsumer(new ActiveMQQueue("orders"))
					.receive(5000);
			return message == null ? null : message.getText();
		} finally {
			connection.close();
		}
	}
}
