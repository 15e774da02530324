/*
 * Writes every page console message to the debug log as "level - message" and then defers to the
 * default handling, so the return value is unchanged.
 */
package games.my.mrgs.billing.internal.mygames;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import games.my.mrgs.MRGSLog;

/*
    Отд.класс для логирования console.log()
 */
final class MyGamesBillingChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        MRGSLog.d("MyGamesBillingWebChromeClient#onConsoleMessage " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
        return super.onConsoleMessage(consoleMessage);
    }

}
