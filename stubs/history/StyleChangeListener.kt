// Stand-in for the PDF SDK's edit history entry point: takes each content change.
package history

import changes.PendingChange

fun interface StyleChangeListener {
    fun onChange(change: PendingChange)
}
