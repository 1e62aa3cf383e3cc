/* Stand-in for the Zigbee library: a cluster the driver puts on the endpoint; it takes no frames here. */
package nl.garrivan.zigbee.profiles.ha.clusters.time;

import nl.garrivan.zigbee.ZigbeeCluster;
import nl.garrivan.zigbee.ZigbeeEndpoint;

public class TimeClusterServer extends ZigbeeCluster {

    public TimeClusterServer(ZigbeeEndpoint endpoint) {
        super(endpoint);
    }
}
