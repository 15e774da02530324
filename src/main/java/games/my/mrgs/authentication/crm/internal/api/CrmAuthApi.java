package games.my.mrgs.authentication.crm.internal.api;

import N5.c_2;

/**
 * Both calls return an untyped Object that callers must cast themselves.
 */
public interface CrmAuthApi {
    Object requestCrmToken(String socialId,
                           String accessToken,
                           String lang,
                           c_2 continuation);

    Object requestSession(SocialDeepLinkRequest request, c_2 continuation);
}
