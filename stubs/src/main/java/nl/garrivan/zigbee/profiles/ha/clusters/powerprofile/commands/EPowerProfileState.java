/* Stand-in for the Zigbee library: only the states the driver uses. */
package nl.garrivan.zigbee.profiles.ha.clusters.powerprofile.commands;

/**
 * States of an appliance's power profile.
 */
public enum EPowerProfileState {
    POWER_PROFILE_IDLE,
    POWER_PROFILE_PROGRAMMED,
    ENERGY_PHASE_RUNNING,
    ENERGY_PHASE_PAUSED,
    ENERGY_PHASE_WAITING_TO_START,
    ENERGY_PHASE_WAITING_PAUSED,
    POWER_PROFILE_ENDED
}
