/*
 * Logs every page console message, with its level, to logcat under the dialog's tag, then leaves
 * handling to the default WebChromeClient.
 */
package coppa.ui;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class CoppaConsoleChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("MRGSCoppaDialog", "onConsoleMessage " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
        return super.onConsoleMessage(consoleMessage);
    }
}
