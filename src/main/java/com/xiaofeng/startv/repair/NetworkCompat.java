package com.xiaofeng.startv.repair;

import android.content.Context;

import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

/**
 * One shared base client, so every client built from it shares one connection pool and
 * dispatcher. COMPATIBLE_TLS and CLEARTEXT let older servers still connect; certificate and
 * hostname checks stay as OkHttp sets them.
 */
public final class NetworkCompat {
    private static volatile OkHttpClient base;

    private NetworkCompat() {}

    public static synchronized void initialize(Context context) {
        if (base == null) {
            base = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS,
                            ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                    .build();
        }
    }

    /** A builder from the shared client; a fresh one before initialize has run. */
    public static OkHttpClient.Builder clientBuilder() {
        OkHttpClient shared = base;
        return shared == null ? new OkHttpClient.Builder() : shared.newBuilder();
    }
}
