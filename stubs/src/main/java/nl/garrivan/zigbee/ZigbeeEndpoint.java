/* Stand-in for the Zigbee library: an endpoint of the local radio, with receive(frame) as the
 * console through which incoming frames arrive. */
package nl.garrivan.zigbee;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.garrivan.zigbee.types.Addr64;

/**
 * An endpoint on a Zigbee device, holding the clusters that serve and call remote devices.
 */
public class ZigbeeEndpoint {

    private final ZigbeeDevice device;
    private final List<ZigbeeCluster> inputClusters = new CopyOnWriteArrayList<ZigbeeCluster>();
    private final List<ZigbeeCluster> outputClusters = new CopyOnWriteArrayList<ZigbeeCluster>();

    public ZigbeeEndpoint(ZigbeeDevice device) {
        this.device = device;
    }

    public ZigbeeDevice getDevice() {
        return device;
    }

    public List<ZigbeeCluster> getInputClusters() {
        return inputClusters;
    }

    public List<ZigbeeCluster> getOutputClusters() {
        return outputClusters;
    }

    /**
     * Takes one incoming frame, "ADDR message [args]", and hands it to the device or to the
     * clusters on this endpoint.
     *
     * @throws IllegalArgumentException when nothing takes the frame
     */
    public void receive(String frame) {
        String[] words = frame.trim().split("\\s+");
        if (words.length < 2) {
            throw new IllegalArgumentException("Frame needs an address and a message: " + frame);
        }
        Addr64 addr64 = new Addr64(words[0]);
        String[] args = Arrays.copyOfRange(words, 2, words.length);
        boolean taken = device.receive(addr64, words[1]);
        for (ZigbeeCluster cluster : inputClusters) {
            taken |= cluster.receive(addr64, words[1], args);
        }
        for (ZigbeeCluster cluster : outputClusters) {
            taken |= cluster.receive(addr64, words[1], args);
        }
        if (!taken) {
            throw new IllegalArgumentException("Unknown frame: " + frame);
        }
    }
}
