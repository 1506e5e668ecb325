/*
 * Declares calendar-specific operations added to the generic sync steps: checking which sources
 * and profiles exist, listing calendars, counting and importing phone calendars. Several of them
 * may throw BadSequenceException.
 */
package com.orange.sync.fr.interfaces;

import com.orange.sync.fr.extra.BadSequenceException;

import java.util.ArrayList;

public interface CalendarOnlySync {
    public boolean hasPhoneSource() throws BadSequenceException;

    public int doPhoneCalendarsImport() throws BadSequenceException;

    public ArrayList listCalendars() throws BadSequenceException;

    public int getPhoneCalendarsNb();
    
    
    public boolean hasOrangeSource();

    public boolean hasOtherProfile();


}
