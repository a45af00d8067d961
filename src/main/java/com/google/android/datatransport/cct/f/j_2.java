package com.google.android.datatransport.cct.f;

import androidx.annotation.NonNull;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class j_2 {

    @NonNull
    public abstract List<m_2> c();

    @NonNull
    public static j_2 a(@NonNull List<m_2> events) {
        return new AutoValue_j_2(events);
    }

    @NonNull
    public static com.google.firebase.encoders.DataEncoder b() {
        com.google.firebase.encoders.json.JsonDataEncoderBuilder builder = new com.google.firebase.encoders.json.JsonDataEncoderBuilder();
        builder.configureWith(b.a_4);
        builder.ignoreNullValues(true);
        return builder.build();
    }

}
