/* Stand-in for the Zigbee library: only what the driver uses. The attributes are those of the
 * last "ADDR identification <model> <serial> <code>" frame, "" until one arrives. */
package nl.garrivan.zigbee.profiles.ha.clusters.applianceidentification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.garrivan.zigbee.ZigbeeCluster;
import nl.garrivan.zigbee.ZigbeeEndpoint;
import nl.garrivan.zigbee.exceptions.ZigbeeException;
import nl.garrivan.zigbee.types.Addr64;

/**
 * Reads and keeps the identification attributes of remote appliances.
 */
public class ApplianceIdentificationClusterClient extends ZigbeeCluster {

    private final Map<Addr64, String[]> attributes = new ConcurrentHashMap<Addr64, String[]>();

    public ApplianceIdentificationClusterClient(ZigbeeEndpoint endpoint) {
        super(endpoint);
    }

    public void readAttributes(Addr64 addr64) throws ZigbeeException {
        send(addr64, "readAttributes");
    }

    public String getModelName(Addr64 addr64) {
        return attribute(addr64, 0);
    }

    public String getSerialNumber(Addr64 addr64) {
        return attribute(addr64, 1);
    }

    public String getIndustrialCode(Addr64 addr64) {
        return attribute(addr64, 2);
    }

    private String attribute(Addr64 addr64, int index) {
        String[] values = attributes.get(addr64);
        return values == null ? "" : values[index];
    }

    @Override
    protected boolean receive(Addr64 addr64, String message, String[] args) {
        if (!"identification".equals(message) || args.length != 3) {
            return false;
        }
        attributes.put(addr64, args);
        return true;
    }
}
