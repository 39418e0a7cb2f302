// Stand-in for Viewpoint's GL shader programs as the mod reaches them (NearClip): a real GL program
// with has(uniform) and set(uniform, x, y, z, w).
package viewpoint.render;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL41;

public final class Program {
    public final int id;

    public Program(String vertex, String fragment) {
        id = GL20.glCreateProgram();
        GL20.glAttachShader(id, shader(GL20.GL_VERTEX_SHADER, vertex));
        GL20.glAttachShader(id, shader(GL20.GL_FRAGMENT_SHADER, fragment));
        GL20.glLinkProgram(id);
        if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == 0) throw new IllegalStateException(GL20.glGetProgramInfoLog(id));
    }

    public boolean has(String name) {
        return GL20.glGetUniformLocation(id, name) >= 0;
    }

    public void set(String name, float x, float y, float z, float w) {
        // Written straight into the program, so the bound program is left alone.
        GL41.glProgramUniform4f(id, GL20.glGetUniformLocation(id, name), x, y, z, w);
    }

    private static int shader(int type, String src) {
        int s = GL20.glCreateShader(type);
        GL20.glShaderSource(s, src);
        GL20.glCompileShader(s);
        if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == 0) throw new IllegalStateException(GL20.glGetShaderInfoLog(s));
        return s;
    }
}
