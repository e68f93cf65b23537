/*
 * Holds one contact entry as public string fields. It has a toString that prints every field, and
 * it sorts numerically by plz.
 */
package de.dalvitor.securitynews.dto;

import de.dalvitor.securitynews.util.Logger;

public class BotschafterDTO implements Comparable<BotschafterDTO> {

    public String name;
    public String berufsBezeichnung;
    public String persZusatzInfo;
    public String persZusatzInfo2;
    public String persZusatzInfo3;
    public String adresse1;
    public String adresse2;
    public String adresse3;
    public String adresse4;

    public String mail;
    public String mobilNr;
    public String telNr;
    public String fax;
    public String website;
    public String plz;
    public String img;


    /**
     * Prints every field in declaration order, and a null field shows as "null".
     */
    @Override
    public String toString() {
        String result = "name: " + name + " - berufsBezeichnung: " + berufsBezeichnung +
            " - persZusatzInfo: " + persZusatzInfo +  " - persZusatzInfo2: " +
            persZusatzInfo2 + " - persZusatzInfo3: " + persZusatzInfo3 + " - adresse1: " + adresse1 +
            " - adresse2: " + adresse2 + " - adresse3: " + adresse3 + " - adresse4: " + adresse4 +
            " - mail: " + mail + " - mobilNr: " + mobilNr + " - telNr: " + telNr + " - fax: " + fax +
            " - website: " + website + " - plz: " + plz + " - img: " + img;
        return result;
    }

    /**
     * Orders by plz as a number. A plz that does not parse, including a null plz, counts as 0 on
     * either side.
     */
    public int compareTo(BotschafterDTO another) {
        // Both values start at 0, so a plz that fails to parse keeps 0 and sorts ahead of any
        // positive plz.
        int thisPlz = 0;
        int anotherPlz = 0;

        try {
            thisPlz = Integer.parseInt(plz);
        } catch (NumberFormatException ex) {
            // The parse failure is only logged, and sorting goes on with 0.
            Logger.e(BotschafterDTO.class.getSimpleName(), ex.getMessage());
        }
        try {
            anotherPlz = Integer.parseInt(another.plz);

        } catch (NumberFormatException ex) {
            Logger.e(BotschafterDTO.class.getSimpleName(), ex.getMessage());
        }

        // Compares explicitly instead of subtracting. For example, 10115 against 80331 gives -1.
        return thisPlz < anotherPlz ? -1 : thisPlz > anotherPlz ? 1 : 0;
    }
}
