// Stand-in for the AdsWizz SDK, which can't be had here. An ad request and its builder: the
// builder keeps what it is given and hands the finished request to the build callback at once.
// AdRequestConnection reads the server (a request has to go to one) and the custom parameter
// ("duration=<ms>") that sizes the ad it answers with.
package com.adswizz.core.adFetcher;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AdswizzAdRequest {

    public enum HttpProtocol { HTTPS }

    private final String server;
    private final String customParameter;

    private AdswizzAdRequest(String server, String customParameter) {
        this.server = server;
        this.customParameter = customParameter;
    }

    /** For the stand-in's AdRequestConnection (not called by the app). */
    public String getServer() {
        return server;
    }

    /** For the stand-in's AdRequestConnection (not called by the app). */
    public String getCustomParameter() {
        return customParameter;
    }

    public static final class Builder {
        private HttpProtocol protocol;
        private String server;
        private Set<AdswizzAdZone> zones;
        private String companionZones;
        private String customParameter;

        public Builder() {
        }

        public Builder withHttpProtocol(HttpProtocol protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder withServer(String server) {
            this.server = server;
            return this;
        }

        public Builder withZones(Set<AdswizzAdZone> zones) {
            this.zones = zones;
            return this;
        }

        public Builder withCompanionZones(String companionZones) {
            this.companionZones = companionZones;
            return this;
        }

        public Builder withCustomParameter(String customParameter) {
            this.customParameter = customParameter;
            return this;
        }

        public void build(Function1<AdswizzAdRequest, Unit> onBuilt) {
            onBuilt.invoke(new AdswizzAdRequest(server, customParameter));
        }
    }
}
