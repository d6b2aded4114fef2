package lorlatia

/**
 * Hears the edits of a [ContentEditView]; the content-editing handler implements it.
 */
interface EditListener
