package nl.garrivan.indesit.resource.driver.impl;

/**
 * Holds only the event set. IndesitDeviceController maps power profile states, profile changes,
 * constraint changes and schedule requests onto these events and switches on them directly.
 */
public final class IndesitScheduleSM {

	/**
	 * Appliance state machine events.
	 */
	public static enum EEvent {

		/**
		 * Power Profile state -> Energy Phase Waiting To Start
		 */
		ENTER_WAITING_TO_START,

		/**
		 * Power Profile state -> Energy Phase Waiting Pause
		 */
		ENTER_WAITING_TO_START_PAUSED,

		/**
		 * Power Profile state -> Power Profile Programmed
		 */
		ENTER_PROGRAMMED,

		/**
		 * Power Profile state -> Energy Phase Running
		 */
		ENTER_RUNNING,

		/**
		 * Power Profile state -> Energy Phase Running Pause
		 */
		ENTER_RUNNING_PAUSED,

		/**
		 * Power Profile state -> Power Profile End
		 */
		ENTER_END_PROGRAM,

		/**
		 * Unsupported Power Profile state
		 */
		ENTER_UNSUPPORTED_STATE,

		/**
		 * Changed Device Power Profile
		 */
		CHANGE_POWER_PROFILE,

		/**
		 * Changed Schedule Constraints
		 */
		CHANGE_SCHEDULE_CONSTRAINTS,

		/**
		 * Schedule Request send from Indesit Device
		 */
		SCHEDULE_REQUEST,

		/**
		 * Off/Standby state
		 */
		OFF_STANDBY;
	}

}
