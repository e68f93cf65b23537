/*
 * Holds one vendor's entry: its products, overall rating counts, bulletins and a set of open
 * items. It is Serializable, has toString helpers for logging, and sorts by its critical count.
 */
package de.dalvitor.securitynews.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class HerstellerDTO implements Serializable, Comparable<HerstellerDTO> {
	public String herstellerName;
	public List<ProduktDTO> items;
	public HashMap<String, Integer> gesamtbewertung;
	public String[] bulletins;
	public HashSet<String> openlist;
	
	/**
	 * Creates the list, map and set so that toString and compareTo can use them right away.
	 * bulletins stays null until it is set.
	 */
	public HerstellerDTO() {
		this.items = new ArrayList<>();
		this.gesamtbewertung = new HashMap<String, Integer>();
		this.openlist = new HashSet<String>();
	}
	
	public String gesamtbewertungToString() {
		// HashMap.get returns null for a missing key, so a missing count prints as "null".
		return "Gesamtbewertungen: all: " + gesamtbewertung.get("all") + " - marked as critical: " +
		    gesamtbewertung.get("marked as critical");
	}
	
	public String bulletingsToString() {
		String out = "Bulletins: ";
		
		// The null check in the loop condition makes a null bulletins array print as "Bulletins: "
		// with nothing after it.
		for (int i = 0; this.bulletins != null && i < this.bulletins.length; i++) {
			out += bulletins[i] + " ";
		}
		
		return out;
	}
	
	public String openListToString() {
		String out = "Open List: ";
		
		// HashSet has no fixed order, so the items can print in any order.
		Iterator<String> it = openlist.iterator();
		
		while(it.hasNext()) {
			out += it.next() + " ";
		}
		
		return out;
	}
	
	public String toString() {
		return herstellerName + "\n" + items.toString() + " " + bulletingsToString() + " " +
		    openListToString() + " " + gesamtbewertungToString() + "\n";
	}

    /**
     * Sorts by the "marked as critical" count in descending order: this = 5 and h = 2 give 2 - 5 =
     * -3, so this comes first. On ties, or when either map is null or lacks that count, the order
     * falls back to herstellerName alphabetically.
     */
    public int compareTo(HerstellerDTO h) {
        int result = 0;

        if (this.gesamtbewertung != null && h.gesamtbewertung != null
                && this.gesamtbewertung.get("marked as critical") != null && h.gesamtbewertung.get("marked as critical") != null)
            result = h.gesamtbewertung.get("marked as critical") - this.gesamtbewertung.get("marked as critical");

        if (result == 0)
            result = this.herstellerName.compareTo(h.herstellerName);

        return result;
    }
}
