/* Stand-in for the Zigbee library: only what the driver uses. */
package nl.garrivan.zigbee.profiles.ha.clusters.powerprofile.commands;

import java.util.Collections;
import java.util.List;

/**
 * The power profile an appliance reports: its energy phases in order.
 */
public class PowerProfileNotification {

    /**
     * One energy phase: the energy in Wh it takes over its expected duration in minutes.
     */
    public static class Phase {
        private final int energy;
        private final int expectedDurationMin;

        public Phase(int energy, int expectedDurationMin) {
            this.energy = energy;
            this.expectedDurationMin = expectedDurationMin;
        }

        public int getEnergy() {
            return energy;
        }

        public int getExpectedDurationMin() {
            return expectedDurationMin;
        }

        @Override
        public String toString() {
            return energy + " Wh/" + expectedDurationMin + " min";
        }
    }

    private final List<Phase> phases;

    public PowerProfileNotification(List<Phase> phases) {
        this.phases = Collections.unmodifiableList(phases);
    }

    public List<Phase> getPhases() {
        return phases;
    }

    public int getNumOfTransferredPhases() {
        return phases.size();
    }

    @Override
    public String toString() {
        return "PowerProfile" + phases;
    }
}
