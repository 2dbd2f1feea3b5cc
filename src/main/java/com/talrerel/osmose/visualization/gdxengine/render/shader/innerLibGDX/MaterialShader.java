/*
 * Builds a GLSL program for one kind of renderable by putting #define lines in front of the
 * configured or default vertex and fragment sources. The lines are derived from the mesh's vertex
 * attributes, the environment and the material. At render time it sets blending, culling, depth
 * and attribute uniforms. The constructor compiles the program and records three masks, and
 * canRender recomputes them so the shader is reused only for matching renderables. init must
 * follow construction and drops the stored renderable; begin advances a time uniform, and render
 * sets GL state before delegating to BaseShader.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.StringBuilder;
import com.talrerel.attribute.AlphaMaskAttribute;
import com.talrerel.graphics.TextureMapAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.uniforms.LightUniforms;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.uniforms.MatrixUniforms;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader.Uniform;
import com.talrerel.osmose.visualization.gdxengine.render.shader.uniforms.UniformLocations;

public class MaterialShader extends BaseShader {
  /**
   * Default render mask for {@link MaterialShader}
   */
  private static final long baseMask = IntAttribute.CullFace | DepthTestAttribute.Type;
  /**
   * Created along with this shader and registered in the constructor, ahead of the utility and
   * matrix uniforms.
   */
  public LightUniforms lightUniforms = new LightUniforms(this);
  public MatrixUniforms matrixUniforms = new MatrixUniforms(this);

  /**
   * Reused container for the attributes collected from a {@link Renderable}.
   */
  private final Attributes attributeCache = new Attributes();
  protected ShaderConfig config;
  /**
   * The {@link Renderable} given to the constructor, kept until {@link #init()}.
   */
  private Renderable renderable;
  /**
   * Attribute mask this shader was built for, including the base mask.
   */
  protected long expectedMask;
  /**
   * Vertex attribute mask of the mesh the prefix was built from; canRender demands an exact match
   * because each usage bit can change the defines.
   */
  private long vertexMask;
  // Types of flagged texture map attributes that use a UV index above 0
  private long uvMask;
  public UniformLocations colorUniforms = new UniformLocations(this);
  /**
   * Location returned by register for u_time; begin calls has() first, so a program without that
   * uniform is skipped.
   */
  public int timeLocation;
  public int alphaTestLocation;
  /**
   * Registered with BlendingAttribute.Type as its required mask, and set from the blending opacity
   * in render.
   */
  public int opacityLocation;
  /**
   * Accumulated frame time passed to the time uniform.
   */
  private float elapsedTime;

  public MaterialShader(final Renderable renderable, final ShaderConfig config) {
    // Returns the shared attribute cache, so this object is refilled by the second
    // collectAttributes call further down.
    final Attributes attributes = collectAttributes(renderable);
    final StringBuilder prefix = new StringBuilder("");
    final long mask = renderable.meshPart.mesh.getVertexAttributes().getMask();
    // hasFlag needs every bit of the flag, while colour accepts either the packed or the unpacked
    // usage.
    if (hasFlag(mask, Usage.Position)) prefix.append("#define positionFlag\n");
    if (((mask & (Usage.ColorUnpacked | Usage.ColorPacked)) != 0))
      prefix.append("#define colorFlag\n");
    if (hasFlag(mask, Usage.BiNormal)) prefix.append("#define binormalFlag\n");
    if (hasFlag(mask, Usage.Tangent)) prefix.append("#define tangentFlag\n");
    if (hasFlag(mask, Usage.Normal)) prefix.append("#define normalFlag\n");
    // Lighting needs normals, or tangents and binormals together, plus an environment. A mesh with
    // only tangents gets no lightingFlag, and fog is only defined inside this branch.
    if (hasFlag(mask, Usage.Normal) || hasFlag(mask, Usage.Tangent | Usage.BiNormal))
      if (renderable.environment != null) {
        prefix.append("#define lightingFlag\n");
        prefix.append("#define ambientCubemapFlag\n");
        prefix
            .append("#define numDirectionalLights ")
            .append(String.valueOf(config.directionalLightCount))
            .append("\n");
        prefix
            .append("#define numPointLights ")
            .append(String.valueOf(config.pointLightCount))
            .append("\n");
        prefix.append("#define numSpotLights ").append(String.valueOf(config.spotLightCount)).append("\n");
        if (attributes.has(ColorAttribute.Fog)) prefix.append("#define fogFlag\n");
      }
    final int n = renderable.meshPart.mesh.getVertexAttributes().size();
    // Each bone-weight or texture-coordinate attribute adds a define carrying its unit, e.g. unit
    // 1 texture coordinates give texCoord1Flag.
    for (int i = 0; i < n; i++) {
      final VertexAttribute attr = renderable.meshPart.mesh.getVertexAttributes().get((i));
      if (attr.usage == Usage.BoneWeight)
        prefix.append("#define boneWeight").append(String.valueOf(attr.unit)).append("Flag\n");
      else if (attr.usage == Usage.TextureCoordinates)
        prefix.append("#define texCoord").append(String.valueOf(attr.unit)).append("Flag\n");
    }
    for (final Attribute attr : attributes) {
      if (attr.type == BlendingAttribute.Type) prefix.append("#define blendedFlag\n");
      // A texture attribute adds its alias flag and the UV index it samples, e.g. alias
      // diffuseTexture with uvIndex 1 gives diffuseTextureTexCoord1.
      if (TextureAttribute.is((attr.type))) {
        final TextureMapAttribute texAttr = (TextureMapAttribute) attr;
        prefix.append("#define " + texAttr.alias + "Flag\n");
        prefix
            .append("#define " + texAttr.alias + "TexCoord")
            .append(String.valueOf(((TextureAttribute) attr).uvIndex))
            .append("\n");
      }
      // The alpha mask define carries the attribute's own index the same way.
      if (attr.type == (AlphaMaskAttribute.ALPHA_MASK)) {
        prefix.append("#define alphaMaskFlag\n");
        prefix
            .append("#define alphaMaskTexCoord")
            .append(String.valueOf(((AlphaMaskAttribute) attr).index))
            .append("\n");
      }
      if (attr.type == ColorAttribute.Diffuse) prefix.append("#define diffuseColorFlag\n");
      if (attr.type == ColorAttribute.Specular) prefix.append("#define specularColorFlag\n");
      if (attr.type == ColorAttribute.Emissive) prefix.append("#define emissiveColorFlag\n");
      if (attr.type == ColorAttribute.Reflection) prefix.append("#define reflectionColorFlag\n");
      if (attr.type == FloatAttribute.Shininess) prefix.append("#define shininessFlag\n");
      if (attr.type == FloatAttribute.AlphaTest) prefix.append("#define alphaTestFlag\n");
    }
    // numBones is written only when the renderable has bones and maxBones is positive.
    if (renderable.bones != null && config.maxBones > 0)
      prefix.append("#define numBones ").append(String.valueOf(config.maxBones)).append("\n");
    final String prefixString = prefix.toString();
    // The same prefix goes in front of both stages; a null source in the config falls back to
    // libGDX's default shader source.
    final String vertexShader = prefixString +
        (config.vertexShader != null ? config.vertexShader : DefaultShader.getDefaultVertexShader());
    final String fragmentShader = prefixString +
        (config.fragmentShader != null ? config.fragmentShader : DefaultShader.getDefaultFragmentShader());
    program = new ShaderProgram(vertexShader, fragmentShader);
    final Attributes collectedAttributes = collectAttributes(renderable);
    // Save the configuration, renderable, program and initialization masks.
    this.config = config;
    this.program = program;
    this.renderable = renderable;
    // baseMask is always added here, and canRender adds it as well, so cull-face and depth
    // attributes never decide whether a renderable matches.
    this.expectedMask = collectedAttributes.getMask() | baseMask;
    this.vertexMask = renderable.meshPart.mesh.getVertexAttributes().getMask();
    // UV indices above 0 are tracked separately because the attribute type mask alone cannot show
    // which texture coordinate set a map uses.
    this.uvMask = computeUvMask(renderable);
    // Register light uniforms
    lightUniforms.register();
    // Register utility uniforms
    timeLocation = register(new Uniform("u_time", (byte) 0));
    // Register shader matrix-related uniforms
    matrixUniforms.register();
    //Register color attributes
    colorUniforms.registerUniforms();
    //Register alpha test
    alphaTestLocation = register(new Uniform("u_alphaTest", (byte) 0));
    // Register opacity
    opacityLocation = register(new Uniform("u_opacity", BlendingAttribute.Type, (byte) 0));
  }

  /**
   * Collects the environment attributes and the handled material attributes of a {@link Renderable}
   * into the reused attribute cache.
   */
  private Attributes collectAttributes(final Renderable renderable) {
    // Cleared first because the cache is reused; the previous result is overwritten.
    attributeCache.clear();
    // Environment attributes go in first, so a material attribute of the same type replaces them,
    // as Attributes.set keeps one attribute per type.
    if (renderable.environment != null) attributeCache.set(renderable.environment);
    if (renderable.material != null)
      for (final Attribute attribute : renderable.material) {
        // Texture map attributes without the flag are left out.
        if (attribute.getClass() != TextureMapAttribute.class || (((TextureMapAttribute) attribute).flipY))
          attributeCache.set(attribute);
      }
    return attributeCache;
  }

  /**
   * ORs the types of flagged texture map attributes whose uvIndex is above 0; maps on index 0 add
   * nothing.
   */
  private static long computeUvMask(final Renderable renderable) {
    long result = 0;
    if (renderable.material != null)
      for (final Attribute attribute : renderable.material)
        if (attribute.getClass() == TextureMapAttribute.class) {
          final TextureMapAttribute texAttr = (TextureMapAttribute) attribute;
          if (texAttr.flipY && texAttr.uvIndex > 0) result |= attribute.type;
        }
    return result;
  }

  @Override
  public void init() {
    // BaseShader.init binds the registered uniforms against the program using the renderable kept
    // by the constructor, which is then released.
    init(program, renderable);
    renderable = null;
  }

  @Override
  public boolean canRender(final Renderable renderable) {
    // Rebuilds the mask with the same filter as collectAttributes but without touching the cache,
    // so checking a candidate does not disturb it.
    long mask = 0;
    if (renderable.environment != null) mask |= renderable.environment.getMask();
    if (renderable.material != null)
      for (final Attribute attribute : renderable.material)
        // Texture map attributes without the flag are left out.
        if (attribute.getClass() != TextureMapAttribute.class || (((TextureMapAttribute) attribute).flipY))
          mask |= attribute.type;
    // All three masks must match: material plus environment types, vertex layout, and the UV mask
    // of flagged texture maps.
    return (expectedMask == (mask | baseMask))
        && vertexMask == renderable.meshPart.mesh.getVertexAttributes().getMask()
        && uvMask == computeUvMask(renderable);
  }

  @Override
  public void begin(final Camera camera, final RenderContext context) {
    super.begin(camera, context);
    // elapsedTime grows by the frame delta on every begin, e.g. two frames of 0.016 s send 0.032.
    if (has(timeLocation)) set(timeLocation, this.elapsedTime += Gdx.graphics.getDeltaTime());
  }

  @Override
  public void render(final Renderable renderable, final Attributes combinedAttributes) {
    // Always ensure that there is no blending by default
    if (!combinedAttributes.has(BlendingAttribute.Type)) context.setBlending(false, GL20.GL_SRC_ALPHA,
                                                                             GL20.GL_ONE_MINUS_SRC_ALPHA);
    // Start from the configured default culling and depth settings
    int cullFace = config.defaultCullFace;
    // A depth range of 0 to 1 with writes enabled is used unless a DepthTestAttribute overrides
    // it.
    int depthFunc = config.defaultDepthFunc;
    float depthNear = 0;
    float depthFar = 1;
    boolean depthMask = true;
    // Types are tested by bits in this order; any type not handled here throws unless
    // ignoreUnimplemented is set.
    for (final Attribute attr : combinedAttributes) {
      final long t = attr.type;
      if (BlendingAttribute.is(t)) {
        // Blending uses the attribute's own source and destination functions, and its opacity goes
        // to u_opacity.
        context.setBlending(true, ((BlendingAttribute) attr).sourceFunction,
                            ((BlendingAttribute) attr).destFunction);
        set(opacityLocation, ((BlendingAttribute) attr).opacity);
      } else if ((t & IntAttribute.CullFace) == IntAttribute.CullFace)
        cullFace = ((IntAttribute) attr).value;
      else if ((t & FloatAttribute.AlphaTest) == FloatAttribute.AlphaTest)
        set(alphaTestLocation, ((FloatAttribute) attr).value);
      else if ((t & DepthTestAttribute.Type) == DepthTestAttribute.Type) {
        // Function, range and write mask all come from the one depth attribute.
        final DepthTestAttribute dta = (DepthTestAttribute) attr;
        depthFunc = dta.depthFunc;
        depthNear = dta.depthRangeNear;
        depthFar = dta.depthRangeFar;
        depthMask = dta.depthMask;
      } else if (!config.ignoreUnimplemented)
        throw new GdxRuntimeException("Unknown material attribute: " + attr.toString());
    }
    // Applied once after the loop, so the values from the last matching attribute win.
    context.setCullFace(cullFace);
    context.setDepthTest(depthFunc, depthNear, depthFar);
    context.setDepthMask(depthMask);
    // BaseShader.render then sets the registered uniforms and draws the renderable.
    super.render(renderable, combinedAttributes);
  }

  @Override
  public boolean equals(final Object obj) {
    // Equality is identity, so two shaders built for identical renderables are still different.
    return (obj instanceof MaterialShader && ((MaterialShader) obj == this));
  }

  @Override
  public int compareTo(final Shader other) {
    // Null sorts first; every other shader compares equal, so shaders are never ordered against
    // each other.
    if (other == null) return -1;
    else if (other == this) return 0;
    return 0;
  }

  @Override
  public void end() {
    super.end();
  }

  @Override
  public void dispose() {
    // The program is disposed here before BaseShader's own cleanup.
    program.dispose();
    super.dispose();
  }

  /**
   * True only when every bit of flag is set, so hasFlag(mask, Tangent | BiNormal) needs both.
   */
  private static boolean hasFlag(final long mask, final long flag) {
    return (mask & flag) == flag;
  }
}
