/* Stand-in for the Zigbee library: only what the driver uses. */
package nl.garrivan.zigbee.exceptions;

/**
 * A frame could not be sent.
 */
public class ZigbeeException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZigbeeException(String message) {
        super(message);
    }
}
