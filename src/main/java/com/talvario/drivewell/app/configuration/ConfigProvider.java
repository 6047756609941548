package com.talvario.drivewell.app.configuration;

import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;

/**
 *
 *
 * A {@link ConfigProvider} is an object that implements a specific
 * implementation of how to obtain a given {@link ClientConfiguration}.
 * Concrete implementations my obtain it locally, H/D or remotely.
 *
 * NOTE: Implementations of this interface are responsible for any caching
 * they provide.  {@link ConfigProvider}'s whose concrete implementations can only
 * provide this data remotely needs to maintain local caches to save results.
 *
 */
public interface ConfigProvider {

    /**
     * FetchClientConfigService calls this form only when fetchIsSafeForMainthread() is true.
     * Otherwise it uses the callback form.
     */
    ClientConfiguration fetchConfiguration();

    /**
     * @param successConsumer the {@link Consumer} that will be called when
     *                                 a successful fetch is completed.
     * @param failureConsumer a nullable {@link Consumer} that will receive notices of exceptions.
     * @return the {@link Disposable} for the fetch, may be null
     */
    Disposable fetchConfiguration(Consumer<ClientConfiguration> successConsumer, Consumer<Throwable> failureConsumer);

    /**
     * When true, the scheduled job fetches synchronously on the main thread.
     */
    boolean fetchIsSafeForMainthread();

    /**
     * Returns null when nothing is cached.
     */
    ClientConfiguration getCachedConfiguration();

    /**
     * Returns whether the configuration was stored. ResourcesConfigProvider always returns false.
     */
    boolean saveConfiguration(final ClientConfiguration config);

}
