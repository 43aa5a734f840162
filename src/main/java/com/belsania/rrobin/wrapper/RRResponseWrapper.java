package com.belsania.rrobin.wrapper;

import com.belsania.rrobin.dto.EJBRequestDTO;
import com.belsania.rrobin.dto.ObjectRequestDTO;
import com.belsania.rrobin.dto.RMIRequestDTO;

import java.net.Socket;
import java.rmi.Remote;

/**
 * What a proxy hands back: the target chosen and what was obtained from it. Each proxy fills in
 * only the fields of its own kind.
 */
public class RRResponseWrapper {

	private ObjectRequestDTO object;
	private Socket socketObject;
	private RMIRequestDTO rmiRequestDTO;
	private Remote remoteObject;
	private EJBRequestDTO ejbRequestDTO;
	private Object remoteEJBObject;
	private int listSize;

	public ObjectRequestDTO getObject() {
		return object;
	}

	public void setObject(ObjectRequestDTO object) {
		this.object = object;
	}

	public Socket getSocketObject() {
		return socketObject;
	}

	public void setSocketObject(Socket socketObject) {
		this.socketObject = socketObject;
	}

	public RMIRequestDTO getRmiRequestDTO() {
		return rmiRequestDTO;
	}

	public void setRmiRequestDTO(RMIRequestDTO rmiRequestDTO) {
		this.rmiRequestDTO = rmiRequestDTO;
	}

	public Remote getRemoteObject() {
		return remoteObject;
	}

	public void setRemoteObject(Remote remoteObject) {
		this.remoteObject = remoteObject;
	}

	public EJBRequestDTO getEjbRequestDTO() {
		return ejbRequestDTO;
	}

	public void setEjbRequestDTO(EJBRequestDTO ejbRequestDTO) {
		this.ejbRequestDTO = ejbRequestDTO;
	}

	public Object getRemoteEJBObject() {
		return remoteEJBObject;
	}

	public void setRemoteEJBObject(Object remoteEJBObject) {
		this.remoteEJBObject = remoteEJBObject;
	}

	public int getListSize() {
		return listSize;
	}

	public void setListSize(int listSize) {
		this.listSize = listSize;
	}
}
