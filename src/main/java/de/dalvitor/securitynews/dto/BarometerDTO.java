/*
 * Holds one barometer entry as public fields. It is Serializable and sorts by its enabled value.
 */
package de.dalvitor.securitynews.dto;

import java.io.Serializable;

public class BarometerDTO implements Serializable, Comparable<BarometerDTO> {

    public int barometerID;
    public String name;
    public int tstamp;
    public int previousTimestamp;
    public String infoLink;
    public int risklevel;
    public int enabled;
    public int timeout_override;
    public int timed_out;
    public int trend;
    public int levels;
    public String shortName;
    public int catID;
    public String home;


    /**
     * Sorts by enabled, highest first. For this = 1 and another = 0, (1 - 0) * -1 gives -1, so the
     * enabled entry comes first.
     */
    public int compareTo(BarometerDTO another) {
        int result = enabled - another.enabled;
        return result * -1;
    }


}
