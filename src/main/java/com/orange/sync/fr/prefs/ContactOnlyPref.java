/*
 * Contact-only settings: three boolean sync or import flags and a list of third-party accounts,
 * each with a setter and getter.
 */
package com.orange.sync.fr.prefs;

import java.util.ArrayList;

public interface ContactOnlyPref {
    public void setOrangeSync(boolean orangeSync);
    public boolean getOrangeSync();
    public void setPhoneSync(boolean phoneSync);
    public boolean getPhoneSync();
    public void setPhoneImport(boolean phoneImport);
    public boolean getPhoneImport();
    /**
     * The list is a raw ArrayList, so its element type is unchecked.
     */
    public void setThirdPartyAccounts(ArrayList thirdPartyAccounts);
    public ArrayList getThirdPartyAccounts();
}
