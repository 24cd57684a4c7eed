/*
 * Passes nothing, so a listener has to look up the new ownership state itself.
 */
package com.talbeto.twit;

/**
 * Told when the owned subscriptions have changed, so a screen can redraw what depends on them.
 */
public interface APGInAppPurchaseManagerPurchasesUpdatedListener {
    void onPurchasesUpdated();
}
