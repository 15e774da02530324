/*
 * Declares the URL accessors for the SDK's endpoints: scheme, host and base URLs, plus
 * per-application endpoints that take the application id. ApiEndpoints is the implementation shown
 * here; it fills the id into each path and reports through isDefaultHost whether a custom host is
 * set.
 */
package games.my.mrgs.internal;

public interface ApiUrlProvider {
  String getComplianceInfoUrl(String appId);

  String getCancelProfileDeletionUrl(String appId);

  String getScheme();

  String getApiRootUrl();

  String deleteProfile(String appId);

  String getCountryUrl();

  String getRootUrl();

  String getDeveloperPayloadSaveUrl(String appId);

  String getHost();

  String getAvailabilityUrl(String appId);

  String getPurchaseUrl(String appId);

  String getMetricsUrl(String appId);

  String getBaseUrl();

  String getEmailCheckUrl(String appId);

  String getConfigUrl(String appId);

  boolean isDefaultHost();

  String getOauthTokenUrl();

  String getProductsUrl(String appId);

  String getPlutusCheckUrl(String appId);

  String getPaymentAddUrl(String appId);

  String getPromocodeCheckUrl(String appId);

  String getApiUrl(String appId, String command);

  String getServerUrl();

  String getEmailCreateUrl(String appId);
}
