/*
 * Checks that ContactKey turns a French national phone number into E.164 form, and hands back text
 * that is not a phone number unchanged.
 */
package com.orange.sync.fr.contact;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** ContactKey's phone number normalisation, through the phone number library. */
public class ContactKeyPhoneTest {

    @Test
    public void frenchNationalNumberBecomesE164() {
        assertEquals("+33612345678", new ContactKey("Jean", "06 12 34 56 78").getNormalizedPhone());
    }

    @Test
    public void nonNumberIsReturnedUnchanged() {
        assertEquals("Jean's office", new ContactKey("Jean", "Jean's office").getNormalizedPhone());
    }
}
