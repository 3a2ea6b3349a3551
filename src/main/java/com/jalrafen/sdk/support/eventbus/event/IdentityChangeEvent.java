/*
 * Carries one int identity type, set at construction and replaceable through the setter, with no
 * range check.
 */
package com.jalrafen.sdk.support.eventbus.event;

public class IdentityChangeEvent {

    private int identityType;

    public IdentityChangeEvent(int identityType) {
        this.identityType = identityType;
    }

    public int getIdentityType() {
        return identityType;
    }

    public void setIdentityType(int identityType) {
        this.identityType = identityType;
    }

}
