package com.sollatia.picnic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void appResourcesLoad() {
        assertEquals("Picnic", RuntimeEnvironment.getApplication().getString(
                RuntimeEnvironment.getApplication().getApplicationInfo().labelRes));
    }
}
