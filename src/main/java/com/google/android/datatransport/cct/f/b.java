package com.google.android.datatransport.cct.f;

import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.config.Configurator;

/**
 * How the JSON encoder writes a batch: its log requests as a list under "logRequest". The encoder
 * looks encoders up by the exact class, so the generated AutoValue classes are registered.
 */
public final class b {
    public static final Configurator a_4 = config -> {
        config.registerEncoder(AutoValue_j_2.class,
                (AutoValue_j_2 batch, ObjectEncoderContext context) -> context.add("logRequest", batch.c()));
        config.registerEncoder(AutoValue_m_2.class, (AutoValue_m_2 request, ObjectEncoderContext context) -> {
        });
    };
}
