/*
 * Checks that the R identifiers compiled into the tests resolve under Robolectric to the app's
 * name string, its theme style and its launcher icon, by value for the string and by entry name
 * for the other two.
 */
package fr.dorvoza.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun resourceIdsOfRJavaResolveInTheBuiltResources() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("DorvoZa", context.getString(R.string.app_name))
        assertEquals("Theme.DorvoZa", context.resources.getResourceEntryName(R.style.Theme_DorvoZa))
        assertEquals("ic_launcher", context.resources.getResourceEntryName(R.mipmap.ic_launcher))
    }
}
