package com.tormevia.whistle.data;

import java.util.UUID;

/**
 * GATT UUIDs of the supported key devices. The SensorTag values are TI's published ones; the
 * TreasureTag values are this app's own choice for its second key device.
 */
public class DeviceDefinitions {

	public static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = CONFIG_DESCRIPTOR;

	// SensorTag simple keys
	public static final UUID ST_KEYS_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID ST_KEYS_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

	// Device information
	public static final UUID UUID_DEVINFO_SERV = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_DEVINFO_FWREV = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

	// Over-the-air download and connection control
	public static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	public static final UUID OAD_IMAGE_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
	public static final UUID OAD_IMAGE_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
	public static final UUID CC_SERVICE_UUID = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");
	public static final UUID CC_REQUEST_PARAMS = UUID.fromString("f000ccc2-0451-4000-b000-000000000000");

	// TreasureTag key device (values chosen by this app)
	public static final UUID TreasureTagService = UUID.fromString("7a5e0001-3b6d-4c1e-9f2a-5d0c8e4b1a70");
	public static final UUID KeyPressCharacteristic = UUID.fromString("7a5e0002-3b6d-4c1e-9f2a-5d0c8e4b1a70");
	public static final UUID NokiaApplicationCharacteristic = UUID.fromString("7a5e0003-3b6d-4c1e-9f2a-5d0c8e4b1a70");
}
