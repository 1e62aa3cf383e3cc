package nl.garrivan.indesit.resource.driver.impl;

import java.util.Date;
import java.util.Timer;
import java.util.concurrent.ExecutorService;

import javax.measure.Measurable;
import javax.measure.Measure;
import javax.measure.quantity.Duration;
import javax.measure.quantity.Energy;
import javax.measure.unit.NonSI;

import nl.garrivan.indesit.resource.api.WashingMachineMode;
import nl.garrivan.zigbee.ZigbeeDevice;
import nl.garrivan.zigbee.ZigbeeEndpoint;
import nl.garrivan.zigbee.exceptions.ZigbeeException;
import nl.garrivan.zigbee.frames.zcl.ZclHeader;
import nl.garrivan.zigbee.profiles.ha.clusters.applianceidentification.ApplianceIdentificationClusterClient;
import nl.garrivan.zigbee.profiles.ha.clusters.powerprofile.PowerProfileClusterClient;
import nl.garrivan.zigbee.profiles.ha.clusters.powerprofile.commands.EPowerProfileState;
import nl.garrivan.zigbee.profiles.ha.clusters.powerprofile.commands.PowerProfileNotification;
import nl.garrivan.zigbee.types.Addr64;

import org.apache.commons.lang.time.DateUtils;
import org.flexiblepower.rai.values.EnergyProfile;
import org.flexiblepower.time.TimeService;
import org.jfree.util.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for one washing machine addressed by a 64-bit Zigbee address. It turns power profile
 * callbacks into schedule state machine events and publishes the resulting WashingMachineMode to
 * the resource driver.
 */
public final class IndesitDeviceController {
	/**
	 * Indesit device connection state.
	 */
	private enum EConnectionState {
		/**
		 * NEW holds only until the first alive check. After that, every check sets UP or LOST.
		 */
		NEW, UP, LOST
	}

	private static final Logger LOG = LoggerFactory.getLogger(IndesitDeviceController.class);
	private WashingMachineMode currentMode = WashingMachineMode.IDLE_OFF;
	private final Addr64 addr64; // address of the SED
	private final Timer timer; // timer for the periodic alive check
	private final TimeService timeService;
	private final ExecutorService executor; // task executor
	private final ZigbeeEndpoint endpoint; // Zigbee endpoint
	private final PowerProfileClusterClient powerProfileCluster; // Power Profile client
	private final ApplianceIdentificationClusterClient applianceIdCluster; // Appliance Identification client
	private EPowerProfileState state = EPowerProfileState.POWER_PROFILE_IDLE;
	private RobustTimerTask monitorTask;
	// indicates whether the PowerProfile controller can be remotely controlled
	private boolean isStateNotifiedAndControllable;
	private EConnectionState connectionState = EConnectionState.NEW;
	private IndesitScheduleToken scheduleToken;
	private PowerProfileNotification powerProfile;
	private Date scheduleProgramStart;
	private int programDurationMin;
	private int scheduleMarginMinutes;
	private final IndesitResourceDriverImpl resourceDriver;

	/**
	 * Construct a PowerProfile controller.
	 *
	 * @param addr64 address of the device
	 * @param timer Timer to schedule periodic timed event
	 * @param timeService time service used as clock
	 * @param executor Executor
	 * @param endpoint Zigbee endpoint to communicate
	 * @param powerProfileCluster Power Profile cluster client
	 * @param applianceIdCluster Appliance Identification cluster client
	 * @param resourceDriver resource driver to publish states to
	 */
	public IndesitDeviceController(Addr64 addr64, Timer timer, TimeService timeService, ExecutorService executor,
			ZigbeeEndpoint endpoint, PowerProfileClusterClient powerProfileCluster,
			ApplianceIdentificationClusterClient applianceIdCluster, IndesitResourceDriverImpl resourceDriver) {
		// The resource driver is assigned before the initial IDLE_OFF state is published. That
		// publish happens during construction, so it comes before start() is called.
		this.addr64 = addr64;
		this.timer = timer;
		this.timeService = timeService;
		this.executor = executor;
		this.endpoint = endpoint;
		this.powerProfileCluster = powerProfileCluster;
		this.applianceIdCluster = applianceIdCluster;
		this.resourceDriver = resourceDriver;

		// Initial appliance state
		pushApplianceState(WashingMachineMode.IDLE_OFF);

		// Zigbee network address request for the 64-bit address. The failure path in
		// triggerStateNotification sends the same request again.
		endpoint.getDevice().sendNwkAddrRequest(addr64);
	}

	public void start() {
		monitorTask = new RobustTimerTask("indesit, alive check") {
			@Override
			public void doRun() {
				checkDeviceAlive(endpoint.getDevice());
			}
		};
		// The first alive check runs after 10 s, then every 60 s. Each check judges the replies
		// received during the previous interval.
		timer.schedule(monitorTask, 10000L, 60000L);
	}

	public void stop() {
		// Only valid after start(), because monitorTask is assigned there.
		monitorTask.cancel();
	}

	/** Returns the ZigBee address of the device. */
	public Addr64 getAddr64() {
		return addr64;
	}

	/** Return the device state. */
	public EPowerProfileState getState() {
		return state;
	}

	/**
	 * Called periodically to check whether the device is alive.
	 *
	 * @param device
	 *            Zigbee device to ping
	 */
	private void checkDeviceAlive(ZigbeeDevice device) {
		LOG.info("checkDeviceAlive");
		// The flag is set only by updateRemoteControllable(true) since the previous check. Any
		// other reply, or no reply at all, counts as lost.
		if (isStateNotifiedAndControllable) {
			// Device state was notified in time, device is alive
			if (connectionState != EConnectionState.UP) {
				// Device is back online
				connectionState = EConnectionState.UP;
			}
		} else {
			// Device state was not notified in time
			if (connectionState != EConnectionState.LOST) {
				// Device connection is lost
				connectionState = EConnectionState.LOST;
			}
		}

		// Check again in a minute
		isStateNotifiedAndControllable = false;
		// The flag is cleared before the new request is sent. A reply to this request therefore
		// counts toward the next check, one minute later.
		triggerStateNotification(device);
	}

	/**
	 * Requests a new device state notification.
	 *
	 * @param device
	 *            Zigbee device
	 */
	private void triggerStateNotification(ZigbeeDevice device) {
		try {
			// Request remote controllable state, read appliance identification if still missing
			powerProfileCluster.requestRemoteControllableState(addr64);
			// Appliance identification is read again only while one of the three attributes is
			// still unset. Once all three are set, only the remote controllable state is
			// requested.
			if (applianceIdCluster.getModelName(addr64).equals("") ||
					applianceIdCluster.getSerialNumber(addr64).equals("") ||
					applianceIdCluster.getIndustrialCode(addr64).equals("")) {
				applianceIdCluster.readAttributes(addr64);
			}
		} catch (ZigbeeException e) {
			// Failed; maybe device is down
			LOG.warn("Failed to request remote controllable state", e);
			// Request address info again
			device.sendNwkAddrRequest(addr64);
		}
	}

	/**
	 * Publish state to the resource driver.
	 *
	 * @param mode new washing machine mode
	 */
	private void pushApplianceState(WashingMachineMode mode) {
		// Only the schedule request mode adds times and an energy profile. Every other mode
		// publishes the mode alone.
		Date now = timeService.getTime();
		IndesitState state = new IndesitState();
		currentMode = mode;
		state.setCurrentMode(currentMode);
		switch (currentMode) {
		case SCHEDULE_REQUEST:
			// Calculate latest starting time
			Date latestEnd = DateUtils.addMinutes(scheduleProgramStart, scheduleMarginMinutes);
			// Example: start 10:00, margin 240 min, duration 90 min gives latest end 14:00 and
			// latest start 12:30.
			Date latestStart = DateUtils.addMinutes(latestEnd, -1 * programDurationMin);
			EnergyProfile energyProfile = toEnergyProfile(powerProfile);
			state.setStartTime(scheduleProgramStart);
			// The published end time is the latest start, not the program end. The published
			// window (10:00–12:30 in the example) is where the start must fall.
			state.setEndTime(latestStart);
			state.setEnergyProfile(energyProfile);
			break;
		default:
			break;
		}
		resourceDriver.publishResourceState(now, state);
	}

	/**
	 * Send a schedule to the device.
	 *
	 * @param delayMin requested schedule start delay in minutes
	 */
	public void sendSchedule(int delayMin) {
		try {
			// The reply carries the header of the device's schedule request while a token is held.
			// After clearStoredSchedule() the header is null.
			ZclHeader zclHeader = scheduleToken != null ? scheduleToken.getRequestHeader() : null;
			LOG.info(String.format("Send schedule: delay=%d minutes)", delayMin));
			Log.info("---- Tries to schedule");
			powerProfileCluster.sendSchedule(addr64, delayMin, zclHeader);
		} catch (ZigbeeException ex) {
			LOG.warn("Failed to send schedule", ex);
		}
	}

	/**
	 * Handler for receiving a remote control state attribute from the device.
	 *
	 * @param remoteControllable {@code true} if remote controllable
	 */
	public void updateRemoteControllable(boolean remoteControllable) {
		LOG.info(">> Got remote controllable: " + remoteControllable);
		// False never clears the flag. Only the alive check resets it.
		if (remoteControllable) {
			isStateNotifiedAndControllable = true;
		}
	}

	/**
	 * Handler for receiving a new state of the device.
	 *
	 * @param state new state
	 */
	public void updatePowerProfileState(EPowerProfileState state) {
		// A repeated state is ignored, so the state machine sees only transitions. An unknown
		// state throws after this.state has already been updated.
		if (state != this.state) {
			LOG.info(">> Got new device state: " + state);
			this.state = state;
			switch (state) {
			case ENERGY_PHASE_WAITING_TO_START:
				handleScheduleSM(IndesitScheduleSM.EEvent.ENTER_WAITING_TO_START, null);
				break;
			case ENERGY_PHASE_RUNNING:
				handleScheduleSM(IndesitScheduleSM.EEvent.ENTER_RUNNING, null);
				break;
			case POWER_PROFILE_ENDED:
				handleScheduleSM(IndesitScheduleSM.EEvent.ENTER_END_PROGRAM, null);
				break;
			case POWER_PROFILE_PROGRAMMED:
				handleScheduleSM(IndesitScheduleSM.EEvent.ENTER_PROGRAMMED, null);
				break;
			case ENERGY_PHASE_PAUSED:
				handleScheduleSM(IndesitScheduleSM.EEvent.ENTER_RUNNING_PAUSED, null);
				break;
			case ENERGY_PHASE_WAITING_PAUSED:
				handleScheduleSM(IndesitScheduleSM.EEvent.ENTER_WAITING_TO_START_PAUSED, null);
				break;
			case POWER_PROFILE_IDLE:
				handleScheduleSM(IndesitScheduleSM.EEvent.OFF_STANDBY, null);
				break;
			default:
				throw new IllegalStateException("Unsupported state: " + state);
			}
		}
	}

	/**
	 * Save power profile program duration.
	 */
	public void setProgramDuration(int programDuration) {
		LOG.info(">> Got new program duration: " + programDuration);
		// A duration of zero or less keeps the stored schedule incomplete.
		programDurationMin = programDuration;
	}

	/**
	 * Set schedule constraints: max postpone time from current state
	 */
	public void setScheduleConstraints(int scheduleMarginMinutes) {
		LOG.info(">> Got new schedule constraints: " + scheduleMarginMinutes);
		// A margin of zero or less keeps the stored schedule incomplete, so this event publishes
		// nothing.
		this.scheduleMarginMinutes = scheduleMarginMinutes;
		handleScheduleSM(IndesitScheduleSM.EEvent.CHANGE_SCHEDULE_CONSTRAINTS, null);
	}

	/**
	 * Handler for receiving a new power profile notification from the device.
	 *
	 * @param powerProfile power profile
	 */
	public void setPowerProfile(PowerProfileNotification powerProfile) {
		// A profile with no phases is taken as off/standby. The stored profile is dropped, which
		// makes the schedule incomplete.
		if (powerProfile.getNumOfTransferredPhases() > 0) {
			LOG.info(">> Got new power profile: " + powerProfile.toString());
			this.powerProfile = powerProfile;
			handleScheduleSM(IndesitScheduleSM.EEvent.CHANGE_POWER_PROFILE, null);
		} else {
			// no phases in power profile
			LOG.info("Got empty power profile, indication that appliance switch off/standby");
			this.powerProfile = null;
			handleScheduleSM(IndesitScheduleSM.EEvent.OFF_STANDBY, null);
		}
	}

	/**
	 * Handler for receiving power profile schedule request from the device.
	 *
	 * @param rxHeader header of the received schedule request
	 */
	public void requestSchedule(ZclHeader rxHeader) {
		LOG.info(">> Received schedule request");
		try {
			Date now = timeService.getTime();
			// The token is built with the current time as start. setStoredSchedule then caps the
			// start at the token's latest start.
			scheduleProgramStart = now;
			scheduleToken = new IndesitScheduleToken(scheduleProgramStart, programDurationMin, powerProfile,
					scheduleMarginMinutes, rxHeader);
			setStoredSchedule(scheduleToken, now);
			handleScheduleSM(IndesitScheduleSM.EEvent.SCHEDULE_REQUEST, scheduleToken);
		} catch (Exception e) {
			// Any failure is logged and swallowed. In that case no state is published for this
			// request.
			LOG.error("Schedule request failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Clear last received schedule info
	 */
	private void clearStoredSchedule() {
		// All five values are reset, not only the token. Duration, profile and constraints must
		// all arrive again before a later request counts as complete.
		scheduleToken = null;
		scheduleProgramStart = null;
		programDurationMin = 0;
		powerProfile = null;
		scheduleMarginMinutes = 0;
	}

	/**
	 * Checks if all needed power profile schedule data is complete
	 */
	private boolean checkStoredScheduleComplete() {
		// All four values are required. A duration or margin of zero counts as missing.
		return scheduleProgramStart != null && programDurationMin > 0 &&
				powerProfile != null && scheduleMarginMinutes > 0;
	}

	/**
	 * Sets the current power profile schedule start time
	 */
	private void setStoredSchedule(IndesitScheduleToken token, Date proposedStart) {
		// A proposed start after the token's latest start is replaced by the latest start, never
		// rejected.
		if (proposedStart.after(token.getLatestStart())) {
			LOG.error(String.format(
					"Schedule proposed start (%tF %<tT) after latest start (%tF %<tT), limit it",
					proposedStart, token.getLatestStart()));
			scheduleProgramStart = token.getLatestStart();
		} else {
			scheduleProgramStart = proposedStart;
		}
	}

	/**
	 * Schedule state machine, driven by power profile notifications, schedule constraints,
	 * schedule requests and power profile state changes.
	 */
	private void handleScheduleSM(IndesitScheduleSM.EEvent event, IndesitScheduleToken scheduleToken) {
		LOG.info("handleScheduleSM: " + event);
		// earliestStart and latestEnd below are only logged. The published window comes from
		// scheduleProgramStart in pushApplianceState.
		Date now = new Date();
		// Mapped before the switch, so every event reaching here needs a case in toApplianceState.
		WashingMachineMode mode = toApplianceState(event);
		switch (event) {
		case ENTER_PROGRAMMED:
		case ENTER_WAITING_TO_START_PAUSED:
		case ENTER_RUNNING_PAUSED:
		case OFF_STANDBY:
			pushApplianceState(mode);
			break;
		case SCHEDULE_REQUEST:
		case CHANGE_POWER_PROFILE:
		case CHANGE_SCHEDULE_CONSTRAINTS:
			// While data is missing, nothing is published and the last published mode stays in
			// effect.
			if (!checkStoredScheduleComplete()) {
				LOG.warn("Received schedule from device but not all schedule data available yet");
				break;
			}
			// Change events pass a null token. requestSchedule passes the stored token itself, so
			// both paths publish a new request window.
			if ((scheduleToken == null) || scheduleToken.equals(this.scheduleToken)) {
				// New schedule not received yet or is equal to the previous
				Date earliestStart = now;

				Date latestEnd = DateUtils.addMinutes(earliestStart, scheduleMarginMinutes);

				LOG.info(String.format(
						"Request start time: programDurationMin=%d, scheduleMarginMin=%d, earliestStart=%tF %<tT, latestEnd=%tF %<tT",
						programDurationMin, scheduleMarginMinutes, earliestStart, latestEnd));

				pushApplianceState(mode);
			} else {
				LOG.warn("Received new schedule from device before handling previous schedule");
			}
			break;
		case ENTER_WAITING_TO_START:
			// fall
		case ENTER_RUNNING:
			// fall
		case ENTER_END_PROGRAM:
			// clear schedule so it is not attached to the next schedule request
			clearStoredSchedule();
			pushApplianceState(mode);
			break;
		default:
			throw new IllegalStateException("Unsupported event: " + event);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Indesit: ").append(addr64);
		sb.append(" state: ").append(state);
		sb.append(" starts on: ").append(scheduleProgramStart);
		sb.append(" duration: ").append(programDurationMin);
		return sb.toString();
	}

	/**
	 * getEnergy() is divided by 1000 into kWh, for example 1500 becomes 1.5 kWh. A null profile
	 * yields an empty energy profile.
	 */
	private static EnergyProfile toEnergyProfile(PowerProfileNotification powerProfile) {
		EnergyProfile.Builder builder = EnergyProfile.create();
		if (powerProfile != null) {
			for (PowerProfileNotification.Phase powerProfilePhase : powerProfile.getPhases()) {
				LOG.debug("4444444 Energy profile phase: " + powerProfilePhase.toString());
				Measurable<Energy> energyValue = Measure.valueOf(powerProfilePhase.getEnergy() / 1000.,
						NonSI.KWH);
				Measurable<Duration> duration = Measure.valueOf(powerProfilePhase.getExpectedDurationMin(),
						NonSI.MINUTE);
				builder.add(duration, energyValue);
			}
		}
		return builder.build();
	}

	/**
	 * Converts schedule SM event to appliance side state
	 *
	 * @param event schedule SM event
	 * @return appliance state
	 */
	private static WashingMachineMode toApplianceState(IndesitScheduleSM.EEvent event) {
		// ENTER_UNSUPPORTED_STATE has no mapping and throws here.
		switch (event) {
		case SCHEDULE_REQUEST:
		case CHANGE_POWER_PROFILE:
		case CHANGE_SCHEDULE_CONSTRAINTS:
			return WashingMachineMode.SCHEDULE_REQUEST;
		case ENTER_PROGRAMMED:
			return WashingMachineMode.PROGRAM_SELECTED;
		case ENTER_WAITING_TO_START_PAUSED:
			return WashingMachineMode.WAITING_TO_START_PAUSED;
		case ENTER_RUNNING_PAUSED:
			return WashingMachineMode.RUNNING_PAUSED;
		case OFF_STANDBY:
			// fall
		case ENTER_END_PROGRAM:
			return WashingMachineMode.IDLE_OFF;
		case ENTER_WAITING_TO_START:
			return WashingMachineMode.WAITING_TO_START;
		case ENTER_RUNNING:
			return WashingMachineMode.RUNNING;
		default:
			throw new IllegalStateException("Unsupported event: " + event);
		}
	}
}
