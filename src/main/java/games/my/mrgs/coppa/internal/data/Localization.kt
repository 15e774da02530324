/*
 * Holds one set of birthday, check, email and restrict screen texts read from a JSON object. The
 * constructor copies each text out with an empty-string fallback and keeps the source object.
 * Parceling writes only that object's JSON text, and reading it back re-parses the text through
 * the same constructor, so every field is derived again from one source.
 */
package games.my.mrgs.coppa.internal.data

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

internal class Localization : Parcelable {

    /**
     * Kept because writeToParcel sends this object rather than the separate fields, which are
     * rebuilt from it on the receiving side.
     */
    private val json: JSONObject

    val language: String

    private val description: String

    val birthdayTitle: String

    val birthdayBody: String

    val birthdayPositiveButton: String

    val birthdayNegativeButton: String

    val checkTitle: String

    val checkBody: String

    val checkChangeEmail: String

    val checkSendEmailAgain: String

    val checkButton: String

    val emailTitle: String

    val emailBody: String

    val emailInputHint: String

    val emailSubmitButton: String

    val emailBackButton: String

    val restrictTitle: String

    val restrictBody: String

    val restrictBackButton: String

    /**
     * A missing key gives an empty string rather than null, so every property is non-null even
     * when built from an empty object.
     */
    constructor(json: JSONObject) {
        this.json = json
        // Lowercased on read, so a value of "EN" is stored as "en".
        language = json.optString("language", "").lowercase()
        description = json.optString("description", "")
        birthdayTitle = json.optString("birthday_title", "")
        birthdayBody = json.optString("birthday_body", "")
        birthdayPositiveButton = json.optString("birthday_btn_positive", "")
        birthdayNegativeButton = json.optString("birthday_btn_negative", "")
        checkTitle = json.optString("check_title", "")
        checkBody = json.optString("check_body", "")
        checkChangeEmail = json.optString("check_change_email", "")
        checkSendEmailAgain = json.optString("check_send_email_again", "")
        checkButton = json.optString("check_btn", "")
        emailTitle = json.optString("email_title", "")
        emailBody = json.optString("email_body", "")
        emailInputHint = json.optString("email_input_hint", "")
        emailSubmitButton = json.optString("email_btn_submit", "")
        emailBackButton = json.optString("email_btn_back", "")
        restrictTitle = json.optString("restrict_title", "")
        restrictBody = json.optString("restrict_body", "")
        restrictBackButton = json.optString("restrict_btn_back", "")
    }

    /**
     * Throws IllegalStateException if the parcel holds no string, and JSONException if the text is
     * not a JSON object.
     */
    constructor(parcel: Parcel) : this(JSONObject(checkNotNull(parcel.readString())))

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(json.toString())
    }

    companion object CREATOR : Parcelable.Creator<Localization> {
        override fun createFromParcel(parcel: Parcel): Localization {
            return Localization(parcel)
        }

        /**
         * Returns an array of nulls of the requested size, as Parcelable.Creator expects for typed
         * arrays.
         */
        override fun newArray(size: Int): Array<Localization?> {
            return arrayOfNulls(size)
        }
    }
}
