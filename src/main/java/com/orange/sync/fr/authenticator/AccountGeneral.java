package com.orange.sync.fr.authenticator;

/**
 * Account types, account name and auth token types shared by the authenticator and the sync code.
 */
public class AccountGeneral
{
    // Account type name
    public static final String ACCOUNT_TYPE = "com.orange.sync.fr";

    // Account type name
    public static final String ACCOUNT_TYPE_READONLY = "com.orange.readonly.sync.fr";
    
    // Account name
    public static final String ACCOUNT_NAME = "ORANGE_SYNC";

    // Auth TokenType
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";

    // Auth TokenType label
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to an " + ACCOUNT_NAME + " account";

    // Auth TokenType
    public static final String AUTHTOKEN_TYPE_READ_ONLY = "Read only";

    // Auth TokenType label
    public static final String AUTHTOKEN_TYPE_READ_ONLY_LABEL = "Read only access to an " + ACCOUNT_NAME + " account";
}
