package com.orange.sync.fr.extra;

import android.accounts.Account;
import android.content.Context;

import com.gallavio.sync.SyncItem;
import com.orange.sync.fr.SyncHelper;
import com.orange.sync.fr.authenticator.AccountGeneral;
import com.orange.sync.fr.source.pim.contact.ContactStore;

import java.util.ArrayList;

/**
 * Sync source of the accounts whose contacts are synced: one item per selected account, keyed
 * "type/name" as its contacts are stored, with its KEY, TYPE and MODE (2 for another user's
 * read-only account, 1 otherwise). The server ids the client gets for them tag the contacts sent
 * next (X-SYNCACCOUNT-ID).
 */
public final class AccountSyncSource extends com.gallavio.syncml.spds.SyncSource {

    private static String sourceSuffix = "";

    /** The sync mode, one-way from the client (203). */
    public int syncMode;

    private final Context context;
    private final ArrayList selectedItems;
    private int next;

    public AccountSyncSource(com.gallavio.syncml.spds.SourceConfig config, Context context, ArrayList selectedItems) {
        super(config);
        this.context = context;
        this.selectedItems = selectedItems;
    }

    /** The suffix of the stored source config of the current user. */
    public static void configure(String suffix) {
        sourceSuffix = suffix;
    }

    @Override
    public void beginSync(int mode) {
        next = 0;
    }

    @Override
    public SyncItem getNextItem() throws Exception {
        if (next >= selectedItems.size()) {
            return null;
        }
        Account selected = (Account) selectedItems.get(next++);
        Account stored = ContactStore.providerAccount(selected);
        SyncItem item = new SyncItem(stored.type + "/" + stored.name);
        item.content = ("KEY:" + selected.name + "\r\nTYPE:" + selected.type + "\r\nMODE:"
                + (selected.type.equals(AccountGeneral.ACCOUNT_TYPE_READONLY) ? 2 : 1) + "\r\n").getBytes("UTF-8");
        return item;
    }

    @Override
    public void setItemStatus(String key, int status) {
    }

    /** Saves the source config, with its new anchor, where the next session loads it from. */
    @Override
    public void endSync() throws Exception {
        SyncHelper.saveSourceConfig(context, "source_config" + sourceSuffix, config);
    }
}
