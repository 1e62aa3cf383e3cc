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
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.garrivan.indesit.device.protocol.zigbee.IndesitDeviceProtocolZigbee;
import nl.garrivan.indesit.resource.api.WashingMachineMode;
import nl.garrivan.indesit.resource.api.WashingMachineState;
import nl.garrivan.zigbee.ZigbeeEndpoint;

import org.junit.Test;

/**
 * The driver as the host joins it, with the radio stand-in playing the machine. The radio is shared
 * by all drivers, so each test talks to a machine of its own.
 */
public class IndesitResourceDriverImplTest {

	private static final Date NOW = new Date(1800000000000L);
	private static final ZigbeeEndpoint ENDPOINT = IndesitDeviceProtocolZigbee.getInstance().getEndpoint();

	private final BlockingQueue<WashingMachineState> observations = new LinkedBlockingQueue<WashingMachineState>();
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final ManualTimer timer = new ManualTimer();
	private IndesitResourceDriverImpl driver;

	@Test
	public void activationPublishesIdleAndAsksForTheAddressUntilDeactivated() throws Exception {
		String addr = "00:00:00:00:00:00:01:01";
		activate(addr, false);
		assertEquals(WashingMachineMode.IDLE_OFF, nextMode());
		assertEquals(asList("nwkAddrRequest"), framesTo(addr));
		receive(addr, "state POWER_PROFILE_PROGRAMMED");
		assertEquals(WashingMachineMode.PROGRAM_SELECTED, nextMode());

		driver.doDeactivate(properties);
		receive(addr, "state ENERGY_PHASE_RUNNING");
		assertTrue(observations.isEmpty());
	}

	private void activate(String addr, boolean stubMode) throws Exception {
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
		driver = new IndesitResourceDriverImpl();
		Field timerField = IndesitResourceDriverImpl.class.getDeclaredField("timer");
		timerField.setAccessible(true);
		timerField.set(driver, timer);
		driver.setTimeService(() -> NOW);
		driver.setExecutor(executor);
		driver.setSchedulerService(executor);
		driver.subscribe(observation -> observations.add(observation.getValue()));
		properties.put("resourceId", "washing machine");
		properties.put("addrStr", addr);
		properties.put("stubMode", String.valueOf(stubMode));
		driver.doActivate(properties);
	}

	private WashingMachineState next() throws InterruptedException {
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
			if (frame.startsWith("TX " + addr + " ")) {
				frames.add(frame.substring(("TX " + addr + " ").length()));
			}
		}
		return frames;
	}

	/** Keeps the alive check for the test to run, instead of running it every minute. */
	private static final class ManualTimer extends Timer {
		private TimerTask task;
		private long delay;
		private long period;

		@Override
		public void schedule(TimerTask task, long delay, long period) {
			this.task = task;
			this.delay = delay;
			this.period = period;
		}
	}
}
