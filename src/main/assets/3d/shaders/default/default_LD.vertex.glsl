attribute vec3 a_position;
uniform mat4 u_projViewTrans;
uniform mat4 u_worldTrans;
#ifdef normalFlag
attribute vec3 a_normal;
uniform mat3 u_normalMatrix;
varying vec3 v_normal;
#endif
#if defined(diffuseTextureFlag) && defined(texCoord0Flag)
attribute vec2 a_texCoord0;
uniform vec4 u_diffuseUVTransform;
varying vec2 v_diffuseUV;
#endif
void main() {
#ifdef normalFlag
	v_normal = normalize(u_normalMatrix * a_normal);
#endif
#if defined(diffuseTextureFlag) && defined(texCoord0Flag)
	v_diffuseUV = u_diffuseUVTransform.xy + a_texCoord0 * u_diffuseUVTransform.zw;
#endif
	gl_Position = u_projViewTrans * u_worldTrans * vec4(a_position, 1.0);
}
