/*
 * Declares the checked-state operations a list-like view offers: checking or reading one position,
 * reading all checked positions as a sparse boolean map, clearing them, and the choice mode.
 */
package com.orange.fr.cloudorange.common.views;

import android.annotation.SuppressLint;
import android.util.SparseBooleanArray;

public interface ItemChoiceSupport {

  @SuppressLint("NewApi")
  void setItemChecked(int position, boolean value);
  
  void clearChoices();
  
  SparseBooleanArray getCheckedItemPositions();

  @SuppressLint("NewApi")
  boolean isItemChecked(int position);
  
  @SuppressLint("NewApi")
  void setChoiceMode(int choiceMode);
  
  @SuppressLint("NewApi")
  int getChoiceMode();
  
}
