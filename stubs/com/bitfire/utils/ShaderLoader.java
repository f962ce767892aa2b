// Stand-in for the post-processing library's shader loader (not served): holds the folder that
// the effects would read their shaders from. The stand-in effects compile no shader.
package com.bitfire.utils;

public final class ShaderLoader {
    public static String BasePath = "";

    private ShaderLoader() {
    }
}
