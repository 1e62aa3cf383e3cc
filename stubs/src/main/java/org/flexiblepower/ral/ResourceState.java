/* Stand-in for the host framework's API: only what the driver uses. */
package org.flexiblepower.ral;

/**
 * State of a resource, as published by its driver.
 */
public interface ResourceState {
}
