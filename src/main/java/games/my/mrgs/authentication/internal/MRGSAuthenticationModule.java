package games.my.mrgs.authentication.internal;

import android.app.Activity;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.crm.MRGSCRM;
import games.my.mrgs.authentication.crm.internal.CRM;
import games.my.mrgs.authentication.crm.internal.CRMWrapper;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.ActivityLifecycleListener;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.Module;

import java.util.Map;

/**
 * Module entry point of authentication: installs the project's CRM behind MRGSCRM and resumes the
 * subscription watches that a previous run left; with MyGames settings (the "MyGames" block or
 * MRGSMyGamesAuthParams), installs the MyGames account behind MRGSMyGames.
 */
final class MRGSAuthenticationModule implements Module, ActivityLifecycleListener {
    private MyGames myGames;

    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION.moduleName;
    }

    @Override
    public String getVersionString() {
        return "6.38.4:11443";
    }

    @Override
    public boolean init(MRGService service, MRGServiceParams params, Map remote, Map local) {
        CRMWrapper crm = (CRMWrapper) MRGSCRM.getInstance();
        crm.setBase(new CRM(params.getAppId()));
        crm.restoreAndRunChecking();
        MRGSMyGamesAuthParams myGamesParams = AuthUtils.getAuthParams(remote, local);
        if (myGamesParams != null) {
            myGames = new MyGames(params.getAppId(), myGamesParams);
            ((MyGamesWrapper) MRGSMyGames.getInstance()).setBase(myGames);
        }
        return true;
    }

    @Override
    public void onAppStart(Activity activity) {
        if (myGames != null) {
            myGames.onAppStart();
        }
    }

    @Override
    public void onAppStop(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }
}
