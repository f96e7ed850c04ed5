package com.melnero.tone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)

public class SmokeTest {
    @Test
    public void resources() throws Exception {
        try {
            Class.forName("com.melnero.tone.Achromatismsmolding");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        assertEquals("app_name", RuntimeEnvironment.getApplication().getString(R.string.app_name).length() > 0 ? "app_name" : "");
    }
}
