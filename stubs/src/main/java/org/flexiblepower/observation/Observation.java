/* Stand-in for the host framework's API: only what the driver uses. */
package org.flexiblepower.observation;

import java.util.Date;

/**
 * A value observed at a moment.
 */
public class Observation<T> {

    private final Date observedAt;
    private final T value;

    public Observation(Date observedAt, T value) {
        this.observedAt = observedAt;
        this.value = value;
    }

    public Date getObservedAt() {
        return observedAt;
    }

    public T getValue() {
        return value;
    }
}
