/*
 * Checks that the generated R, the resources and the manifest are visible under Robolectric: the
 * package name, a string read through R, and the same id found by name.
 */
package com.orange.fr.cloudorange;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The aapt pipeline: R, the resource APK and the manifest load under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePipelineTest {

    @Test
    public void stringResourceResolvesThroughR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.orange.fr.cloudorange", context.getPackageName());
        assertEquals("MyCo", context.getString(R.string.app_name));
        // getIdentifier resolves the name at run time, so equality shows that the R constant
        // matches the loaded resource table.
        assertEquals(R.string.app_name,
                context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
    }
}
