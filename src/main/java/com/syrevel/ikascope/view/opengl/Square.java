/*
 * Draws a filled rectangle in one colour: the program is built from the inline shaders in the
 * constructor, setRect stores the corners in a vertex buffer, and draw sends it as a strip of four
 * vertices. The constructor and destroy call GLES20, so they need a current GL context.
 */
package com.syrevel.ikascope.view.opengl;

import android.graphics.RectF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A filled rectangle in one colour. It has no Context, so its shaders are held here.
 */
public class Square {

    /**
     * Each vertex is moved by u_MVPMatrix; only x and y come from the buffer, so z and w take GL's
     * defaults of 0 and 1.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 u_MVPMatrix;\n"
                    + "attribute vec4 a_Position;\n"
                    + "void main() {\n"
                    + "    gl_Position = u_MVPMatrix * a_Position;\n"
                    + "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform vec4 u_Color;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = u_Color;\n"
                    + "}\n";

    private final int program;
    private final float[] color = new float[4];
    private FloatBuffer buffer;

    public Square() {
        this.program = Line.program(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public void setColor(int color) {
        Line.toColor(color, this.color);
    }

    /**
     * The rectangle between the two corners of rect, as a strip of two triangles.
     */
    public void setRect(RectF rect) {
        // The order top-left, bottom-left, top-right, bottom-right makes the triangle strip cover
        // the rectangle with two triangles, whichever way its corners lie.
        float[] vertices = {
                rect.left, rect.top,
                rect.left, rect.bottom,
                rect.right, rect.top,
                rect.right, rect.bottom
        };
        this.buffer = Line.toBuffer(vertices, vertices.length);
    }

    public void draw(float[] mvp) {
        // Nothing is drawn until setRect has been called once.
        if (this.buffer == null) {
            return;
        }
        GLES20.glUseProgram(this.program);
        int position = GLES20.glGetAttribLocation(this.program, "a_Position");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, this.buffer);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.program, "u_MVPMatrix"), 1, false, mvp, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(this.program, "u_Color"), 1, this.color, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
    }

    public void destroy() {
        GLES20.glDeleteProgram(this.program);
    }
}
