package com.gallavio.syncml.spds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for the SyncML client library's source configuration (com.gallavio.syncml.spds.n):
 * name, content type, remote URI, encoding, sync mode and anchor of one sync source, which
 * b(DataOutputStream) saves and a(DataInputStream) reads back.
 */
public final class n {

    public final String a;
    public final String b;
    public String e;
    public String c;
    public int d;
    public j f;

    public n(String name, String type, String remoteUri) {
        this.a = name;
        this.b = type;
        this.e = remoteUri;
    }

    public void a(DataInputStream in) throws IOException {
        e = in.readUTF();
        c = in.readUTF();
        f = new j();
        f.a = in.readLong();
    }

    public void b(DataOutputStream out) throws IOException {
        out.writeUTF(e);
        out.writeUTF(c);
        out.writeLong(f != null ? f.a : 0L);
    }
}
