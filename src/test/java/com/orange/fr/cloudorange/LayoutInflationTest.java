/*
 * Inflates every layout whose XML file lies in src/main/res/layout, under the app theme, into a
 * detached FrameLayout parent. Failures are collected by name, so one run reports all broken
 * layouts together. A lower bound on the number inflated keeps the test from passing when most
 * layouts were skipped.
 */
package com.orange.fr.cloudorange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Every layout of the app inflates under the app theme (Myco, Theme.AppCompat based). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutInflationTest {

    @Test
    public void everyAppLayoutInflates() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before create, so the activity's inflater resolves theme attributes
        // against it.
        controller.get().setTheme(R.style.Myco);
        AppCompatActivity activity = controller.create().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        FrameLayout parent = new FrameLayout(activity);

        // R.layout also holds the support library's layouts: only those in the app's res count.
        File appLayouts = new File("src/main/res/layout");
        List<String> failures = new ArrayList<>();
        int inflated = 0;
        for (Field f : R.layout.class.getFields()) {
            String name = f.getName();
            if (!new File(appLayouts, name + ".xml").isFile()) {
                continue;
            }
            try {
                // With attachToRoot false, the parent only supplies layout params and the view is
                // never added to it.
                assertTrue(inflater.inflate(f.getInt(null), parent, false) != null);
                inflated++;
            } catch (Exception | Error e) {
                // Errors are caught as well as exceptions, so one failing layout does not end the
                // loop.
                failures.add(name + ": " + e);
            }
        }
        assertEquals("layouts that fail to inflate", new ArrayList<String>(), failures);
        // If the appLayouts path matched no file, every layout would be skipped; this bound of 60
        // stops that from passing with an empty failure list.
        assertTrue("inflated " + inflated, inflated >= 60);
    }
}
