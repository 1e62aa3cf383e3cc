package nl.garrivan.indesit.resource.driver.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.measure.Measure;
import javax.measure.unit.NonSI;

import nl.garrivan.indesit.device.protocol.zigbee.IndesitDeviceProtocolZigbee;
import nl.garrivan.indesit.resource.api.IndesitResourceControlParameters;
import nl.garrivan.indesit.resource.api.IndesitResourceDriver;
import nl.garrivan.indesit.resource.api.WashingMachineMode;
import nl.garrivan.indesit.resource.api.WashingMachineState;
import nl.garrivan.zigbee.ZigbeeEndpoint;
import nl.garrivan.zigbee.profiles.ha.clusters.applianceidentification.ApplianceIdentificationClusterClient;
import nl.garrivan.zigbee.profiles.ha.clusters.powerprofile.PowerProfileClusterClient;
import nl.garrivan.zigbee.types.Addr64;

import org.apache.commons.lang.time.DateUtils;
import org.flexiblepower.observation.Observation;
import org.flexiblepower.observation.ext.ObservationProviderRegistrationHelper;
import org.flexiblepower.rai.values.EnergyProfile;
import org.flexiblepower.ral.ResourceDriver;
import org.flexiblepower.ral.ext.AbstractResourceDriver;
import org.flexiblepower.time.TimeService;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory component: one driver instance and one device controller per configuration.
 */
@Component(immediate = true, designateFactory=IndesitResourceDriverImpl.Config.class, provide = ResourceDriver.class)
public class IndesitResourceDriverImpl extends AbstractResourceDriver<WashingMachineState, IndesitResourceControlParameters>  implements
IndesitResourceDriver, Runnable {
	static Logger log = LoggerFactory.getLogger(IndesitResourceDriverImpl.class);
	/**
	 * Value is in seconds.
	 */
	private static int STUB_MODE_SCHEDULE_TIME = 2; // schedule delay in seconds in stub mode
	int i = 0;
	private Timer timer = new Timer("IndesitResourceDriverImpl");
	// Configuration & Services
	private Config config;
	private TimeService timeService;
	private ScheduledExecutorService executorService;
	// Global zigbee network information
	private Addr64 currentAddr64; // address of the currently used SED
	private ZigbeeEndpoint theEndpoint; // currently used zigbee endpoint
	private IndesitZigbeeCommListeners commListeners;
	private PowerProfileClusterClient powerProfileClusterClient; // power profile request client
	private ApplianceIdentificationClusterClient applianceIdClusterClient; // appliance id request
	private IndesitDeviceController deviceController;
	private WashingMachineState resourceState; // last published schedule request state
	private ScheduledFuture<?> scheduledFuture;
	private ServiceRegistration<?> observationProviderRegistration;
	private ScheduledExecutorService schedulerService;
	private IndesitResourceControlParameters controlParameters; // last control parameters, stub mode only

	/**
	 * Activate the indesit resource
	 * @param properties
	 */
	@Activate
	public void doActivate(Map<String, Object> properties) {
		log.info("doActivate");
		try {
			config = Configurable.createConfigurable(Config.class, properties);
			// In stub mode no Zigbee objects or device controller are created; doModified()
			// creates them when the configuration leaves stub mode.
			if (config.stubMode()) {
				executorService.schedule(this, STUB_MODE_SCHEDULE_TIME, TimeUnit.SECONDS);
			} else {
				// Create device controller
				currentAddr64 = new Addr64(config.addrStr());
				IndesitDeviceProtocolZigbee deviceProtocol = IndesitDeviceProtocolZigbee.getInstance();
				theEndpoint = deviceProtocol.getEndpoint();
				commListeners = new IndesitZigbeeCommListeners(timeService, executorService,
						theEndpoint);
				powerProfileClusterClient = commListeners.GetPowerProfileClusterClient();
				applianceIdClusterClient = commListeners.GetApplianceIdClusterClient();
				// The endpoint and both cluster clients created here are reused by doModified()
				// for each new address.
				deviceController = new IndesitDeviceController(currentAddr64, timer, timeService, executorService,
						theEndpoint, powerProfileClusterClient, applianceIdClusterClient, this);
				deviceController.start();
				commListeners.addDevice(currentAddr64, deviceController);
			}
		} catch (Exception e) {
			log.error("doActivate failed: " + e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException("doActivate failed", e);
		}
		// The observation provider is registered in both stub and Zigbee mode.
		String applianceId = config.resourceId();
		// register a new observation provider with the service registry
		this.observationProviderRegistration = new ObservationProviderRegistrationHelper(this)
				.observationType(WashingMachineState.class).observationOf(applianceId).observedBy(applianceId)
				.register();
		// run() is scheduled every 5 s, starting immediately.
		scheduledFuture = schedulerService.scheduleAtFixedRate(this, 0, 5, TimeUnit.SECONDS);
	}
	
	@Reference
	public void setSchedulerService(ScheduledExecutorService schedulerService) {
		this.schedulerService = schedulerService;
	}

	/**
	 * Method called if the configuration changes; replaces the device controller
	 */
	@Modified
	public void doModified(Map<String, Object> properties) {
		log.info("doModified");
		try {
			config = Configurable.createConfigurable(Config.class, properties);
			if (config.stubMode()) {
				executorService.schedule(this, STUB_MODE_SCHEDULE_TIME, TimeUnit.SECONDS);
			} else {
				// The new address is parsed before the old controller is stopped and unregistered.
				// The listeners then route only to the new controller.
				Addr64 newAddr64 = new Addr64(config.addrStr());
				if (commListeners == null) {
					// activated in stub mode
					theEndpoint = IndesitDeviceProtocolZigbee.getInstance().getEndpoint();
					commListeners = new IndesitZigbeeCommListeners(timeService, executorService, theEndpoint);
					powerProfileClusterClient = commListeners.GetPowerProfileClusterClient();
					applianceIdClusterClient = commListeners.GetApplianceIdClusterClient();
				} else {
					deviceController.stop();
					commListeners.removeDevice(currentAddr64);
				}
				currentAddr64 = newAddr64;
				deviceController = new IndesitDeviceController(currentAddr64, timer, timeService, executorService,
						theEndpoint, powerProfileClusterClient, applianceIdClusterClient, this);
				deviceController.start();
				commListeners.addDevice(currentAddr64, deviceController);
			}
		} catch (Exception e) {
			log.error("doModified failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Method called when bundle is unplugged
	 */
	@Deactivate
	public void doDeactivate(Map<String, Object> properties) {
		log.info("doDeactivate");
		scheduledFuture.cancel(false);
		observationProviderRegistration.unregister();
		timer.cancel();
		// Stub mode is read from the properties passed at deactivation, not from the stored
		// config.
		config = Configurable.createConfigurable(Config.class, properties);
		if (!config.stubMode()) {
			deviceController.stop();
			commListeners.removeDevice(currentAddr64);
		}
	}

	/**
	 * Set the TimeService to use as clock
	 * @param timeService
	 */
	@Reference
	public void setTimeService(TimeService timeService) {
		log.info("setTimeService");
		this.timeService = timeService;
	}

	/**
	 * Set the scheduled executor
	 * @param executor
	 */
	@Reference
	public void setExecutor(ScheduledExecutorService executor) {
		log.info("setExecutor");
		this.executorService = executor;
	}

	/**
	 * Send control parameters from user to device
	 * @param resourceControlParameters
	 */
	@Override
	public void setControlParameters(
			IndesitResourceControlParameters resourceControlParameters) {
		String startTimeStr = String.format("startTime=%tF %<tT", resourceControlParameters.getStartTime());
		log.info(String.format("setControlParameters: %s", startTimeStr));
		if (config.stubMode()) {
			controlParameters = resourceControlParameters;
			executorService.schedule(this, STUB_MODE_SCHEDULE_TIME, TimeUnit.SECONDS);
		} else {
			/*
			 * Either start now or start at the requested start time
			 */
			if (resourceControlParameters.getStartNow()) {
				// Delay 0 asks the device to start immediately.
				deviceController.sendSchedule(0);
			} else {
				/* Compute delta by taking the start of interval */
				long startDelayMs = resourceControlParameters.getStartTime().getTime()
						- resourceState.getStartTime().getTime();
				// Integer division truncates. 11:30 against 10:00 gives 5 400 000 ms, which is 90
				// min. A gap of 59 s gives 0, and a start before the window gives a negative
				// delay.
				long startDelayMin = startDelayMs / 1000 / 60;
				deviceController.sendSchedule((int) startDelayMin);
			}
		}
	}
	
	public void publishResourceState(Date date, WashingMachineState resourceState) {
		String modeStr = String.format("mode=%s", resourceState.getCurrentMode().toString());
		if (resourceState.getCurrentMode() == WashingMachineMode.SCHEDULE_REQUEST) {
			modeStr = modeStr.concat(String.format(" startTime=%tF %<tT",  resourceState.getStartTime()));
			modeStr = modeStr.concat(String.format(" endTime=%tF %<tT",  resourceState.getEndTime()));
		}
		log.info(String.format("publishResourceState: %s", modeStr));
		// store state for use in setControlParameters
		if (resourceState.getCurrentMode() == WashingMachineMode.SCHEDULE_REQUEST) {
			this.resourceState = resourceState;
		}
		Observation<WashingMachineState> observation = new Observation<WashingMachineState>(date, resourceState);
		publish(observation);		
	}

	private EnergyProfile createTestEnergyProfile() {
		// heating, washing and spinning phases of a washing program
		EnergyProfile energyProfile = EnergyProfile.create()
				.add(Measure.valueOf(30, NonSI.MINUTE), Measure.valueOf(1.5, NonSI.KWH))
				.add(Measure.valueOf(60, NonSI.MINUTE), Measure.valueOf(0.2, NonSI.KWH))
				.add(Measure.valueOf(15, NonSI.MINUTE), Measure.valueOf(0.3, NonSI.KWH)).build();
		return energyProfile;
	}
	
	/**
	 * In stub mode, publishes the simulated machine: a schedule request until control parameters
	 * arrive, then running or waiting to start at the requested time. In Zigbee mode the device
	 * controller publishes.
	 */
	@Override
	public void run() {
		if (config.stubMode()) {
			Date now = timeService.getTime();
			IndesitState state = new IndesitState();
			if (controlParameters == null) {
				state.setCurrentMode(WashingMachineMode.SCHEDULE_REQUEST);
				state.setStartTime(now);
				state.setEndTime(DateUtils.addHours(now, 4));
				state.setEnergyProfile(createTestEnergyProfile());
			} else if (controlParameters.getStartNow()) {
				state.setCurrentMode(WashingMachineMode.RUNNING);
			} else {
				state.setCurrentMode(WashingMachineMode.WAITING_TO_START);
				state.setStartTime(controlParameters.getStartTime());
			}
			publishResourceState(now, state);
		}
	}

	/**
	 * Configuration annotation for the resource driver.
	 *
	 */
	@Meta.OCD(description = "Indesit Resource Driver")
	public interface Config {
		@Meta.AD(deflt = "Indesit washing machine", description = "Appliance identification")
		String resourceId();

		/**
		 * Parsed into an Addr64 on activation and on every configuration change.
		 */
		@Meta.AD(deflt = "30:DE:86:00:00:50:00:DE", description = "Address for Zigbee communication")
		String addrStr();

		@Meta.AD(deflt = "false", description = "Stub mode Indesit Resource Driver")
		boolean stubMode();
	}
}
