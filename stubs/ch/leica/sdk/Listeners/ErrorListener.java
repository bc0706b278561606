/*
 * Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no package registry serves. It holds only
 * the members that the app calls, written from those calls; see README.md.
 */
package ch.leica.sdk.Listeners;

import ch.leica.sdk.ErrorHandling.ErrorObject;

public interface ErrorListener {
    void onError(ErrorObject errorObject);
}
