/* Stand-in for the host framework's API: only what the driver uses. */
package org.flexiblepower.ral;

/**
 * A driver that publishes states of type RS and takes control parameters of type RCP.
 */
public interface ResourceDriver<RS extends ResourceState, RCP extends ResourceControlParameters> {

    void setControlParameters(RCP resourceControlParameters);
}
