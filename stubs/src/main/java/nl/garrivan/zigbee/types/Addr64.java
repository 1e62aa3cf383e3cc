/* Stand-in for the Zigbee library: only what the driver uses. */
package nl.garrivan.zigbee.types;

/**
 * A 64-bit IEEE address, written as eight hex bytes separated by colons: 30:DE:86:00:00:50:00:DE.
 */
public final class Addr64 {

    private final long value;

    public Addr64(String text) {
        this.value = Long.parseUnsignedLong(text.replace(":", ""), 16);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Addr64 && ((Addr64) other).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.format("%016X", value));
        for (int i = 14; i > 0; i -= 2) {
            text.insert(i, ':');
        }
        return text.toString();
    }
}
