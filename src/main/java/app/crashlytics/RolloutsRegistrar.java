package app.crashlytics;

import androidx.appcompat.app.g0_2;

import c5.n_2;

import app.crashlytics.g_2;

/**
 * Registers user metadata with the deferred rollouts component.
 */
public class RolloutsRegistrar {

    /**
     * Registration runs only when this provider reports the component as available.
     */
    private final t5.a_2 deferredProvider;

    public RolloutsRegistrar(t5.a_2 deferredProvider) {
        this.deferredProvider = deferredProvider;
    }

    /**
     * Registers the user metadata once the deferred component is available.
     *
     * @param userMetadata the user metadata to register; null is logged and ignored
     */
    public void registerMetadata(n_2 userMetadata) {
        // Null metadata is only logged, and nothing is queued on the provider.
        if (userMetadata == null) {
            g_2.f().k("Didn't successfully register with UserMetadata for rollouts listener");
            return;
        }
        final UserMetadataHolder holder = new UserMetadataHolder(userMetadata);
        deferredProvider.a(deferred -> {
            g0_2.a(deferred.get());
            throw null;
        });
    }
}
