// Stand-in for Firebase Remote Config's settings (not served here): there is no server, so no setting changes anything.
package remoteconfig;

/**
 * Builds only empty settings; unlike Firebase's builder, this one has no setters.
 */
public final class RemoteConfigSettings {

    private RemoteConfigSettings() {
    }

    public static final class Builder {

        public Builder() {
        }

        public RemoteConfigSettings build() {
            return new RemoteConfigSettings();
        }
    }
}
