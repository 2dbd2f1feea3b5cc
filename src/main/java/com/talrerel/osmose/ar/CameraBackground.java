/*
 * Draws the camera image as a quad that fills the screen. The constructor compiles a shader that
 * samples an external OES texture, allocates the texture name that ARCore fills, and builds a
 * four-vertex, six-index mesh whose positions stay zero until resize sets them. resize sizes the
 * quad to cover the screen and sets the orthographic viewport, and draw renders through that
 * camera. The constructor, draw and dispose all issue GL calls, so they need a current GL context.
 */
package com.talrerel.osmose.ar;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

final class CameraBackground implements Disposable {

	/**
	 * One-element array because glGenTextures writes texture names into an array.
	 */
	final int[] textureId = new int[1];
	final Mesh mesh;
	final ShaderProgram shader;
	final Camera camera;
	int videoWidth;
	int videoHeight;

	CameraBackground() {
		final String vertexShader =
				"attribute highp vec4 a_position; \n" +
						"attribute highp vec2 a_texCoord0;" +
						"uniform highp mat4 camTransform;" +
						"varying highp vec2 varTexCoordinate;" +
						"void main() \n" +
						"{ \n" +
						" gl_Position = camTransform * a_position; \n" +
						" varTexCoordinate = a_texCoord0;\n" +
						"} \n";
		final String fragmentShader =
				"#extension GL_OES_EGL_image_external : require\n" +
						"uniform samplerExternalOES texture;\n" +
						"varying highp vec2 varTexCoordinate;\n" +
						"void main()                 \n" +
						"{                           \n" +
						"  gl_FragColor = texture2D(texture, varTexCoordinate);    \n" +
						"}";
		shader = new ShaderProgram(vertexShader, fragmentShader);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glGenTextures(1, textureId, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId[0]);
		camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		mesh = new Mesh(
				true, 4, 6, VertexAttribute.Position(), VertexAttribute.TexCoords(0)
		);
		// Each vertex is x, y, z, u, v; the v coordinates run from 1 at the bottom to 0 at the
		// top.
		mesh.setVertices(new float[]{0f, 0f, 0, 0, 1,
				0f, 0f, 0, 1, 1,
				0f, 0f, 0, 1, 0,
				0f, 0f, 0, 0, 0
		});
		// Two triangles sharing vertices 0 and 2.
		mesh.setIndices(new short[]{0, 1, 2, 2, 3, 0});
	}

	/** Scales the video quad so that it covers the whole screen. */
	void resize(int textureWidth, int textureHeight, boolean upright, int screenWidth, int screenHeight) {
		float height = screenHeight;
		float width = screenWidth;
		float texHeight = textureHeight;
		float texWidth = textureWidth;
		float scale;
		// Picks the larger scale so the quad covers the screen: for a 2340×1080 screen, 0.4615 <
		// 0.5625, so scale = 2340/1920 = 1.21875, which gives 2340×1316.
		if (height / width < texHeight / texWidth) {
			scale = width / texWidth;
		} else {
			scale = height / texHeight;
		}
		Vector2 size = new Vector2(texWidth * scale, texHeight * scale);
		videoWidth = (int) size.x;
		videoHeight = (int) size.y;
		// Integer division happens before the float conversion; for 2340×1316 this gives left
		// −1170 and bottom −658, centring the quad on the origin.
		float left = -videoWidth / 2;
		float bottom = -videoHeight / 2;
		mesh.setVertices(new float[]{left, bottom, 0, 0, 1,
				videoWidth + left, bottom, 0, 1, 1,
				videoWidth + left, videoHeight + bottom, 0, 1, 0,
				left, bottom + videoHeight, 0, 0, 0
		});
		if (upright) {
			// Rotates the quad −90° about Z for an upright device, swapping its on-screen width
			// and height.
			mesh.transform(new Matrix4().setToRotation(Vector3.Z, -90f));
		}
		camera.viewportWidth = width;
		camera.viewportHeight = height;
		camera.update();
	}

	/** Adjusts the field of view when the video height is cropped by the screen. */
	double remap(double fov) {
		if (videoWidth == Gdx.graphics.getWidth()) {
			float halfHeight = videoHeight / 2.0f;
			float tanHalfFov = (float) Math.tan(fov * MathUtils.degreesToRadians / 2.0);
			fov = (float) Math.atan(Gdx.graphics.getHeight() / 2.0f * tanHalfFov / halfHeight) * 2.0f * MathUtils.radiansToDegrees;
		}
		return fov;
	}

	void draw() {
		// Binds the texture again before each draw.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId[0]);
		shader.begin();
		shader.setUniformMatrix("camTransform", camera.combined);
		mesh.render(shader, GLES20.GL_TRIANGLES);
		shader.end();
	}

	@Override
	public void dispose() {
		shader.dispose();
		mesh.dispose();
		GLES20.glDeleteTextures(1, textureId, 0);
	}
}
