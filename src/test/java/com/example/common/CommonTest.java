/*
 * Checks that Common.getBuildVersion returns the release string, "15" under this Robolectric SDK.
 */
package com.example.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonTest
{
    @Test
    public void buildVersionIsTheReleaseString() {
        assertEquals("15", Common.getBuildVersion());
    }
}
