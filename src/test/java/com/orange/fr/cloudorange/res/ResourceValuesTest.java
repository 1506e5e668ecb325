/*
 * Reads the app's resource values the way the app consumes them, and fails when one would not
 * parse or fit. It covers enum names, booleans and positive longs in the settings strings, URL
 * bases, array entries read by position, format strings filled with their callers' arguments, and
 * assets or raw files opened by name. Every test uses only the Robolectric application, whose
 * Context and Resources the two fields hold.
 */
package com.orange.fr.cloudorange.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.NetworkPolicy;
import com.orange.fr.cloudorange.common.model.SortOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Values are read the way their readers in the app parse, format and index them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceValuesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    @Test
    public void settingsAreANormalBuildOnThisMachine() {
        // valueOf throws IllegalArgumentException for any text that is not an exact constant name,
        // so a typo in debugMode fails before the equality is checked.
        assertEquals(BuildEnvironment.None, BuildEnvironment.valueOf(resources.getString(R.string.debugMode)));
        assertFalse(Boolean.parseBoolean(resources.getString(R.string.trustSSLCertificates)));
        for (int id : new int[] {R.string.httpTimeout, R.string.httpReadTimeout, R.string.httpReadTimeoutVlc,
                R.string.paginationSize, R.string.filesDownloadMax, R.string.filesUploadMax,
                R.string.windowCacheEvictionSizeMo, R.string.refreshTimerAfterUpload,
                R.string.synchroNotificationMoreThanDaysValue, R.string.timeoutMaximunInBackgroundInMillis,
                R.string.syncScheduledTimer, R.string.syncTimeoutEvent}) {
            // parseLong rejects decimals and blanks with NumberFormatException, and the > 0 check
            // also rejects zero or negative timeouts, sizes and timers.
            assertTrue(Long.parseLong(resources.getString(id)) > 0);
        }
        // MediationRequest appends paths to these bases and tells them apart to keep each JSESSIONID
        String mediation = resources.getString(R.string.middleMediationUrl);
        String upDown = resources.getString(R.string.middleUpDownCloudUrl);
        String upload = resources.getString(R.string.middleUploadMediationUrl);
        for (String base : new String[] {mediation, upDown, upload, resources.getString(R.string.initRequestURL)}) {
            // Callers append paths directly to each base, so without the trailing slash the base's
            // last segment and the path would run together.
            assertTrue(base, base.startsWith("http://localhost:8080/") && base.endsWith("/"));
        }
        assertNotEquals(mediation, upDown);
        assertNotEquals(mediation, upload);
        assertFalse(resources.getString(R.string.forgottenPasswordUrl)
                .contains(resources.getString(R.string.wordForgottenPasswordClosed)));
    }

    @Test
    public void defaultArraysHoldTheEntriesTheirReadersIndex() {
        for (int id : new int[] {R.array.defaultSortTreeview, R.array.defaultSortFlatview, R.array.defaultSortLastContent,
                R.array.defaultSortOfflineview, R.array.defaultSortTrash}) {
            // Only index 1 of each sort array is parsed, so that entry must be an exact SortOrder
            // constant name; the other entries are not checked.
            SortOrder.valueOf(resources.getStringArray(id)[1]);
        }
        for (int id : new int[] {R.array.defaultPhotoMode, R.array.defaultVideoMode, R.array.defaultContactMode,
                R.array.defaultAgendaMode, R.array.defaultSmsMode}) {
            String[] offers = resources.getStringArray(id);
            // The first two entries of each mode array must both be NetworkPolicy constant names.
            NetworkPolicy.valueOf(offers[0]);
            NetworkPolicy.valueOf(offers[1]);
        }
        // one entry per network: 2G, 3G, H+, 4G, Wifi
        for (int id : new int[] {R.array.maxDownloadSize, R.array.maxUploadSize, R.array.videoProgessiveStream,
                R.array.videoStreamingBirate, R.array.downlinkBitrate}) {
            assertEquals(5, resources.getStringArray(id).length);
        }
    }

    @Test
    public void formatStringsTakeTheArgumentsTheirCallersPass() {
        assertEquals("Envoi annulé : 2 fichiers envoyés sur 5",
                context.getString(R.string.notifyFileTransferCancelled, "Envoi", 2, "s", "envoyé", "s", 5));
        assertEquals("Échec partiel : 1 fichier téléchargé sur 3",
                context.getString(R.string.notifyFileTransferFailed, 1, "", "téléchargé", "", 3));
        // The expected text is written with a comma and then switched to the JVM default locale's
        // decimal separator, so the assertion holds whichever separator the formatted doubles get.
        assertEquals("1,5 Mo / 3,0 Mo".replace(',', decimalSeparator()),
                context.getString(R.string.notifyFileTransferSize, 1.5d, 3.0d));
        // getQuantityString chooses the plural form from the quantity 5 and then formats with the
        // remaining arguments 3 and 5, which gives 3/5.
        assertEquals("3/5 fichiers transférés", resources.getQuantityString(R.plurals.transferCenter_title, 5, 3, 5));
        assertEquals("MyCo/2.1 (ACME; X1; Android 14)", context.getString(R.string.AMPUserAgent, "2.1", "ACME", "X1", "14"));
    }

    @Test
    public void pagesAndFilesOpenedByNameShip() throws Exception {
        // open throws IOException when the asset is missing, and closing it right away means only
        // its presence is checked.
        context.getAssets().open("init_00.html").close();
        // the splash screen's typeface
        context.getAssets().open("HelveticaNeueLTStd-Th.otf").close();
        String[] pages = resources.getStringArray(R.array.urlDiscoverHtml);
        // The index i is both the page's position and the suffix of its title's name, so the pages
        // and the discover_titleN strings must match in count and order, starting from 0.
        for (int i = 0; i < pages.length; i++) {
            context.getAssets().open(pages[i]).close();
            // DiscoverPagerAdapter looks each page's title up by name
            assertNotEquals(0, resources.getIdentifier("discover_title" + i, "string", context.getPackageName()));
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                resources.openRawResource(R.raw.tracking_tags)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line of tracking_tags must split into exactly five fields. split drops
                // trailing empty strings, so a line that ends in empty fields counts fewer.
                assertEquals(line, 5, line.split(";").length);
            }
        }
    }

    private static char decimalSeparator() {
        return java.text.DecimalFormatSymbols.getInstance().getDecimalSeparator();
    }
}
