/*
 * Draws a marker as a textured quad placed in seconds and volts, tinted with its colour, with the
 * texture turned so its top faces the chosen side, and optionally a text texture drawn upright
 * over it. setPositions stores the corners, prepare turns them into the buffers the draw methods
 * read, and clear makes the next prepare leave the marker hidden. The constructor and destroy call
 * GLES20, so they need a current GL context; textures are passed to each draw and are not deleted
 * here.
 */
package com.syrevel.ikascope.view.opengl;

import android.content.Context;
import android.opengl.GLES20;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.helper.opengl.RawResourceReader;
import com.syrevel.ikascope.tools.PointD;

import java.nio.FloatBuffer;

/**
 * A marker: a textured quad between two corners in seconds and volts, tinted with its colour, with
 * an optional text texture drawn upright over it.
 */
public class Cursor {

    /**
     * The side of the quad that the top of the marker texture is turned to.
     */
    public enum POSITION {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    }

    /**
     * Tint for the text quad, so the text is not coloured with the marker colour.
     */
    private static final float[] WHITE = {1f, 1f, 1f, 1f};

    // Texture coordinates of the quad corners in the order top-left, bottom-left, top-right,
    // bottom-right; v = 0 is the top row of the texture.
    private static final float[] UPRIGHT = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};
    /**
     * Same corner order as UPRIGHT, turned half a turn so the texture's top row lands on the
     * bottom side; TURNED_LEFT puts v = 0 on the two left corners and TURNED_RIGHT on the two
     * right ones.
     */
    private static final float[] UPSIDE_DOWN = {1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f};
    private static final float[] TURNED_LEFT = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};
    private static final float[] TURNED_RIGHT = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    /**
     * Built once and shared by every Cursor; the text always uses the upright mapping, whatever
     * the marker's POSITION.
     */
    private static final FloatBuffer TEXT_COORDINATES = Line.toBuffer(UPRIGHT, UPRIGHT.length);

    private final int program;
    private final float[] color = new float[4];
    private float[] vertices;
    private float[] coordinates;
    private FloatBuffer vertexBuffer;
    private FloatBuffer coordinateBuffer;
    /**
     * Set only by prepare and cleared by clear; while it is false the draw methods return at once.
     */
    private boolean visible;

    public Cursor(Context context) {
        this.program = Line.program(RawResourceReader.readTextFileFromRawResource(context, R.raw.texture_vertex_shader),
                RawResourceReader.readTextFileFromRawResource(context, R.raw.texture_fragment_shader));
    }

    public void setColor(int color) {
        Line.toColor(color, this.color);
    }

    public void clear() {
        this.vertices = null;
        this.visible = false;
    }

    /**
     * Places the quad between two opposite corners, given in any order.
     */
    public void setPositions(PointD a, PointD b, POSITION position) {
        // Example: corners (2, -1) and (0, 3) give left 0, right 2, bottom -1, top 3.
        float left = (float) Math.min(a.x, b.x);
        float right = (float) Math.max(a.x, b.x);
        float bottom = (float) Math.min(a.y, b.y);
        float top = (float) Math.max(a.y, b.y);
        // Same corner order as the texture coordinate arrays, so a strip of these four vertices
        // covers the quad.
        this.vertices = new float[]{left, top, left, bottom, right, top, right, bottom};
        switch (position) {
            case TOP:
                this.coordinates = UPRIGHT;
                break;
            case BOTTOM:
                this.coordinates = UPSIDE_DOWN;
                break;
            case LEFT:
                this.coordinates = TURNED_LEFT;
                break;
            case RIGHT:
                this.coordinates = TURNED_RIGHT;
                break;
        }
    }

    public void prepare() {
        // The buffers are rebuilt from the stored arrays here, so a change made by setPositions
        // shows only after the next prepare.
        this.visible = this.vertices != null;
        if (this.visible) {
            this.vertexBuffer = Line.toBuffer(this.vertices, this.vertices.length);
            this.coordinateBuffer = Line.toBuffer(this.coordinates, this.coordinates.length);
        }
    }

    public void draw(float[] mvp, int texture) {
        if (!this.visible) {
            return;
        }
        this.quad(mvp, texture, this.coordinateBuffer, this.color);
    }

    public void draw(float[] mvp, int texture, int text) {
        if (!this.visible) {
            return;
        }
        this.quad(mvp, texture, this.coordinateBuffer, this.color);
        // Drawn after the marker so the text sits on top of it.
        this.quad(mvp, text, TEXT_COORDINATES, WHITE);
    }

    private void quad(float[] mvp, int texture, FloatBuffer coordinates, float[] tint) {
        GLES20.glUseProgram(this.program);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Alpha blending, so see-through parts of the textures let what was drawn before show
        // through.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The sampler reads texture unit 0, the unit the texture was just bound to.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.program, "u_Texture"), 0);
        int position = GLES20.glGetAttribLocation(this.program, "a_Position");
        int coordinate = GLES20.glGetAttribLocation(this.program, "a_TexCoordinate");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(coordinate);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, coordinates);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.program, "u_MVPMatrix"), 1, false, mvp, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(this.program, "u_Color"), 1, tint, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Both attribute arrays are disabled again so they stay off for draws made with another
        // program.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coordinate);
    }

    public void destroy() {
        GLES20.glDeleteProgram(this.program);
    }
}
