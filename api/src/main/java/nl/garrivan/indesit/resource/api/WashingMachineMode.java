package nl.garrivan.indesit.resource.api;

/**
 * <p>
 * Modes of the washing machine.
 * 
 * 
 */
public enum WashingMachineMode {

    /**
     * State IDLE_OFF
     */
    IDLE_OFF,

    /**
     * State PROGRAM_SELECTED
     */
    PROGRAM_SELECTED,

    /**
     * State SCHEDULE_REQUEST
     */
    SCHEDULE_REQUEST,

    /**
     * State WAITING_TO_START
     */
    WAITING_TO_START,

    /**
     * State WAITING_TO_START_PAUSED
     */
    WAITING_TO_START_PAUSED,

    /**
     * State RUNNING
     */
    RUNNING,

    /**
     * State RUNNING_PAUSED
     */
    RUNNING_PAUSED;
}
