/* Stand-in for the host framework's API: only what the driver uses, plus subscribe. */
package org.flexiblepower.ral.ext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.flexiblepower.observation.Observation;
import org.flexiblepower.ral.ResourceControlParameters;
import org.flexiblepower.ral.ResourceDriver;
import org.flexiblepower.ral.ResourceState;

/**
 * Base of a resource driver: hands each published observation to the subscribed consumers.
 */
public abstract class AbstractResourceDriver<RS extends ResourceState, RCP extends ResourceControlParameters>
        implements ResourceDriver<RS, RCP> {

    private final List<Consumer<? super Observation<? extends RS>>> subscribers = new CopyOnWriteArrayList<>();

    public void subscribe(Consumer<? super Observation<? extends RS>> subscriber) {
        subscribers.add(subscriber);
    }

    protected void publish(Observation<? extends RS> observation) {
        for (Consumer<? super Observation<? extends RS>> subscriber : subscribers) {
            subscriber.accept(observation);
        }
    }
}
