// Stand-in for the PDF SDK's contextual menu items of a comment.
package menu;

public enum ContextualMenuItem {
    EDIT, DELETE
}
