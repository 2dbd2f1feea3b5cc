/*
 * Builds a rail profile for 3D rendering: it loads a profile model plus four rail models, an
 * anchor group and four materials, and later releases the models and textures it created. The
 * constructor reads the family from the profile file name and picks four fixed rail model names
 * for that family. It finds those rail files in the supplied list, loads all five models through
 * the shared secondary asset store, and reads the anchors from JSON. Each model's parts are then
 * built from a static table of offsets keyed by lower-case model name, with the offsets negated.
 * Textures are tracked as they are created, so both a failed construction and dispose can release
 * them.
 */
package com.talrerel.osmose.visualization.gdxengine.profile;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.assets.json.ModelAsset;
import com.talrerel.c.a.slots.AnchorGroup;
import com.talrerel.graphics.TextureMapAttribute;
import com.talrerel.math.vector.vec2.Vector2;
import com.talrerel.math.vector.vec3.Vector32;
import com.talrerel.osmose.visualization.gdxengine.commands.AbstractModelCommand;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Holds mutable public state. Each instance owns eight textures and five models loaded into the
 * shared secondary asset store; dispose releases both.
 */
public final class RailProfile implements Disposable {
    public String bottomRailName;
    public String topRailName;
    public String horizontalDoorRailName;
    public String traverseDoorRailName;
    public ModelAsset bottomRailModel;
    public ModelAsset profileModel;
    public ModelAsset topRailModel;
    public ModelAsset horizontalDoorRailModel;
    public ModelAsset traverseDoorRailModel;
    public AnchorGroup anchor;
    public float offsetX;
    public float offsetY;
    public Vector3 position = new Vector3();
    public long key;
    public long nextKey;
    public int index;
    public float length;
    public int family;
    /**
     * Filled by the constructor in four slots: accentMaterial (niche), shadowMaterial (floor),
     * secondaryMaterial and primaryMaterial (which depends on the family).
     */
    public ProfileMaterials materials = new ProfileMaterials();
    /**
     * Copied from the constructor's x, y and z arguments; the separate position vector is not set
     * by this class.
     */
    public float positionX;
    public float positionZ;
    public float positionY;
    /**
     * Built in the constructor by ModelAsset.createParts, each from its model and that model's
     * negated offset from the table.
     */
    public Array<Vector32> bottomRailParts;
    public Array<Vector32> topRailParts;
    public Array<Vector32> horizontalDoorParts;
    public Array<Vector32> traverseDoorParts;
    public Array<Vector32> profileParts;
    public String profileName;
    /**
     * Static and shared by every instance, keyed by lower-case model names with no extension;
     * createPart reads it.
     */
    private static Map<String, Vector2> offsets = createOffsets();
    /**
     * Every texture created through track, so fail and dispose can free them on the GPU.
     */
    private final Array<Texture> textures = new Array<>();

    /**
     * The constructor creates textures and blocks until the models are loaded, so it must run on
     * the rendering thread, where a GL context exists. Any missing rail file, unknown family or
     * name missing from the offsets table makes it throw.
     */
    @SuppressWarnings("SameParameterValue")
    public RailProfile(
            final float x,
            final float y,
            final float z,
            final int index,
            final float length,
            final long hash,
            final File profileFile,
            final Array<File> files,
            final File anchorsFile
    ) {
        // The extension is removed first, so both the family check and the offsets lookup in
        // createPart use the bare name.
        this.profileName = stripExtension(profileFile.getName());
        // Takes characters 6 to 8 of the name, so a name such as "P_OPM_Aci_p2000" yields "Aci". A
        // name shorter than nine characters makes substring throw before the family check.
        final String rawFamily = this.profileName.substring(6, 9);
        if (rawFamily.equalsIgnoreCase("aci")) {
            this.profileName = profileName;
            this.bottomRailName = "P_OPM_Aci_railbas_V02";
            this.topRailName = "P_OPM_Aci_railhaut";
            this.horizontalDoorRailName = "P_OPM_Aci_traverse10mm_V01";
            this.traverseDoorRailName = "P_OPM_Aci_H_PVC";
            this.family = ProfileFamily.ACI;
        } else if (rawFamily.equalsIgnoreCase("alu")) {
            this.profileName = profileName;
            this.bottomRailName = "P_OPM_Alu_railbas_v01l1530";
            this.topRailName = "P_OPM_Alu_railhaut";
            this.horizontalDoorRailName = "P_OPM_Alu_traverse10mm_V01";
            this.traverseDoorRailName = "P_OPM_Alu_H_V01";
            this.family = ProfileFamily.ALU;
        } else {
            // Nothing has been tracked yet, so there are no textures to free before this throw.
            throw new ProfileException("Profile name does not match the expected pattern : no ACI or ALU in name");
        }
        /*
          Materials
         */
        // Niche
        materials.accentMaterial = new Material("Material_Niche");
        materials.accentMaterial.set(ColorAttribute.createDiffuse(1.0f, 1.0f, 1.0f, 1.0f));
        materials.accentMaterial.set(ColorAttribute.createAmbient(1.0f, 1.0f, 1.0f, 1.0f));
        materials.accentMaterial.set(new ColorAttribute(ColorAttribute.Emissive, 0.0f, 0.0f, 0.0f, 1.0f));
        materials.accentMaterial.set(ColorAttribute.createSpecular(0.5f, 0.5f, 0.5f, 1.0f));
        materials.accentMaterial.set(ColorAttribute.createReflection(0.5f, 0.5f, 0.5f, 1.0f));
        materials.accentMaterial.set(FloatAttribute.createShininess(0.1f));

        // The true argument makes libGDX generate mipmaps, which the MipMapLinearLinear minifying
        // filter needs. Repeat wrapping lets the map tile when the attribute's two numbers scale
        // it.
        final TextureDescriptor shaderProfileDiffuse = new TextureDescriptor<>(
                track(new Texture(Gdx.files.internal("3d/profiles/materials/diffuse.jpg"), true)));
        shaderProfileDiffuse.minFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderProfileDiffuse.magFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderProfileDiffuse.uWrap = Texture.TextureWrap.Repeat;
        shaderProfileDiffuse.vWrap = Texture.TextureWrap.Repeat;

        final TextureDescriptor shaderProfileNormal = new TextureDescriptor<>(
                track(new Texture(Gdx.files.internal("3d/profiles/materials/normal.jpg"), true)));
        shaderProfileNormal.minFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderProfileNormal.magFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderProfileNormal.uWrap = Texture.TextureWrap.Repeat;
        shaderProfileNormal.vWrap = Texture.TextureWrap.Repeat;

        final TextureDescriptor shaderProfileReflection = new TextureDescriptor<>(
                track(new Texture(Gdx.files.internal("3d/profiles/materials/mirror.jpg"), true)));
        shaderProfileReflection.minFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderProfileReflection.magFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderProfileReflection.uWrap = Texture.TextureWrap.Repeat;
        shaderProfileReflection.vWrap = Texture.TextureWrap.Repeat;

        final TextureDescriptor shaderProfileSpecular = new TextureDescriptor<>(
                track(new Texture(Gdx.files.internal("3d/profiles/materials/spec.jpg"), true)));
        shaderProfileSpecular.minFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderProfileSpecular.magFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderProfileSpecular.uWrap = Texture.TextureWrap.Repeat;
        shaderProfileSpecular.vWrap = Texture.TextureWrap.Repeat;

        // Diffuse, normal and specular maps get the same two numbers. The reflection map is set
        // without them.
        materials.accentMaterial.set(new TextureMapAttribute(TextureAttribute.Diffuse, shaderProfileDiffuse, 1.5f, 3f));
        materials.accentMaterial.set(new TextureMapAttribute(TextureAttribute.Normal, shaderProfileNormal, 1.5f, 3f));
        materials.accentMaterial.set(new TextureMapAttribute(TextureAttribute.Reflection, shaderProfileReflection));
        materials.accentMaterial.set(new TextureMapAttribute(TextureAttribute.Specular, shaderProfileSpecular, 1.5f, 3f));

        // Floor
        materials.shadowMaterial = new Material("Material_Floor");
        materials.shadowMaterial.set(ColorAttribute.createDiffuse(0.851939f, 0.851939f, 0.851939f, 1.0f));
        materials.shadowMaterial.set(ColorAttribute.createAmbient(1.0f, 1.0f, 1.0f, 1.0f));
        materials.shadowMaterial.set(new ColorAttribute(ColorAttribute.Emissive, 0.0f, 0.0f, 0.0f, 1.0f));
        materials.shadowMaterial.set(ColorAttribute.createSpecular(0.5f, 0.5f, 0.5f, 1.0f));
        materials.shadowMaterial.set(ColorAttribute.createReflection(0.5f, 0.5f, 0.5f, 1.0f));
        materials.shadowMaterial.set(FloatAttribute.createShininess(0.1f));

        final TextureDescriptor shaderFloorDiffuse = new TextureDescriptor<>(
                track(new Texture(Gdx.files.internal("3d/profiles/materials/carrelage_d.jpg"), true)));
        shaderFloorDiffuse.minFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderFloorDiffuse.magFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderFloorDiffuse.uWrap = Texture.TextureWrap.Repeat;
        shaderFloorDiffuse.vWrap = Texture.TextureWrap.Repeat;

        final TextureDescriptor shaderFloorNormal = new TextureDescriptor<>(
                track(new Texture(Gdx.files.internal("3d/profiles/materials/carrelage_n.jpg"), true)));
        shaderFloorNormal.minFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderFloorNormal.magFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderFloorNormal.uWrap = Texture.TextureWrap.Repeat;
        shaderFloorNormal.vWrap = Texture.TextureWrap.Repeat;

        final TextureDescriptor shaderFloorReflection = new TextureDescriptor<>(
                track(new Texture((Gdx.files.internal("3d/profiles/materials/bureau01_blur.jpg")),
                        true)));
        shaderFloorReflection.minFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderFloorReflection.magFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderFloorReflection.uWrap = Texture.TextureWrap.Repeat;
        shaderFloorReflection.vWrap = Texture.TextureWrap.Repeat;

        final TextureDescriptor shaderFloorSpecular = new TextureDescriptor<>(
                track(new Texture((Gdx.files.internal("3d/profiles/materials/miroir_dirt_03.jpg")),
                        true)));
        shaderFloorSpecular.minFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderFloorSpecular.magFilter = Texture.TextureFilter.MipMapLinearLinear;
        shaderFloorSpecular.uWrap = Texture.TextureWrap.Repeat;
        shaderFloorSpecular.vWrap = Texture.TextureWrap.Repeat;

        materials.shadowMaterial.set(new TextureMapAttribute(TextureAttribute.Diffuse, shaderFloorDiffuse, 3f, 3f));
        materials.shadowMaterial.set(new TextureMapAttribute(TextureAttribute.Normal, shaderFloorNormal, 3f, 3f));
        materials.shadowMaterial.set(
                new TextureMapAttribute(TextureAttribute.Reflection, shaderFloorReflection));
        materials.shadowMaterial.set(new TextureMapAttribute(TextureAttribute.Specular, shaderFloorSpecular, 1.3f, 2.9f));

        /*
          Files PATH
         */
        final String profilePath = profileFile.getAbsolutePath();
        // Each rail name is matched case-insensitively against the file names with their
        // extensions removed; a null result means no file matched.
        final String bottomRailPath = findFile(this.bottomRailName, files);
        final String topRailPath = findFile(this.topRailName, files);
        final String horizontalDoorRailPath = findFile(this.horizontalDoorRailName, files);
        final String traverseDoorRailPath = findFile(this.traverseDoorRailName, files);
        final String anchorPath = anchorsFile.getAbsolutePath();

        // The asset paths use forward slashes. On Windows the separator is a backslash; quoting it
        // turns it into a regex that matches a literal backslash, so "C:\a\b.g3dj" becomes
        // "C:/a/b.g3dj". On Unix the separator is already "/", so nothing changes.
        final String profileFilePath = profilePath.replaceAll(Matcher.quoteReplacement(File.separator), "/");
        final String bottomRailFilePath = bottomRailPath == null ? null
                : bottomRailPath.replaceAll(Matcher.quoteReplacement(File.separator), "/");
        final String topRailFilePath = topRailPath == null ? null
                : topRailPath.replaceAll(Matcher.quoteReplacement(File.separator), "/");
        final String horizontalDoorRailFilePath = horizontalDoorRailPath == null ? null
                : horizontalDoorRailPath.replaceAll(Matcher.quoteReplacement(File.separator), "/");
        final String traverseDoorRailFilePath = traverseDoorRailPath == null ? null
                : traverseDoorRailPath.replaceAll(Matcher.quoteReplacement(File.separator), "/");
        final String anchorFilePath = anchorPath.replaceAll(Matcher.quoteReplacement(File.separator), "/");

        /*
          Safety check
         */
        if (bottomRailFilePath == null) throw fail("Bottom rail profile name is not correspondig to the expected pattern");
        if (topRailFilePath == null) throw fail("Top rail profile name is not correspondig to the expected pattern");
        if (horizontalDoorRailFilePath == null) throw fail("Horizontal door rail profile name is not correspondig to the expected pattern");
        if (traverseDoorRailFilePath == null) throw fail("Traverse door rail profile name is not correspondig to the expected pattern");
        if (anchorFilePath == null || anchorFilePath.isEmpty()) throw fail("Cupboard anchor file empty or null");
        // The table is static, so it is rebuilt here only if it is null or empty; every instance
        // shares it.
        if (offsets == null || offsets.isEmpty()) offsets = createOffsets();
        /*
          Assets
         */
        this.positionX = x;
        this.positionY = y;
        this.positionZ = z;
        this.index = index;
        this.length = length;

        // All five models are queued first, and no get is made until finishLoading has returned,
        // so each get below finds its model already loaded.
        AssetDisposer.secondaryAssets.load(bottomRailFilePath, ModelAsset.class);
        AssetDisposer.secondaryAssets.load(topRailFilePath, ModelAsset.class);
        AssetDisposer.secondaryAssets.load(profileFilePath, ModelAsset.class);
        AssetDisposer.secondaryAssets.load(horizontalDoorRailFilePath, ModelAsset.class);
        AssetDisposer.secondaryAssets.load(traverseDoorRailFilePath, ModelAsset.class);
        AssetDisposer.secondaryAssets.finishLoading();

        this.bottomRailModel = AssetDisposer.secondaryAssets.get(bottomRailFilePath);
        this.topRailModel = AssetDisposer.secondaryAssets.get(topRailFilePath);
        this.profileModel = AssetDisposer.secondaryAssets.get(profileFilePath);
        this.horizontalDoorRailModel = AssetDisposer.secondaryAssets.get(horizontalDoorRailFilePath);
        this.traverseDoorRailModel = AssetDisposer.secondaryAssets.get(traverseDoorRailFilePath);
        // The anchor group is read from the anchors file as JSON, using the absolute path built
        // above.
        this.anchor = AbstractModelCommand.createJson().fromJson(AnchorGroup.class, Gdx.files.absolute(anchorFilePath));
        /*
          Set model offsets and parts
        */
        this.bottomRailParts = ModelAsset.createParts(bottomRailModel.model, createPart(this.bottomRailName));
        this.topRailParts = ModelAsset.createParts(topRailModel.model, createPart(this.topRailName));
        this.profileParts = ModelAsset.createParts(profileModel.model, createPart(this.profileName));
        this.horizontalDoorParts = ModelAsset.createParts(horizontalDoorRailModel.model, createPart(this.horizontalDoorRailName));
        this.traverseDoorParts = ModelAsset.createParts(traverseDoorRailModel.model, createPart(this.traverseDoorRailName));
        // nextKey is hash + 1 in long arithmetic, so a hash of Long.MAX_VALUE wraps to
        // Long.MIN_VALUE.
        this.key = hash;
        this.nextKey = hash + 1;
        /*
          Material
         */
        materials.secondaryMaterial = new Material(profileModel.name);
        materials.secondaryMaterial.set(ColorAttribute.createDiffuse(0.4f, 0.4f, 0.4f, 1f));
        materials.secondaryMaterial.set(ColorAttribute.createAmbient(1.0f, 1.0f, 1.0f, 1.0f));
        materials.secondaryMaterial.set(new ColorAttribute(ColorAttribute.Emissive, 0.0f, 0.0f, 0.0f, 1.0f));
        materials.secondaryMaterial.set(ColorAttribute.createSpecular(0.5f, 0.5f, 0.5f, 1.0f));
        materials.secondaryMaterial.set(ColorAttribute.createReflection(0.8f, 0.8f, 0.8f, 1.0f));
        materials.secondaryMaterial.set(FloatAttribute.createShininess(0.8f));
        /*
          Rails material (aci and alu)
         */
        materials.primaryMaterial = new Material(profileModel.name);
        // The family set by the name check chooses the rail colour: a dark 0.12 grey diffuse for
        // ACI and a near-neutral 0.53 grey for ALU. Both have zero reflection and shininess 0.1.
        switch (family) {
            case ProfileFamily.ACI:
                materials.primaryMaterial.set(ColorAttribute.createDiffuse(0.12f, 0.12f, 0.12f, 1f));
                materials.primaryMaterial.set(ColorAttribute.createAmbient(1.0f, 1.0f, 1.0f, 1.0f));
                materials.primaryMaterial.set(new ColorAttribute(ColorAttribute.Emissive, 0.0f, 0.0f, 0.0f, 1.0f));
                materials.primaryMaterial.set(ColorAttribute.createSpecular(0.5f, 0.5f, 0.5f, 1.0f));
                materials.primaryMaterial.set(ColorAttribute.createReflection(0.0f, 0.0f, 0.0f, 1.0f));
                materials.primaryMaterial.set(FloatAttribute.createShininess(0.1f));
                break;

            case ProfileFamily.ALU:
                /*
                  Aluminum
                 */
                materials.primaryMaterial.set(ColorAttribute.createDiffuse(0.534551f, 0.519526f, 0.523228f, 1f));
                materials.primaryMaterial.set(ColorAttribute.createAmbient(1.0f, 1.0f, 1.0f, 1.0f));
                materials.primaryMaterial.set(new ColorAttribute(ColorAttribute.Emissive, 0.0f, 0.0f, 0.0f, 1.0f));
                materials.primaryMaterial.set(ColorAttribute.createSpecular(0.5f, 0.5f, 0.5f, 1.0f));
                materials.primaryMaterial.set(ColorAttribute.createReflection(0.0f, 0.0f, 0.0f, 1.0f));
                materials.primaryMaterial.set(FloatAttribute.createShininess(0.1f));

                break;
            default:
                // The textures are not freed by this throw, unlike the throws made through fail.
                throw new ProfileException("Rails material not able to be created : wrong name");
        }
    }

    /**
     * Cuts the name at the last dot, so "a.b.g3dj" gives "a.b". A name with no dot, or whose only
     * dot is the first character (such as ".hidden"), comes back unchanged.
     */
    private static String stripExtension(String filename) {
        final int i = filename.lastIndexOf(".");
        return i > 0 ? filename.substring(0, i) : filename;
    }

    /**
     * Keys are lower-case bare model names, and each value is an x,y pair. createPart negates the
     * pair, so "p_opm_aci_p8000" at (-5, -9) becomes (5, 9).
     */
    private static Map<String, Vector2> createOffsets() {
        final HashMap<String, Vector2> offsets = new HashMap<>();
        offsets.put("p_opm_aci_p7000_v01", new Vector2(0f, -13f));
        offsets.put("p_opm_aci_p2000", new Vector2(0f, -10f));
        offsets.put("p_opm_aci_p8000", new Vector2(-5f, -9f));
        offsets.put("p_opm_aci_railbas_v02", new Vector2(0f, 0f));
        offsets.put("p_opm_aci_railhaut", new Vector2(0f, 0f));
        offsets.put("p_opm_aci_traverse10mm_v01", new Vector2(0f, -5f));
        offsets.put("p_opm_aci_h_pvc", new Vector2(0f, 0f));
        offsets.put("p_opm_alu_h_v01", new Vector2(0f, 0f));
        offsets.put("p_opm_alu_bahia", new Vector2(1f, -5f));
        offsets.put("p_opm_alu_eden", new Vector2(3f, -9f));
        offsets.put("p_opm_alu_montant_shaker", new Vector2(-1f, 13f));
        offsets.put("p_opm_alu_profil_fin", new Vector2(-8f, -12f));
        offsets.put("p_opm_alu_railbas_v01l1530", new Vector2(0f, 0f));
        offsets.put("p_opm_alu_railhaut", new Vector2(0f, 0f));
        offsets.put("p_opm_alu_rio_v01", new Vector2(1f, 0f));
        offsets.put("p_opm_alu_s13000_v01", new Vector2(-4f, 3f));
        offsets.put("p_opm_alu_s9000_v01", new Vector2(-5f, 8f));
        offsets.put("p_opm_alu_sileo", new Vector2(1f, -5f));
        offsets.put("p_opm_alu_smart_v01", new Vector2(-4f, -1f));
        offsets.put("p_opm_alu_traverse10mm_v01", new Vector2(0f, -6f));
        return offsets;
    }

    /**
     * Public and static, so it can be called without an instance; it relies on the static table
     * built when the class loads. Extension removal and lower-casing let "P_OPM_Aci_p2000.g3dj"
     * match "p_opm_aci_p2000". An unknown name leads to a NullPointerException.
     */
    public static Vector32 createPart(String file) {
        file = stripExtension(file).toLowerCase();
        // setXY is applied to copy()'s result, not to the entry held in the shared table.
        final Vector2 zBufferOffset = offsets.get(file).copy();
        return new Vector32(zBufferOffset.setXY(
                zBufferOffset.x * -1f,
                zBufferOffset.y * -1f));
    }

    /**
     * A linear scan where the first match wins if two files share a bare name. It returns the
     * file's path as the File holds it, so it may be relative, and null when nothing matches.
     */
    private static String findFile(String filename, Array<File> files) {
        for (final File file : files) {
            final String name = stripExtension(file.getName());
            if (filename.equalsIgnoreCase(name)) {
                return file.toString();
            }
        }
        return null;
    }

    /**
     * Registers the texture for later disposal and hands it back, so creation and tracking can sit
     * in one expression.
     */
    private Texture track(Texture texture) {
        textures.add(texture);
        return texture;
    }

    private void disposeTextures() {
        for (final Texture texture : textures) texture.dispose();
        // Clearing the list means a second call finds nothing, so a failed construction followed
        // by dispose, or dispose run twice, frees each texture once.
        textures.clear();
    }

    /**
     * Frees the tracked textures, then returns the exception instead of throwing it, so each
     * caller writes throw fail(...).
     */
    private ProfileException fail(String message) {
        disposeTextures();
        return new ProfileException(message);
    }

    // A model already unloaded has no file name; skipping it lets dispose run twice.
    private static void release(ModelAsset model) {
        final String fileName = AssetDisposer.secondaryAssets.getAssetFileName(model);
        if (fileName != null) AssetDisposer.secondaryAssets.unload(fileName);
    }

    @Override
    final public void dispose() {
        release(horizontalDoorRailModel);
        release(profileModel);
        release(traverseDoorRailModel);
        release(topRailModel);
        release(bottomRailModel);
        disposeTextures();
    }

    /**
     * Family codes as plain int constants so they can serve as switch cases. 1 is ACI and 2 is
     * ALU.
     */
    public static final class ProfileFamily {
        public final static int ACI = 1;
        public final static int ALU = 2;

        private final static int[] VALUES = {ACI, ALU};

        protected ProfileFamily() {
        }

        public static int[] values() {
            // Returns a clone, so a caller that writes into the array cannot change VALUES.
            return VALUES.clone();
        }
    }

    /**
     * Extends GdxRuntimeException, so it is unchecked and callers need not declare it; the
     * constructor throws it for a bad family, a missing rail file or an unknown material case.
     */
    public static final class ProfileException extends GdxRuntimeException {
        public ProfileException(String message) {
            super(message);
        }
    }
}
