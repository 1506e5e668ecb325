package com.orange.sync.fr.source.pim.contact;

/**
 * Credentials the SyncML client authenticates the contact sources with; SyncHelper puts them in
 * each sync config.
 */
public final class ContactSourceConfig {

    public com.gallavio.sync.Credentials credentials;
}
