/*
 * Checks that each suppression helper attaches the given exception as the only suppressed
 * exception of the cause.
 */
package app.compat

import app.reflect.SuppressionHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class ThrowableSuppressionTest {
    @Test
    fun eachHelperAddsTheExceptionToTheCausesSuppressed() {
        // ThrowableSuppression calls addSuppressed directly; SuppressionHelper goes through reflection.
        listOf(ThrowableSuppression(), SuppressionHelper()).forEach { helper ->
            val cause = IllegalStateException("cause")
            val exception = RuntimeException("closing")
            helper.addSuppressedException(cause, exception)
            // The helper's class name is the assertion message, so a failure shows which helper
            // broke.
            assertArrayEquals(helper.javaClass.simpleName, arrayOf<Throwable>(exception), cause.suppressed)
        }
    }
}
