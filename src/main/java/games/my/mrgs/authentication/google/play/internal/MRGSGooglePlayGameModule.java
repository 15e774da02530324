/*
 * Registers the Google Play Games module. Its init resolves settings from the remote and local
 * maps, hands them to the integration check and, when settings exist, installs a
 * GooglePlayGamesImpl into the shared wrapper.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.content.Context;

import app.brarotor.IntegrationChecker;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.Module;

import java.util.Map;

final class MRGSGooglePlayGameModule implements Module
{
    public String getBuildNumber()
    {
        return String.valueOf(11443);
    }

    public String getSdkVersion()
    {
        return "6.38.4";
    }

    @Override
    public String getName()
    {
        return MRGSModules.AUTHENTICATION_GOOGLE_PLAY_GAMES.moduleName;
    }

    @Override
    public String getVersionString()
    {
        // Joins the two values with a colon, giving "6.38.4:11443".
        return getSdkVersion() + ":" + getBuildNumber();
    }

    @Override
    public boolean init(MRGService service, MRGServiceParams params, Map remote, Map local)
    {
        MRGSGooglePlayGamesParams settings = GooglePlayHelper.resolveParams(remote, local);
        GooglePlayIntegration integration = IntegrationChecker.getModule(GooglePlayIntegration.class);
        // The settings reach the integration before the null check, so it is told about a missing
        // configuration too.
        integration.setSettings(settings);
        if (settings == null)
        {
            // Returning false leaves the wrapper on its existing delegate.
            return false;
        }
        // Requires the service to be an MRGServiceImpl; any other implementation throws
        // ClassCastException here.
        Context context = ((MRGServiceImpl)service).getAppContext();
        MRGSGooglePlayGames impl = new GooglePlayGamesImpl(context, settings);
        ((GooglePlayGamesWrapper)MRGSGooglePlayGames.getInstance()).setBase(impl);

        return true;
    }
}
