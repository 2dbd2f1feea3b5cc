/*
 * Checks under Robolectric, with a plain Application so the app's own startup never runs, that the
 * app_name string of the sealy R class resolves to "Osmose".
 */
package com.talrerel.osmose.android;

import static org.junit.Assert.assertEquals;

import com.talrerel.osmose.android.sealy.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ResourcesTest {
    @Test
    public void appNameComesFromTheResourcePackage() {
        assertEquals("Osmose", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
