/*
 * Holds three ordinal-to-case tables, filled once in the static block. The APIEndpoint table sets
 * only CATEGORIES (1) and FURNITURES (2), so every other endpoint reads 0, and the two ApiMode
 * tables hold identical contents.
 */
package com.talrerel.osmose.core.api;

import com.talrerel.osmose.core.model.enums.api.APIEndpoint;
import com.talrerel.osmose.core.model.enums.api.ApiMode;

// Ordinal lookup tables for switches over API endpoints and API modes.
public final class ApiModeSwitchMaps {
    public static final int[] $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint = new int[APIEndpoint.values().length];
    public static final int[] $SwitchMap$com$talrerel$osmose$core$model$enums$api$ApiMode;
    /**
     * Same contents as the previous array: TALREREL maps to 1 and HOME_BY_ME to 2, and any other
     * ApiMode constant reads 0 in both.
     */
    public static final int[] $SwitchMap$com$talrerel$osmose$core$model$enums$api$ApiMode$;

    static {
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.CATEGORIES.ordinal()] = 1;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.FURNITURES.ordinal()] = 2;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$ApiMode = new int[ApiMode.values().length];
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$ApiMode[ApiMode.TALREREL.ordinal()] = 1;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$ApiMode[ApiMode.HOME_BY_ME.ordinal()] = 2;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$ApiMode$ = new int[ApiMode.values().length];
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$ApiMode$[ApiMode.TALREREL.ordinal()] = 1;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$ApiMode$[ApiMode.HOME_BY_ME.ordinal()] = 2;
    }
}
