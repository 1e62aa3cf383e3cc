/*
 * Holds what is needed to answer a device's schedule request: the program duration, the power
 * profile, the allowed margin and the ZCL header of the request. It derives the latest allowed end
 * and start times once, in the constructor. Equality and hashing use the request's sequence number
 * together with duration, margin and profile phases, so two tokens built from the same request
 * data compare equal.
 */
package nl.garrivan.indesit.resource.driver.impl;

import java.util.Date;

import nl.garrivan.zigbee.frames.zcl.ZclHeader;
import nl.garrivan.zigbee.profiles.ha.clusters.powerprofile.commands.PowerProfileNotification;

import org.apache.commons.lang.time.DateUtils;

/**
 * Immutable once built; the latest start and end are fixed at construction from the start time
 * passed in.
 */
public class IndesitScheduleToken {
    
    // amount in minutes the device needs to operate
    private final int programDurationMin;
    
    private final PowerProfileNotification powerProfile;
    
    /**
     * Minutes after the program start within which the program must have finished; used to derive
     * latestEnd.
     */
    private final int scheduleMarginMin;
    
    /**
     * Header of the incoming request; only its sequence number takes part in equals and hashCode.
     */
    private final ZclHeader requestHeader;
    
    private final Date latestStart;
    
    private final Date latestEnd;
    
    public IndesitScheduleToken(Date programStart, int durationMin, PowerProfileNotification profile,
                                int marginMin, ZclHeader header) {
        super();
        this.programDurationMin = durationMin;
        this.powerProfile = profile;
        this.scheduleMarginMin = marginMin;
        this.requestHeader = header;
        // The end is the last minute inside the margin. For example, with start 10:00, margin 60
        // and duration 45, latestEnd is 10:59 and latestStart is 10:14.
        this.latestEnd = DateUtils.addMinutes(programStart, marginMin - 1);
        this.latestStart = DateUtils.addMinutes(this.latestEnd, -1 * durationMin);
    }
    
    public Date getLatestStart() {
        return this.latestStart;
    }
    
    public Date getLatestEnd() {
        return this.latestEnd;
    }
    
    public int getProgramDurationMinutes() {
        return this.programDurationMin;
    }
    
    public ZclHeader getRequestHeader() {
        return this.requestHeader;
    }
    
    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof IndesitScheduleToken)) {
            return false;
        }
        
        IndesitScheduleToken o = (IndesitScheduleToken) other;
        // The derived dates are left out; they follow from the program start, which is not stored.
        return programDurationMin == o.programDurationMin
                && scheduleMarginMin == o.scheduleMarginMin
                && !isPowerProfileDifferent(this.powerProfile, o.powerProfile)
                && this.requestHeader.getSequenceNumber() == o.requestHeader.getSequenceNumber();
    }
    
    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal tokens hash alike; duration 45,
        // margin 60 and sequence 3 give (45*37+60)*37+3 = 63828.
        return ((programDurationMin * 37 + scheduleMarginMin) * 37 + requestHeader.getSequenceNumber());
    }
    
    /**
     * Two profiles differ if they have a different number of phases or if any phase at the same
     * index differs in energy or expected duration. Other phase fields are not compared.
     */
    private static boolean isPowerProfileDifferent(PowerProfileNotification powerProfile1,
                                                   PowerProfileNotification powerProfile2) {
        final int num1 = powerProfile1.getPhases().size();
        final int num2 = powerProfile2.getPhases().size();
        
        if(num1 != num2) {
            return true;
        }
        
        for(int i = 0; i < num1; i++) {
            PowerProfileNotification.Phase phase1 = powerProfile1.getPhases().get(i);
            PowerProfileNotification.Phase phase2 = powerProfile2.getPhases().get(i);
            
            if(phase1.getEnergy() != phase2.getEnergy()
               || phase1.getExpectedDurationMin() != phase2.getExpectedDurationMin()) {
                return true;
            }
        }
        
        return false;
    }
}
