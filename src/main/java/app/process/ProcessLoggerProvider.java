/*
 * Creates a new ProcessLogger on each get call, using the Context the wrapped provider returns at
 * that moment.
 */
package app.process;

import android.content.Context;

import app.inject.Provider;

public final class ProcessLoggerProvider implements Provider {
    public final Provider<Context> provider;

    public ProcessLoggerProvider(Provider<Context> provider) {
        this.provider = provider;
    }

    @Override
    public final Object get() {
        Context context = this.provider.get();
        return new ProcessLogger(context);
    }
}
