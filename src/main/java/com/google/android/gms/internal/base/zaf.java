package com.google.android.gms.internal.base;

import X.d_2;

public final class zaf {
    public static final d_2
            zaa =
            new d_2("CLIENT_TELEMETRY", 1L);
    /**
     * Array form holding only zaa, the same instance as above.
     */
    public static final d_2[] zab = {zaa};
}
