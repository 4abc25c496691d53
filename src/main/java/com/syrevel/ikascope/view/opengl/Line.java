package com.syrevel.ikascope.view.opengl;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.helper.opengl.RawResourceReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Separate line segments in seconds and volts, drawn in one colour. Segments are collected with
 * addVertices and sent to the vertex buffer by prepare; draw uses the last prepared buffer.
 */
public class Line {

    private final int program;
    private final float[] color = new float[4];
    /**
     * The array holds 16 segments of 4 floats each at first, and doubles as needed.
     */
    private float[] vertices = new float[64];
    private int size;
    private FloatBuffer buffer;
    private int count;

    public Line(Context context) {
        this.program = program(RawResourceReader.readTextFileFromRawResource(context, R.raw.color_vertex_shader),
                RawResourceReader.readTextFileFromRawResource(context, R.raw.color_fragment_shader));
    }

    /**
     * Compiles and links a program from two shader sources; the shaders are flagged for deletion
     * with it.
     */
    static int program(String vertexSource, String fragmentSource) {
        int vertex = shader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = shader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // The shaders are deleted only after linking, since a program needs them attached while it
        // links.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Colour as red, green, blue, alpha between 0 and 1.
     */
    static void toColor(int color, float[] out) {
        out[0] = Color.red(color) / 255f;
        out[1] = Color.green(color) / 255f;
        out[2] = Color.blue(color) / 255f;
        out[3] = Color.alpha(color) / 255f;
    }

    /**
     * A direct buffer in native order holding the values, as GLES20 reads vertex data from it.
     */
    static FloatBuffer toBuffer(float[] values, int length) {
        // Each float takes 4 bytes, so 10 values need 40 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values, 0, length);
        buffer.position(0);
        return buffer;
    }

    public void setColor(int color) {
        toColor(color, this.color);
    }

    /**
     * Empties the segments and the buffer, so a draw before the next prepare draws nothing.
     */
    public void clear() {
        this.size = 0;
        // The grown array is kept for reuse. With count at 0, draw does nothing until the next
        // prepare.
        this.count = 0;
    }

    /**
     * Adds the segment from (x1, y1) to (x2, y2).
     */
    public void addVertices(double x1, double y1, double x2, double y2) {
        // The array grows by doubling, for example 64 to 128. One doubling is enough, as a call
        // adds only 4 floats.
        if (this.size + 4 > this.vertices.length) {
            float[] grown = new float[this.vertices.length * 2];
            System.arraycopy(this.vertices, 0, grown, 0, this.size);
            this.vertices = grown;
        }
        this.vertices[this.size++] = (float) x1;
        this.vertices[this.size++] = (float) y1;
        this.vertices[this.size++] = (float) x2;
        this.vertices[this.size++] = (float) y2;
    }

    public void prepare() {
        this.buffer = toBuffer(this.vertices, this.size);
        // count is the number of vertices, each an x, y pair. GL_LINES joins them two by two, so 8
        // floats give 4 vertices and 2 segments.
        this.count = this.size / 2;
    }

    public void draw(float[] mvp) {
        // This returns early before the first prepare, when buffer is still null, and after clear.
        if (this.count == 0) {
            return;
        }
        GLES20.glUseProgram(this.program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        int position = GLES20.glGetAttribLocation(this.program, "a_Position");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, this.buffer);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.program, "u_MVPMatrix"), 1, false, mvp, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(this.program, "u_Color"), 1, this.color, 0);
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, this.count);
        GLES20.glDisableVertexAttribArray(position);
    }

    public void destroy() {
        GLES20.glDeleteProgram(this.program);
    }
}
