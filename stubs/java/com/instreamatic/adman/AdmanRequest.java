// Stand-in for Instreamatic Adman, which can't be had here. An ad request and its builder; the
// stand-in only keeps the values, it sends no request.
package com.instreamatic.adman;

public final class AdmanRequest {

    private final String siteId;
    private final Region region;
    private final Type type;

    private AdmanRequest(String siteId, Region region, Type type) {
        this.siteId = siteId;
        this.region = region;
        this.type = type;
    }

    public static final class Builder {
        private String siteId;
        private Region region;
        private Type type;

        public Builder() {
        }

        public Builder setSiteId(String siteId) {
            this.siteId = siteId;
            return this;
        }

        public Builder setRegion(Region region) {
            this.region = region;
            return this;
        }

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public AdmanRequest build() {
            return new AdmanRequest(siteId, region, type);
        }
    }
}
