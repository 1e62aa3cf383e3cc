/* Stand-in for the Zigbee library: the local radio. There is no network behind it; the frames it
 * sends are printed as "TX ..." lines and kept, and incoming frames come through
 * ZigbeeEndpoint.receive. */
package nl.garrivan.zigbee;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.garrivan.zigbee.exceptions.ZigbeeException;
import nl.garrivan.zigbee.types.Addr64;

/**
 * The local Zigbee radio: knows the devices that announced themselves and sends frames to them.
 */
public class ZigbeeDevice {

    /**
     * Told of devices that join the network.
     */
    public interface Listener {
        void onNewDevice(RemoteAddress remoteAddress);
    }

    private final Set<Addr64> knownDevices = ConcurrentHashMap.newKeySet();
    private final List<String> sentFrames = new CopyOnWriteArrayList<String>();
    private volatile Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Broadcasts a network address request for addr64; it goes out whether or not the device is known. */
    public void sendNwkAddrRequest(Addr64 addr64) {
        transmit(addr64 + " nwkAddrRequest");
    }

    /** The frames sent so far, in order, each as the line printed for it. */
    public List<String> getSentFrames() {
        return sentFrames;
    }

    void send(Addr64 addr64, String message) throws ZigbeeException {
        if (!knownDevices.contains(addr64)) {
            throw new ZigbeeException("No route to device " + addr64);
        }
        transmit(addr64 + " " + message);
    }

    boolean receive(Addr64 addr64, String message) {
        if ("announce".equals(message)) {
            knownDevices.add(addr64);
            Listener current = listener;
            if (current != null) {
                current.onNewDevice(new RemoteAddress(addr64));
            }
            return true;
        }
        if ("leave".equals(message)) {
            knownDevices.remove(addr64);
            return true;
        }
        return false;
    }

    private void transmit(String frame) {
        String line = "TX " + frame;
        sentFrames.add(line);
        System.out.println(line);
    }
}
