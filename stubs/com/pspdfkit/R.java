// Stand-in for the PDF SDK's resource ids: the toolbar items that the presets name (the SDK's resources are not here).
package com.pspdfkit;

public final class R {
    public static final class id {
        public static final int pspdf__annotation_creation_toolbar_item_picker = 0x7f0b0001;
        public static final int pspdf__annotation_creation_toolbar_item_eraser = 0x7f0b0002;
        public static final int pspdf__annotation_creation_toolbar_item_undo = 0x7f0b0003;
        public static final int pspdf__annotation_creation_toolbar_item_redo = 0x7f0b0004;
    }
}
