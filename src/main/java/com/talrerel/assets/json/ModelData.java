/*
 * Holds a model's id and the list of material ids read for it; disposing only empties that list in
 * place.
 */
package com.talrerel.assets.json;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

public
class ModelData implements Disposable {
    public Array<String> materials;
    public String id;
    
    public
    ModelData(String id, Array<String> materials) {
        this.id = id;
        this.materials = materials;
    }
    
    @Override
    public
    void dispose() {
        // A null list is allowed, and dispose then does nothing.
        if (this.materials != null) {
            this.materials.clear();
        }
        
    }
}
