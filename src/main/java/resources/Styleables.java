package resources;

import com.britebex.tacticool.androidtacticoolhelper.R;

/**
 * The scroll bar's attributes.
 */
public final class Styleables {
    public static int[] scrollBar = R.styleable.MRGSScrollBarView;
    public static int scrollBarThumbColor = R.styleable.MRGSScrollBarView_mrgsScrollBarThumbColor;
    public static int scrollBarShadowColor = R.styleable.MRGSScrollBarView_mrgsScrollBarShadowColor;
    public static int scrollBarHeight = R.styleable.MRGSScrollBarView_mrgsScrollBarHeight;
    public static int scrollBarThumbLength = R.styleable.MRGSScrollBarView_mrgsScrollBarThumbLength;
    public static int scrollBarCornerRadius = R.styleable.MRGSScrollBarView_mrgsScrollBarCornerRadius;
    public static int scrollBarStartOffset = R.styleable.MRGSScrollBarView_mrgsScrollBarStartOffset;
    public static int scrollBarEndOffset = R.styleable.MRGSScrollBarView_mrgsScrollBarEndOffset;

    private Styleables() {
    }
}
