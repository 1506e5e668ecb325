// Adapter: the short name "b" under which ContactKey uses libphonenumber's NumberParseException.ErrorType
// (values by the real enum's names).
package com.google.i18n.phonenumbers;

public enum b {
    INVALID_COUNTRY_CODE, NOT_A_NUMBER, TOO_SHORT_AFTER_IDD, TOO_SHORT_NSN, TOO_LONG
}
