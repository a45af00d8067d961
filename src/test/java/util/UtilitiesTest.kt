/*
 * Checks that TextUtil.hashString matches String.hashCode, that isNullOrEmpty accepts null and ""
 * but not a blank, and that StringBuilderFactory turns null into the text "null".
 */
package util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import util.string.StringBuilderFactory
import util.text.TextUtil

class UtilitiesTest {
    @Test
    fun textHashesAndBuilders() {
        // 31 × 'a' (97) + 'b' (98) = 3105.
        assertEquals(3105, TextUtil.hashString("ab"))
        assertEquals(0, TextUtil.hashString(""))
        // overflow wraps, as String.hashCode does
        assertEquals("a long text that overflows".hashCode(), TextUtil.hashString("a long text that overflows"))
        assertTrue(TextUtil.isNullOrEmpty(null))
        assertTrue(TextUtil.isNullOrEmpty(""))
        assertFalse(TextUtil.isNullOrEmpty(" "))
        assertEquals("null", StringBuilderFactory.newStringBuilder(null).toString())
    }
}
