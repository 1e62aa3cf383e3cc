/* Stand-in for the javax.measure subset that the host framework ships: only what the driver uses. */
package javax.measure.unit;

import javax.measure.quantity.Quantity;

/**
 * A unit of quantity Q, known by its symbol.
 */
public class Unit<Q extends Quantity> {

    private final String symbol;

    Unit(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
