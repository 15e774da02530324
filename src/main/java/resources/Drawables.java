package resources;

import com.britebex.tacticool.androidtacticoolhelper.R;

/**
 * The showcase's images.
 */
public final class Drawables {
    public static int toggleGridOn = R.drawable.mrgs_showcase_grid_on;
    public static int toggleGridOff = R.drawable.mrgs_showcase_grid_off;

    private Drawables() {
    }
}
