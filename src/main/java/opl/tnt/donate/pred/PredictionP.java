/*
 * Carries one arrival or departure prediction as plain fields and derives two display strings from
 * them. getClockTime() renders the epoch-millisecond string as a Toronto clock time with lowercase
 * am/pm wrapped in HTML small tags. getRunNumber() returns the part of the block after its
 * underscore. Both fall back to a placeholder instead of throwing.
 */
package opl.tnt.donate.pred;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PredictionP {
    /**
     * Milliseconds since the epoch, held as text; getClockTime() parses it, so an empty or
     * non-numeric value yields "?".
     */
    private String  epochTime       = "";
    private int     seconds         = 0;
    private int     minutes         = 0;
    boolean         isDeparture     = false;
    private String  dirTag          = "";
    private String  vehicle         = "";
    private String  block          = "";

    public PredictionP copy() {
        PredictionP p = new PredictionP();
        p.epochTime = epochTime;
        p.seconds = seconds;
        p.minutes = minutes;
        p.isDeparture = isDeparture;
        p.dirTag = dirTag;
        p.vehicle = vehicle;
        p.block = block;
        return p;
    }

    public void setEpochTime(String epochTime) {
        this.epochTime = epochTime;
    }

    public String getEpochTime() {
        return epochTime;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setDirTag(String dirTag) {
        this.dirTag = dirTag;
    }

    public String getDirTag() {
        return dirTag;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public String getVehicle() {
        return vehicle;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getMinutes() {
        return minutes;
    }

    public String getClockTime() {
        try {
            Date date   = new Date(Long.parseLong(this.epochTime));
            DateFormat format = new SimpleDateFormat("h:mm aa");
            // Set timezone to avoid using current zone info.
            format.setTimeZone(TimeZone.getTimeZone("America/Toronto"));
            // For example a formatted "2:05 PM" becomes "2:05 <small>pm</small>"; a parse or
            // format failure lands in the catch instead.
            return format.format(date).replace("AM", "<small>am</small>").
                replace("PM", "<small>pm</small>");
        } catch (Exception e) {
            return "?";
        }
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public String getBlock() {
        return block;
    }

    public String getRunNumber() {
        // block="5027_1010" : runNumber == 1010
        try {
            return this.block.split("_")[1];
        } catch (Exception e) {
            // With no underscore, split() yields a single element, so index 1 throws and the whole
            // block is returned; a null block throws on split() first and gives "N/A".
            return block == null ? "N/A" : block;
        }
    }
}
