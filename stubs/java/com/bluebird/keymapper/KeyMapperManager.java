package com.bluebird.keymapper;

import com.bluebird.keymapper.data.KeyMapperData;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the handheld's key mapper service, which the platform hands out as
 * getSystemService("keymapper"). It keeps the mappings it is given, one target key per source key.
 */
public class KeyMapperManager {
    private final Map<Integer, KeyMapperData> mappings = new HashMap<>();

    public synchronized void setKeyMapping(int fromKey, int toKey) {
        mappings.put(fromKey, new KeyMapperData(fromKey, toKey));
    }

    public synchronized void removeKeyMapSetting(int keyCode) {
        mappings.remove(keyCode);
    }

    /** The mapping of keyCode, or null where it has none. */
    public synchronized KeyMapperData getKeyMapping(int keyCode) {
        return mappings.get(keyCode);
    }
}
