/*
 * Attaches the appliance control, power profile, time and appliance identification clusters to a
 * single Zigbee endpoint, and routes incoming power profile events to the controller registered
 * for the sending device. The constructor builds the cluster objects and registers them. If any
 * step fails, it removes them again. Controllers are kept in a map keyed by 64-bit address through
 * addDevice and removeDevice. Each listener callback looks up the sender there and either forwards
 * the event or logs a warning when the address is unknown. The getters hand out the cluster
 * clients so that callers can send commands through the same endpoint.
 */
package nl.garrivan.indesit.resource.driver.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import nl.garrivan.zigbee.RemoteAddress;
import nl.garrivan.zigbee.ZigbeeDevice;
import nl.garrivan.zigbee.ZigbeeEndpoint;
import nl.garrivan.zigbee.exceptions.ZigbeeException;
import nl.garrivan.zigbee.frames.zcl.ZclHeader;
import nl.garrivan.zigbee.profiles.ha.clusters.appliancecontrol.ApplianceControlClusterClient;
import nl.garrivan.zigbee.profiles.ha.clusters.applianceidentification.ApplianceIdentificationClusterClient;
import nl.garrivan.zigbee.profiles.ha.clusters.powerprofile.PowerProfileClusterClient;
import nl.garrivan.zigbee.profiles.ha.clusters.powerprofile.commands.EPowerProfileState;
import nl.garrivan.zigbee.profiles.ha.clusters.powerprofile.commands.PowerProfileNotification;
import nl.garrivan.zigbee.profiles.ha.clusters.time.TimeClusterServer;
import nl.garrivan.zigbee.types.Addr64;

import org.flexiblepower.time.TimeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Handles all incoming messages (commands)
 */
public final class IndesitZigbeeCommListeners {
    private static final Logger LOG = LoggerFactory.getLogger(IndesitZigbeeCommListeners.class);
    
    private ApplianceControlClusterClient applianceControlClusterClient;
    
    private TimeClusterServer timeClusterServer;
    
    private PowerProfileClusterClient powerProfileClusterClient;
    
    private ApplianceIdentificationClusterClient applianceIdClusterClient;
    
    // Map to associate a zigbee address to a IndesitDeviceController
    private final Map<Addr64, IndesitDeviceController> addrDeviceMap = new HashMap<Addr64, IndesitDeviceController>();
    
    // Time service
    private final TimeService timeService;
    
    // Executor service
    private final ExecutorService executor;
    
    /**
     * The one endpoint on which all four clusters live and whose device gets the new-device
     * listener.
     */
    private final ZigbeeEndpoint theEndpoint;
    
    public IndesitZigbeeCommListeners(TimeService timeService, ExecutorService executor, ZigbeeEndpoint theEndpoint) {
        this.timeService = timeService;
        this.executor = executor;
        this.theEndpoint = theEndpoint;
        
        // Runs during construction, so the cluster fields are set before any getter can be called.
        // If setup failed, fields assigned before the failure keep their objects, and later ones
        // stay null.
        reconfigureListeners();
    }
    
    public PowerProfileClusterClient GetPowerProfileClusterClient() {
        return powerProfileClusterClient;
    }
    
    public ApplianceControlClusterClient GetApplianceControlClusterClient() {
        return applianceControlClusterClient;
    }
    
    public ApplianceIdentificationClusterClient GetApplianceIdClusterClient() {
        return applianceIdClusterClient;
    }
    
    /**
     * The first registration for an address wins; a second call for the same address is logged and
     * ignored rather than replacing the controller.
     */
    public void addDevice(Addr64 addr64, IndesitDeviceController deviceController) {
        
        if(!addrDeviceMap.containsKey(addr64)) {
            LOG.debug("Add device: " + addr64);
            addrDeviceMap.put(addr64, deviceController);
        } else {
            LOG.warn("Indesit device [" + addr64 + "] already configured");
        }
    }
    
    public void removeDevice(Addr64 addr64) {
        if(addrDeviceMap.containsKey(addr64)) {
            LOG.debug("Remove device: " + addr64);
            addrDeviceMap.remove(addr64);
        } else {
            LOG.warn("Indesit device [" + addr64 + "] not configured");
        }
    }
    
    /**
     * The power profile client is created with its listener, so incoming power profile events are
     * dispatched from the start. The time server is added as an input cluster, and the three
     * clients are added as output clusters.
     */
    private void reconfigureListeners() {
        try {
            applianceControlClusterClient = new ApplianceControlClusterClient(theEndpoint);
            powerProfileClusterClient = new PowerProfileClusterClient(theEndpoint,
                                                                      new PowerProfileClusterClientListener());
            timeClusterServer = new TimeClusterServer(theEndpoint);
            applianceIdClusterClient = new ApplianceIdentificationClusterClient(theEndpoint);
            
            theEndpoint.getDevice().setListener(new ZigbeeDeviceListener());
            
            theEndpoint.getInputClusters().add(timeClusterServer);
            theEndpoint.getOutputClusters().add(applianceControlClusterClient);
            theEndpoint.getOutputClusters().add(powerProfileClusterClient);
            theEndpoint.getOutputClusters().add(applianceIdClusterClient);
        } catch(Exception e) {
            LOG.error("Failed to start Zigbee listeners", e);
            // Undoes the cluster registration so that a failed setup does not leave some clusters
            // attached to the endpoint.
            stop();
        }
    }
    
    /**
     * Removes all four cluster objects from the endpoint. Exceptions are only logged, so this is
     * always allowed to run after a failed setup.
     */
    private void stop() {
        try {
            
            theEndpoint.getInputClusters().remove(timeClusterServer);
            theEndpoint.getOutputClusters().remove(applianceControlClusterClient);
            theEndpoint.getOutputClusters().remove(powerProfileClusterClient);
            theEndpoint.getOutputClusters().remove(applianceIdClusterClient);
        } catch(Exception e) {
            LOG.warn("Error while stopping Xbee listeners", e);
        }
    }
    
    private IndesitDeviceController lookupDevice(Addr64 addr64) {
        return addrDeviceMap.get(addr64);
    }
    
    /**
     * Reacts to a device joining by asking a configured device for its remote-controllable state
     * through the power profile client. Devices that are not configured are only logged.
     */
    private class ZigbeeDeviceListener implements ZigbeeDevice.Listener {
        
        public void onNewDevice(RemoteAddress remoteAddress) {
            LOG.info("onNewDevice");
            Addr64 addr = remoteAddress.getAddr64();
            IndesitDeviceController device = lookupDevice(addr);
            
            if(device != null) {
                try {
                    powerProfileClusterClient.requestRemoteControllableState(addr);
                } catch(ZigbeeException e) {
                    // Send failures are logged without the exception, and no retry is made here.
                    LOG.warn("Failed to request remote controllable state");
                }
            } else {
                LOG.warn("Indesit device [" + addr + "] new device connected but device not configured");
            }
        }
        
    }
    
    /**
     * Each callback follows the same pattern: it looks up the controller by sender address, calls
     * the matching controller method, and logs a warning if no controller is registered.
     */
    private class PowerProfileClusterClientListener implements PowerProfileClusterClient.Listener {
        
        public void onDeviceRequestedSchedule(Addr64 addr, ZclHeader rxHeader) {
            IndesitDeviceController device = lookupDevice(addr);
            if(device != null) {
                // The received header is passed on so that the controller can tie its schedule
                // reply to this request.
                device.requestSchedule(rxHeader);
            } else {
                LOG.warn("Indesit device [" + addr + "] schedule request received but device not configured");
            }
        }
        
        public void onEnergyRemote(Addr64 addr, boolean remoteControllable) {
            IndesitDeviceController device = lookupDevice(addr);
            if(device != null) {
                device.updateRemoteControllable(remoteControllable);
            } else {
                LOG.warn("Indesit device [" + addr
                         + "] remote controllable state change but device not configured");
            }
        }
        
        public void onSetDurationMinutes(Addr64 addr, int remainingMinutes) {
            IndesitDeviceController device = lookupDevice(addr);
            if(device != null) {
                device.setProgramDuration(remainingMinutes);
            } else {
                LOG.warn("Indesit device [" + addr + "] remaining minutes received but device not configured");
            }
        }
        
        public void onSetPowerProfile(Addr64 addr, PowerProfileNotification powerProfile) {
            IndesitDeviceController device = lookupDevice(addr);
            if(device != null) {
                device.setPowerProfile(powerProfile);
            } else {
                LOG.warn("Indesit device [" + addr + "] power profile received but device not configured");
            }
        }
        
        /**
         * The minutes after value is handed to the controller as the schedule constraint.
         */
        public void onSetScheduleConstrains(Addr64 addr, int minutesAfter) {
            IndesitDeviceController device = lookupDevice(addr);
            if(device != null) {
                device.setScheduleConstraints(minutesAfter);
            } else {
                LOG.warn("Indesit device [" + addr + "] schedule constrains received but device not configured");
            }
        }
        
        public void onUpdatePowerProfileState(Addr64 addr, EPowerProfileState state) {
            IndesitDeviceController device = lookupDevice(addr);
            if(device != null) {
                device.updatePowerProfileState(state);
            } else {
                LOG.warn("Indesit device [" + addr + "] power profile state change but device not configured");
            }
        }
    }
    
}
