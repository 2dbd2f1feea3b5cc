package com.talrerel.osmose.visualization.gdxengine.render.shader.material;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.talrerel.common.core.graphics.hbm.HbmMaterialAttribute;
import com.talrerel.render.shade.ShadeTypeAttribute;
import com.talrerel.osmose.visualization.gdxengine.body.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.render.shader.ShaderSelector;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.InnerBaseShader;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.base.ShaderConfig;
import com.talrerel.osmose.visualization.gdxengine.render.shader.providers.ShaderProvider;
import com.talrerel.osmose.visualization.gdxengine.render.shader.providers.ShaderProviders;

import java.util.EnumMap;
import java.util.Map;

/**
 * Selects the material shader for a renderable from its shade type.
 */
public final class PhongShaderProvider implements ShaderSelector {
    /**
     * This map is null until getFactories creates it. Calling register before then throws
     * NullPointerException.
     */
    private static Map<HbmMaterialAttribute.MaterialType, ShaderFactory> factories;
    /**
     * BaseShader2 providers factories.
     */
    private ShaderProviders baseShader;

    public PhongShaderProvider() {
        this.baseShader = new ShaderProviders();
    }

    /**
     * Return {@link #factories}, registering the shader factories on first use.
     */
    private static Map<HbmMaterialAttribute.MaterialType, ShaderFactory> getFactories() {
        // The registration calls fill the map through register, so the map must be assigned before
        // they run.
        if (PhongShaderProvider.factories == null) {
            PhongShaderProvider.factories = new EnumMap<>(HbmMaterialAttribute.MaterialType.class);
            DefaultShader2.registerFactory();
            LambertShader.registerFactory();
            PhongShader.registerPhongFactory();
            CookTorranceShader.registerFactory();
            VelvetShader.registerProvider();
        }
        return PhongShaderProvider.factories;
    }

    /**
     * Register a shader factory
     * @return the factory previously registered, or {@code null} if this is a new registration.
     */
    public static ShaderFactory register(final HbmMaterialAttribute.MaterialType type, final ShaderFactory factory) {
        return PhongShaderProvider.factories.put(type, factory);
    }

    /**
     * Return the shader to use for rendering instances.
     */
    @Override
    public final InnerBaseShader getShader(final Renderable renderable) {
        final ShaderProvider.Resolution resolution = ((RenderSettings) renderable.userData).shaderQuality;
        final ShadeTypeAttribute typeAttr = (ShadeTypeAttribute) renderable.material.get(ShadeTypeAttribute.SHADE_TYPE);
        final HbmMaterialAttribute.MaterialType type;
        // Unknown or missing shade types fall back to DEFAULT, so DEFAULT must have both a factory
        // and a config provider.
        if (typeAttr != null && getFactories().containsKey(typeAttr.type)) {
            type = typeAttr.type;
        } else {
            type = HbmMaterialAttribute.MaterialType.DEFAULT;
        }
        // Register the config providers on first use.
        if (ShaderProviders.providers == null) {
            ShaderProviders.providers = new EnumMap<>(HbmMaterialAttribute.MaterialType.class);
            DefaultShader2.registerVariant();
            LambertShader.registerVariant();
            PhongShader.registerPhongVariant();
            CookTorranceShader.registerVariant();
            VelvetShader.registerMaterialShader();
        }
        // Each request builds a new shader instance; any caching is left to the caller.
        final ShaderConfig config = ShaderProviders.providers.get(type).forResolution(resolution);
        return getFactories().get(type).create(renderable, config);
    }

    public interface ShaderFactory {
        PhongShaderBase create(Renderable renderable, ShaderConfig config);
    }
}
