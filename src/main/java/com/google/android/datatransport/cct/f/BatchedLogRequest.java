/*
 * A value type for a batch of log requests; create returns the generated AutoValue implementation,
 * which the encoder registrations match by exact class. createDataEncoder builds a JSON encoder
 * from AutoBatchedLogRequestEncoder.CONFIG that skips null values. A batch of two requests
 * therefore encodes as a single list of two empty objects.
 */
package com.google.android.datatransport.cct.f;

import androidx.annotation.NonNull;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class BatchedLogRequest {

    @NonNull
    public abstract List<LogRequest> getLogRequests();

    @NonNull
    public static BatchedLogRequest create(@NonNull List<LogRequest> events) {
        return new AutoValue_BatchedLogRequest(events);
    }

    @NonNull
    public static com.google.firebase.encoders.DataEncoder createDataEncoder() {
        com.google.firebase.encoders.json.JsonDataEncoderBuilder builder = new com.google.firebase.encoders.json.JsonDataEncoderBuilder();
        builder.configureWith(AutoBatchedLogRequestEncoder.CONFIG);
        builder.ignoreNullValues(true);
        return builder.build();
    }

}
