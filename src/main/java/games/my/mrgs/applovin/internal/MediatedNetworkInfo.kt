/*
 * Holds the name, adapter class, adapter version and SDK version of a mediated network. It is
 * built either from the MAX SDK object or from JSON, and in both cases every field is a non-null
 * string.
 */
package games.my.mrgs.applovin.internal

import com.applovin.mediation.MaxMediatedNetworkInfo

import org.json.JSONObject

class MediatedNetworkInfo {

    val name: String
    val adapterClassName: String
    val adapterVersion: String
    val sdkVersion: String

    constructor(info: MaxMediatedNetworkInfo) {
        // The SDK getters are typed as possibly null here, so each value is read into a nullable
        // local and replaced by an empty string when null.
        val n: String? = info.name
        name = n ?: ""
        val c: String? = info.adapterClassName
        adapterClassName = c ?: ""
        val adapter: String? = info.adapterVersion
        adapterVersion = adapter ?: ""
        val sdk: String? = info.sdkVersion
        sdkVersion = sdk ?: ""
    }

    override fun toString(): String {
        return "MRGSMediatedNetworkInfo(" +
                "name=" + name +
                ", adapterClassName=" + adapterClassName +
                ", adapterVersion=" + adapterVersion +
                ", sdkVersion=" + sdkVersion +
                ')'
    }

    constructor(info: JSONObject) {
        name = info.optString("name")
        adapterClassName = info.optString("adapterClassName")
        adapterVersion = info.optString("adapterVersion")
        sdkVersion = info.optString("sdkVersion")
    }
}
