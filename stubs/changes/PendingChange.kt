// Stand-in for the PDF SDK's undo records of content edits: snapshots of a text block before and after.
package changes

import contentmodel.StyleInfo
import contentmodel.TextBlock
import java.util.UUID

data class PendingState(val text: String, val styles: List<StyleInfo>)

object PendingStateFactory {
    @JvmStatic
    fun create(block: TextBlock) = PendingState(block.editState.text(), block.editState.runs().map { it.style })
}

data class PendingChange(
    val pageIndex: Int,
    val textBlockId: UUID,
    val before: PendingState,
    val after: PendingState,
    val selection: IntRange
)
