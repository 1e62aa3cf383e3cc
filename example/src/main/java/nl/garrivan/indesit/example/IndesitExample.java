/*
 * Runs one washing machine driver from the console. The key=value argument words become the
 * configuration map, which is kept for the whole run: later "modified" lines update it, and the
 * same map goes to doDeactivate at the end. One single-thread scheduled executor fills both of the
 * driver's executor roles. The subscriber prints each observation on one line. Time service,
 * executors and subscriber are all set before doActivate. Lines that are not commands go to the
 * shared Zigbee endpoint, so typed lines act as frames from the machine.
 */
package nl.garrivan.indesit.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import nl.garrivan.indesit.device.protocol.zigbee.IndesitDeviceProtocolZigbee;
import nl.garrivan.indesit.resource.api.IndesitResourceControlParameters;
import nl.garrivan.indesit.resource.api.WashingMachineState;
import nl.garrivan.indesit.resource.driver.impl.IndesitResourceDriverImpl;

import org.flexiblepower.time.TimeService;

/**
 * Does the host framework's part for one driver: configures it from key=value arguments, gives it
 * the system clock and one scheduled executor, prints each observation, activates it, then takes
 * commands from standard input: "start now", "start HH:mm", "modified key=value ...", "quit", and
 * any other line as an incoming frame for the radio.
 */
public final class IndesitExample {

	public static void main(String[] args) throws IOException {
		Map<String, Object> properties = new HashMap<String, Object>();
		putProperties(properties, args);
		// Its thread is not a daemon, so the JVM would not end on its own; the System.exit calls
		// at the end and on failed activation stop it.
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
		IndesitResourceDriverImpl driver = new IndesitResourceDriverImpl();
		// Wall-clock time, read on each call; the test gives a fixed moment instead, so its
		// expected windows can be computed.
		driver.setTimeService(new TimeService() {
			@Override
			public Date getTime() {
				return new Date();
			}
		});
		driver.setExecutor(executor);
		driver.setSchedulerService(executor);
		driver.subscribe(observation -> {
			WashingMachineState state = observation.getValue();
			// %tF %<tT prints date and time from the one argument, since < reuses it; minute()
			// shows start and end to the minute, or "-" when null.
			System.out.println(String.format("%tF %<tT %s start=%s end=%s profile=%s", observation.getObservedAt(),
					state.getCurrentMode(), minute(state.getStartTime()), minute(state.getEndTime()),
					state.getEnergyProfile()));
		});
		// Only an IllegalStateException is caught here, and only its cause is printed before
		// exiting with status 1; other exceptions leave main.
		try {
			driver.doActivate(properties);
		} catch (IllegalStateException e) {
			System.out.println("? " + e.getCause());
			System.exit(1);
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The loop ends at end of input or at a line that reads quit after trimming, and
		// deactivation follows in both cases.
		for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
			String[] words = line.trim().split("\\s+");
			try {
				// A blank line trims to "", which splits into one empty word, so it is skipped
				// rather than sent on as a frame.
				if (words[0].isEmpty()) {
					continue;
				} else if (words[0].equals("start") && words.length == 2) {
					// "start now" gives a null time with startNow true. "start 07:30" gives today
					// at 07:30 in the system zone, even if that time has passed, with startNow
					// false. A bad time throws DateTimeParseException, which the catch below
					// prints.
					Date startTime = words[1].equals("now") ? null : Date.from(LocalDate.now()
							.atTime(LocalTime.parse(words[1])).atZone(ZoneId.systemDefault()).toInstant());
					driver.setControlParameters(new ControlParameters(startTime, startTime == null));
				} else if (words[0].equals("modified")) {
					// The word "modified" has no '=' and is skipped. New values overwrite old
					// ones, but keys are never removed.
					putProperties(properties, words);
					driver.doModified(properties);
				} else {
					// For example, "00:00:00:00:00:00:01:01 state ENERGY_PHASE_RUNNING" arrives as
					// that machine's state. The untrimmed line is passed on because receive trims
					// it itself.
					IndesitDeviceProtocolZigbee.getInstance().getEndpoint().receive(line);
				}
			} catch (RuntimeException e) {
				// Catching here keeps the loop going after a bad time, a malformed frame or an
				// unknown one.
				System.out.println("? " + e);
			}
		}
		driver.doDeactivate(properties);
		System.exit(0);
	}

	private static String minute(Date date) {
		// %tR is hours and minutes, e.g. "2027-01-15 07:30".
		return date == null ? "-" : String.format("%tF %<tR", date);
	}

	private static void putProperties(Map<String, Object> properties, String[] words) {
		for (String word : words) {
			// eq > 0 needs a non-empty key, so "=x" and words without '=' are ignored. Only the
			// first '=' splits, so "a=b=c" stores a with the value "b=c".
			int eq = word.indexOf('=');
			if (eq > 0) {
				properties.put(word.substring(0, eq), word.substring(eq + 1));
			}
		}
	}

	/**
	 * What the energy app hands to the driver: start now, or start at a time.
	 */
	private static final class ControlParameters implements IndesitResourceControlParameters {
		private final Date startTime;
		/**
		 * Not final, because setStartNow may change it after construction.
		 */
		private Boolean startNow;

		ControlParameters(Date startTime, Boolean startNow) {
			this.startTime = startTime;
			this.startNow = startNow;
		}

		@Override
		public Date getStartTime() {
			return startTime;
		}

		@Override
		public Boolean getStartNow() {
			return startNow;
		}

		@Override
		public void setStartNow(Boolean startNow) {
			this.startNow = startNow;
		}
	}
}
