// Adapter: the short name "e" under which ContactKey uses libphonenumber's PhoneNumberUtil.PhoneNumberFormat
// (values by the real enum's names).
package com.google.i18n.phonenumbers;

public enum e {
    E164, INTERNATIONAL, NATIONAL, RFC3966;

    PhoneNumberUtil.PhoneNumberFormat real() {
        return PhoneNumberUtil.PhoneNumberFormat.valueOf(name());
    }
}
