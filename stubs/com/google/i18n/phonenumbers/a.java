// Adapter: the short name "a" under which ContactKey uses libphonenumber's NumberParseException (the real
// library, com.googlecode.libphonenumber:libphonenumber, is on the class path and does the work).
package com.google.i18n.phonenumbers;

/** A phone number parse failure, with its kind in field {@code a}. */
public class a extends Exception {

    private static final long serialVersionUID = 1L;

    /** The kind of failure (NumberParseException.getErrorType()). */
    public final b a;

    public a(b errorType, String message) {
        super(message);
        this.a = errorType;
    }

    a(NumberParseException e) {
        this(b.valueOf(e.getErrorType().name()), e.getMessage());
    }
}
