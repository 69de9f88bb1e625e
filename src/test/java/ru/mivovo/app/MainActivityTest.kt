/*
 * Launches MainActivity and checks that the greeting is the only text in its Compose UI. It
 * searches the window's view tree for the Compose root view, then gathers Text semantics from
 * every node depth-first.
 */
package ru.mivovo.app

import android.view.View
import android.view.ViewGroup

import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun showsTheGreeting() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = composeRoot(activity.window.decorView)!!
        assertEquals(listOf("Hello, Android!"), texts(root.semanticsOwner.unmergedRootSemanticsNode))
    }

    /**
     * Depth-first search returning the first view that is a Compose root, or null if none is in
     * the subtree.
     */
    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) }
        }

    /**
     * The unmerged tree keeps each node's own Text values, listed parent first, then children in
     * order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
