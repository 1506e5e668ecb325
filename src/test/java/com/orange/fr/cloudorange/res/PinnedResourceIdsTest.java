/*
 * Checks through Robolectric's resources that each fixed id in ResourceIds.Layouts and
 * ResourceIds.Strings resolves to an entry whose name equals the field's name and whose type
 * matches its table. It then spot-checks a few ids against R and one string's value.
 */
package com.orange.fr.cloudorange.res;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import com.orange.ResourceIds;
import com.orange.fr.cloudorange.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** The ids com.orange.ResourceIds holds name the same resources in the table the build writes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedResourceIdsTest {

    @Test
    public void eachHardCodedIdNamesItsResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> table : new Class<?>[] {ResourceIds.Layouts.class, ResourceIds.Strings.class}) {
            // Only these two tables are iterated, so any class other than Layouts is expected to
            // hold string ids.
            String type = table == ResourceIds.Layouts.class ? "layout" : "string";
            // getFields returns public fields only, and getInt(null) expects each to be a static
            // int field; any other kind of field makes the test fail with an exception.
            for (Field field : table.getFields()) {
                int id = field.getInt(null);
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                assertEquals(type, resources.getResourceTypeName(id));
            }
        }
        assertEquals(R.layout.act_login, ResourceIds.Layouts.act_login);
        assertEquals("MyCo", resources.getString(ResourceIds.Strings.app_name));
        // the authenticator reads the account type through com.orange.R
        assertEquals(R.string.account_type, com.orange.R.string.account_type);
    }
}
