/*
 * Encodes a batch of two empty log requests and checks the exact JSON: a single logRequest list
 * holding two empty objects, with no other fields.
 */
package com.google.android.datatransport.cct.f

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogBatchTest {
    @Test
    fun batchEncodesItsRequestsAsJson() {
        assertEquals("{\"logRequest\":[{},{}]}", BatchedLogRequest.createDataEncoder().encode(BatchedLogRequest.create(listOf(AutoValue_LogRequest(), AutoValue_LogRequest()))))
    }
}
