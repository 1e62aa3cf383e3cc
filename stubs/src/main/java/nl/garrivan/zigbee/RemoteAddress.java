/* Stand-in for the Zigbee library: only what the driver uses. */
package nl.garrivan.zigbee;

import nl.garrivan.zigbee.types.Addr64;

/**
 * The address of a remote device.
 */
public class RemoteAddress {

    private final Addr64 addr64;

    public RemoteAddress(Addr64 addr64) {
        this.addr64 = addr64;
    }

    public Addr64 getAddr64() {
        return addr64;
    }
}
