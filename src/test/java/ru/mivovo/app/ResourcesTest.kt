/*
 * Reads public.xml from the source tree and checks each pinned resource against R and the packaged
 * resources. The path is relative, so the test expects to run from the module directory.
 */
package ru.mivovo.app


import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /** Each id pinned in public.xml is the one in R.java and resolves to its own name. */
    @Test
    fun pinnedIdsResolveToTheirNames() {
        val resources = RuntimeEnvironment.getApplication().resources
        val pinned = Regex("""<public type="(\w+)" name="(\w+)"""")
            .findAll(File("src/main/res/values/public.xml").readText()).toList()
        // The count also guards the regex: an entry written in a form it misses would lower the
        // total instead of passing unchecked.
        assertEquals(15, pinned.size)
        for (match in pinned) {
            val (type, name) = match.destructured
            // The nested R class is found by type name, so type drawable gives R$drawable, and the
            // static field's value is the id.
            val id = Class.forName("ru.mivovo.app.R\$$type").getField(name).getInt(null)
            assertEquals("ru.mivovo.app:$type/$name", resources.getResourceName(id))
        }
    }
}
