/*
 * Function object whose every call returns a newly built AppLovinHelper.
 */
package games.my.mrgs.applovin.internal

internal class MRGSAppLovinInstance : () -> Any {

    override fun invoke(): Any {
        return  AppLovinHelper()
    }

    companion object {
        /**
         * One shared instance to pass around; calls keep no state.
         */
        val instance: MRGSAppLovinInstance = MRGSAppLovinInstance()
    }
}
