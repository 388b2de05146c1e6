// Stand-in for the Instabug SDK's Cacheable (no served instabug artifact holds every type the committed survey models need): an object stored as JSON text.
package com.instabug.library.internal.storage.cache;

import org.json.JSONException;

public interface Cacheable {
    String toJson() throws JSONException;

    void fromJson(String json) throws JSONException;
}
