/*
 * Checks that SessionStorage properties are visible to any instance built from the same
 * application. It also checks that clearProperty removes one key while clearAll removes the rest.
 */
package com.valsafen.android.internal.env

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionStorageTest {

    @Test
    fun propertiesAreSetReadClearedAndOutliveTheInstance() {
        val application = RuntimeEnvironment.getApplication()
        val storage = SessionStorage(application)
        storage.setProperty("sessionId", "abc")
        storage.setProperty("other", "x")
        // A second instance reads the value, so properties are not held per instance.
        assertEquals("abc", SessionStorage(application).getProperty("sessionId"))

        storage.clearProperty("sessionId")
        assertNull(SessionStorage(application).getProperty("sessionId"))
        // Clearing one key leaves the other key intact.
        assertEquals("x", storage.getProperty("other"))

        storage.clearAll()
        // After clearAll, even a fresh instance finds nothing.
        assertNull(SessionStorage(application).getProperty("other"))
    }
}
