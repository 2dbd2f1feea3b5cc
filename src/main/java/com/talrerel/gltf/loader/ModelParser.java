/*
 * Base for model parsers, holding the loader, the texture source and the parsed content;
 * subclasses implement parse as the entry point, with parseMeshes and parseScene as
 * package-private steps.
 */
package com.talrerel.gltf.loader;

import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.loader.ModelLoader;
import com.talrerel.texture.TextureSource;

public abstract class ModelParser<P extends TextureSource, DataContent> {
  ModelLoader loader;
  P asset;
  DataContent json;

  public ModelParser(ModelLoader loader, P asset, DataContent json) {
    this.loader = loader;
    this.asset = asset;
    this.json = json;
  }

  public abstract void parse(ModelData model);

  abstract void parseMeshes(ModelData model);

  abstract void parseScene(ModelData model);
}
