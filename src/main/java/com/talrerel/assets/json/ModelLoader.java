/*
 * Loads a JSON model file into a ModelData for the libGDX AssetManager. The manager calls
 * loadAsync first, which parses the file and stores the result in the loaded field, then loadSync,
 * which hands that object back and clears the field. That field is the only state linking the two
 * calls, so one loader instance holds one pending result at a time. No dependencies are declared.
 */
package com.talrerel.assets.json;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BaseJsonReader;
import com.badlogic.gdx.utils.JsonValue;

public final
class ModelLoader extends AsynchronousAssetLoader {
    protected final BaseJsonReader jsonReader;
    private ModelData loaded;
    
    public
    ModelLoader(BaseJsonReader jsonReader, FileHandleResolver resolver) {
        super(resolver);
        this.jsonReader = jsonReader;
    }
    
    /**
     * Walks the children of the top-level materials array through their child and next links and
     * collects each entry's id string in file order; a file without materials yields an empty
     * array, not null.
     */
    private static
    Array<String> readMaterialIds(JsonValue root) {
        Array<String> ids = new Array<>();
        JsonValue materialsNode = root.get("materials");
        if (materialsNode != null) {
            JsonValue materialNode = materialsNode.child;
        
            while (materialNode != null) {
                if (materialNode != null) {
                    ids.add(materialNode.get("id").asString());
                }
            
                materialNode = materialNode.next;
            }
        }
    
        return ids;
    }
    
    @Override
    public final Object
    loadSync(AssetManager manager, String fileName, FileHandle file, AssetLoaderParameters parameters) {
        ModelData data = loaded;
        // Clearing the field leaves the loader ready for the next file, and a repeated loadSync
        // without a new loadAsync returns null instead of the previous data.
        loaded = null;
        return data;
    }
    
    @Override
    public final void
    loadAsync(AssetManager manager, String fileName, FileHandle file, AssetLoaderParameters parameters) {
        JsonValue root = jsonReader.parse(file);
        
        // require makes a missing top-level id fail the load with an exception, while a missing
        // materials array is tolerated.
        loaded = new ModelData(root.require("id").asString(), readMaterialIds(root));
    }
    
    @Override
    public final Array
    getDependencies(String fileName, FileHandle file, AssetLoaderParameters parameter) {return null;}
}
