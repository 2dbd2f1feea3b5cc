/*
 * A top-right menu button that slides the UndoRedoToolbar in and out horizontally with the tween
 * engine. Each click flips toolbarShown: it tweens the toolbar's x to the screen width to hide it,
 * or to 0 to show it, over 0.5 seconds. The accessor registration and the TweenManager must exist
 * before the first slideIn. Tweens advance only when a caller updates the public tweenManager.
 */
package com.talrerel.osmose.visualization.gdxengine.ui;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class ToolbarSlideMenu
  extends Table
{
  private final float slideDuration = 0.5F;
  private AssetManager assets;
  private Skin skin;
  private UndoRedoToolbar toolbar;
  private Button menuButton;
  public TweenManager tweenManager;
  private boolean toolbarShown;
  
  public ToolbarSlideMenu(AssetManager assetManager, Skin skin, UndoRedoToolbar toolbar)
  {
    this.assets = assetManager;
    this.skin = skin;
    this.toolbar = toolbar;
    // The cell size is a tenth of the screen height, for example 108 pixels on a 1080-pixel-high
    // screen.
    int i = Gdx.graphics.getHeight() / 10;
    setFillParent(true);
    right().top();
    float f = i;
    row().pad(2.0F, 0.0F, 2.0F, 0.0F).space(5.0F).height(f).width(f);
    Image localImage = new Image(new TextureRegion((Texture)assetManager.get("3d/icons/menu.png")));
    this.menuButton = new Button(localImage, this.skin.get("toolbarbutton", Button.ButtonStyle.class));
    this.menuButton.addListener(new ClickListener()
    {
      @Override
      public final void clicked(InputEvent event, float x, float y)
      {
        if (ToolbarSlideMenu.this.toolbarShown)
        {
          // slide the toolbar out past the right edge of the screen
          Tween.to(ToolbarSlideMenu.this.toolbar, 1, 0.5F).target(Gdx.graphics.getWidth()).start(ToolbarSlideMenu.this.tweenManager);
          ToolbarSlideMenu.this.toolbarShown = false;
          return;
        }
        ToolbarSlideMenu.this.slideIn();
      }
    });
    add(this.menuButton);
    // This must run before any tween on UndoRedoToolbar starts, because the engine needs an
    // accessor to read and write the toolbar's values.
    Tween.registerAccessor(UndoRedoToolbar.class, new ToolbarTweenAccessor());
    this.tweenManager = new TweenManager();
    this.toolbarShown = false;
    // The toolbar is built shifted right by the screen width, so this first slide brings it back
    // to x 0.
    slideIn();
  }
  
  private void slideIn()
  {
    Tween.to(this.toolbar, 1, 0.5F).target(0.0F).start(this.tweenManager);
    this.toolbarShown = true;
  }
}
