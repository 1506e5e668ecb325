// Adapter: the short name "g" under which ContactKey uses libphonenumber's PhoneNumberUtil.ValidationResult
// (values by the real enum's names).
package com.google.i18n.phonenumbers;

public enum g {
    IS_POSSIBLE, INVALID_COUNTRY_CODE, TOO_SHORT, TOO_LONG
}
