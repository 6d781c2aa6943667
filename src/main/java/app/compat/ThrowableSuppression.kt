package app.compat

import app.reflect.SuppressionHelper

open class ThrowableSuppression : SuppressionHelper() {
    override fun addSuppressedException(cause: Throwable, exception: Throwable) {
        // Throwable.addSuppressed exists from API 19; a null level means a plain JVM, where it is
        // available.
        if (AndroidSdk.sdkInt == null || AndroidSdk.sdkInt >= 19)
            cause.addSuppressed(exception)
        else
            super.addSuppressedException(cause, exception)
    }

    // SDK level read reflectively; null when not running on Android or the value is not positive
    private object AndroidSdk {
        val sdkInt: Int? = try {
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        } catch (e: Throwable) {
            null
        }?.takeIf { it > 0 }
    }
}
