package nl.garrivan.indesit.resource.api;

import java.util.Date;

import org.flexiblepower.rai.values.EnergyProfile;
import org.flexiblepower.ral.ResourceState;

/**
 * State type of IndesitResourceDriver, which pairs it with IndesitResourceControlParameters; it
 * carries the current mode plus the program, times and energy profile of the loaded program.
 */
public interface WashingMachineState extends ResourceState {

    /**
     * Method to retrieve current mode of resource
     * 
     * @return currentMode
     */
    WashingMachineMode getCurrentMode();

    /**
     * Get the selected program to run
     * 
     * @return program
     */
    String getProgram();

    /**
     * Get the date the current program will start.
     * 
     * @return the start time.
     */
    Date getStartTime();

    /**
     * Get the date the current program will end this is the maximum end time.
     * 
     * @return the end time.
     */
    Date getEndTime();

    /**
     * Get the expected energy profile of the currently loaded program
     * 
     * @return expected energy profile
     */
    EnergyProfile getEnergyProfile();

}
