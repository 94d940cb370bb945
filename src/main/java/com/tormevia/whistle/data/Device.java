package com.tormevia.whistle.data;

/**
 * One BLE device on the Devices page: name, address and "Connected" or "Disconnected".
 */
public class Device {

	private String name;
	private String address;
	private String status;

	public Device(String name, String address, String status) {
		this.name = name;
		this.address = address;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
