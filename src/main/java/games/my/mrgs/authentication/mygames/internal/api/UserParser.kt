/*
 * Maps the userData JSON to an MRGSUser, reading profile fields with empty-string defaults and
 * normalizing name, gender and birthday in private helpers.
 */
package games.my.mrgs.authentication.mygames.internal.api

import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.internal.AuthUser

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

object UserParser {
    private fun parseBirthday(json: JSONObject): String {
        val birthday = json.optString("birthday")
        // The all-zero placeholder is treated like a missing birthday.
        if (birthday.isNullOrEmpty() || birthday == "0000-00-00") {
            return ""
        }
        // Reformats the date, so "1990-05-17" becomes "17.05.1990"; a parse failure is logged and
        // gives an empty string.
        try {
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(birthday)
            val outputFormat: DateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH)
            if (date != null) {
                return outputFormat.format(date) ?: ""
            }
        } catch (e: Exception) {
            MRGSLog.error("ParseUtils#parseBirthday failed: $e")
        }
        return ""
    }

    private fun parseName(json: JSONObject): String {
        val firstName = json.optString("first_name", "")
        if (firstName.isNullOrEmpty()) {
            return ""
        }
        val lastName = json.optString("last_name", "")
        // Both parts are needed: "Ann" alone gives "", while "Ann" and "Lee" give "Ann Lee".
        return if (lastName.isNullOrEmpty()) {
            ""
        } else {
            "$firstName $lastName"
        }
    }

    private fun parseGender(json: JSONObject): String {
        val value = json.optString("gender", "u")
        // A missing gender counts as "u"; only "m" maps to male, and every other value maps to
        // female.
        return when (value) {
            "m" -> "male"
            "u" -> "unknown"
            else -> "female"
        }
    }

    fun parseUser(data: JSONObject): MRGSUser {
        // A missing user_id becomes "-1", and a missing profile_fields becomes an empty object so
        // every field takes its default.
        val userId = data.optString("user_id", "-1")
        var profileFields = data.optJSONObject("profile_fields")
        if (profileFields == null) {
            profileFields = JSONObject()
        }
        return AuthUser.builder(userId, "mygames")
            .nickname(profileFields.optString("nickname", ""))
            .firstName(profileFields.optString("first_name", ""))
            .lastName(profileFields.optString("last_name", ""))
            .fullName(parseName(profileFields))
            .gender(parseGender(profileFields))
            .birthday(parseBirthday(profileFields))
            .build()
    }
}
