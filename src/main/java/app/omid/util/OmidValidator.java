/*
 * Argument and state guards that throw at the first broken rule and return nothing on success, so
 * callers can check inputs before doing any work.
 */
package app.omid.util;

import android.text.TextUtils;

import com.iab.omid.library.mygames.adsession.CreativeType;
import com.iab.omid.library.mygames.adsession.ImpressionType;
import com.iab.omid.library.mygames.adsession.Owner;

public abstract class OmidValidator {
    /**
     * Throws IllegalStateException whenever the shared SDK state reports that it is not active.
     */
    public static void checkActivated() {
        if (!omid.SdkState.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
    }

    /**
     * An owner of NONE is rejected first. After that, a NATIVE owner may not pair with a
     * DEFINED_BY_JAVASCRIPT creative or impression type; for example, owner NATIVE with impression
     * DEFINED_BY_JAVASCRIPT throws.
     */
    public static void checkCreativeOwner(Owner owner, CreativeType creativeType, ImpressionType impressionType) {
        if (owner == Owner.NONE) {
            throw new IllegalArgumentException("Impression owner is none");
        }
        if (creativeType == CreativeType.DEFINED_BY_JAVASCRIPT && owner == Owner.NATIVE) {
            throw new IllegalArgumentException("ImpressionType/CreativeType can only be defined as DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript");
        } else if (impressionType == ImpressionType.DEFINED_BY_JAVASCRIPT && owner == Owner.NATIVE) {
            throw new IllegalArgumentException("ImpressionType/CreativeType can only be defined as DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript");
        }
    }

    public static void checkNotNull(Object obj, String str) {
        if (obj == null) {
            throw new IllegalArgumentException(str);
        }
    }

    /**
     * A null string fails with NullPointerException from length(), not with the given message; a
     * length equal to the limit passes.
     */
    public static void checkMaxLength(String str, int i, String str2) {
        if (str.length() > i) {
            throw new IllegalArgumentException(str2);
        }
    }

    /**
     * Null and empty strings both throw with the caller's message.
     */
    public static void checkNotEmpty(String str, String str2) {
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException(str2);
        }
    }
}
