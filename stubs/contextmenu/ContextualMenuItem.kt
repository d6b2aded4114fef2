// Stand-in for the PDF SDK's contextual menu items, under the second name that callers use.
package contextmenu

typealias ContextualMenuItem = menu.ContextualMenuItem
