package com.talrerel.osmose.visualization.gdxengine.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GLTexture;
import com.badlogic.gdx.graphics.g3d.utils.TextureBinder;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;

/** Texture binder that cycles through the first 8 texture units. */
public final class CyclingTextureBinder implements TextureBinder {

  private final TextureDescriptor descriptor = new TextureDescriptor();
  /** The texture unit used by the next bind. */
  private int nextUnit = 0;

  @Override
  public final void begin() {}

  @Override
  public final void end() {
    // Unit 0 is made active again so code after the batch binds to the default unit rather than to
    // whichever unit was used last.
    Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
  }

  @Override
  public final int bind(final TextureDescriptor descriptor) {
    return bindDescriptor(descriptor);
  }

  /**
   * Returns the texture unit index to which the texture has been bound.
   *
   * @param texture The texture to be bound.
   * @return The texture unit.
   */
  @Override
  public final int bind(final GLTexture texture) {
    // The shared descriptor carries no wrap or filter values, so only the texture is taken from
    // it; it is overwritten on every call.
    this.descriptor.set(texture, null, null, null, null);
    return bindDescriptor(this.descriptor);
  }

  private int bindDescriptor(final TextureDescriptor descriptor) {
    final GLTexture texture = descriptor.texture;
    final int unit = this.nextUnit;
    // Units 0 to 7 are handed out in turn, so a ninth bind in one draw reuses unit 0 and replaces
    // the texture bound there first.
    this.nextUnit = (this.nextUnit + 1) % 8;
    texture.bind(unit);
    texture.unsafeSetWrap(descriptor.uWrap, descriptor.vWrap);
    texture.unsafeSetFilter(descriptor.minFilter, descriptor.magFilter);
    return unit;
  }

  @Override
  public final int getBindCount() {
    // Binds are not counted, so this and getReuseCount always report zero.
    return 0;
  }

  @Override
  public final int getReuseCount() {
    return 0;
  }

  @Override
  public final void resetCounts() {}
}
