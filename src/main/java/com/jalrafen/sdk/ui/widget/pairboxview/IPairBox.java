/*
 * Pairing-indicator contract: start the pairing animation, or stop and hide it.
 */
package com.jalrafen.sdk.ui.widget.pairboxview;

public interface IPairBox {
    void showPairAnimation();

    void hidePairAnimation();
}
