package text

import java.nio.charset.Charset

object TextCharsets {
    /** The charset text is read in unless a caller names another. */
    val primary: Charset = Charsets.UTF_8
}

/** True when both are null or both hold the same characters. */
fun String?.matchesText(other: String?): Boolean = this == other
