package nl.garrivan.indesit.resource.driver.impl;

import java.util.TimerTask;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A timer task base class that guarantees that Runtime Exceptions, and Exceptions do not kill the timer.
 *
 */
public abstract class RobustTimerTask extends TimerTask {
    
    private final Logger log = LoggerFactory.getLogger(RobustTimerTask.class);
    private final StopWatch stopWatch = new StopWatch();
    private final String tag;
    
    public RobustTimerTask(String tag) {
        this.tag = tag;
    }
    
    /**
     * Declared final so subclasses cannot skip the catch. An Exception escaping a java.util.Timer
     * task would end the timer thread, while Errors still propagate.
     */
    @Override
    public final void run() {
        try {
            log.trace(String.format("[%s] start run", this.tag));
            this.stopWatch.reset();
            this.stopWatch.start();
            this.doRun();
            this.stopWatch.stop();
            // Dividing by 1E6 gives the millisecond figure, so 2,500,000 becomes 2.500000ms. If
            // doRun throws, the watch is left running until the next reset.
            log.trace(String.format("[%s] finished run, it took: %3.6fms", this.tag,
                                    this.stopWatch.getNanoTime() / 1E6));
        } catch(Exception e) {
            log.warn("Caught exception that would have killed this timer task: ", e);
        }
    }
    
    /** implement this in subclass, it will be the actual run() */
    public abstract void doRun();
    
}
