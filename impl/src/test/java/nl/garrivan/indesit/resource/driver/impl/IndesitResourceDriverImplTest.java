/*
 * Each test builds a fresh driver through activate. The private alive-check timer is replaced by
 * reflection, the clock is fixed at NOW, and a subscriber queues each observed state. Frames go in
 * through the one shared endpoint. What the driver sent is read back from the device's log,
 * filtered to the test's own address. next waits up to seven seconds for an observation, while the
 * checks that nothing was published look at the queue at once.
 */
package nl.garrivan.indesit.resource.driver.impl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nl.garrivan.indesit.device.protocol.zigbee.IndesitDeviceProtocolZigbee;
import nl.garrivan.indesit.resource.api.IndesitResourceControlParameters;
import nl.garrivan.indesit.resource.api.WashingMachineMode;
import nl.garrivan.indesit.resource.api.WashingMachineState;
import nl.garrivan.zigbee.ZigbeeEndpoint;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

/**
 * The driver as the host joins it, with the radio stand-in playing the machine. The radio is shared
 * by all drivers, so each test talks to a machine of its own.
 */
public class IndesitResourceDriverImplTest {

	/**
	 * A fixed moment, so every expected start and end can be built from it with DateUtils.
	 */
	private static final Date NOW = new Date(1800000000000L);
	/**
	 * Static because there is one endpoint for all drivers, so frames from every test share its
	 * device log.
	 */
	private static final ZigbeeEndpoint ENDPOINT = IndesitDeviceProtocolZigbee.getInstance().getEndpoint();

	private final BlockingQueue<WashingMachineState> observations = new LinkedBlockingQueue<WashingMachineState>();
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final ManualTimer timer = new ManualTimer();
	/**
	 * One thread; the remove-on-cancel policy set in activate lets an empty queue show that
	 * cancelled tasks are gone.
	 */
	private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	private IndesitResourceDriverImpl driver;

	@Test
	public void activationPublishesIdleAndAsksForTheAddressUntilDeactivated() throws Exception {
		String addr = "00:00:00:00:00:00:01:01";
		activate(addr, false);
		assertEquals(WashingMachineMode.IDLE_OFF, nextMode());
		// framesTo reads the whole log for this address, so activation sent exactly one frame.
		assertEquals(asList("nwkAddrRequest"), framesTo(addr));
		receive(addr, "state POWER_PROFILE_PROGRAMMED");
		assertEquals(WashingMachineMode.PROGRAM_SELECTED, nextMode());

		driver.doDeactivate(properties);
		receive(addr, "state ENERGY_PHASE_RUNNING");
		// Frames after deactivation must publish nothing.
		assertTrue(observations.isEmpty());
		// Because cancelled tasks are removed from the queue, an empty queue means the periodic
		// task was cancelled, not just left waiting.
		assertTrue("periodic run() left scheduled", executor.getQueue().isEmpty());
		assertTrue("timer left running", timer.cancelled);
	}

	@Test
	public void reconfigurationMovesToTheNewAddress() throws Exception {
		String oldAddr = "00:00:00:00:00:00:02:01";
		String newAddr = "00:00:00:00:00:00:02:02";
		activate(oldAddr, false);
		nextMode();
		// The same map is changed and passed again, as the host would pass a changed
		// configuration.
		properties.put("addrStr", newAddr);
		driver.doModified(properties);
		assertEquals(WashingMachineMode.IDLE_OFF, nextMode());
		assertEquals(asList("nwkAddrRequest"), framesTo(newAddr));

		receive(oldAddr, "state POWER_PROFILE_PROGRAMMED");
		// The old address is no longer followed.
		assertTrue(observations.isEmpty());
		receive(newAddr, "state POWER_PROFILE_PROGRAMMED");
		assertEquals(WashingMachineMode.PROGRAM_SELECTED, nextMode());
	}

	@Test
	public void machineStatesMapToModesAndRepeatsOrStrangersPublishNothing() throws Exception {
		String addr = "00:00:00:00:00:00:03:01";
		activate(addr, false);
		nextMode();
		// Each row is a machine state and the mode it must publish; ENDED and IDLE both give
		// IDLE_OFF.
		String[][] stateToMode = { { "POWER_PROFILE_PROGRAMMED", "PROGRAM_SELECTED" },
				{ "ENERGY_PHASE_WAITING_TO_START", "WAITING_TO_START" }, { "ENERGY_PHASE_RUNNING", "RUNNING" },
				{ "ENERGY_PHASE_PAUSED", "RUNNING_PAUSED" }, { "ENERGY_PHASE_WAITING_PAUSED", "WAITING_TO_START_PAUSED" },
				{ "POWER_PROFILE_ENDED", "IDLE_OFF" }, { "POWER_PROFILE_IDLE", "IDLE_OFF" } };
		for (String[] row : stateToMode) {
			receive(addr, "state " + row[0]);
			// The state is the assertion message, so a failure names the row.
			assertEquals(row[0], WashingMachineMode.valueOf(row[1]), nextMode());
		}

		// POWER_PROFILE_IDLE again repeats IDLE_OFF, and 03:99 is another machine; neither may
		// publish.
		receive(addr, "state POWER_PROFILE_IDLE");
		receive("00:00:00:00:00:00:03:99", "state POWER_PROFILE_PROGRAMMED");
		assertTrue(observations.isEmpty());
	}

	@Test
	public void scheduleRequestPublishesWindowAndProfileOnceAllDataIsThere() throws Exception {
		String addr = "00:00:00:00:00:00:04:01";
		activate(addr, false);
		nextMode();
		receive(addr, "duration 90");
		receive(addr, "profile 1500/30");
		receive(addr, "constraints 240");
		// Duration, profile and constraints alone publish nothing; only the request below does.
		assertTrue(observations.isEmpty());

		receive(addr, "request 7");
		WashingMachineState state = next();
		assertEquals(WashingMachineMode.SCHEDULE_REQUEST, state.getCurrentMode());
		assertEquals(NOW, state.getStartTime());
		// End is NOW plus 240 - 90 = 150 minutes.
		assertEquals(DateUtils.addMinutes(NOW, 240 - 90), state.getEndTime());
		// The single phase of 1500 Wh over 30 minutes shows as 1.5 kWh over 30.0 min.
		assertEquals("EnergyProfile[1.5 kWh over 30.0 min]", state.getEnergyProfile().toString());
	}

	@Test
	public void scheduleIsCappedClearedOnRunningAndEndedByAnEmptyProfile() throws Exception {
		String addr = "00:00:00:00:00:00:05:01";
		activate(addr, false);
		nextMode();
		// a program longer than the margin: the start is capped at the latest start
		receive(addr, "duration 90");
		receive(addr, "profile 1500/30 200/60");
		receive(addr, "constraints 60");
		receive(addr, "request 9");
		WashingMachineState state = next();
		// With constraints 60 and duration 90, start is NOW + 60 - 1 - 90 = NOW - 31 min, and end
		// is that start minus 30 min.
		assertEquals(DateUtils.addMinutes(NOW, 60 - 1 - 90), state.getStartTime());
		assertEquals(DateUtils.addMinutes(state.getStartTime(), 60 - 90), state.getEndTime());

		receive(addr, "state ENERGY_PHASE_RUNNING");
		assertEquals(WashingMachineMode.RUNNING, nextMode());
		receive(addr, "request 10");
		// Once the machine is running, a new request publishes nothing.
		assertTrue(observations.isEmpty());

		// A profile frame with no phases ends the schedule as IDLE_OFF.
		receive(addr, "profile");
		assertEquals(WashingMachineMode.IDLE_OFF, nextMode());
	}

	@Test
	public void controlParametersScheduleTheStartUnlessTheRadioLostTheMachine() throws Exception {
		String addr = "00:00:00:00:00:00:06:01";
		activate(addr, false);
		nextMode();
		// announce lets the device send to this address; without it, each send fails with "No
		// route".
		receive(addr, "announce");
		receive(addr, "duration 90");
		receive(addr, "profile 1500/30");
		receive(addr, "constraints 240");
		receive(addr, "request 7");
		nextMode();

		driver.setControlParameters(startAt(null));
		// NOW plus 90 min 59 s gives "schedule 90 7": whole minutes, with the request's sequence
		// number 7.
		driver.setControlParameters(startAt(new Date(NOW.getTime() + (90 * 60 + 59) * 1000L)));
		// leave removes the address from the device, and the expected list has no third schedule
		// frame.
		receive(addr, "leave");
		driver.setControlParameters(startAt(null));
		assertEquals(asList("nwkAddrRequest", "requestRemoteControllableState", "schedule 0 7", "schedule 90 7"),
				framesTo(addr));
	}

	@Test
	public void aliveCheckAsksForStateAndIdentificationOrForTheAddress() throws Exception {
		String addr = "00:00:00:00:00:00:07:01";
		activate(addr, false);
		// The alive check first runs after 10 s, then every 60 s; the test runs it by hand.
		assertEquals(10000L, timer.delay);
		assertEquals(60000L, timer.period);
		timer.task.run();
		// Before announce, the check asks for the address again.
		assertEquals(asList("nwkAddrRequest", "nwkAddrRequest"), framesTo(addr));

		receive(addr, "announce");
		timer.task.run();
		receive(addr, "identification WM1 SN1 IC1");
		timer.task.run();
		// subList(2, 6) checks only the four frames after the two address requests; later frames
		// are not checked.
		assertEquals(asList("requestRemoteControllableState", "requestRemoteControllableState", "readAttributes",
				"requestRemoteControllableState"), framesTo(addr).subList(2, 6));
	}

	@Test
	public void stubModePublishesTheSimulatedMachineUntilSwitchedToZigbee() throws Exception {
		String addr = "00:00:00:00:00:00:08:01";
		activate(addr, true);
		WashingMachineState state = next();
		assertEquals(WashingMachineMode.SCHEDULE_REQUEST, state.getCurrentMode());
		// Without any frame, the driver publishes a schedule request ending at NOW + 4 h.
		assertEquals(DateUtils.addHours(NOW, 4), state.getEndTime());
		assertNotNull(state.getEnergyProfile());

		driver.setControlParameters(startAt(null));
		assertEquals(WashingMachineMode.RUNNING, nextMode());

		properties.put("stubMode", "false");
		driver.doModified(properties);
		// Switching to Zigbee sends the address request, and it is the only frame, so stub mode
		// sent nothing.
		assertEquals(asList("nwkAddrRequest"), framesTo(addr));
	}

	private void activate(String addr, boolean stubMode) throws Exception {
		// Cancelled tasks leave the queue; the deactivation test relies on this.
		executor.setRemoveOnCancelPolicy(true);
		driver = new IndesitResourceDriverImpl();
		// The timer must be swapped before doActivate so the driver schedules on ManualTimer.
		Field timerField = IndesitResourceDriverImpl.class.getDeclaredField("timer");
		timerField.setAccessible(true);
		timerField.set(driver, timer);
		driver.setTimeService(() -> NOW);
		driver.setExecutor(executor);
		driver.setSchedulerService(executor);
		driver.subscribe(observation -> observations.add(observation.getValue()));
		properties.put("resourceId", "washing machine");
		properties.put("addrStr", addr);
		// Strings, as the example's putProperties stores them.
		properties.put("stubMode", String.valueOf(stubMode));
		driver.doActivate(properties);
	}

	private WashingMachineState next() throws InterruptedException {
		// poll returns null after the timeout, which the assertion reports.
		WashingMachineState state = observations.poll(7, TimeUnit.SECONDS);
		assertNotNull("no observation published", state);
		return state;
	}

	private WashingMachineMode nextMode() throws InterruptedException {
		return next().getCurrentMode();
	}

	private static void receive(String addr, String message) {
		ENDPOINT.receive(addr + " " + message);
	}

	/** The frames sent to addr, without "TX addr ". */
	private static List<String> framesTo(String addr) {
		List<String> frames = new ArrayList<String>();
		for (String frame : ENDPOINT.getDevice().getSentFrames()) {
			// The trailing space makes the match stop at the end of the address.
			if (frame.startsWith("TX " + addr + " ")) {
				frames.add(frame.substring(("TX " + addr + " ").length()));
			}
		}
		return frames;
	}

	/** Control parameters as the energy app sends them: start now when startTime is null. */
	private static IndesitResourceControlParameters startAt(final Date startTime) {
		return new IndesitResourceControlParameters() {
			@Override
			public Date getStartTime() {
				return startTime;
			}

			@Override
			public Boolean getStartNow() {
				return startTime == null;
			}

			// Ignored; getStartNow always follows startTime.
			@Override
			public void setStartNow(Boolean startNow) {
			}
		};
	}

	/** Keeps the alive check for the test to run, instead of running it every minute. */
	private static final class ManualTimer extends Timer {
		private TimerTask task;
		private long delay;
		private long period;
		private boolean cancelled;

		/**
		 * Only records the task, so it runs only when a test calls task.run().
		 */
		@Override
		public void schedule(TimerTask task, long delay, long period) {
			this.task = task;
			this.delay = delay;
			this.period = period;
		}

		@Override
		public void cancel() {
			// super.cancel ends the Timer's own thread, which new Timer() started.
			super.cancel();
			cancelled = true;
		}
	}
}
