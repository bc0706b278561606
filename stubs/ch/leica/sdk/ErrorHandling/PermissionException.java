/*
 * Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no package registry serves. It holds only
 * the members that the app calls, written from those calls; see README.md.
 */
package ch.leica.sdk.ErrorHandling;

/** The app lacks an Android permission that a search needs. */
public class PermissionException extends Exception {

    public PermissionException(String message) {
        super(message);
    }
}
