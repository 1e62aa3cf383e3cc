/* Stand-in for the Zigbee library: only what the driver uses. Incoming frames reach the listener;
 * commands go out through the radio stand-in. */
package nl.garrivan.zigbee.profiles.ha.clusters.powerprofile;

import java.util.ArrayList;
import java.util.List;

import nl.garrivan.zigbee.ZigbeeCluster;
import nl.garrivan.zigbee.ZigbeeEndpoint;
import nl.garrivan.zigbee.exceptions.ZigbeeException;
import nl.garrivan.zigbee.frames.zcl.ZclHeader;
import nl.garrivan.zigbee.profiles.ha.clusters.powerprofile.commands.EPowerProfileState;
import nl.garrivan.zigbee.profiles.ha.clusters.powerprofile.commands.PowerProfileNotification;
import nl.garrivan.zigbee.types.Addr64;

/**
 * Client of the power profile cluster of remote appliances.
 */
public class PowerProfileClusterClient extends ZigbeeCluster {

    /**
     * Told of what the appliances report.
     */
    public interface Listener {
        void onDeviceRequestedSchedule(Addr64 addr, ZclHeader rxHeader);

        void onEnergyRemote(Addr64 addr, boolean remoteControllable);

        void onSetDurationMinutes(Addr64 addr, int remainingMinutes);

        void onSetPowerProfile(Addr64 addr, PowerProfileNotification powerProfile);

        void onSetScheduleConstrains(Addr64 addr, int minutesAfter);

        void onUpdatePowerProfileState(Addr64 addr, EPowerProfileState state);
    }

    private final Listener listener;

    public PowerProfileClusterClient(ZigbeeEndpoint endpoint, Listener listener) {
        super(endpoint);
        this.listener = listener;
    }

    public void requestRemoteControllableState(Addr64 addr64) throws ZigbeeException {
        send(addr64, "requestRemoteControllableState");
    }

    /** Answers a schedule request: start after delayMin minutes; the header is that of the request, if any. */
    public void sendSchedule(Addr64 addr64, int delayMin, ZclHeader requestHeader) throws ZigbeeException {
        send(addr64, "schedule " + delayMin + " "
                + (requestHeader == null ? "none" : String.valueOf(requestHeader.getSequenceNumber())));
    }

    @Override
    protected boolean receive(Addr64 addr, String message, String[] args) {
        switch (message) {
        case "remote":
            listener.onEnergyRemote(addr, Boolean.parseBoolean(args[0]));
            return true;
        case "state":
            listener.onUpdatePowerProfileState(addr, EPowerProfileState.valueOf(args[0]));
            return true;
        case "duration":
            listener.onSetDurationMinutes(addr, Integer.parseInt(args[0]));
            return true;
        case "profile":
            List<PowerProfileNotification.Phase> phases = new ArrayList<PowerProfileNotification.Phase>();
            for (String phase : args) {
                String[] energyAndDuration = phase.split("/");
                phases.add(new PowerProfileNotification.Phase(Integer.parseInt(energyAndDuration[0]),
                        Integer.parseInt(energyAndDuration[1])));
            }
            listener.onSetPowerProfile(addr, new PowerProfileNotification(phases));
            return true;
        case "constraints":
            listener.onSetScheduleConstrains(addr, Integer.parseInt(args[0]));
            return true;
        case "request":
            listener.onDeviceRequestedSchedule(addr, new ZclHeader(Integer.parseInt(args[0])));
            return true;
        default:
            return false;
        }
    }
}
