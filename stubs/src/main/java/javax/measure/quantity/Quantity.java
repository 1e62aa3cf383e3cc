/* Stand-in for the javax.measure subset that the host framework ships: only what the driver uses. */
package javax.measure.quantity;

public interface Quantity {
}
