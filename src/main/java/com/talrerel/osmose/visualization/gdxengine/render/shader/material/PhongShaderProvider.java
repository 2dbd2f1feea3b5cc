/*
 * Picks the material shader for a renderable using two registries keyed by Material2.MaterialType.
 * The first registry, factories, maps each type to a ShaderFactory that builds a PhongShaderBase
 * subclass. The second, ShaderProviders.providers, maps each type to a provider that returns a
 * DefaultShader.Config for a resolution. Both registries are filled lazily on first use by the
 * static register methods of each shader class. create reads the shade type and resolution from
 * the renderable, falls back to DEFAULT for an unknown type, then passes the resolved config to
 * the chosen factory.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.material;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.talrerel.graphics.data.Material2;
import com.talrerel.render.shade.ShadeTypeAttribute;
import com.talrerel.osmose.visualization.gdxengine.body.RenderSettings;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.talrerel.osmose.visualization.gdxengine.render.shader.providers.ShaderProvider;
import com.talrerel.osmose.visualization.gdxengine.render.shader.providers.ShaderProviders;

import java.util.EnumMap;
import java.util.Map;

/**
 * Selects the material shader for a renderable from its shade type.
 */
public final class PhongShaderProvider implements com.talrerel.osmose.visualization.gdxengine.render.shader.ShaderFactory {
    /**
     * Lazily created in getFactories; callers other than register should read it through that
     * method.
     */
    private static Map<Material2.MaterialType, ShaderFactory> factories;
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
    private static Map<Material2.MaterialType, ShaderFactory> getFactories() {
        if (PhongShaderProvider.factories == null) {
            // The map is assigned before the register calls below, because each of them writes
            // into it through register.
            PhongShaderProvider.factories = new EnumMap<>(Material2.MaterialType.class);
            DefaultMaterialShader.register();
            LambertShader.register();
            PhongShader.registerPhongFactory();
            CookTorranceShader.register();
            VelvetShader.registerProvider();
        }
        return PhongShaderProvider.factories;
    }

    /**
     * Register a shader factory
     * @return the factory previously registered, or {@code null} if this is a new registration.
     */
    public static ShaderFactory register(final Material2.MaterialType type, final ShaderFactory factory) {
        // A second registration for the same type replaces the first, and the old factory is
        // returned.
        return PhongShaderProvider.factories.put(type, factory);
    }

    /**
     * Return the shader to use for rendering instances.
     */
    @Override
    public final BaseShader create(final Renderable renderable) {
        // userData must be a RenderSettings; its shaderQuality picks the config resolution for the
        // chosen type.
        final ShaderProvider.Resolution resolution = ((RenderSettings) renderable.userData).shaderQuality;
        final ShadeTypeAttribute typeAttr = (ShadeTypeAttribute) renderable.material.get(ShadeTypeAttribute.SHADE_TYPE);
        final Material2.MaterialType type;
        // A missing shade type or a type with no factory both fall back to DEFAULT, so DEFAULT
        // needs a factory and a config provider.
        if (typeAttr != null && getFactories().containsKey(typeAttr.shadeType)) {
            type = typeAttr.shadeType;
        } else {
            type = Material2.MaterialType.DEFAULT;
        }
        // Register the config providers on first use.
        if (ShaderProviders.providers == null) {
            ShaderProviders.providers = new EnumMap<>(Material2.MaterialType.class);
            DefaultMaterialShader.registerVariant();
            LambertShader.registerVariant();
            PhongShader.registerPhongVariant();
            CookTorranceShader.registerVariant();
            VelvetShader.registerMaterialShader();
        }
        // The type was chosen by factory presence, yet the config provider is used without a null
        // check, so each type with a factory needs a config provider too.
        final DefaultShader.Config config = ShaderProviders.providers.get(type).forResolution(resolution);
        return getFactories().get(type).create(renderable, config);
    }

    public interface ShaderFactory {
        PhongShaderBase create(Renderable renderable, DefaultShader.Config config);
    }
}
