/* Stand-in for the host framework's API: only what the driver uses. */
package org.flexiblepower.time;

import java.util.Date;

/**
 * The clock that the host framework hands to its components.
 */
public interface TimeService {

    Date getTime();
}
