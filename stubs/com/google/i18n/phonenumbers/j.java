// Adapter: the short name "j" under which ContactKey reads libphonenumber's Phonemetadata.PhoneMetadata
// (a region's metadata, taken from the real library).
package com.google.i18n.phonenumbers;

import com.google.i18n.phonenumbers.Phonemetadata.NumberFormat;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

import java.util.ArrayList;
import java.util.List;

public class j {

    /** The general number description. */
    public final Desc a;
    /** Country calling code. */
    public final int b;
    /** Whether a preferred extension prefix is set, and that prefix. */
    public final boolean d;
    public final String e;
    /** National and international number formats. */
    public final List<i> h;
    public final List<i> i;

    final PhoneMetadata real;

    j(PhoneMetadata real) {
        this.real = real;
        this.a = new Desc(real.getGeneralDesc().getPossibleNumberPattern());
        this.b = real.getCountryCode();
        this.d = real.hasPreferredExtnPrefix();
        this.e = real.getPreferredExtnPrefix();
        this.h = wrap(real.numberFormats());
        this.i = wrap(real.intlNumberFormats());
    }

    static j of(PhoneMetadata real) {
        return real == null ? null : new j(real);
    }

    private static List<i> wrap(List<NumberFormat> formats) {
        List<i> wrapped = new ArrayList<i>(formats.size());
        for (NumberFormat format : formats) {
            wrapped.add(new i(format));
        }
        return wrapped;
    }

    /** Phonemetadata.PhoneNumberDesc, as far as ContactKey reads it. */
    public static final class Desc {
        /** Possible number pattern. */
        public final String b;

        Desc(String possibleNumberPattern) {
            this.b = possibleNumberPattern;
        }
    }
}
