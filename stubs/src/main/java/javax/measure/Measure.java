/* Stand-in for the javax.measure subset that the host framework ships: only what the driver uses. */
package javax.measure;

import javax.measure.quantity.Quantity;
import javax.measure.unit.Unit;

/**
 * A value in a unit.
 */
public final class Measure<Q extends Quantity> implements Measurable<Q> {

    private final double value;
    private final Unit<Q> unit;

    private Measure(double value, Unit<Q> unit) {
        this.value = value;
        this.unit = unit;
    }

    public static <Q extends Quantity> Measure<Q> valueOf(double value, Unit<Q> unit) {
        return new Measure<Q>(value, unit);
    }

    @Override
    public String toString() {
        return value + " " + unit;
    }
}
