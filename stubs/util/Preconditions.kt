// Stand-in for the PDF SDK's argument checks.
package util

object Preconditions {
    @JvmStatic
    fun checkNotNull(value: Any?, name: String) = checkNotNull(value, name, null)

    @JvmStatic
    fun checkNotNull(value: Any?, name: String, message: String?) {
        if (value == null) throw NullPointerException(message ?: "$name may not be null.")
    }
}
