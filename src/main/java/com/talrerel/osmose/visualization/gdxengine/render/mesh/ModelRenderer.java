/*
 * Wraps a built libGDX model and its scene instance, drawing it through a ModelBatch and answering
 * bounds, picking and highlight queries for the scene. Subclasses fill builtModel and instance.
 * The visibility and pickability accessors keep their flags in a ViewSettings object hung off the
 * instance's RenderSettings user data. The local box and the convex hull are computed from
 * enabled, non-shadow mesh parts on first request and cached, and callers receive copies.
 * applyHighlight and restoreAttributes work as a pair, turning materials black and back using a
 * per-material snapshot.
 */
package com.talrerel.osmose.visualization.gdxengine.render.mesh;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.model.loader.material.MaterialModel;
import com.talrerel.osmose.visualization.gdxengine.bounds.ConvexHull;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.body.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.body.ViewSettings;
import com.talrerel.osmose.visualization.gdxengine.helpers.RayPicking;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;
import com.talrerel.osmose.visualization.gdxengine.render.renderable.SceneRenderable;

import java.util.HashMap;
import java.util.Map;

public class ModelRenderer extends SceneRenderable {

    protected GdxBuiltModel builtModel;

    protected SceneModelInstance instance;

    protected boolean ownsModel;

    /**
     * Only bit 0 is read, by drawModels. The default of 1 means the model is drawn.
     */
    protected int renderFlags = 1;

    protected OrientedBox orientedBounds;

    private ConvexHull hull;

    /**
     * Original blending and diffuse attributes keyed by material id. applyHighlight fills it and
     * restoreAttributes reads it.
     */
    private final Map<String, Attribute[]> savedAttributes = new HashMap<>();

    private final Attribute blackDiffuse = new ColorAttribute(ColorAttribute.Diffuse, Color.BLACK);

    private final BlendingAttribute opaqueBlending = new BlendingAttribute(1.0F);

    private final BlendingAttribute transparentBlending = new BlendingAttribute(0.0F);

    /**
     * Walks a node tree and feeds the hull the world-space positions of every enabled part whose
     * material id is not Material__Shadow, compared ignoring case, then recurses into the
     * children. Index values are masked with 0xFFFF so that values above 32767 read as unsigned. A
     * mesh with no indices is read sequentially over the part's range.
     */
    private static ConvexHull collectVertices(Node node, ConvexHull hull) {
        int i = 0;
        int ln = node.parts.size;
        Array<Vector3> vertices = new Array<>();

        int l;
        for (l = 0; l < ln; ++l) {
            NodePart part = node.parts.get(l);
            if (part.enabled && !part.material.id.equalsIgnoreCase("Material__Shadow")) {
                MeshPart meshPart = part.meshPart;
                // The buffer is sized from the vertex count and vertex size, and only the vertices
                // in this part's index range are read.
                int stride = meshPart.mesh.getVertexSize() / 4;
                float[] cached = meshPart.mesh.getVertices(
                        new float[meshPart.mesh.getNumVertices() * stride]
                );
                short[] indices = new short[meshPart.mesh.getNumIndices()];
                if (indices.length > 0) {
                    meshPart.mesh.getIndices(indices);
                }

                // Vertices are read with the mesh stride, the position being the first three
                for (int k = meshPart.offset; k < meshPart.offset + meshPart.size; ++k) {
                    int v = (indices.length > 0 ? indices[k] & 0xFFFF : k) * stride;
                    vertices.add(new Vector3(cached[v], cached[v + 1], cached[v + 2]));
                }
            }
        }

        // Applying the node's global transform puts the vertices of every node in one shared space
        // before they reach the hull.
        for (Vector3 vertex : vertices) {
            vertex.mul(node.globalTransform);
        }

        hull.addVertices(vertices);
        l = node.getChildCount();

        while (i < l) {
            collectVertices(node.getChild(i), hull);
            ++i;
        }

        return hull;
    }

    /**
     * Uses the same part filter as collectVertices, but lets the mesh grow the box directly over
     * the part's index range under the node's global transform, then recurses into the children.
     */
    private static BoundingBox extendBounds(Node node, BoundingBox output) {
        int i = 0;
        int ln = node.parts.size;

        int l;
        for (l = 0; l < ln; ++l) {
            NodePart part = node.parts.get(l);
            if (part.enabled && !part.material.id.equalsIgnoreCase("Material__Shadow")) {
                MeshPart meshPart = part.meshPart;
                meshPart.mesh.extendBoundingBox(
                    output,
                    meshPart.offset,
                    meshPart.size,
                    node.globalTransform
                );
            }
        }

        l = node.getChildCount();

        while (i < l) {
            extendBounds(node.getChild(i), output);
            ++i;
        }

        return output;
    }

    /**
     * Requires an instance whose user data is a RenderSettings. The ViewSettings holder is created
     * on first use. Without a holder, isVisible reports false and isPickable reports true.
     */
    public final void setVisible(boolean isVisible) {
        if (((RenderSettings) this.instance.userData).options == null) {
            ViewSettings settings = new ViewSettings();
            settings.flag = isVisible;
            ((RenderSettings) this.instance.userData).options = settings;
        } else {
            ((RenderSettings) this.instance.userData).options.flag = isVisible;
        }

    }

    public final boolean isVisible() {
        return ((RenderSettings) this.instance.userData).options != null
            ? ((RenderSettings) this.instance.userData).options.flag
            : false;
    }

    public final boolean isPickable() {
        return ((RenderSettings) this.instance.userData).options != null
            ? ((RenderSettings) this.instance.userData).options.enabled
            : true;
    }

    public final void setPickable(boolean enabled) {
        if (((RenderSettings) this.instance.userData).options == null) {
            ViewSettings settings = new ViewSettings();
            settings.enabled = enabled;
            ((RenderSettings) this.instance.userData).options = settings;
        } else {
            ((RenderSettings) this.instance.userData).options.enabled = enabled;
        }

    }

    @Override
    public final void select() {
        // Appends a MaterialCopy of every model material to the built model's groups, then applies
        // blend modes to that list. Each call appends another full set of copies.
        GdxBuiltModel b = this.builtModel;
        for (Material material : b.model.materials) {
            b.groups.add(new MaterialModel.MaterialCopy(material));
        }
        MaterialModel.applyBlendModesToArray(b.groups);
    }

    @Override
    public final SceneModelInstance getModelInstance() {
        return this.instance;
    }

    @Override
    public final void dispose() {
        if (this.builtModel != null && !this.ownsModel) {
            this.builtModel.dispose();
        }

        this.builtModel = null;
        // The instance's render settings are disposed along with it, and both references are
        // cleared, so later draws and bounds queries see null.
        if (this.instance != null) {
            ((RenderSettings) this.instance.userData).dispose();
        }

        this.instance = null;
    }

    @Override
    public Vector3 getOrientedPosition(Model3D.Orientation from) {
        return new Vector3();
    }

    @Override
    public final boolean isVisibleInView() {
        GdxBuiltModel b = this.builtModel;
        return MaterialModel.applyTextureScales(b.model.materials, b.groups, b, null);
    }

    @Override
    public void update() {
        super.update();
    }

    public final void applyHighlight() {
        for (Material material : this.instance.materials) {
            // The snapshot is taken only the first time a material id is seen, so a second
            // highlight does not overwrite the originals with black. The shadow material is
            // recorded but never altered.
            if (!this.savedAttributes.containsKey(material.id)) {
                this.savedAttributes.put(
                    material.id,
                    new Attribute[] {
                        material.get(BlendingAttribute.Type),
                        material.get(ColorAttribute.Diffuse)
                    }
                );
            }

            if (!material.id.equals("Material__Shadow")) {
                material.remove(BlendingAttribute.Type);
                material.set(this.blackDiffuse);
            }
        }

    }

    public final void restoreAttributes() {
        for (Material material : this.instance.materials) {
            Attribute[] attributes = this.savedAttributes.get(material.id);
            if (attributes != null) {
                for (Attribute attribute : attributes) {
                    // A material that had no blending keeps it removed; null entries are skipped.
                    if (attribute != null) {
                        material.set(attribute);
                    }
                }
                // If the material had no diffuse before highlighting, the black diffuse that
                // applyHighlight added is removed. The snapshot map is not cleared, so later
                // highlights reuse it.
                if (attributes[1] == null) {
                    material.remove(ColorAttribute.Diffuse);
                }
            }
        }

    }

    @Override
    public void drawModels(ModelBatch modelBatch, Environment environment) {
        if (this.instance != null && (this.renderFlags & 1) == 1) {
            modelBatch.render(this.instance, environment);
        }

    }

    @Override
    public final void drawSprites(SpriteBatch batch) {}

    @Override
    public final void drawShapes(ShapeRenderer batch) {}

    @Override
    public final OrientedBox getBounds() {
        if (this.instance != null) {
            // getMaxBounds hands back a fresh copy, so rotating and transforming it here leaves
            // the cached local box untouched. A box without volume is returned as is, in local
            // space.
            OrientedBox bounds = this.getMaxBounds();
            if (bounds != null && bounds.hasVolume()) {
                bounds.rotateBy(this.scene.getRotation());
                bounds.applyMatrix(this.scene.getTransform());
                return bounds;
            } else {
                return bounds;
            }
        } else {
            return null;
        }
    }

    @Override
    public final OrientedBox getMaxBounds() {
        if (this.instance != null) {
            // The local box is computed once from all top-level nodes, each recursing into its
            // children, and then cached. Nothing in this class clears the cache.
            if (this.orientedBounds == null) {
                this.orientedBounds = new OrientedBox();
                this.orientedBounds.reset();
                BoundingBox bounds = new BoundingBox();
                bounds.inf();
                OrientedBox localBounds = this.orientedBounds;
                ModelInstance item = this.instance;
                bounds.inf();
                int i = 0;

                for (int l = item.nodes.size; i < l; ++i) {
                    extendBounds(item.nodes.get(i), bounds);
                }

                localBounds.set(bounds);
            }

            // A box without volume yields a new empty box instead of a copy of the cache.
            return this.orientedBounds.hasVolume()
                ? new OrientedBox(this.orientedBounds)
                : new OrientedBox();
        } else {
            return null;
        }
    }

    @Override
    public final ConvexHull getSelectionBounds() {
        if (this.instance != null) {
            // The hull is built once over all top-level nodes and then cached. Callers get either
            // a copy or a new empty hull.
            if (this.hull == null) {
                this.hull = new ConvexHull();
                ModelInstance modelInstance = this.instance;
                ConvexHull hull = this.hull;
                int i = 0;

                for (int l = modelInstance.nodes.size; i < l; ++i) {
                    collectVertices(modelInstance.nodes.get(i), hull);
                }
            }

            return this.hull.hasVolume() ? this.hull.copy() : new ConvexHull();
        } else {
            return null;
        }
    }

    @Override
    public boolean overlaps(LoadedModel other) {
        return false;
    }

    @Override
    public final float getRayDistance(Ray ray) {
        Vector3 startPoint = new Vector3();
        // A miss returns -1. On a hit, pickable models get the exact mesh distance from
        // RayPicking, while others use the length of the box intersection point, which is its
        // distance from the coordinate origin.
        if (this.getBounds().intersectRay(ray, startPoint)) {
            return this.pickable
                ? RayPicking.getRayDistance(this.instance, ray)
                : startPoint.len();
        } else {
            return -1.0F;
        }
    }

    @Override
    public final float getHitDistance(Ray ray, Vector3 refPoint) {
        return RayPicking.getHitDistance(this.instance, ray, refPoint);
    }

    @Override
    public final boolean isSelectable() {
        // Selection needs an attached scene that reports itself active.
        return this.scene != null && this.scene.isActive();
    }

    @Override
    public final boolean containsPoint(Vector2 point) {
        return false;
    }


}
