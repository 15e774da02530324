/*
 * Supplies the current time, using the service's server time when it is positive and otherwise the
 * local current time from MRGSUtils.
 */
package games.my.mrgs.showcase.internal.history;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGSUtils;

import users.TimeSupplier;

class ServerTimeSupplier implements TimeSupplier {

    @Override
    public Integer get() {
        MRGService service = MRGService.getInstance();
        return service.getServerTime() > 0 ? service.getServerTime() : MRGSUtils.getCurrentTime();
    }
}
