/*
 * A key-event node that, on attach, links to the node scope.lookup returns for its key, forming a
 * parent chain. An event counts as handled when a keyPredicate anywhere in the chain matches,
 * checked outermost first. Otherwise it counts as handled when a previewPredicate matches, checked
 * from this node outward. Null predicates never match.
 */
package app.keyinput

import android.view.KeyEvent
import app.pool.ScopeConsumer
import app.pool.ScopeLookup
import app.pool.ScopeKey
import app.pool.ValueProvider

open class KeyEventNode(
        private val previewPredicate: ((KeyEvent) -> Boolean)?,
        private val keyPredicate: ((KeyEvent) -> Boolean)?,
        override val key: ScopeKey)
    : ValueProvider<KeyEventNode>, ScopeConsumer {

    private var parent: KeyEventNode? = null

    private fun matchesPreview(event: KeyEvent): Boolean {
        return (previewPredicate?.invoke(event) ?: false) || (parent?.matchesPreview(event) ?: false)
    }

    private fun matchesKey(event: KeyEvent): Boolean {
        return (parent?.matchesKey(event) ?: false) || (keyPredicate?.invoke(event) ?: false)
    }

    override  fun attach(scope: ScopeLookup) {
        parent = scope.lookup(key) as KeyEventNode?
    }

    override fun getValue(): KeyEventNode {
        return this
    }

    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return matchesKey(event) || matchesPreview(event)
    }


}
