package app.resources;

/**
 * Holds three mutable static integer ids that any code can reassign.
 */
public abstract class LayoutIds {

    public static int layoutPrimary = 2130968623;
    public static int layoutSecondary = 2130968916;
    public static int layoutTertiary = 2130968981;
}
