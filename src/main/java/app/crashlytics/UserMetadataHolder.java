package app.crashlytics;

import c5.n_2;

/**
 * Holds the user metadata registered for the rollouts listener.
 */
public final class UserMetadataHolder {

    /**
     * Set once in the constructor and never reassigned.
     */
    private final n_2 userMetadata;

    public UserMetadataHolder(n_2 userMetadata) {
        this.userMetadata = userMetadata;
    }
}
