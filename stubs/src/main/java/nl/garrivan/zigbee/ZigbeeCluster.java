/* Stand-in for the Zigbee library: the base of the clusters on an endpoint. */
package nl.garrivan.zigbee;

import nl.garrivan.zigbee.exceptions.ZigbeeException;
import nl.garrivan.zigbee.types.Addr64;

/**
 * A cluster on an endpoint: sends its commands through the endpoint's device and takes the
 * incoming frames meant for it.
 */
public abstract class ZigbeeCluster {

    private final ZigbeeEndpoint endpoint;

    protected ZigbeeCluster(ZigbeeEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    protected void send(Addr64 addr64, String message) throws ZigbeeException {
        endpoint.getDevice().send(addr64, message);
    }

    /** Takes an incoming frame; returns whether it was meant for this cluster. */
    protected boolean receive(Addr64 addr64, String message, String[] args) {
        return false;
    }
}
