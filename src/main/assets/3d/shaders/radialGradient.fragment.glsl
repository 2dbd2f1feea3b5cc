#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform vec3 center;
uniform float haloSize;
uniform float isBelow;
varying vec2 v_uv;
varying vec3 v_position;
void main() {
	vec4 c = texture2D(u_texture, v_uv);
	float fade = 1.0 - clamp(distance(v_position, center) / max(haloSize, 1.0), 0.0, 1.0);
	gl_FragColor = vec4(c.rgb, c.a * mix(1.0, fade, isBelow));
}
