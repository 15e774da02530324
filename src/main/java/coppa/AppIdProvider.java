/*
 * Supplies the app id CoppaImpl holds at each call, to code that needs a Provider.
 */
package coppa;

import users.Provider;

class AppIdProvider implements Provider {

    private final CoppaImpl coppa;

    AppIdProvider(CoppaImpl coppa) {
        this.coppa = coppa;
    }

    @Override
    public String get() {
        return coppa.getAppId();
    }
}
