/*
 * Holds forty-five public static integer ids, itemViewId01 to itemViewId45. The fields are not
 * final, so any code can reassign them at run time. Readers therefore see the current value rather
 * than a constant fixed at compile time.
 */
package app.resources;

public abstract class ItemIds {

    /**
     * itemViewId01 to itemViewId07 are consecutive values.
     */
    public static int itemViewId01 = 2131361824;
    public static int itemViewId02 = 2131361825;
    public static int itemViewId03 = 2131361826;
    public static int itemViewId04 = 2131361827;
    public static int itemViewId05 = 2131361828;
    public static int itemViewId06 = 2131361829;
    public static int itemViewId07 = 2131361830;
    /**
     * itemViewId08 to itemViewId16 form a second consecutive run, well above the first.
     */
    public static int itemViewId08 = 2131362544;
    public static int itemViewId09 = 2131362545;
    public static int itemViewId10 = 2131362546;
    public static int itemViewId11 = 2131362547;
    public static int itemViewId12 = 2131362548;
    public static int itemViewId13 = 2131362549;
    public static int itemViewId14 = 2131362550;
    public static int itemViewId15 = 2131362551;
    public static int itemViewId16 = 2131362552;
    /**
     * The value skips one after itemViewId16, so 17 to 19 are consecutive with each other but not
     * with 16.
     */
    public static int itemViewId17 = 2131362554;
    public static int itemViewId18 = 2131362555;
    public static int itemViewId19 = 2131362556;
    /**
     * itemViewId20 to itemViewId45 are consecutive and end one below itemViewId01, so 20 to 45
     * followed by 01 to 07 form one unbroken run.
     */
    public static int itemViewId20 = 2131361798;
    public static int itemViewId21 = 2131361799;
    public static int itemViewId22 = 2131361800;
    public static int itemViewId23 = 2131361801;
    public static int itemViewId24 = 2131361802;
    public static int itemViewId25 = 2131361803;
    public static int itemViewId26 = 2131361804;
    public static int itemViewId27 = 2131361805;
    public static int itemViewId28 = 2131361806;
    public static int itemViewId29 = 2131361807;
    public static int itemViewId30 = 2131361808;
    public static int itemViewId31 = 2131361809;
    public static int itemViewId32 = 2131361810;
    public static int itemViewId33 = 2131361811;
    public static int itemViewId34 = 2131361812;
    public static int itemViewId35 = 2131361813;
    public static int itemViewId36 = 2131361814;
    public static int itemViewId37 = 2131361815;
    public static int itemViewId38 = 2131361816;
    public static int itemViewId39 = 2131361817;
    public static int itemViewId40 = 2131361818;
    public static int itemViewId41 = 2131361819;
    public static int itemViewId42 = 2131361820;
    public static int itemViewId43 = 2131361821;
    public static int itemViewId44 = 2131361822;
    public static int itemViewId45 = 2131361823;
}
