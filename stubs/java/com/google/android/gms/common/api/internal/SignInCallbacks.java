package com.google.android.gms.common.api.internal;

/**
 * Stand-in: a public face of play-services-base's package-private callback zacs, the hook a
 * BasePendingResult calls (BasePendingResult.zaa(zacs)) once it has delivered or been released.
 */
public abstract class SignInCallbacks implements zacs {
}
