/* Stand-in for the host framework's API: there is no OSGi service registry here, so register()
 * and unregister() only log. */
package org.flexiblepower.observation.ext;

import java.util.Dictionary;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the properties under which an observation provider is registered.
 */
public class ObservationProviderRegistrationHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ObservationProviderRegistrationHelper.class);

    private final Object provider;
    private Class<?> observationType;
    private String observationOf;
    private String observedBy;

    public ObservationProviderRegistrationHelper(Object provider) {
        this.provider = provider;
    }

    public ObservationProviderRegistrationHelper observationType(Class<?> type) {
        this.observationType = type;
        return this;
    }

    public ObservationProviderRegistrationHelper observationOf(String observationOf) {
        this.observationOf = observationOf;
        return this;
    }

    public ObservationProviderRegistrationHelper observedBy(String observedBy) {
        this.observedBy = observedBy;
        return this;
    }

    public ServiceRegistration<?> register() {
        LOG.info("Observation provider " + provider.getClass().getName() + ": type=" + observationType.getName()
                + ", of=" + observationOf + ", by=" + observedBy);
        return new ServiceRegistration<Object>() {
            @Override
            public ServiceReference<Object> getReference() {
                // Throws, whereas OSGi returns the registered service's ServiceReference.
                throw new UnsupportedOperationException("no service registry");
            }

            @Override
            public void setProperties(Dictionary<String, ?> properties) {
                // Throws, whereas OSGi replaces the registered service's properties.
                throw new UnsupportedOperationException("no service registry");
            }

            @Override
            public void unregister() {
                // Only logs, whereas OSGi removes the service from the registry.
                LOG.info("Observation provider " + provider.getClass().getName() + " unregistered");
            }
        };
    }
}
