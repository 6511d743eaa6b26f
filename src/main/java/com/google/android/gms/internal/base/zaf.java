/*
 * Declares a single Feature, "CLIENT_TELEMETRY" at version 1, and a one-element array that holds
 * it.
 */
package com.google.android.gms.internal.base;

import com.google.android.gms.common.Feature;

public final class zaf {
    public static final Feature
            zaa =
            new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] zab = {zaa};
}
