/*
 * A typed, named source with a settable id that accepts and timestamps hxw items, and can be
 * reset.
 */
package cache.files;

import com.bykv.vk.openvk.ez.ez.ez.hxw.hxw;

public interface FileSource {
    String getType();

    void setId(String id);

    String getId();

    String getName();

    long getTimestamp(hxw item);

    boolean accepts(hxw item);

    void reset();
}
