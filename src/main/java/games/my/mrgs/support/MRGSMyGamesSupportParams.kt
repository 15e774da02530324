/*
 * Holds an optional support host and makes independent copies through a private copy constructor.
 * toString prints the host in quotes, or null if it is unset.
 */
package games.my.mrgs.support

import games.my.mrgs.MRGSModule

class MRGSMyGamesSupportParams : MRGSModule {
    var host: String? = null

    constructor()

    private constructor(params: MRGSMyGamesSupportParams) : this() {
        host = params.host
    }

    override fun copy(): MRGSMyGamesSupportParams {
        return MRGSMyGamesSupportParams(this)
    }

    override fun toString(): String {
        return "MRGSMyGamesSupportParams{" +
            "host='" + host + '\''.toString() +
            '}'.toString()
    }
}
