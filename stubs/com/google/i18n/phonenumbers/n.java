// Adapter: the short name "n" under which ContactKey fills libphonenumber's Phonenumber.PhoneNumber; the
// fields are copied to and from a real PhoneNumber around each call into the library.
package com.google.i18n.phonenumbers;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public class n {

    public int a;
    public boolean b;
    public long c;
    public boolean d;
    public String e = "";
    public boolean g;
    public int i = 1;
    public boolean j;
    public String k = "";

    /** Sets the country calling code. */
    public n a(int countryCode) {
        this.a = countryCode;
        return this;
    }

    PhoneNumber real() {
        PhoneNumber number = new PhoneNumber().setCountryCode(a);
        if (b) {
            number.setNationalNumber(c);
        }
        if (d) {
            number.setExtension(e);
        }
        if (g) {
            number.setItalianLeadingZero(true).setNumberOfLeadingZeros(i);
        }
        if (j) {
            number.setRawInput(k);
        }
        return number;
    }

    void set(PhoneNumber number) {
        a = number.getCountryCode();
        b = number.hasNationalNumber();
        c = number.getNationalNumber();
        d = number.hasExtension();
        e = number.getExtension();
        g = number.isItalianLeadingZero();
        i = number.getNumberOfLeadingZeros();
        j = number.hasRawInput();
        k = number.getRawInput();
    }
}
