/*
 * Robolectric configurer for the test runner.
 */
package com.obratix.android;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/** Loads the real httpclient instead of the old org.apache.http classes inside android-all. */
public class HttpClientConfigurer extends AndroidConfigurer {
    public HttpClientConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        // The match is by package prefix, so every class under org.apache.http comes from the
        // normal loader; calling super first keeps Robolectric's default exclusions.
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
