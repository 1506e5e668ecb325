package com.orange.sync.fr.conf;

import com.orange.sync.fr.types.Environment;

/**
 * The SDK configuration values.
 */
public final class SyncConfig
{
 // APPLICATION
 /**
 * The client platform.
 */
 public static String    platform           = "ANDROID";
 /**
 * The client application identifier.
 */
 public static String    appId              = "";
 /**
 * The client application version.
 */
 public static String    appVersion         = "1.0";
 /**
 * The user's identity type, sent as the user type header.
 */
 public static String    identityType       = "";
 /**
 * The name of the sync account.
 */
 public static String    accountName        = "";
 /**
 * The session id the cached PIM key was obtained for.
 */
 public static String    pimKeySessionId    = "";

 // ENVIRONMENT
 /**
 * The backend base URL.
 */
 public static String    baseUrl            = "";
 /**
 * The GCM sender id push registration uses.
 */
 public static String    gcmSenderId        = "";
 /**
 * The SDK environment name.
 */
 public static String    environmentName    = "DEV";

 // USER
 /**
 * The PIM key the last handshake returned.
 */
 public static String    pimKey             = "";
 /**
 * The server key of the user.
 */
 public static String    serverKey          = "";

 // DEVICE
 /**
 * The device identifier.
 */
 public static String    deviceId           = "";

 // CONNECTIONS
 /**
 * The connect timeout.
 */
 public static int       connectTimeoutMs   = 10000;
 /**
 * The read timeout.
 */
 public static int       readTimeoutMs      = 30000;

 // CLIENT CONTEXT
 public static String    phoneAccountType   = "";
 public static String    phoneAccountName   = "";

 // LOGGING AND DEBUG
 public static boolean   debugMode          = false;
 /**
 * The flag to enable the logging.
 */
 public static boolean   loggingEnabled     = false;

/**
 * The set of PIM types of a single sync.
 */
 public static final String[] singleSyncTypes    = {"1"};
 /**
 * The set of all the PIM types.
 */
 public static final String[] allSyncTypes       = {"1", "3", "2", "7", "4", "5"};
 /**
 * The first set of PIM types.
 */
 public static final String[] firstGroupTypes    = {"1", "2", "3"};
 /**
 * The second set of PIM types.
 */
 public static final String[] secondGroupTypes  
    = { "1", "2", "3"};
 /**
 * The third set of PIM types.
 */
 public static final String[] thirdGroupTypes    
    = { "3" };
 /**
 * The fourth set of PIM types.
 */
 public static final String[] fourthGroupTypes   
    = { "4", "5", "7"};

 /**
  * Sets baseUrl and environmentName together for the given environment. Any value not matched
  * below, null included, falls through to the development backend and "DEV", since the ==
  * comparisons never throw.
  */
 public static void setEnvironment (Environment env)
 {
  if (env == Environment.TB1)
  {
   baseUrl = "http://tb1.backend.example";
   environmentName = "TB1";
  }
  else
  if (env == Environment.TB2)
  {
   baseUrl = "http://tb2.backend.example";
   environmentName = "TB2";
  }
  else
  if (env == Environment.PREPROD)
  {
   baseUrl = "https://staging.backend.example";
   environmentName = "PROD";
  }
  else
  if (env == Environment.PROD)
  {
   baseUrl = "https://api.backend.example";
   environmentName = "PROD";
  }
  else
  if (env == Environment.SNCR)
  {
   baseUrl = "http://sncr.backend.example";
   environmentName = "SNCR";
  }
  else
  {
   // Reached for DEV and for every environment not listed above.
   baseUrl = "http://dev.backend.example";
   environmentName = "DEV";
  }
 }
}
