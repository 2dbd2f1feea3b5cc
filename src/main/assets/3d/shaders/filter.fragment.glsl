#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
varying vec2 v_texCoord0;
#ifdef textureFilteringFlag
uniform vec3 u_saturation;
uniform vec3 u_luminosity;
#endif
#ifdef selectionEffectFlag
uniform vec4 u_selection_color;
#endif
void main() {
	vec4 c = texture2D(u_texture, v_texCoord0);
#ifdef textureFilteringFlag
	c.rgb = mix(vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114))), c.rgb, u_saturation) * u_luminosity;
#endif
#ifdef selectionEffectFlag
	c.rgb = mix(c.rgb, u_selection_color.rgb, 0.5 * u_selection_color.a * (1.0 - c.a));
#endif
	gl_FragColor = vec4(c.rgb, 1.0);
}
