/*
 * Holds one product with its open and closed vulnerability counts keyed by name. It is
 * Serializable and prints both maps for logging.
 */
package de.dalvitor.securitynews.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class ProduktDTO implements Serializable {
	public String produktName;
	public HashMap<String, Integer> closedVulnerabilities;
	public HashMap<String, Integer> openVulnerabilities;
	public String bsi;
	
	/**
	 * Creates both maps empty, so the toString helpers never iterate over null.
	 */
	public ProduktDTO() {
		this.closedVulnerabilities = new HashMap<String, Integer>();
		this.openVulnerabilities = new HashMap<String, Integer>();
	}

    /**
     * Adds one " key: value" pair per entry. For example, a map holding high = 2 gives " open
     * vulnerabilities: high: 2". HashMap order is not fixed.
     */
    private String openMapToString() {
        Iterator<String> it = openVulnerabilities.keySet().iterator();
        String out = " open vulnerabilities:";

        while (it.hasNext()) {
            String next = it.next();
            out += " " + next + ": " + openVulnerabilities.get(next);
        }

        return out;
    }

    private String closedMapToString() {
        Iterator<String> it = closedVulnerabilities.keySet().iterator();
        String out = " closed vulnerabilities:";

        while (it.hasNext()) {
            String next = it.next();
            out += " " + next + ": " + closedVulnerabilities.get(next);
        }

        return  out;
    }

    @Override
    public String toString() {
        // Prints the name, then the open counts, then the closed counts.
        return produktName + "\n" + openMapToString() + " - " + closedMapToString() + "\n";
    }
}
