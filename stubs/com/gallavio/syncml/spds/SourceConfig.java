package com.gallavio.syncml.spds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for the SyncML client library's source configuration: name, content type, remote URI,
 * encoding, sync mode and anchor of one sync source, which serialize(DataOutputStream) saves and
 * deserialize(DataInputStream) reads back.
 */
public final class SourceConfig {

    public final String name;
    public final String type;
    public String remoteUri;
    public String encoding;
    public int syncMode;
    public SyncAnchor anchor;

    public SourceConfig(String name, String type, String remoteUri) {
        this.name = name;
        this.type = type;
        this.remoteUri = remoteUri;
    }

    public void deserialize(DataInputStream in) throws IOException {
        remoteUri = in.readUTF();
        encoding = in.readUTF();
        anchor = new SyncAnchor();
        anchor.lastSyncTime = in.readLong();
    }

    public void serialize(DataOutputStream out) throws IOException {
        out.writeUTF(remoteUri);
        out.writeUTF(encoding);
        out.writeLong(anchor != null ? anchor.lastSyncTime : 0L);
    }
}
