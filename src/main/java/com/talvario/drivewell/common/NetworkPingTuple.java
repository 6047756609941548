/*
 * Accumulates one ping run's outcome: a status flag, a network type, round-trip times in the order
 * they were added, and an optional error message.
 */
package com.talvario.drivewell.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Network information and the ping results from server with the network
 * information.
 */
public class NetworkPingTuple {
	boolean status;
	/**
	 * -1 marks a network type that has not been set.
	 */
	int nwkType = -1;

	List<Float> RTTs = new ArrayList<Float>();

	String errorMsg;

	public NetworkPingTuple(boolean status) {

		this.status = status;
	}

	/**
	 * Leaves status false until setStatus() is called.
	 */
	public NetworkPingTuple() {

	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void addRTT(float RTT) {
		RTTs.add(RTT);
	}

	public void setNwkType(int nwkType) {
		this.nwkType = nwkType;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "NetworkPingTuple [status=" + status + ", nwkType=" + nwkType
				+ ", pingResult=" + RTTs + ", errorMsg=" + errorMsg + "]";
	}
}
