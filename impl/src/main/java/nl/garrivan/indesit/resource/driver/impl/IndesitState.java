/*
 * Mutable holder for a washing machine's reported status, exposed through the WashingMachineState
 * interface. Its setters record the connection flag, mode, program, start and end times and the
 * energy profile one by one. Its getters return whatever was last set, or null or false before any
 * set.
 */
package nl.garrivan.indesit.resource.driver.impl;

import java.util.Date;

import nl.garrivan.indesit.resource.api.WashingMachineMode;
import nl.garrivan.indesit.resource.api.WashingMachineState;

import org.flexiblepower.rai.values.EnergyProfile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields have no defaults, so callers must handle null mode, program, times and profile until
 * they are set.
 */
public class IndesitState implements WashingMachineState {
    
    static Logger log = LoggerFactory.getLogger(IndesitState.class);
    
    private boolean isConnected;
    
    private WashingMachineMode mode;
    
    private String program;
    
    private Date startTime;
    
    private Date endTime;
    
    private EnergyProfile energyProfile;
    
    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }
    
    public void setCurrentMode(WashingMachineMode mode) {
        this.mode = mode;
    }
    
    public void setProgram(String program) {
        this.program = program;
    }
    
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
    
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
        
    }
    
    public void setEnergyProfile(EnergyProfile energyProfile) {
        this.energyProfile = energyProfile;
    }
    
    public boolean isConnected() {
        return isConnected;
    }
    
    @Override
    public WashingMachineMode getCurrentMode() {
        return mode;
    }
    
    public String getProgram() {
        return program;
    }
    
    @Override
    public Date getStartTime() {
        return startTime;
    }
    
    @Override
    public Date getEndTime() {
        return endTime;
    }
    
    public EnergyProfile getEnergyProfile() {
        return energyProfile;
    }
    
    @Override
    public String toString() {
        // Reports only the connection flag and mode; the program, times and energy profile are
        // left out of the text.
        return "ResourceState [isConnected=" + isConnected + ", state=" + mode + "]";
    }
}
