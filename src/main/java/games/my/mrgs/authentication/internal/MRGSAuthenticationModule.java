package games.my.mrgs.authentication.internal;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.crm.MRGSCRM;
import games.my.mrgs.authentication.crm.internal.CRM;
import games.my.mrgs.authentication.crm.internal.CRMWrapper;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.Module;

import java.util.Map;

/**
 * Module entry point of authentication: installs the project's CRM behind MRGSCRM and resumes the
 * subscription watches that a previous run left.
 */
final class MRGSAuthenticationModule implements Module {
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
        return true;
    }
}
