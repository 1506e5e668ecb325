/*
 * Plain holder for one SMS: sender, read flag, receive time, body and id.
 */
package com.orange.sync.fr.xms;

public final class SmsRecord {
    public String sender;
    public long read;
    public long receivedAt;
    public String content;
    public long id;
}
