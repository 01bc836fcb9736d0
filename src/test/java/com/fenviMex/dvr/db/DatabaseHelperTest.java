/*
 * Checks that DatabaseHelper hands out one shared handle and counts the opens. The handle stays
 * open until every getDB has a matching closeDB. An extra closeDB(null) must not leave the count
 * where the next open-and-close pair fails to close. tearDown calls clear, so each test starts
 * with no handle.
 */
package com.fenviMex.dvr.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @After
    public void tearDown() {
        DatabaseHelper.clear();
    }

    @Test
    public void sharedHandleClosesOnlyWhenEveryOpenIsClosed() {
        SQLiteDatabase first = DatabaseHelper.getDB(RuntimeEnvironment.getApplication());
        SQLiteDatabase second = DatabaseHelper.getDB(RuntimeEnvironment.getApplication());
        assertSame(first, second);

        DatabaseHelper.closeDB(second);
        assertTrue(first.isOpen());
        DatabaseHelper.closeDB(first);
        assertFalse(first.isOpen());

        // an extra close does not push the count below zero: the next open and close pair still closes
        DatabaseHelper.closeDB(null);
        SQLiteDatabase third = DatabaseHelper.getDB(RuntimeEnvironment.getApplication());
        DatabaseHelper.closeDB(third);
        assertFalse(third.isOpen());
    }
}
