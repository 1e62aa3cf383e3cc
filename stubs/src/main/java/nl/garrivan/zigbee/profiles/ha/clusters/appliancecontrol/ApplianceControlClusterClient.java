/* Stand-in for the Zigbee library: a cluster the driver puts on the endpoint; it takes no frames here. */
package nl.garrivan.zigbee.profiles.ha.clusters.appliancecontrol;

import nl.garrivan.zigbee.ZigbeeCluster;
import nl.garrivan.zigbee.ZigbeeEndpoint;

public class ApplianceControlClusterClient extends ZigbeeCluster {

    public ApplianceControlClusterClient(ZigbeeEndpoint endpoint) {
        super(endpoint);
    }
}
