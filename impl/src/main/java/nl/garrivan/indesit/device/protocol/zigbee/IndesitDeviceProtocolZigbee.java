package nl.garrivan.indesit.device.protocol.zigbee;

import nl.garrivan.zigbee.ZigbeeDevice;
import nl.garrivan.zigbee.ZigbeeEndpoint;

/**
 * The Zigbee side of the Indesit drivers: one endpoint on one Zigbee device, made on first use and
 * shared by every driver.
 */
public final class IndesitDeviceProtocolZigbee {

	private static IndesitDeviceProtocolZigbee instance;

	private final ZigbeeEndpoint endpoint = new ZigbeeEndpoint(new ZigbeeDevice());

	private IndesitDeviceProtocolZigbee() {
	}

	public static synchronized IndesitDeviceProtocolZigbee getInstance() {
		if (instance == null) {
			instance = new IndesitDeviceProtocolZigbee();
		}
		return instance;
	}

	public ZigbeeEndpoint getEndpoint() {
		return endpoint;
	}
}
