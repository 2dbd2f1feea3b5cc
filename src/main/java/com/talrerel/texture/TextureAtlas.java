package com.talrerel.texture;

import com.talrerel.collection.InnerArray;
import com.talrerel.model.builder.BuiltModel;
import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * Texture pages, each looked up through the key stored at a given index.
 *
 */
public final class TextureAtlas implements TextureSource<BuiltModel> {

    public String name;
    public ByteArrayInputStream[] pages;
    public Map<String, Integer> pageIndex;
    public InnerArray<String> keys;
    public int pageWidth;
    public int pageHeight;

    /**
     * Two lookups: index to key, then key to page id. An absent key makes the Integer unboxing
     * throw a NullPointerException, and an out-of-range id throws ArrayIndexOutOfBoundsException.
     */
    public final ByteArrayInputStream getPage(int i) {
        String key = this.keys.get(i);
        int pid = this.pageIndex.get(key);
        return this.pages[pid];
    }
}
