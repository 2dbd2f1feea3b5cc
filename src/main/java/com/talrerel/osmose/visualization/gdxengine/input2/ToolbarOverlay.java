/*
 * Builds and runs a scene2d overlay that shows a slide-out toolbar and an undo/redo toolbar over
 * the 3D view. create loads icon textures into mainAssets, builds a shared Skin of named styles,
 * creates the Stage and puts it at the front of the shared input multiplexer. update advances the
 * toolbar tweens and the stage actors, and render draws the stage. All three do nothing while
 * ready is false, so a caller must set ready and then call create before update or render touch
 * stage and toolbar.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.talrerel.osmose.visualization.gdxengine.overlay.ActionToolbar;
import com.talrerel.osmose.visualization.gdxengine.overlay.ToolbarScreen;
import com.talrerel.osmose.visualization.gdxengine.ui.ToolbarSlideMenu;
import com.talrerel.osmose.visualization.gdxengine.ui.UndoRedoToolbar;

public final class ToolbarOverlay extends AssetDisposer implements OverlayScreen {

  /**
   * Shared with the rest of the input setup; create inserts this overlay's stage into it.
   */
  private final InputMultiplexer inputMultiplexer;
  public Stage stage;
 private ToolbarSlideMenu toolbar;
 public  Skin skin;
 /**
  * Gates create, update and render; nothing in this class sets it, so it must be set true from
  * outside before create, or the stage and toolbar stay null.
  */
 public boolean ready ;



  public ToolbarOverlay(final InputMultiplexer inputMultiplexer) {
    this.inputMultiplexer = inputMultiplexer;

  }

  /**
   * MENU & BUTTON STYLES
   * *******************
   * *******************
   * ******************
   */
  public static Skin createSkin() {
    // Every style is registered under a string name ("white", "default", "toolbar",
    // "toolbarbutton" and the button*Sel names), which the toolbar widgets presumably look up, so
    // renaming one here needs a matching change where it is read.
    Skin skin = new Skin();

    // Skin
    Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    pixmap.setColor(Color.WHITE);
    pixmap.fill();
    // A single white pixel lets every solid-colour drawable below be made by tinting one texture
    // with newDrawable("white", colour).
    skin.add("white", new Texture(pixmap));
    // The pixmap can be released once the Texture has been built from it; the texture is kept by
    // the skin.
    pixmap.dispose();

    // Font : Montserrat Regular
    FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/Montserrat-Regular.ttf"));
    // The font is generated with default FreeType parameters, so its size is the library default.
    BitmapFont bmpf = generator.generateFont(new FreeTypeFontGenerator.FreeTypeFontParameter());
    Label.LabelStyle label_style = new Label.LabelStyle(bmpf, Color.WHITE);
    skin.add("default", label_style);
    // The generator is no longer needed once the font exists; the BitmapFont stays in use by the
    // label style.
    generator.dispose();

    // Toolbar Button Style
    Button.ButtonStyle toolbarButStyle = new Button.ButtonStyle();
    // A fully clear down state makes the pressed toolbar button show nothing behind its content,
    // while up is a mostly opaque grey.
    toolbarButStyle.down = skin.newDrawable("white", Color.CLEAR);
    toolbarButStyle.over = skin.newDrawable("white", new Color(.8f, .8f, .8f, .2f));
    toolbarButStyle.up = skin.newDrawable("white", new Color(.5f, .5f, .5f, .8f));
    skin.add("toolbar", toolbarButStyle);

    // Toolbar interior Button Style
    Button.ButtonStyle barStyle = new Button.ButtonStyle();
    barStyle.up = skin.newDrawable("white", new Color(.9f, .9f, .9f, .4f));
    barStyle.down = skin.newDrawable("white", new Color(.521f, .521f, .498f, 1f));
    barStyle.checked = skin.newDrawable("white", new Color(.705f, .721f, .733f, .8f));
    barStyle.over = skin.newDrawable("white", new Color(.8f, .8f, .8f, .2f));
    skin.add("toolbarbutton", barStyle);

    // Edit mode Buttons Style
    Button.ButtonStyle moveS = new Button.ButtonStyle();
    // Each icon style pulls its textures from mainAssets, so those textures must already be loaded
    // before createSkin runs; the down and checked states share the selected icon, and hover uses
    // the same faint grey tint for every icon style.
    moveS.up = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ToolbarScreen.ICON_MOVE))));
    moveS.down = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ToolbarScreen.ICON_MOVE_SELECTED))));
    moveS.checked = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ToolbarScreen.ICON_MOVE_SELECTED))));
    moveS.over = skin.newDrawable("white", new Color(.8f, .8f, .8f, .2f));
    skin.add("buttonMoveSel", moveS);

    Button.ButtonStyle upS = new Button.ButtonStyle();
    upS.up = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ToolbarScreen.ICON_UP))));
    upS.down = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ToolbarScreen.ICON_UP_SELECTED))));
    upS.checked = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ToolbarScreen.ICON_UP_SELECTED))));
    upS.over = skin.newDrawable("white", new Color(.8f, .8f, .8f, .2f));
    skin.add("buttonUpSel", upS);

    Button.ButtonStyle rotateS = new Button.ButtonStyle();
    rotateS.up = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ToolbarScreen.ICON_ROTATE))));
    rotateS.down = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ToolbarScreen.ICON_ROTATE_SELECTED))));
    rotateS.checked = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ToolbarScreen.ICON_ROTATE_SELECTED))));
    rotateS.over = skin.newDrawable("white", new Color(.8f, .8f, .8f, .2f));
    skin.add("buttonRotateSel", rotateS);

    Button.ButtonStyle replaceS = new Button.ButtonStyle();
    replaceS.up = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ActionToolbar.REPLACE_ICON))));
    replaceS.down = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ActionToolbar.REPLACE_SELECTED_ICON))));
    replaceS.checked = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ActionToolbar.REPLACE_SELECTED_ICON))));
    replaceS.over = skin.newDrawable("white", new Color(.8f, .8f, .8f, .2f));
    skin.add("buttonReplaceSel", replaceS);

    Button.ButtonStyle deleteS = new Button.ButtonStyle();
    deleteS.up = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ActionToolbar.DELETE_ICON))));
    deleteS.down = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ActionToolbar.DELETE_SELECTED_ICON))));
    deleteS.checked = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ActionToolbar.DELETE_SELECTED_ICON))));
    deleteS.over = skin.newDrawable("white", new Color(.8f, .8f, .8f, .2f));
    skin.add("buttonDeleteSel", deleteS);

    Button.ButtonStyle colorS = new Button.ButtonStyle();
    colorS.up = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ActionToolbar.COLOR_ICON))));
    colorS.down = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ActionToolbar.COLOR_SELECTED_ICON))));
    colorS.checked = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ActionToolbar.COLOR_SELECTED_ICON))));
    colorS.over = skin.newDrawable("white", new Color(.8f, .8f, .8f, .2f));
    skin.add("buttonColorSel", colorS);

    Button.ButtonStyle rotateAccSel = new Button.ButtonStyle();
    rotateAccSel.up = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ActionToolbar.ROTATE_ICON))));
    rotateAccSel.down = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ActionToolbar.ROTATE_SELECTED_ICON))));
    rotateAccSel.checked = skin.newDrawable(new TextureRegionDrawable(new TextureRegion(mainAssets.<Texture>get(ActionToolbar.ROTATE_SELECTED_ICON))));
    rotateAccSel.over = skin.newDrawable("white", new Color(.8f, .8f, .8f, .2f));
    skin.add("buttonRotateAccSel", rotateAccSel);

    return skin;
  }

  /**
   * CREATE METHOD
   * **************
   * **************
   * **************
   * **************
   * *************
   */
  @Override public final void create() {
     // Returns before loading anything, so calling create while not ready leaves the overlay
     // unbuilt.
     if (!ready ) return; //not ready to be created
    this.mainAssets.load("3d/icons/eclatement.png", Texture.class);
    this.mainAssets.load("3d/icons/resetcamera.png", Texture.class);
    this.mainAssets.load("3d/icons/move.png", Texture.class);
    this.mainAssets.load("3d/icons/resize.png", Texture.class);
    this.mainAssets.load("3d/icons/rotate.png", Texture.class);
    this.mainAssets.load("3d/icons/test.png", Texture.class);
    this.mainAssets.load("3d/icons/add.png", Texture.class);
    this.mainAssets.load("3d/icons/undo.png", Texture.class);
    this.mainAssets.load("3d/icons/redo.png", Texture.class);
    this.mainAssets.load("3d/icons/menu.png", Texture.class);

    // Blocks until every queued texture is loaded, so the skin and toolbars below can fetch them
    // synchronously.
    mainAssets.finishLoading();

    // Init skin for the menu
    skin = createSkin();
    this.stage = new Stage();
    // Index 0 makes the stage receive input before the processors already in the multiplexer, so
    // touches on the toolbars are taken before they reach the 3D view.
    this.inputMultiplexer.addProcessor(0, this.stage);

    // Undo and Redo toolbar
    UndoRedoToolbar undoRedoToolbar = new UndoRedoToolbar(this.mainAssets, skin);

    // The slide menu is given the undo/redo toolbar, so both share the same assets and skin.
    toolbar = new ToolbarSlideMenu(this.mainAssets,
                                   skin,
                                   undoRedoToolbar);
    // Actors are drawn in the order added, so the slide menu added next draws above the undo/redo
    // toolbar.
    this.stage.addActor(undoRedoToolbar);
    this.stage.addActor(toolbar);

    // Transform enabled on the undo/redo toolbar only
    undoRedoToolbar.setTransform(true);
    // Without transform the slide menu skips the extra flush that scene2d group transforms cost,
    // but it cannot be rotated or scaled.
    toolbar.setTransform(false);
  }

  /**
   * RENDER METHOD
   * **************
   * **************
   * **************
   * **************
   * *************
   */
  @Override public final void render() {

    // Only draws; actor updates happen in update, so render shows the last state update produced.
    if (!ready ) return;
    this.stage.draw();
  }

  /**
   * UPDATE METHOD
   * **************
   * **************
   * **************
   * **************
   * *************
   */

  @Override public final void update() {
     if (!ready ) return;
    // Tweens use the raw frame delta, while the stage below uses a clamped one, so under load the
    // two can advance at different rates.
    toolbar.tweenManager.update(Gdx.graphics.getDeltaTime());
    // The step is capped at 1/30 s: a 0.1 s frame advances actors by only about 0.033 s, while a
    // 0.016 s frame passes through unchanged.
    this.stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f)); // min sets the stage act in slow motion if there is congestion
  }


  /**
   * RESIZE METHOD
   * **************
   * **************
   * **************
   * **************
   * *************
   *
   * @param width Width.
   * @param height Height.
   */
  @Override public final void resize(final int width, final int height) {  }
  /**
   * Pause, resume and hide do nothing here; the overlay keeps its stage and skin across them.
   */
  @Override public final void pause() { }

  @Override public final void resume() {  }

  @Override
  public final void hide() { }

}
