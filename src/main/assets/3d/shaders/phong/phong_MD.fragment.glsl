#ifdef GL_ES
precision mediump float;
#endif
uniform vec3 u_luminosity;
uniform float u_contrast;
uniform float u_saturation;
#ifdef diffuseColorFlag
uniform vec4 u_diffuseColor;
#endif
#if defined(diffuseTextureFlag) && defined(texCoord0Flag)
uniform sampler2D u_diffuseTexture;
varying vec2 v_diffuseUV;
#endif
#ifdef normalFlag
varying vec3 v_normal;
#endif
#ifdef blendedFlag
uniform float u_opacity;
#endif
void main() {
	vec4 c = vec4(1.0);
#ifdef diffuseColorFlag
	c *= u_diffuseColor;
#endif
#if defined(diffuseTextureFlag) && defined(texCoord0Flag)
	c *= texture2D(u_diffuseTexture, v_diffuseUV);
#endif
#ifdef normalFlag
	c.rgb *= 0.6 + 0.4 * abs(normalize(v_normal).y);
#endif
	c.rgb *= 1.0 + u_luminosity;
	c.rgb = mix(vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114))), c.rgb, u_saturation);
	c.rgb = (c.rgb - 0.5) * u_contrast + 0.5;
#ifdef blendedFlag
	c.a *= u_opacity;
#endif
	gl_FragColor = c;
}
