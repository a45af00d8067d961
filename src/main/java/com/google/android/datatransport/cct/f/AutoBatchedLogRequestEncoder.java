/*
 * Holds the configurator that BatchedLogRequest.createDataEncoder applies to its JSON builder. The
 * log request encoder adds no fields, so every request in a batch is written as an empty object
 * inside the list.
 */
package com.google.android.datatransport.cct.f;

import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.config.Configurator;

/**
 * How the JSON encoder writes a batch: its log requests as a list under "logRequest". The encoder
 * looks encoders up by the exact class, so the generated AutoValue classes are registered.
 */
public final class AutoBatchedLogRequestEncoder {
    public static final Configurator CONFIG = config -> {
        config.registerEncoder(AutoValue_BatchedLogRequest.class, (AutoValue_BatchedLogRequest batch,
                ObjectEncoderContext context) -> context.add("logRequest", batch.getLogRequests()));
        config.registerEncoder(AutoValue_LogRequest.class, (AutoValue_LogRequest request, ObjectEncoderContext context) -> {
        });
    };
}
