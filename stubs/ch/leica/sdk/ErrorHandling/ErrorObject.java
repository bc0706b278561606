/*
 * Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no package registry serves. It holds only
 * the members that the app calls, written from those calls; see README.md.
 */
package ch.leica.sdk.ErrorHandling;

public class ErrorObject {
    private final int errorCode;
    private final String errorMessage;

    public ErrorObject(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
