// Stand-in for the PDF SDK's contextual menu items of a comment; contextmenu.ContextualMenuItem names the same enum.
package menu;

public enum ContextualMenuItem {
    EDIT, DELETE
}
