package de.dalvitor.securitynews.dto.observer;

/**
 * DTO class for jobs retrieved from the observer interface.
 */
public class ObserverJobDTO {
    public int jobId;
    public int jobType;
    public String objectId;
    /**
     * In toString, 0 prints as N/A, 1 as a client, and any other value as a group.
     */
    public int objectType;

    /**
     * String representation of this class.
     * @return String representation of this class.
     */
    @Override
    public String toString() {
        return "" +
                "jobId: " + this.jobId + " - " +
                "jobType: " + this.jobType + " - " +
                "objectId: " + this.objectId + " - " +
                "objectType: " + ((this.objectType == 0) ? "N/A" : (this.objectType == 1) ? "Client." : "Gruppe.");
    }
}
