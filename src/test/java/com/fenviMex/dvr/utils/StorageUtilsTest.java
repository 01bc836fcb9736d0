/*
 * Checks that StorageUtils.getAvailableSpace reads the statistics of the external storage
 * directory, registered here through ShadowStatFs, and reports the available (not the free) blocks
 * as whole megabytes.
 */
package com.fenviMex.dvr.utils;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    @Test
    public void freeSpaceIsTheAvailableMegabytesOfExternalStorage() {
        // 51200 available blocks of 4096 bytes are 200 MB; the free (root-reserved) count differs
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 51200);
        assertEquals(200, StorageUtils.getAvailableSpace());
    }
}
