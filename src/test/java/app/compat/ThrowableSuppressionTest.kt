package app.compat

import app.reflect.SuppressionHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class ThrowableSuppressionTest {
    @Test
    fun addsTheExceptionToTheCausesSuppressed() {
        val cause = IllegalStateException("cause")
        val exception = RuntimeException("closing")
        ThrowableSuppression().addSuppressedException(cause, exception)
        assertArrayEquals(arrayOf<Throwable>(exception), cause.suppressed)
    }

    @Test
    fun helperAddsTheExceptionThroughReflection() {
        val cause = IllegalStateException("cause")
        val exception = RuntimeException("closing")
        SuppressionHelper().addSuppressedException(cause, exception)
        assertArrayEquals(arrayOf<Throwable>(exception), cause.suppressed)
    }
}
