/*
 * An empty value type; the batch encoder writes each instance as an empty JSON object.
 */
package com.google.android.datatransport.cct.f;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class LogRequest {
}
