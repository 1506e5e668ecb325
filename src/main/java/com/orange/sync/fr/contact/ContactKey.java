package com.orange.sync.fr.contact;

import com.google.i18n.phonenumbers.a;
import com.google.i18n.phonenumbers.b;
import com.google.i18n.phonenumbers.c;
import com.google.i18n.phonenumbers.e;
import com.google.i18n.phonenumbers.g;
import com.google.i18n.phonenumbers.i;
import com.google.i18n.phonenumbers.j;
import com.google.i18n.phonenumbers.n;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Matcher;

/**
 * The normalized name and number for a contact.
 */
public class ContactKey
{
 protected String name;
 protected String normalizedName;
 protected String phone;
 protected String normalizedPhone;

 /**
  * Instantiates a contact key.
  * @param contactName The original contact name.
  * @param contactNumber The original contact phone number.
  */
 public ContactKey (String contactName, String contactNumber)
 {
  // A null name or number is stored as "", so the getters never return null and toString never
  // prints "null".
  name = ((contactName != null) ? contactName : "");
  if (contactName == null)
  {
   normalizedName = "";
  }
  else
  {
   // Lower case, without spaces, dashes and accents, cut to 14 characters.
   String text = Normalizer.normalize (contactName.replace (" ", "").replace ("-", "").toLowerCase (Locale.FRANCE),
    Normalizer.Form.NFD).replaceAll ("[^\\p{ASCII}]", "").replaceAll ("\\p{M}", "");
   // Names are cut to their first 14 characters. "Jean-Pierre Dupont" becomes "jeanpierredupont"
   // and then "jeanpierredupo", and "Hélène" becomes "helene". Different names that share those 14
   // characters produce equal keys.
   if (text.length() >= 14)
   {
    text = text.substring (0, 14);
   }
   normalizedName = text;
  }
  phone = ((contactNumber != null) ? contactNumber : "");
  normalizedPhone = ((contactNumber != null) ? formatPhoneNumber(contactNumber) : "");
 }

 /**
  * Formats a phone number in E.164 format, France being the default region.
  * @param number The phone number to format.
  * @return The formatted phone number, or the given number if it cannot be parsed.
  */
 private static String formatPhoneNumber (String number)
 {
  // Starts as the input, so when an a is thrown and caught at the end, the number is returned
  // unchanged.
  String national = number;
  c util = c.a();

  try
  {
   n pN = new n();
   if (number == null)
   {
    throw new a (b.NOT_A_NUMBER, "The phone number supplied was null.");
   }
   if (number.length() > 250)
   {
    throw new a (b.TOO_LONG, "The string supplied was too long to parse.");
   }

   StringBuilder sb = new StringBuilder();
   int indexOfPhoneContext = number.indexOf (";phone-context=");
   if (indexOfPhoneContext > 0)
   {
    // 15 is the length of ";phone-context=". For "tel:0123;phone-context=+33" the buffer becomes
    // "+33" followed by "0123".
    int phoneContextStart = indexOfPhoneContext + 15;
    // A phone context starting with '+' is a number prefix and is kept.
    if ((phoneContextStart < number.length()) && (number.charAt (phoneContextStart) == '+'))
    {
     // Parameters following the phone context are dropped.
     int phoneContextEnd = number.indexOf (';', phoneContextStart);
     if (phoneContextEnd > 0)
     {
      sb.append (number.substring (phoneContextStart, phoneContextEnd));
     }
     else
     {
      sb.append (number.substring (phoneContextStart));
     }
    }
    // Append everything between the "tel:" prefix (or the start, if there is none) and the phone context.
    int indexOfTel = number.indexOf ("tel:");
    sb.append (number.substring ((indexOfTel >= 0) ? (indexOfTel + 4) : 0, indexOfPhoneContext));
   }
   else
   {
    // Extract a possible number, skipping the leading characters that cannot start a number.
    String x;
    Matcher matcher = c.d_3.matcher (number);
    if (matcher.find())
    {
     x = number.substring (matcher.start());

     // Remove trailing characters
     Matcher m = c.f.matcher (x);
     if (m.find())
     {
      x = x.substring (0, m.start());
      c.a.log (Level.FINER, "Stripped trailing characters: " + x);
     }
     m = c.e.matcher (x);
     if (m.find())
     {
      x = x.substring (0, m.start());
     }
    }
    else
    {
     x = "";
    }

    sb.append (x);
   }
   // Delete the isdn-subaddress and everything after it if it is present.
   int indexOfIsdn = sb.indexOf (";isub=");
   if (indexOfIsdn > 0)
   {
    sb.delete (indexOfIsdn, sb.length());
   }
   if (!c.a (sb.toString()))
   {
    throw new a (b.NOT_A_NUMBER,
     "The string supplied did not seem to be a phone number.");
   }
   // Validate the default region, unless the number starts with a plus sign.
   String regionCode = "FR";
   String numberToParse = sb.toString();
   if (!util.b (regionCode)
    && ((numberToParse == null)
     || (numberToParse.length() == 0)
     || !c.b_3.matcher (numberToParse).lookingAt()))
   {
    throw new a (b.INVALID_COUNTRY_CODE,
     "Missing or invalid default region.");
   }
   String extension = c.b (sb);
   if (extension.length() > 0)
   {
    pN.d = true;
    pN.e = extension;
   }

   j regionMetadata = util.c (regionCode);
   StringBuilder nationalNumber = new StringBuilder();
   int countryCode;

   try
   {
    // If the first attempt throws INVALID_COUNTRY_CODE and the text starts with a c.b_3 match, a
    // second attempt is made on the rest of the text. Any other failure is rethrown with the same
    // kind and message.
    countryCode = util.a (sb.toString(), regionMetadata, nationalNumber, pN);
   }
   catch (a ex)
   {
    Matcher x_matcher = c.b_3.matcher (sb.toString());
    if (ex.a != b.INVALID_COUNTRY_CODE || !x_matcher.lookingAt())
    {
     throw new a (ex.a, ex.getMessage());
    }
    // Strip the plus-char, and try again.
    countryCode = util.a (
     sb.substring (x_matcher.end()), regionMetadata, nationalNumber, pN);
    // A zero from the retry is an error. A zero from the first attempt instead falls through to
    // the default region below.
    if (countryCode == 0)
    {
     throw new a (b.INVALID_COUNTRY_CODE,
      "Could not interpret numbers after plus-sign.");
    }
   }
   if (countryCode != 0)
   {
    String phoneNumberRegion = util.a (countryCode);
    // Switches the metadata when the extracted country code belongs to a region other than "FR".
    if (!phoneNumberRegion.equals (regionCode))
    {
     regionMetadata = util.a (countryCode, phoneNumberRegion);
    }
   }
   else
   {
    // If no country calling code was extracted, the default region is used and the
    // national number is the normalized number.
    c.a (sb);
    nationalNumber.append (sb);
    pN.a (regionMetadata.b);
   }
   // The national number must hold at least 2 characters both before and after the prefix handling
   // below, and at most 17 after it.
   if (nationalNumber.length() < 2)
   {
    throw new a (b.TOO_SHORT_NSN,
     "The string supplied is too short to be a phone number.");
   }
   StringBuilder sbb;
   if (regionMetadata != null)
   {
    StringBuilder carrierCode = new StringBuilder();
    sbb = new StringBuilder (nationalNumber);
    util.a (sbb, regionMetadata, carrierCode);
    // Keep the national prefix when the number without it would be too short.
    if ((g.TOO_SHORT == c.a (util.l.a (regionMetadata.a.b), sbb.toString())))
    {
     sbb = nationalNumber;
    }
   }
   else
   {
    sbb = nationalNumber;
   }
   int nationalNumberLength = sbb.length();
   if (nationalNumberLength < 2)
   {
    throw new a (b.TOO_SHORT_NSN,
     "The string supplied is too short to be a phone number.");
   }
   if (nationalNumberLength > 17)
   {
    throw new a (b.TOO_LONG,
     "The string supplied is too long to be a phone number.");
   }
   c.a (sbb.toString(), pN);
   // 17 digits stay below the 19 digits of Long.MAX_VALUE, so the length check above keeps
   // parseLong within range.
   long phoneNumber = Long.parseLong (sbb.toString());
   pN.b = true;
   pN.c = phoneNumber;
   // Format
   e numberFormat;
   numberFormat =
    e.E164;
   if (pN.c == 0L && pN.j)
   {
    String tos = pN.k;
    if (tos.length() > 0)
    {
     return tos;
    }
   }
   StringBuilder formattedNumber = new StringBuilder (20);
   // Clean-up
   formattedNumber.setLength (0);

   // Format the number
   int countryCodeFormatting = pN.a;

   StringBuilder nationalSignificantNumber = new StringBuilder();
   if (pN.g)
   {
    // A long cannot hold leading zeros, so when pN.g is set, pN.i '0' characters are written
    // before pN.c. For example, i = 1 and c = 612345678 give "0612345678".
    char[] zeros_0 = new char[pN.i];
    Arrays.fill (zeros_0, '0');
    nationalSignificantNumber.append (new String (zeros_0));
   }
   String formattedNationalNumber = nationalSignificantNumber.append (pN.c).toString();
   if (numberFormat == e.E164)
   {
    formattedNumber.append (formattedNationalNumber);
    c.a (
     countryCodeFormatting, e.E164, formattedNumber);
   }
   else
   {
    if (!util.k.containsKey (countryCodeFormatting))
    {
     formattedNumber.append (formattedNationalNumber);
    }
    else
    {
     j metadata =
      util.a (countryCodeFormatting, util.a (countryCodeFormatting));

     i formattingPattern = util.a (
      (metadata.i.size() == 0 || (numberFormat == e.NATIONAL)) ? metadata.h
       : metadata.i,
      formattedNationalNumber);

     if (formattingPattern != null)
     {
      String numFormat = formattingPattern.b;
      Matcher m = util.l.a (formattingPattern.a).matcher (formattedNationalNumber);
      String nationalPrefixFormattingRule = formattingPattern.d;

      if (numberFormat == e.NATIONAL
       && nationalPrefixFormattingRule != null
       && nationalPrefixFormattingRule.length() > 0)
      {
       String replacedNationalPrefix = c.i.matcher (numFormat)
        .replaceFirst (nationalPrefixFormattingRule);
       formattedNationalNumber = m.replaceAll (replacedNationalPrefix);
      }
      else
      {
       formattedNationalNumber = m.replaceAll (numFormat);
      }
      if (numberFormat == e.RFC3966)
      {
       // Strip any leading punctuation.
       Matcher matcher2 = c.c.matcher (formattedNationalNumber);
       if (matcher2.lookingAt())
       {
        formattedNationalNumber = matcher2.replaceFirst ("");
       }
       formattedNationalNumber = matcher2.reset (formattedNationalNumber).replaceAll ("-");
      }
     }
     formattedNumber.append (formattedNationalNumber);
     // Phone extension
     if (pN.d && pN.e.length() > 0)
     {
      if (numberFormat == e.RFC3966)
      {
       formattedNumber.append (";ext=").append (pN.e);
      }
      else
      {
       if (metadata.d)
       {
        formattedNumber.append (metadata.e).append (pN.e);
       }
       else
       {
        formattedNumber.append (" ext. ").append (pN.e);
       }
      }
     }
     c.a (
      countryCodeFormatting,
      numberFormat, formattedNumber);
    }
   }
   national = formattedNumber.toString();
  }
  catch (a ex)
  {

  }
  // Holds the formatted number, or the original input when an a was thrown.
  return national;
 }

 /**
  * Compares keys form 2 contacts.
  * @param other The other contact key.
  * @return A score (SC1 + SC2) where: <br>
  *         SC1 ::= 16 if names identical, else 0.<br>
  *         SC2 ::= 1 if phone numbers identical, else 0.<br>
  *         The more elevated the score, the better the keys match.
  */
 public final int compareKeys (ContactKey other)
 {
  int score1 = 0, score2 = 0;
  String name1 = normalizedName;
  String phone1 = normalizedPhone;
  String name2 = other.normalizedName;
  String phone2 = other.normalizedPhone;

  if ((name1 != null) && (name2 != null) && name1.equals (name2))
  {
   score1 = 16;
  }
  if ((phone1 != null) && (phone2 != null) && phone1.equals (phone2))
  {
   score2 = 1;
  }

  // The two scores use separate bits, so OR equals their sum. The result is 17 when both match, 16
  // for the name only, 1 for the phone only and 0 for neither. Two keys built from null names both
  // hold "" and count as matching names.
  return score1 | score2;
 }

 /** @return The original contact name. */
 public final String getName()
 {
  return name;
 }

 /** @return The original contact phone number. */
 public final String getPhone()
 {
  return phone;
 }

 /** @return The normalized contact phone number. */
 public final String getNormalizedPhone()
 {
  return normalizedPhone;
 }

 /** {@inheritDoc} */
 @Override
 public String toString()
 {
  return name + " (" + phone + ")";
 }
}
