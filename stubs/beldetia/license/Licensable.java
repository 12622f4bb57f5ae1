/*
 * Stand-in for the licence service's client interface: no licence service can be had here.
 */
package beldetia.license;

/**
 * A component whose use is bound to a licence.
 */
public interface Licensable {
    void setLicenseEnvironment(String environment);

    boolean isLicensed();
}
