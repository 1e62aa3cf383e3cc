/* Stand-in for the javax.measure subset that the host framework ships: only what the driver uses. */
package javax.measure.unit;

import javax.measure.quantity.Duration;
import javax.measure.quantity.Energy;

/**
 * Units outside the SI.
 */
public final class NonSI {

    public static final Unit<Energy> KWH = new Unit<Energy>("kWh");

    public static final Unit<Duration> MINUTE = new Unit<Duration>("min");

    private NonSI() {
    }
}
