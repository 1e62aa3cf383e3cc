package nl.garrivan.indesit.resource.api;

import java.util.Date;

import org.flexiblepower.ral.ResourceControlParameters;

/**
 * Resource control parameters for the Indesit asset.
 * 
 */
public interface IndesitResourceControlParameters extends ResourceControlParameters {

    /**
     * Parameter to set the start time.
     * 
     * @return The controlled start time.
     */
    Date getStartTime();

    /**
     * Parameter to set if the wash should start now.
     * 
     * @return if the wash should start now.
     */
    Boolean getStartNow();

    /**
     * Set the controlled parameter for start now.
     * 
     * @param startNow
     *            start now.
     */
    void setStartNow(Boolean startNow);

}
