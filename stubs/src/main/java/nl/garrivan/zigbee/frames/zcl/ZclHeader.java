/* Stand-in for the Zigbee library: only what the driver uses. */
package nl.garrivan.zigbee.frames.zcl;

/**
 * The header of a ZCL frame.
 */
public class ZclHeader {

    private final int sequenceNumber;

    public ZclHeader(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }
}
