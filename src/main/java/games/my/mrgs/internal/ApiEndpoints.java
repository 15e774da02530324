/*
 * Builds the SDK's server URLs from two host values. The page host (getHost) has no scheme and
 * ends with a slash, and feeds the base, country, compliance and OAuth URLs. The API host
 * (getHostName) has no trailing slash and feeds the api/{app_id}/... endpoints. While no custom
 * host is set, both come from HostProvider. setHost stores a custom host, derives the API host
 * from it and switches HostProvider off; an empty value restores the defaults and switches it back
 * on. Endpoint methods put the application id into the {app_id} placeholder after the path is
 * joined.
 */
package games.my.mrgs.internal;

import android.util.Log;

import games.my.mrgs.internal.api.HostProvider;

import storage.StringUtils;

final class ApiEndpoints implements ApiUrlProvider {
  /**
   * Sets the scheme returned by getScheme, and through it the scheme of getBaseUrl and the api/
   * endpoints; getHostUrl uses https whatever this is.
   */
  private boolean useHttps = true;
  /**
   * Custom host as stored by setHost, without scheme and with a trailing slash; empty means the
   * default host is in use.
   */
  private String customHostPath = "";
  /**
   * API host read only while a custom host is set; otherwise getHostName asks HostProvider.
   */
  private String apiHost = "mrgs-api.my.games";

  private String getApiPrefix() {
    return getScheme() + getHostName() + "/";
  }

  public String getEmptySuffix() {
    return "";
  }

  public String getEmptyPrefix() {
    return "";
  }

  public String getHostUrl() {
    return "https://" + getHost();
  }

  public String getCountryPath() {
    return "country2";
  }

  public String getHostName() {
    String host;
    if (isDefaultHost()) {
      host = HostProvider.getInstance().getApiHost();
    } else {
      host = apiHost;
    }

    // Only one trailing slash is removed, enough for a single trailing slash not to be doubled by
    // getApiPrefix.
    if (host.endsWith("/")) {
      return host.substring(0, host.length() - 1);
    }
    return host;
  }

  @Override
  public String getComplianceInfoUrl(String appId) {
    String query = "?appId=" + appId;
    return getBaseUrl() + "pub/projectComplianceInfo.php" + query;
  }

  @Override
  public String getCancelProfileDeletionUrl(String appId) {
    return (getApiPrefix() + "api/{app_id}/support/cancelProfileDeletion/").replace("{app_id}", appId);
  }

  @Override
  public String getScheme() {
    return useHttps ? "https://" : "http://";
  }

  @Override
  public String getApiRootUrl() {
    return getHostUrl() + getEmptyPrefix();
  }

  @Override
  public String deleteProfile(String appId) {
    return (getApiPrefix() + "api/{app_id}/support/deleteProfile/").replace("{app_id}", appId);
  }

  @Override
  public String getCountryUrl() {
    return getBaseUrl() + getCountryPath();
  }

  @Override
  public String getRootUrl() {
    return getHostUrl() + getEmptySuffix();
  }

  @Override
  public String getDeveloperPayloadSaveUrl(String appId) {
    return (getApiPrefix() + "api/{app_id}/payments/developer_payload/save").replace("{app_id}", appId);
  }

  @Override
  public String getHost() {
    // A custom host is returned as stored, since setHost already gave it a trailing slash.
    if (!isDefaultHost()) {
      return customHostPath;
    }

    final String host = HostProvider.getInstance().getHost();

    // The provider host gets a trailing slash when it lacks one, matching the custom-host form so
    // paths such as "oauth/token/" can be appended directly.
    if (host.endsWith("/")) {
      return host;
    }

    return host + "/";
  }

  @Override
  public String getAvailabilityUrl(String appId) {
    return (getApiPrefix() + "api/{app_id}/payments/mygames/availability").replace("{app_id}", appId);
  }

  @Override
  public String getPurchaseUrl(String appId) {
    return (getApiPrefix() + "api/{app_id}/payments/android/purchase").replace("{app_id}", appId);
  }

  @Override
  public String getMetricsUrl(String appId) {
    return (getApiPrefix() + "api/{app_id}/event/metrics/add/").replace("{app_id}", appId);
  }

  @Override
  public String getBaseUrl() {
    return getScheme() + getHost();
  }

  @Override
  public String getEmailCheckUrl(String appId) {
    return (getApiPrefix() + "api/{app_id}/email/check/").replace("{app_id}", appId);
  }

  @Override
  public String getConfigUrl(String appId) {
    return (getApiPrefix() + "api/{app_id}/config").replace("{app_id}", appId);
  }

  @Override
  public boolean isDefaultHost() {
    return "".equals(customHostPath);
  }

  @Override
  public String getOauthTokenUrl() {
    return getBaseUrl() + "oauth/token/";
  }

  @Override
  public String getProductsUrl(String appId) {
    return (getApiPrefix() + "api/{app_id}/payments/mygames/products").replace("{app_id}", appId);
  }

  @Override
  public String getPlutusCheckUrl(String appId) {
    return (getApiPrefix() + "api/{app_id}/payments/plutus/check/").replace("{app_id}", appId);
  }

  @Override
  public String getPaymentAddUrl(String appId) {
    return (getApiPrefix() + "api/{app_id}/payments/android/add").replace("{app_id}", appId);
  }

  @Override
  public String getPromocodeCheckUrl(String appId) {
    return (getApiPrefix() + "api/{app_id}/promocode/check").replace("{app_id}", appId);
  }

  @Override
  public String getApiUrl(String appId, String path) {
    if (path == null) path = "";
    // Runs of slashes are collapsed before the id goes in. For example, path "/config//x" gives
    // "api/{app_id}//config//x" and then "api/{app_id}/config/x". A null path yields
    // "api/{app_id}/".
    String apiPath = ("api/{app_id}/" + path).replaceAll("/+", "/");
    return (getApiPrefix() + apiPath).replace("{app_id}", appId);
  }

  @Override
  public String getServerUrl() {
    return getBaseUrl() + getEmptySuffix();
  }

  @Override
  public String getEmailCreateUrl(String appId) {
    return (getApiPrefix() + "api/{app_id}/email/create/").replace("{app_id}", appId);
  }

  public void setHost(String apiHost) {
    final String TAG = "MRGService";
    Log.d(TAG, "#setHost: " + apiHost);
    if (getHost().equals(apiHost)) {
      Log.d(TAG, "setting host was skipped, cause: there's no changes");
      return;
    }

    // An empty value resets both hosts and switches HostProvider back on, so getHost and
    // getHostName read from it again.
    if (StringUtils.isEmpty(apiHost)) {
      Log.d(TAG, "reset to default host");
      customHostPath = "";
      this.apiHost = "mrgs-api.my.games";
      HostProvider.getInstance().enable();
    } else {
      final StringBuilder hostBuilder = new StringBuilder(apiHost);
      if (apiHost.startsWith("https://")) {
        hostBuilder.delete(0, 8);
      } else if (apiHost.startsWith("http://")) {
        hostBuilder.delete(0, 7);
      }

      customHostPath = hostBuilder.toString();
      if (!customHostPath.endsWith("/")) {
        customHostPath += "/";
      }

      Log.d(TAG, "custom host was setup " + customHostPath);
      int firstDot = customHostPath.indexOf('.');
      int lastDot = customHostPath.lastIndexOf('.');

      // The API host is the custom host with "-api" inserted before its first dot
      if (firstDot != -1 && firstDot != lastDot) {
        hostBuilder.insert(firstDot, "-api");
        this.apiHost = hostBuilder.toString();
      } else {
        this.apiHost = hostBuilder.toString();
      }

      Log.d(TAG, "custom host was setup " + this.apiHost);
      if (!isDefaultHost()) {
        Log.d(TAG, "Disable host provider, cause: used custom host.");
        // HostProvider stays switched off while a custom host is in effect; only the reset branch
        // above switches it on again.
        HostProvider.getInstance().disable();
      }
    }
  }

}
