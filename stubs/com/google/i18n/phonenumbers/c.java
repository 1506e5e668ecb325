// Adapter: the short name "c" under which ContactKey uses libphonenumber's PhoneNumberUtil. Every member hands
// on to the real PhoneNumberUtil (com.googlecode.libphonenumber:libphonenumber 6.3): its package-private
// members directly, its private ones (patterns, logger, region checks, prefixing) through reflection.
package com.google.i18n.phonenumbers;

import com.google.i18n.phonenumbers.Phonemetadata.NumberFormat;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class c {

    /** The library's logger. */
    public static final Logger a = staticField("logger");
    /** PLUS_CHARS_PATTERN. */
    public static final Pattern b_3 = PhoneNumberUtil.PLUS_CHARS_PATTERN;
    /** SEPARATOR_PATTERN. */
    public static final Pattern c = staticField("SEPARATOR_PATTERN");
    /** VALID_START_CHAR_PATTERN. */
    public static final Pattern d_3 = staticField("VALID_START_CHAR_PATTERN");
    /** SECOND_NUMBER_START_PATTERN. */
    public static final Pattern e = PhoneNumberUtil.SECOND_NUMBER_START_PATTERN;
    /** UNWANTED_END_CHAR_PATTERN. */
    public static final Pattern f = PhoneNumberUtil.UNWANTED_END_CHAR_PATTERN;
    /** FIRST_GROUP_PATTERN. */
    public static final Pattern i = staticField("FIRST_GROUP_PATTERN");

    private static c instance;

    /** Country calling code to region codes. */
    public final Map<Integer, List<String>> k;
    /** Cache of compiled patterns. */
    public final Regexes l;

    private final PhoneNumberUtil real;

    @SuppressWarnings("unchecked")
    private c(PhoneNumberUtil real) {
        this.real = real;
        this.k = (Map<Integer, List<String>>) read("countryCallingCodeToRegionCodeMap", real);
        this.l = new Regexes((RegexCache) read("regexCache", real));
    }

    /** PhoneNumberUtil.getInstance(). */
    public static synchronized c a() {
        if (instance == null) {
            instance = new c(PhoneNumberUtil.getInstance());
        }
        return instance;
    }

    /** isViablePhoneNumber. */
    public static boolean a(String number) {
        return PhoneNumberUtil.isViablePhoneNumber(number);
    }

    /** normalize, in place. */
    public static void a(StringBuilder number) {
        PhoneNumberUtil.normalize(number);
    }

    /** maybeStripExtension: strips the extension off the number and returns it. */
    public static String b(StringBuilder number) {
        return a().real.maybeStripExtension(number);
    }

    /** testNumberLengthAgainstPattern. */
    public static g a(Pattern numberPattern, String number) {
        Object result = call(a().real, "testNumberLengthAgainstPattern", new Class<?>[] {Pattern.class, String.class},
            numberPattern, number);
        return g.valueOf(((Enum<?>) result).name());
    }

    /** setItalianLeadingZerosForPhoneNumber. */
    public static void a(String nationalNumber, n phoneNumber) {
        PhoneNumber number = phoneNumber.real();
        PhoneNumberUtil.setItalianLeadingZerosForPhoneNumber(nationalNumber, number);
        phoneNumber.set(number);
    }

    /** prefixNumberWithCountryCallingCode. */
    public static void a(int countryCallingCode, e numberFormat, StringBuilder formattedNumber) {
        call(a().real, "prefixNumberWithCountryCallingCode",
            new Class<?>[] {int.class, PhoneNumberUtil.PhoneNumberFormat.class, StringBuilder.class},
            countryCallingCode, numberFormat.real(), formattedNumber);
    }

    /** isValidRegionCode. */
    public boolean b(String regionCode) {
        return (Boolean) call(real, "isValidRegionCode", new Class<?>[] {String.class}, regionCode);
    }

    /** getMetadataForRegion. */
    public j c(String regionCode) {
        return j.of(real.getMetadataForRegion(regionCode));
    }

    /** maybeExtractCountryCode, without keeping the raw input. */
    public int a(String number, j defaultRegionMetadata, StringBuilder nationalNumber, n phoneNumber) throws a {
        PhoneNumber target = phoneNumber.real();
        try {
            return real.maybeExtractCountryCode(number, defaultRegionMetadata == null ? null : defaultRegionMetadata.real,
                nationalNumber, false, target);
        } catch (NumberParseException ex) {
            // The library's NumberParseException comes out as a, with its kind copied into b by
            // enum name, so callers catch a rather than NumberParseException.
            throw new a(ex);
        } finally {
            phoneNumber.set(target);
        }
    }

    /** getRegionCodeForCountryCode. */
    public String a(int countryCallingCode) {
        return real.getRegionCodeForCountryCode(countryCallingCode);
    }

    /** getMetadataForRegionOrCallingCode. */
    public j a(int countryCallingCode, String regionCode) {
        return j.of((PhoneMetadata) call(real, "getMetadataForRegionOrCallingCode", new Class<?>[] {int.class, String.class},
            countryCallingCode, regionCode));
    }

    /** maybeStripNationalPrefixAndCarrierCode. */
    public boolean a(StringBuilder number, j metadata, StringBuilder carrierCode) {
        return real.maybeStripNationalPrefixAndCarrierCode(number, metadata.real, carrierCode);
    }

    /** chooseFormattingPatternForNumber. */
    public i a(List<i> availableFormats, String nationalNumber) {
        List<NumberFormat> formats = new ArrayList<NumberFormat>(availableFormats.size());
        for (i format : availableFormats) {
            formats.add(format.real);
        }
        NumberFormat chosen = real.chooseFormattingPatternForNumber(formats, nationalNumber);
        for (i format : availableFormats) {
            // The match is by identity, so the caller gets back its own wrapper from
            // availableFormats, or null when the library picks no format.
            if (format.real == chosen) {
                return format;
            }
        }
        return null;
    }

    /** RegexCache. */
    public static final class Regexes {
        private final RegexCache cache;

        Regexes(RegexCache cache) {
            this.cache = cache;
        }

        /** getPatternForRegex. */
        public Pattern a(String regex) {
            return cache.getPatternForRegex(regex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T staticField(String name) {
        return (T) read(name, null);
    }

    private static Object read(String name, Object target) {
        try {
            Field field = PhoneNumberUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("PhoneNumberUtil." + name, ex);
        }
    }

    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method method = PhoneNumberUtil.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            // Unchecked exceptions from the invoked library method are rethrown as they are.
            // Checked ones, and a member this library version lacks, become IllegalStateException.
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            }
            throw new IllegalStateException("PhoneNumberUtil." + name, ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("PhoneNumberUtil." + name, ex);
        }
    }
}
