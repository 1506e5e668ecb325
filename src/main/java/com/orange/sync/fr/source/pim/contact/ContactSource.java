package com.orange.sync.fr.source.pim.contact;

import android.content.Context;

import com.gallavio.sync.SyncItem;
import com.orange.sync.fr.SyncHelper;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;

/**
 * Sync source of the contacts of the selected accounts: each raw contact is sent as a vCard,
 * which the vCard writer reads from the contacts provider.
 */
public final class ContactSource extends com.gallavio.sync.client.TrackableSyncSource {

    private static String sourceSuffix = "";

    private final ContactStore store;
    private final Context context;
    private final VCardWriter writer;

    public ContactSource(com.gallavio.syncml.spds.SourceConfig config, ContactStore store, Context context, VCardWriter writer) {
        super(config, store);
        this.store = store;
        this.context = context;
        this.writer = writer;
    }

    /** The suffix of the stored source config of the current user. */
    public static void setSourceSuffix(String suffix) {
        sourceSuffix = suffix;
    }

    @Override
    protected Enumeration getAllItemKeys() {
        return store.versions().keys();
    }

    @Override
    protected SyncItem getItem(String key) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.getItem(key).write(out, writer.getFormat());
        SyncItem item = new SyncItem(key);
        item.content = out.toByteArray();
        return item;
    }

    /** Saves the source config, with its new anchor, where the next session loads it from. */
    @Override
    public void endSync() throws Exception {
        SyncHelper.saveSourceConfig(context, "source_config" + sourceSuffix, config);
    }
}
