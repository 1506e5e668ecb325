// Adapter: the short name "i" under which ContactKey reads libphonenumber's Phonemetadata.NumberFormat
// (a formatting rule of the real metadata).
package com.google.i18n.phonenumbers;

import com.google.i18n.phonenumbers.Phonemetadata.NumberFormat;

public class i {

    /** Pattern the national number must match. */
    public final String a;
    /** Replacement that formats it. */
    public final String b;
    /** National prefix formatting rule. */
    public final String d;

    final NumberFormat real;

    i(NumberFormat real) {
        this.real = real;
        this.a = real.getPattern();
        this.b = real.getFormat();
        this.d = real.getNationalPrefixFormattingRule();
    }
}
