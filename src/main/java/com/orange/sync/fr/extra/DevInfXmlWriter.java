/*
 * Serializes a DevInf tree into SyncML device-information XML through the public serializer field,
 * which the caller must assign and bind to an output before calling writeDevInf, since the
 * constructor sets neither. writeDevInf walks the tree top-down: header fields, capability flags
 * written as empty elements, extensions, then each data store with its source, content types,
 * memory limits, content capabilities and sync types. All element output goes through
 * startElement, writeElement and endElement, which add a newline text node after a tag only when
 * indentOutput is true. Null scalar values usually cause their element to be omitted, while the
 * list fields noted below are dereferenced without a check.
 */
package com.orange.sync.fr.extra;

import com.gallavio.syncml.protocol.DSMem;
import com.gallavio.syncml.protocol.DataStore;
import com.gallavio.syncml.protocol.DevInf;
import com.gallavio.syncml.protocol.Extension;
import com.gallavio.syncml.protocol.PropParam;
import com.gallavio.syncml.protocol.Property;
import com.gallavio.syncml.protocol.Source;
import com.gallavio.syncml.protocol.SourceRef;
import com.gallavio.syncml.protocol.SyncCap;
import com.gallavio.syncml.protocol.SyncType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class DevInfXmlWriter {
	public ByteArrayOutputStream output;
	/**
	 * Every method dereferences this without a null check, so it must be set and have an output
	 * before any write call.
	 */
	public com.gallavio.org.kxml2.wap.KXmlSerializer serializer;

	private boolean enabled = true;
	/**
	 * When true, each opened tag, complete element and closed tag is followed by a newline text
	 * node, giving one element per line; when false no newlines are added.
	 */
	private boolean indentOutput = false;
	@SuppressWarnings("unused")
	private boolean written = false;

	/**
	 * Only stores the flag; serializer and output stay null until the caller assigns them.
	 */
	public DevInfXmlWriter(boolean enabled) {
		this.enabled = enabled;
	}

	private void newLine() throws IOException {
		serializer.text("\n");
	}

	/**
	 * A null content type writes nothing. Null CTType or VerCT values are dropped by writeElement.
	 * SupportSyncAccount is written as an empty element only when supportSyncAccount is set.
	 */
	private void writeCtTypeInfo(com.gallavio.syncml.protocol.ContentType ctType)
	throws IOException {
		if (ctType != null) {
			writeElement("CTType", ctType.type);
			writeElement("VerCT", ctType.version);
			if (ctType.supportSyncAccount) {
				writeElement("SupportSyncAccount", "");
			}
		}
	}

	/**
	 * Wraps the content-type fields in an element named by tag, so tag "Rx" gives an Rx element
	 * holding CTType and VerCT. A null ctType writes no wrapper at all, so null list entries leave
	 * nothing in the XML.
	 */
	private void writeWrappedCtType(com.gallavio.syncml.protocol.ContentType ctType,
			String tag) throws IOException {
		if (ctType != null) {
			startElement(tag);
			writeCtTypeInfo(ctType);
			endElement(tag);
		}
	}

	private void startElement(String tag) throws IOException {
		serializer.startTag(null, tag);
		if (indentOutput) {
			newLine();
		}
	}

	/**
	 * Zero and negative values count as unset and are omitted, so MaxMem 0 writes nothing while
	 * 2048 writes MaxMem with the text 2048.
	 */
	private void writeLongElement(String tag, long value) throws IOException {
		if (value > 0) {
			writeElement(tag, Long.toString(value));
		}
	}

	/**
	 * A null value writes no element at all, whereas an empty string writes the element with empty
	 * text; the flag elements such as UTC and FieldLevel rely on that empty form.
	 */
	private void writeElement(String tag, String value) throws IOException {
		if (value != null) {
			serializer.startTag(null, tag);

			if (value.length() == 0) {
				serializer.text("");
			} else {
				serializer.text(value);
			}
			serializer.endTag(null, tag);

			if (indentOutput) {
				newLine();
			}
		}
	}

	private void endElement(String tag) throws IOException {
		serializer.endTag(null, tag);

		if (indentOutput) {
			newLine();
		}
	}

	/**
	 * A null devInf writes nothing. The order of calls below is the order of elements in the XML,
	 * so moving a block moves its elements in the output.
	 */
	public final void writeDevInf(DevInf devInf) throws IOException {
		if (devInf != null) {

			// Header values are replaced by empty strings when null, so Man, Mod, OEM, FwV, SwV,
			// HwV, DevID and DevTyp are always written, unlike nested fields, which are dropped
			// when null.
			String man = (devInf.manufacturer != null) ? devInf.manufacturer : "";
			String mod = (devInf.model != null) ? devInf.model : "";
			String oem = (devInf.oem != null) ? devInf.oem : "";
			String fwv = (devInf.firmwareVersion != null) ? devInf.firmwareVersion : "";
			String swv = (devInf.softwareVersion != null) ? devInf.softwareVersion : "";
			String hwv = (devInf.hardwareVersion != null) ? devInf.hardwareVersion : "";
			String devId = (devInf.deviceId != null) ? devInf.deviceId : "";
			String devTyp = (devInf.deviceType != null) ? devInf.deviceType : "";

			startElement("DevInf");
			// VerDTD is fixed at 1.2 whatever the DevInf holds.
			writeElement("VerDTD", "1.2");
			writeElement("Man", man);
			writeElement("Mod", mod);
			writeElement("OEM", oem);
			writeElement("FwV", fwv);
			writeElement("SwV", swv);
			writeElement("HwV", hwv);
			writeElement("DevID", devId);
			writeElement("DevTyp", devTyp);

			// Boolean capabilities are signalled only by the presence of an empty element, never
			// by true or false text.
			if (devInf.isUtc()) {
				writeElement("UTC", "");
			}

			if (devInf.supportsLargeObjects()) {
				writeElement("SupportLargeObjs", "");
			}

			if (devInf.supportsNumberOfChanges()) {
				writeElement("SupportNumberOfChanges", "");
			}

			// Extensions, if any
			Vector extensions = devInf.extensions;
			if (extensions != null) {
				for (int extIndex = 0; extIndex < extensions.size(); ++extIndex) {
					Extension extension = (Extension) extensions
							.elementAt(extIndex);
					if (extension != null) {
						// Ext is opened and closed on the serializer directly rather than through
						// startElement and endElement, so no newline follows its own tags even
						// when indentOutput is true.
						serializer.startTag(null, "Ext");

						String xName = extension.name;
						Vector xValues = extension.values;
						if (xName != null) {
							writeElement("XNam", xName);
						}

						if (xValues != null) {
							for (int valIndex = 0; valIndex < xValues.size(); ++valIndex) {
								// Each value is cast to String; a null entry is skipped by
								// writeElement, and a non-String entry throws ClassCastException.
								writeElement("XVal", (String) xValues
										.elementAt(valIndex));
							}
						}

						serializer.endTag(null, "Ext");
					}
				}
			}

			// Write the datastores one by one
			Vector dataStores = devInf.dataStores;
			if (dataStores != null) {
				for (int storeIndex = 0; storeIndex < dataStores.size(); ++storeIndex) {
					DataStore dataStore = (DataStore) dataStores
							.elementAt(storeIndex);
					if (dataStore != null) {
						startElement("DataStore");
						SourceRef sourceRef = dataStore.sourceRef;
						if (sourceRef != null) {

							// SourceRef text is written only when a sourceRef object exists, and
							// the Source block only when that sourceRef also has a source; null
							// locUri or locName values are dropped inside it.
							writeElement("SourceRef", sourceRef.value);

							Source source = sourceRef.source;
							if (source != null) {
								startElement("Source");
								writeElement("LocURI", source.locUri);

								writeElement("LocName", source.locName);
								endElement("Source");
							}
						}

						String displayName = dataStore.displayName;
						if (displayName != null) {
							writeElement("DisplayName", displayName);
						}

						long maxGuidSize = dataStore.maxGuidSize;
						if (maxGuidSize > 0) {
							// Written only when positive, e.g. a maxGuidSize of 32 becomes
							// MaxGUIDSize with the text 32.
							writeElement("MaxGUIDSize", String.valueOf(maxGuidSize));
						}

						// The Rx and Tx lists rx and tx are read without a null check, so they must
						// be non-null. Null entries in them are skipped.
						writeWrappedCtType(dataStore.rxPref, "Rx-Pref");

						for (int rxIndex = 0; rxIndex < dataStore.rx.size(); ++rxIndex) {
							writeWrappedCtType((com.gallavio.syncml.protocol.ContentType) dataStore.rx
									.elementAt(rxIndex), "Rx");
						}

						writeWrappedCtType(dataStore.txPref, "Tx-Pref");

						for (int txIndex = 0; txIndex < dataStore.tx.size(); ++txIndex) {
							writeWrappedCtType((com.gallavio.syncml.protocol.ContentType) dataStore.tx
									.elementAt(txIndex), "Tx");
						}

						DSMem dsMem = dataStore.dsMem;
						// Write DSMem if not null
						if (dsMem != null) {
							if (dsMem != null) {
								// Once dsMem is set, the DSMem open and close tags are always
								// written, even if both limits are zero or less and the element
								// ends up empty.
								startElement("DSMem");
								writeLongElement("MaxMem", dsMem.maxMem);
								writeLongElement("MaxID", dsMem.maxId);
								endElement("DSMem");
							}

						}

						// The CTCap list ctCaps, and each property's enum and parameter lists, are
						// dereferenced directly. They must be non-null, and property and parameter
						// entries must not be null.
						for (int capIndex = 0; capIndex < dataStore.ctCaps.size(); ++capIndex) {
							com.gallavio.syncml.protocol.CTCap ctCap = (com.gallavio.syncml.protocol.CTCap) dataStore.ctCaps
									.elementAt(capIndex);
							if (ctCap != null) {
								startElement("CTCap");

								// Inside CTCap the CTType and VerCT fields appear directly,
								// without the Rx or Tx wrapper element used above.
								writeCtTypeInfo(ctCap.ctType);

								// getFieldLevel returns a Boolean; null and false both omit
								// FieldLevel, and the outer check keeps a null from being unboxed.
								if (ctCap.getFieldLevel() != null) {
									if (ctCap.getFieldLevel()) {
										writeElement("FieldLevel", "");
									}
								}

								for (int propIndex = 0; propIndex < ctCap.properties
										.size(); ++propIndex) {
									Property property = (Property) ctCap.properties
											.elementAt(propIndex);

									startElement("Property");

									writeElement("PropName", property.name);

									writeElement("DataType", property.dataType);

									writeLongElement("MaxOccur", property.maxOccur);

									writeLongElement("MaxSize", property.maxSize);

									// Each allowed value becomes its own ValEnum element in list
									// order, placed after MaxSize and before DisplayName.
									for (int enumIndex = 0; enumIndex < property.allowedValues.size(); ++enumIndex) {
										writeElement("ValEnum", (String) property.allowedValues
												.elementAt(enumIndex));
									}

									writeElement("DisplayName", property.displayName);

									// Parameters are nested inside their Property element, each
									// with its own name, type, enum values and display name.
									for (int paramIndex = 0; paramIndex < property.params
											.size(); ++paramIndex) {
										PropParam propParam = (PropParam) property.params
												.elementAt(paramIndex);

										startElement("PropParam");

										writeElement("ParamName", propParam.name);

										writeElement("DataType", propParam.dataType);

										for (int pEnumIndex = 0; pEnumIndex < propParam.allowedValues
												.size(); ++pEnumIndex) {
											writeElement("ValEnum", (String) propParam.allowedValues
													.elementAt(pEnumIndex));
										}

										writeElement("DisplayName", propParam.displayName);

										endElement("PropParam");
									}

									endElement("Property");
								}

								endElement("CTCap");
							}
						}

						SyncCap syncCap = dataStore.syncCap;
						if (syncCap != null) {
							startElement("SyncCap");
							// syncTypes must be non-null. Each entry is written as its value in
							// decimal.
							Vector syncTypes = syncCap.syncTypes;
							for (int typeIndex = 0; typeIndex < syncTypes
									.size(); ++typeIndex) {
								SyncType syncType = (SyncType) syncTypes
										.elementAt(typeIndex);
								writeElement("SyncType", String.valueOf(syncType.value));
							}
							endElement("SyncCap");
						}

						endElement("DataStore");
					}
				}
			}

			// Closes the DevInf opened at the top; every start tag above is matched by an end tag
			// on the same code path, so the document stays balanced.
			endElement("DevInf");
		}
	}
}
