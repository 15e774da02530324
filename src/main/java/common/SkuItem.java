package common;

import android.util.Pair;

import java.util.Objects;

/**
 * One product of a products request: its SKU (first) and its store type (second).
 */
public final class SkuItem extends Pair<String, String> {
    public SkuItem(String sku, String type) {
        super(sku, type);
    }

    public String getSku() {
        return first;
    }

    public String getType() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SkuItem)) return false;
        SkuItem other = (SkuItem) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
