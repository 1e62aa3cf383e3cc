/* Stand-in for the javax.measure subset that the host framework ships: only what the driver uses. */
package javax.measure;

import javax.measure.quantity.Quantity;

/**
 * A quantity of kind Q that can be measured.
 */
public interface Measurable<Q extends Quantity> {
}
