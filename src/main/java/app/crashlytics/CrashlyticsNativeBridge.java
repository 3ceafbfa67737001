/*
 * Forwards native crash-reporting calls to a component that the deferred provider delivers later.
 * The constructor's callback stores that component in an atomic reference. Until it arrives, the
 * query methods fall back to a no-op files object or false. Opening a session is instead queued on
 * the provider, so it runs once the component exists.
 */
package app.crashlytics;

import d5.f0_2;
import d5.g0_2;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import app.crashlytics.a_2;
import app.crashlytics.g_2;
import app.crashlytics.h_2;

/** A bridge that defers the work until the Crashlytics native component is available. */
public final class CrashlyticsNativeBridge implements a_2 {
    private static final h_2 NO_OP = new NoOpNativeFiles();

    /**
     * Stays null until the constructor's callback fills it, and the three query methods read it
     * without locking.
     */
    private final AtomicReference nativeComponent = new AtomicReference(null);

    private final t5.a_2 deferredProvider;

    public CrashlyticsNativeBridge(t5.a_2 deferredProvider) {
        this.deferredProvider = deferredProvider;
        deferredProvider.a(
                deferred -> {
                    g_2.f().b("Crashlytics native component now available.");
                    nativeComponent.set((a_2) deferred.get());
                });
    }

    @Override
    public h_2 a(String sessionId) {
        final a_2 component = (a_2) nativeComponent.get();
        return component == null ? NO_OP : component.a(sessionId);
    }

    @Override
    public boolean b() {
        final a_2 component = (a_2) nativeComponent.get();
        return component != null && component.b();
    }

    @Override
    public boolean c(String sessionId) {
        final a_2 component = (a_2) nativeComponent.get();
        return component != null && component.c(sessionId);
    }

    @Override
    public void d(
            String sessionId, String generator, long startedAtSeconds, g0_2 settings) {
        g_2.f().i("Deferring native open session: " + sessionId);
        // This call is not dropped while the component is missing: the provider runs the lambda
        // once the component is available, so the session still opens later.
        this.deferredProvider.a(deferred -> ((a_2) deferred.get()).d(sessionId, generator, startedAtSeconds, settings));
    }

    /**
     * Returned before the component arrives; every accessor returns null, so callers must cope
     * with absent files.
     */
    private static final class NoOpNativeFiles implements h_2 {

        @Override
        public File a() {
            return null;
        }

        @Override
        public File b() {
            return null;
        }

        @Override
        public File c() {
            return null;
        }

        @Override
        public f0_2.a_2 d() {
            return null;
        }

        @Override
        public File e() {
            return null;
        }

        @Override
        public File f() {
            return null;
        }

        @Override
        public File g() {
            return null;
        }
    }
}
