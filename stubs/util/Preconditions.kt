// Stand-in for the PDF SDK's argument checks; utils.Preconditions names the same object.
package util

object Preconditions {
    @JvmStatic
    fun checkNotNull(value: Any?, name: String) = a(value, name, null)

    @JvmStatic
    fun a(value: Any?, name: String) = a(value, name, null)

    @JvmStatic
    fun a(value: Any?, name: String, message: String?) {
        if (value == null) throw NullPointerException(message ?: "$name may not be null.")
    }
}
