/*
 * Empty marker type for HttpRequestTask callbacks; it declares no methods.
 */
package net.rentarex;

public interface ResponseCallback {
}
