/*
 * Gathers the optional collaborators and the cloud-ID auto-fetch switch that DeviceId.init
 * applies; a Config can only be created through Builder, whose build copies the builder's current
 * fields once.
 */
package org.velreren.video;

import org.velreren.video.v2.IParamProvider;
import org.velreren.video.v2.net.NetworkFetcher;
import org.velreren.video.v2.sp.ISharedPreference;

public class Config {

    /**
     * Package-private so DeviceId.init in the same package reads them directly; a null component
     * leaves the current one in place rather than clearing it.
     */
    IParamProvider paramProvider;
    NetworkFetcher networkFetcher;
    ISharedPreference preference;
    boolean fetchIqidAuto;

    private Config(Builder builder) {
        paramProvider = builder.paramProvider;
        networkFetcher = builder.networkFetcher;
        preference = builder.preference;
        fetchIqidAuto = builder.fetchIqidAuto;
    }

    /**
     * Each setter returns the same builder for chaining; any component never set stays null.
     */
    public static class Builder {
        private IParamProvider paramProvider;
        private NetworkFetcher networkFetcher;
        private ISharedPreference preference;
        /**
         * Defaults to true, so a cloud ID fetch is scheduled unless fetchIqidAuto(false) is
         * called.
         */
        private boolean fetchIqidAuto = true;

        public Builder paramProvider(IParamProvider paramProvider) {
            this.paramProvider = paramProvider;
            return this;
        }

        public Builder networkFetcher(NetworkFetcher networkFetcher) {
            this.networkFetcher = networkFetcher;
            return this;
        }

        public Builder sharePreference(ISharedPreference preference) {
            this.preference = preference;
            return this;
        }

        /**
         * whether to fetch cloudId(iqid) from cloud automatically
         * @param autoFetch default is true, get iqid if needed
         */
        public Builder fetchIqidAuto(boolean autoFetch) {
            this.fetchIqidAuto = autoFetch;
            return this;
        }

        /**
         * The builder stays usable after build; a later build reflects any further setter calls.
         */
        public Config build() {
            return new Config(this);
        }
    }
}
