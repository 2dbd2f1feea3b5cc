attribute vec3 a_position;
attribute vec2 a_texCoord0;
uniform mat4 u_projTrans;
uniform mat4 u_worldTrans;
uniform vec2 tile;
varying vec2 v_uv;
varying vec3 v_position;
void main() {
	vec4 p = u_worldTrans * vec4(a_position, 1.0);
	v_position = p.xyz;
	v_uv = a_texCoord0 * tile;
	gl_Position = u_projTrans * p;
}
