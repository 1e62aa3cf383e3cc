/* Stand-in for the host framework's API: only what the driver uses, plus toString. */
package org.flexiblepower.rai.values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.measure.Measurable;
import javax.measure.quantity.Duration;
import javax.measure.quantity.Energy;

/**
 * A sequence of elements, each an energy used over a duration.
 */
public final class EnergyProfile {

    private final List<String> elements;

    private EnergyProfile(List<String> elements) {
        this.elements = Collections.unmodifiableList(elements);
    }

    public static Builder create() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "EnergyProfile" + elements;
    }

    /**
     * Adds elements in order.
     */
    public static final class Builder {
        private final List<String> elements = new ArrayList<String>();

        public Builder add(Measurable<Duration> duration, Measurable<Energy> energy) {
            elements.add(energy + " over " + duration);
            return this;
        }

        public EnergyProfile build() {
            return new EnergyProfile(new ArrayList<String>(elements));
        }
    }
}
