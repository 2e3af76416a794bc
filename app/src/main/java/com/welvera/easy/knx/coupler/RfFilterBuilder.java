/*
 * Builds RfFilter values from flags that start either all false or copied from an existing filter.
 * Each with method can only switch a flag on, and withFilter merges another filter by OR, so flags
 * only accumulate until build() captures them in a new RfFilter.
 */
package com.welvera.easy.knx.coupler;

public class RfFilterBuilder {


    private boolean systemBroadcastAllowed;
    private boolean p2pBroadcastRouted;
    private boolean groupMulticastRoute;
    private boolean localizationMode;

    public RfFilterBuilder() {
        this.initValues();
    }

    /**
     * Copies the given filter's four flags; a null filter throws NullPointerException.
     */
    public RfFilterBuilder(RfFilter filter) {
        this.systemBroadcastAllowed = filter.isSystemBroadcastAllowed();
        this.p2pBroadcastRouted = filter.isP2pBroadcastRouted();
        this.groupMulticastRoute = filter.isGroupMulticastRoute();
        this.localizationMode = filter.isLocalizationMode();
    }

    private void initValues() {
        this.systemBroadcastAllowed = false;
        this.p2pBroadcastRouted = false;
        this.groupMulticastRoute = false;
        this.localizationMode = false;
    }

    public RfFilterBuilder withSystemBroadcastAllowed() {
        this.systemBroadcastAllowed = true;
        return this;
    }

    public RfFilterBuilder withP2pBroadcastRouted() {
        this.p2pBroadcastRouted = true;
        return this;
    }

    public RfFilterBuilder withGroupMulticastRoute() {
        this.groupMulticastRoute = true;
        return this;
    }

    public RfFilterBuilder withLocalizationMode() {
        this.localizationMode = true;
        return this;
    }

    /**
     * Merges by OR, flag by flag: a builder with only systemBroadcastAllowed set, merged with a
     * filter that has only localizationMode set, ends with both true and the other two false. A
     * flag that is already true is never cleared.
     */
    public RfFilterBuilder withFilter(RfFilter filter) {
        this.systemBroadcastAllowed = this.systemBroadcastAllowed
                ||filter.isSystemBroadcastAllowed();
        this.p2pBroadcastRouted = this.p2pBroadcastRouted
                ||filter.isP2pBroadcastRouted();
        this.groupMulticastRoute = this.groupMulticastRoute
                ||filter.isGroupMulticastRoute();

        this.localizationMode = this.localizationMode
                ||filter.isLocalizationMode();
        return this;
    }

    public RfFilter build() {
        return new RfFilter(this.systemBroadcastAllowed,
                this.p2pBroadcastRouted, this.groupMulticastRoute, this.localizationMode);

    }

}
