/* Stand-in for the host framework's API: only what the driver uses. */
package org.flexiblepower.ral;

/**
 * Parameters with which an energy app controls a resource.
 */
public interface ResourceControlParameters {
}
