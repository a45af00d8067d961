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
        return new d_2(events);
    }

    @NonNull
    public static com.google.firebase.m.a b() {
        com.google.firebase.m.i.d_2 builder = new com.google.firebase.m.i.d_2();
        builder.g(b.a_4);
        builder.h(true);
        return builder.f();
    }

}
