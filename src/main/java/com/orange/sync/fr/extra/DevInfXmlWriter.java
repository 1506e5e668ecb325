package com.orange.sync.fr.extra;

import com.gallavio.syncml.protocol.ae;
import com.gallavio.syncml.protocol.ag;
import com.gallavio.syncml.protocol.ak;
import com.gallavio.syncml.protocol.ap;
import com.gallavio.syncml.protocol.h;
import com.gallavio.syncml.protocol.j;
import com.gallavio.syncml.protocol.k;
import com.gallavio.syncml.protocol.m;
import com.gallavio.syncml.protocol.y;
import com.gallavio.syncml.protocol.z;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Writes a device-info object as DevInf XML through serializer. The serializer field must be
 * assigned before any write method is called.
 */
public final class DevInfXmlWriter {
	public ByteArrayOutputStream output;
	public com.gallavio.org.kxml2.wap.KXmlSerializer serializer;

	private boolean enabled = true;
	private boolean indentOutput = false;
	@SuppressWarnings("unused")
	private boolean written = false;

	public DevInfXmlWriter(boolean enabled) {
		this.enabled = enabled;
	}

	private void newLine() throws IOException {
		serializer.text("\n");
	}

	/**
	 * A null content type writes nothing. Null CTType or VerCT values are dropped by writeElement.
	 * SupportSyncAccount is written as an empty element only when flag c is set.
	 */
	private void writeCtTypeInfo(com.gallavio.syncml.protocol.e ctType)
	throws IOException {
		if (ctType != null) {
			writeElement("CTType", ctType.a);
			writeElement("VerCT", ctType.b);
			if (ctType.c) {
				writeElement("SupportSyncAccount", "");
			}
		}
	}

	/**
	 * The wrapper tag is only opened for a non-null type, so a missing type never leaves an empty
	 * wrapper behind.
	 */
	private void writeWrappedCtType(com.gallavio.syncml.protocol.e ctType,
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
	 * Zero or negative counts are treated as unset and omitted. For example, 0 writes nothing,
	 * while 4096 writes <MaxMem>4096</MaxMem>.
	 */
	private void writeLongElement(String tag, long value) throws IOException {
		if (value > 0) {
			writeElement(tag, Long.toString(value));
		}
	}

	/**
	 * A null value omits the element entirely. An empty string still writes the open and close
	 * tags, which is how flag elements such as UTC are emitted.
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
	 * A null devInf writes nothing. Null header strings become "", so Man through DevTyp are
	 * always present, possibly as empty elements.
	 */
	public final void writeDevInf(k devInf) throws IOException {
		if (devInf != null) {

			String man = (devInf.b != null) ? devInf.b : "";
			String mod = (devInf.c != null) ? devInf.c : "";
			String oem = (devInf.d != null) ? devInf.d : "";
			String fwv = (devInf.e != null) ? devInf.e : "";
			String swv = (devInf.f != null) ? devInf.f : "";
			String hwv = (devInf.g != null) ? devInf.g : "";
			String devId = (devInf.h != null) ? devInf.h : "";
			String devTyp = (devInf.i != null) ? devInf.i : "";

			startElement("DevInf");
			writeElement("VerDTD", "1.2");
			writeElement("Man", man);
			writeElement("Mod", mod);
			writeElement("OEM", oem);
			writeElement("FwV", fwv);
			writeElement("SwV", swv);
			writeElement("HwV", hwv);
			writeElement("DevID", devId);
			writeElement("DevTyp", devTyp);

			// These flags exist only as empty elements, written when true and absent otherwise.
			if (devInf.a()) {
				writeElement("UTC", "");
			}

			if (devInf.b()) {
				writeElement("SupportLargeObjs", "");
			}

			if (devInf.c()) {
				writeElement("SupportNumberOfChanges", "");
			}

			// Extensions, if any
			Vector extensions = devInf.l;
			// Null list entries are skipped. Each Ext gets XNam when named and one XVal per
			// non-null value.
			if (extensions != null) {
				for (int extIndex = 0; extIndex < extensions.size(); ++extIndex) {
					m extension = (m) extensions
							.elementAt(extIndex);
					if (extension != null) {
						serializer.startTag(null, "Ext");

						String xName = extension.a;
						Vector xValues = extension.b;
						if (xName != null) {
							writeElement("XNam", xName);
						}

						if (xValues != null) {
							for (int valIndex = 0; valIndex < xValues.size(); ++valIndex) {
								writeElement("XVal", (String) xValues
										.elementAt(valIndex));
							}
						}

						serializer.endTag(null, "Ext");
					}
				}
			}

			// Write the datastores one by one
			Vector dataStores = devInf.k;
			if (dataStores != null) {
				for (int storeIndex = 0; storeIndex < dataStores.size(); ++storeIndex) {
					j dataStore = (j) dataStores
							.elementAt(storeIndex);
					if (dataStore != null) {
						startElement("DataStore");
						// Without a source reference, neither SourceRef nor Source is written.
						ag sourceRef = dataStore.a;
						if (sourceRef != null) {

							writeElement("SourceRef", sourceRef.a);

							ae source = sourceRef.b;
							if (source != null) {
								String locUri = source.a;

								startElement("Source");
								writeElement("LocURI", locUri);

								writeElement("LocName", source.b);
								endElement("Source");
							}
						}

						String displayName = dataStore.b;
						if (displayName != null) {
							writeElement("DisplayName", displayName);
						}

						long maxGuidSize = dataStore.c;
						if (maxGuidSize > 0) {
							writeElement("MaxGUIDSize", String.valueOf(maxGuidSize));
						}

						// The Rx and Tx lists e and g are read without a null check, so they must
						// be non-null. Null entries in them are skipped.
						writeWrappedCtType(dataStore.d, "Rx-Pref");

						for (int rxIndex = 0; rxIndex < dataStore.e.size(); ++rxIndex) {
							writeWrappedCtType((com.gallavio.syncml.protocol.e) dataStore.e
									.elementAt(rxIndex), "Rx");
						}

						writeWrappedCtType(dataStore.f, "Tx-Pref");

						for (int txIndex = 0; txIndex < dataStore.g.size(); ++txIndex) {
							writeWrappedCtType((com.gallavio.syncml.protocol.e) dataStore.g
									.elementAt(txIndex), "Tx");
						}

						h dsMem = dataStore.i;
						// Write DSMem if not null
						if (dsMem != null) {
							if (dsMem != null) {
								startElement("DSMem");
								writeLongElement("MaxMem", dsMem.b);
								writeLongElement("MaxID", dsMem.c);
								endElement("DSMem");
							}

						}

						// The CTCap list h, and each property's enum and parameter lists, are
						// dereferenced directly. They must be non-null, and property and parameter
						// entries must not be null.
						for (int capIndex = 0; capIndex < dataStore.h.size(); ++capIndex) {
							com.gallavio.syncml.protocol.d ctCap = (com.gallavio.syncml.protocol.d) dataStore.h
									.elementAt(capIndex);
							if (ctCap != null) {
								startElement("CTCap");

								writeCtTypeInfo(ctCap.a);

								if (ctCap.a() != null) {
									if (ctCap.a()) {
										writeElement("FieldLevel", "");
									}
								}

								for (int propIndex = 0; propIndex < ctCap.c
										.size(); ++propIndex) {
									z property = (z) ctCap.c
											.elementAt(propIndex);

									startElement("Property");

									writeElement("PropName", property.a);

									writeElement("DataType", property.b);

									writeLongElement("MaxOccur", property.c);

									writeLongElement("MaxSize", property.d);

									for (int enumIndex = 0; enumIndex < property.e.size(); ++enumIndex) {
										writeElement("ValEnum", (String) property.e
												.elementAt(enumIndex));
									}

									writeElement("DisplayName", property.f);

									for (int paramIndex = 0; paramIndex < property.g
											.size(); ++paramIndex) {
										y propParam = (y) property.g
												.elementAt(paramIndex);

										startElement("PropParam");

										writeElement("ParamName", propParam.a);

										writeElement("DataType", propParam.b);

										for (int pEnumIndex = 0; pEnumIndex < propParam.c
												.size(); ++pEnumIndex) {
											writeElement("ValEnum", (String) propParam.c
													.elementAt(pEnumIndex));
										}

										writeElement("DisplayName", propParam.d);

										endElement("PropParam");
									}

									endElement("Property");
								}

								endElement("CTCap");
							}
						}

						ak syncCap = dataStore.j;
						if (syncCap != null) {
							startElement("SyncCap");
							// syncTypes must be non-null. Each entry is written as the decimal
							// value of its field i.
							Vector syncTypes = syncCap.a;
							for (int typeIndex = 0; typeIndex < syncTypes
									.size(); ++typeIndex) {
								ap syncType = (ap) syncTypes
										.elementAt(typeIndex);
								writeElement("SyncType", String.valueOf(syncType.i));
							}
							endElement("SyncCap");
						}

						endElement("DataStore");
					}
				}
			}

			// Every startElement above has a matching endElement, so the document closes balanced.
			endElement("DevInf");
		}
	}
}
