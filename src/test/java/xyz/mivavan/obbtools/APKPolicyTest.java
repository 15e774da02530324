package xyz.mivavan.obbtools;

import android.content.Intent;

import com.britebex.tacticool.androidtacticoolhelper.PlayServicesHost;
import com.britebex.tacticool.androidtacticoolhelper.TacticoolActivity;

import licensing.LicenseChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** The licence check as the game's C# code drives it: InitPolicy, then it polls PolicyStatus and PolicyReason. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.ShadowGoogleApiAvailabilityLight.class)
public class APKPolicyTest {
    @Test
    public void theLicenceServerRefusesAndThePolicyReportsIt() {
        Robolectric.buildActivity(TacticoolActivity.class, new Intent(RuntimeEnvironment.getApplication(), TacticoolActivity.class)).setup();
        assertEquals("ERROR: First run InitPolicy", APKPolicy.getExpansionLink(0));
        assertEquals(-1, APKPolicy.getExpansionLinkCount());

        APKPolicy.InitPolicy();
        assertEquals(2, APKPolicy.PolicyStatus);
        assertEquals(LicenseChecker.NOT_LICENSED, APKPolicy.PolicyReason);
        // a refused licence carries no expansion files
        assertEquals(0, APKPolicy.getExpansionLinkCount());
        assertEquals(null, APKPolicy.getExpansionLink(0));
        assertEquals(-1, APKPolicy.getExpansionSize(0));
    }
}
