/*
 * Builds a libGDX shader program whose vertex and fragment sources are both prefixed with #define
 * flags derived from one renderable's vertex attributes, then registers camera uniforms through
 * LightUniforms, a u_time uniform and the uniforms MatrixUniforms registers. The constructor
 * assembles prefix and sources and hands the program to initBase, which stores config, program,
 * renderable and vertex mask; init must follow to resolve uniform locations, after which the
 * renderable is dropped. Each begin advances an accumulated time, and canRender accepts only
 * meshes with the same vertex attribute mask. combineAttributes merges environment and material
 * attributes but skips texture map attributes whose flipY is false.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.talrerel.graphics.TextureMapAttribute;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.uniforms.LightUniforms;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.uniforms.MatrixUniforms;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader.Uniform;

/**
 * Gère correctement la prise en compte des matériaux ignorés lors du calcul du shader
 *
 */
public class BaseShader2 extends BaseShader {
  protected DefaultShader.Config config;

  // Self
  private Renderable renderable;
  /**
   * Reused by every combineAttributes call, so a returned set is overwritten by the next call.
   */
  private final Attributes attributes = new Attributes();
  /**
   * Vertex attribute mask of the renderable the program was built for; canRender compares against
   * it.
   */
  private long attributeMask;

    // Lighting
    public LightUniforms lightUniforms;

  // Time
  public int timeLocation;
  /**
   * Seconds accumulated over begin calls; u_time is registered without a setter, so begin writes
   * it directly.
   */
  private float time;

    // Matrices
    public MatrixUniforms matrixUniforms;

  public BaseShader2(final Renderable renderable, final DefaultShader.Config config) {
    // Computed before the sources are chosen so both shader stages see the same flags.
    final String prefix = createPrefix(renderable, config);

    // Charge le vertex shader
    final String vertexSource =
        config.vertexShader != null ? config.vertexShader : DefaultShader.getDefaultVertexShader();
    // Charge le fragment shader
    final String fragmentSource =
        config.fragmentShader != null ? config.fragmentShader : DefaultShader.getDefaultFragmentShader();

    final ShaderProgram program =
        new ShaderProgram(prefix + vertexSource, prefix + fragmentSource);

        // The base class fields are filled here rather than in a super constructor, so initBase
        // must run before init or render.
        initBase(renderable, config, program);
    }

    public void initBase(final Renderable renderable,
                      final DefaultShader.Config config,
                      final ShaderProgram program
    ) {
        this.config = config;
        this.program = program;
        // Kept only until init, which needs it to check which uniforms apply.
        this.renderable = renderable;

        // Set Attributes
        attributeMask = renderable.meshPart.mesh.getVertexAttributes().getMask();

    // LightUniforms
        lightUniforms = new LightUniforms(this);
        // Registers the camera and screen uniforms with their global setters and stores the
        // returned indices on lightUniforms.
        lightUniforms.register();

        // self.Time
        timeLocation = register(new Uniform("u_time", (byte) 0));

        // Matrices
        matrixUniforms = new MatrixUniforms(this);
        matrixUniforms.register();
    }

  /**
   * Environment attributes go in first and material attributes are set over them, so a material
   * attribute replaces an environment one of the same type.
   */
  protected final Attributes combineAttributes(final Renderable renderable) {
    attributes.clear();
    if (renderable.environment != null) attributes.set(renderable.environment);
    if (renderable.material != null) {
      for (final Attribute attr : renderable.material) {
        // Exact class comparison: a subclass of TextureMapAttribute is always kept whatever its
        // flipY.
        if (attr.getClass() == TextureMapAttribute.class) {
          if (!((TextureMapAttribute) attr).flipY) {
            continue; // Ces attributs sont ignorés lorsque flipY est faux
          }
        }
        attributes.set(attr);
      }
    }
    return attributes;
  }

  public String createPrefix(final Renderable renderable, final DefaultShader.Config config) {
    final com.badlogic.gdx.utils.StringBuilder prefix = new com.badlogic.gdx.utils.StringBuilder("");

    // Attributes
    final long attrs = renderable.meshPart.mesh.getVertexAttributes().getMask();
    // hasFlag needs every bit of the usage flag, whereas the colour test below accepts either
    // packed or unpacked colour.
    if (hasFlag(attrs, VertexAttributes.Usage.Position)) prefix.append("#define positionFlag\n");
    if ((attrs & (VertexAttributes.Usage.ColorUnpacked | VertexAttributes.Usage.ColorPacked)) != 0)
      prefix.append("#define colorFlag\n");
    if (hasFlag(attrs, VertexAttributes.Usage.BiNormal)) prefix.append("#define binormalFlag\n");
    if (hasFlag(attrs, VertexAttributes.Usage.Tangent)) prefix.append("#define tangentFlag\n");
    if (hasFlag(attrs, VertexAttributes.Usage.Normal)) prefix.append("#define normalFlag\n");
    final int numUVs = renderable.meshPart.mesh.getVertexAttributes().size();
    // Goes over every vertex attribute, not only texture coordinates; units 0 and 1 of texture
    // coordinates yield texCoord0Flag and texCoord1Flag lines.
    for (int i = 0; i < numUVs; i++) {
      final VertexAttribute va = renderable.meshPart.mesh.getVertexAttributes().get(i);
      if (va.usage == VertexAttributes.Usage.BoneWeight) {
        prefix.append("#define boneWeight").append(String.valueOf(va.unit)).append("Flag\n");
      } else if (va.usage == VertexAttributes.Usage.TextureCoordinates) {
        prefix.append("#define texCoord").append(String.valueOf(va.unit)).append("Flag\n");
      }
    }
    return prefix.toString();
  }

  @Override
  public void init() {
    init(program, renderable);
    // Nulling it keeps the shader from holding the mesh and material alive after initialization.
    renderable = null; // Release renderable
  }

  /**
   * Only the vertex layout is checked, so renderables with any material or environment are
   * accepted if their mask matches.
   */
  @Override
  public boolean canRender(final Renderable renderable) {
    final boolean sameVertex =
        attributeMask == renderable.meshPart.mesh.getVertexAttributes().getMask();
    return sameVertex;
  }

  @Override
  public boolean equals(final Object o) {
    // Amounts to reference equality; the instanceof test adds nothing beyond that.
    return (o instanceof BaseShader2) && ((BaseShader2) o == this);
  }

  @Override
  public void begin(final Camera camera, final RenderContext context) {
    super.begin(camera, context);
    // With frame deltas of 0.016 the first begin sends 0.016 and the second 0.032; if the program
    // has no u_time, has is false and time does not advance.
    if (has(timeLocation)) set(timeLocation, time += Gdx.graphics.getDeltaTime());
  }

  @Override
  public void render(final Renderable renderable, final Attributes combinedAttributes) {
    super.render(renderable, combinedAttributes);
  }

  @Override
  public void end() {
    super.end();
  }

  @Override
  public void dispose() {
    // The program is freed before the base class cleanup runs.
    program.dispose();
    super.dispose();
  }

  /**
   * True only when all bits of flag are set in p, e.g. p 0b0101 and flag 0b0100 give true, flag
   * 0b0110 gives false.
   */
  protected static boolean hasFlag(final long p, final long flag) {
    return (p & flag) == flag;
  }

  @Override
  public int compareTo(final Shader o) {
    // Every non-null shader compares equal to this one, so sorting by shader keeps no order among
    // them.
    if (o == null) return -1;
    if (o == this) return 0;
    return 0;
  }
}
