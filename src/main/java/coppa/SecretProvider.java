/*
 * Supplies the secret CoppaImpl holds at each call, to code that needs a Provider.
 */
package coppa;

import users.Provider;

class SecretProvider implements Provider {

    private final CoppaImpl coppa;

    SecretProvider(CoppaImpl coppa) {
        this.coppa = coppa;
    }

    @Override
    public String get() {
        return coppa.getSecret();
    }
}
