// Stand-in for the Play licensing library's checker callback (licensing.LicenseCallback): only the members the project implements.
package licensing;

public interface LicenseCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
