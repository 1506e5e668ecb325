/*
 * Parcelable creator that rebuilds a Contact through Contact's Parcel constructor and allocates
 * empty Contact arrays of the requested size.
 */
package com.orange.fr.cloudorange.common.dto;

import android.os.Parcel;
import android.os.Parcelable;

final class ContactCreator implements Parcelable.Creator<Contact>
{
  @Override
  public Contact createFromParcel(Parcel in)
  {
    return new Contact(in);
  }

  @Override
  public Contact [] newArray(int size)
  {
    return new Contact[size];
  }
}
