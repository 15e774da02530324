// Stand-in for the Play licensing library's expansion-file policy (licensing.ExpansionPolicy): expansion links come only with a licence, which the stand-in server never grants, so it holds none.
package licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ExpansionPolicy {
    private final List<String> links = new ArrayList<>();
    private final List<Long> sizes = new ArrayList<>();

    public ExpansionPolicy(Context context, PolicyParams params) {
    }

    /** Forgets the links and sizes of an earlier answer. */
    public void reset() {
        links.clear();
        sizes.clear();
    }

    /** null for an index without a link. */
    public String getExpansionLink(int index) {
        return index >= 0 && index < links.size() ? links.get(index) : null;
    }

    public int getExpansionLinkCount() {
        return links.size();
    }

    /** -1 for an index without a file. */
    public long getExpansionSize(int index) {
        return index >= 0 && index < sizes.size() ? sizes.get(index) : -1;
    }
}
