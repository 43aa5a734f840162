package com.belsania.rrobin;

import com.belsania.rrobin.dto.BaseRequestDTO;
import com.belsania.rrobin.policy.LoadBalancePolicy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A caller's LoadBalancePolicy over a fixed list, and the targets and ports the tests use, all on
 * 127.0.0.1.
 */
public class TestSupport implements LoadBalancePolicy {

	public static final String LOCALHOST = "127.0.0.1";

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
		ServerSocket serverSocket = listen(0);
		serverSocket.close();
		return serverSocket.getLocalPort();
	}

	public static ServerSocket listen(int port) throws IOException {
		return new ServerSocket(port, 50, InetAddress.getByName(LOCALHOST));
	}
}
