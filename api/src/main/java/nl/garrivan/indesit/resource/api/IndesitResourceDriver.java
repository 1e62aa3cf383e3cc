package nl.garrivan.indesit.resource.api;

import org.flexiblepower.ral.ResourceDriver;

/**
 * The basic resource driver for the indesit assets.
 * 
 */
public interface IndesitResourceDriver extends
        ResourceDriver<WashingMachineState, IndesitResourceControlParameters> {

}
