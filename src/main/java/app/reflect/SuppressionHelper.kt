/*
 * Looks up Throwable.addSuppressed once, when the holder object is first used, by scanning the
 * public methods for that name with a single Throwable parameter. addSuppressedException invokes
 * the method when it was found and does nothing otherwise, and createTracker returns a new
 * DefaultTracker; subclasses can override both.
 */
package app.reflect

import java.lang.reflect.Method
import tracking.DefaultTracker
import tracking.Tracker

open class SuppressionHelper {

    /**
     * Adds [exception] to the suppressed exceptions of [cause] through reflection,
     * when `Throwable.addSuppressed` is available.
     */
    open fun addSuppressedException(cause: Throwable, exception: Throwable) {
        SuppressedMethodHolder.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createTracker(): Tracker = DefaultTracker()

    private object SuppressedMethodHolder {
        val addSuppressedMethod: Method?

        init {
            // Look up Throwable.addSuppressed reflectively
            val methods = Throwable::class.java.methods
            addSuppressedMethod = getDeclared("addSuppressed", methods)
        }

        private fun getDeclared(name: String, methods: Array<Method>): Method? {
            return methods.firstOrNull { it.name == name && it.parameterTypes.singleOrNull() == Throwable::class.java }
        }
    }
}
