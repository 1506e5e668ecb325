/*
 * Five plain values for the view a user returns from.
 */
package com.orange.fr.cloudorange.common.model;

public enum ReturnSource {

    fromLastContent, fromFlatView, fromTreeView, fromTransferCenter, fromOfflineView;

}
