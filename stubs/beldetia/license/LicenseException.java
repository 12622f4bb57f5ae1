/*
 * Stand-in for the licence service's refusal: no licence service can be had here.
 */
package beldetia.license;

/**
 * Thrown when a product is used without a licence.
 */
public class LicenseException extends RuntimeException {
    public LicenseException(String message) {
        super(message);
    }
}
