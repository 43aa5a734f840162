package com.belsania.rrobin.example;

import com.belsania.rrobin.dto.BaseRequestDTO;
import com.belsania.rrobin.dto.ObjectRequestDTO;
import com.belsania.rrobin.dto.SocketRequestDTO;
import com.belsania.rrobin.policy.LoadBalancePolicy;
import com.belsania.rrobin.proxy.ObjectProxy;
import com.belsania.rrobin.proxy.SocketProxy;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * What a caller does: its own LoadBalancePolicy names three targets on 127.0.0.1, two listening
 * and one where nothing listens, and the proxies hand them out in turn.
 */
public class RoundRobinExample implements LoadBalancePolicy {

	private ArrayList targets = new ArrayList();

	public ArrayList loadObject() {
		return targets;
	}

	public ArrayList reloadObject() {
		return targets;
	}

	private void addTarget(BaseRequestDTO requestDto, int portNo, String serviceName) {
		requestDto.setIpAddress("127.0.0.1");
		requestDto.setPortNo(portNo);
		requestDto.setServiceName(serviceName);
		targets.add(requestDto);
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);

		InetAddress localhost = InetAddress.getByName("127.0.0.1");
		ServerSocket first = new ServerSocket(0, 50, localhost);
		ServerSocket second = new ServerSocket(0, 50, localhost);
		ServerSocket closed = new ServerSocket(0, 50, localhost);
		closed.close();
		int[] ports = { first.getLocalPort(), closed.getLocalPort(), second.getLocalPort() };

		RoundRobinExample socketPolicy = new RoundRobinExample();
		RoundRobinExample objectPolicy = new RoundRobinExample();
		for (int i = 0; i < ports.length; i++) {
			socketPolicy.addTarget(new SocketRequestDTO(), ports[i], "server" + (i + 1));
			objectPolicy.addTarget(new ObjectRequestDTO(), ports[i], "server" + (i + 1));
		}
		System.out.println("Targets: 127.0.0.1:" + ports[0] + ", 127.0.0.1:" + ports[1]
				+ " (nothing listens), 127.0.0.1:" + ports[2]);

		SocketProxy socketProxy = SocketProxy.getInstance();
		socketProxy.register("sockets", socketPolicy);
		for (int i = 1; i <= 4; i++) {
			Socket socket = socketProxy.chooseTarget("sockets", "").getSocketObject();
			System.out.println("SocketProxy call " + i + " connected to 127.0.0.1:" + socket.getPort());
		}

		ObjectProxy objectProxy = ObjectProxy.getInstance();
		objectProxy.register("objects", objectPolicy);
		for (int i = 1; i <= 4; i++) {
			ObjectRequestDTO target = objectProxy.chooseTarget("objects", "").getObject();
			System.out.println("ObjectProxy call " + i + " chose " + target.getServiceName() + " at "
					+ target.getIpAddress() + ":" + target.getPortNo());
		}
		first.close();
		second.close();
	}
}
