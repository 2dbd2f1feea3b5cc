#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
varying vec2 v_texCoord0;
void main() {
	vec4 c = texture2D(u_texture, v_texCoord0);
	if (c.a < 0.5) discard;
	gl_FragColor = c;
}
