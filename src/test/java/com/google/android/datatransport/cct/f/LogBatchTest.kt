package com.google.android.datatransport.cct.f

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogBatchTest {
    @Test
    fun batchEncodesItsRequestsAsJson() {
        assertEquals("{\"logRequest\":[{},{}]}", j_2.b().encode(j_2.a(listOf(AutoValue_m_2(), AutoValue_m_2()))))
    }
}
