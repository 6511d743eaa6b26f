package com.google.android.gms.internal.base;

import X.d_2;

public final class zav {
    public static final d_2
            zaa =
            new d_2("moduleinstall", 7L);
    /**
     * Array form holding only zaa, the same instance as above.
     */
    public static final d_2[] zab = {zaa};
}
