/*
 * Stand-in for the licence service: no licence can be had here, so every product is refused,
 * always.
 */
package beldetia.license;

/**
 * Answers licence questions for products. This stand-in holds no licence for anything.
 */
public final class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    public boolean isLicensed(String product, String environment) {
        return false;
    }

    public void checkLicense(String product, String environment) throws LicenseException {
        throw new LicenseException("No licence for " + product);
    }
}
