/*
 * RenderWorker issues GLES draws and tests on whatever GL context is current on the calling
 * thread, and assumes GLES 3.0. setup must run before renderTexture or dispose because it fills
 * the two lateinit quad buffers. renderTexture forwards a texture model to drawTexture, which
 * picks a cached program by whether the LUT id is nonzero, binds the textures to units 0 and 1,
 * uploads an identity matrix and draws a four-vertex strip from client-side arrays. runPerformTest
 * and testSupportUVMapFloat each build their own offscreen GL objects, draw once, read or time the
 * result, then delete what they created.
 */
package com.cyvaza.pixcheese.channel.flutter_gl

import android.opengl.GLES20.*
import android.opengl.GLES30
import android.opengl.GLES30.GL_RGBA32F
import android.opengl.GLES30.glBindVertexArray
import android.opengl.GLES30.glDeleteVertexArrays
import android.opengl.GLES30.glGenVertexArrays
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.sin

/**
 * OpenGL executor bound to the currently active GL context.
 * Performs GL state mutations and draws.
 */
class RenderWorker {

    /**
     * Source of the shader program ids used here: the two getProgram variants, performTestProgram
     * and compileShaders.
     */
    private val openGLProgram = OpenGLProgram()
    /**
     * Lateinit, so dispose or renderTexture before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vertexBuffer4FBO: FloatBuffer
    private lateinit var textureBuffer4FBO: FloatBuffer
    /**
     * Keyed by "lut_" or "normal_", so it holds at most two ids, and they are valid only in the
     * context that was current when they were first requested.
     */
    private val programCache = mutableMapOf<String, Int>()

    fun dispose() {
        // Buffer.clear only resets position and limit; the data stays and the buffers can still be
        // used afterwards.
        vertexBuffer4FBO.clear()
        textureBuffer4FBO.clear()
    }

    fun setup() {
        setupVBO4FBO()
    }

    private fun setupVBO4FBO() {
        // Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left,
        // top-right.
        val vertices =
            floatArrayOf(-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f)
        // The bottom-left vertex gets v = 1 and the top gets v = 0, so the image is flipped
        // vertically relative to GL's bottom-origin texture convention.
        val textureCoordinates =
            floatArrayOf(0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f)

        vertexBuffer4FBO = BufferUtils.createFloatBuffer(vertices)
        textureBuffer4FBO = BufferUtils.createFloatBuffer(textureCoordinates)
    }

    // One cached program per variant (with or without LUT)
    private fun getProgram(useLut: Boolean): Int {
        val programKey = if (useLut) "lut_" else "normal_"
        // getOrPut builds a program only on the first request for each key; later draws reuse the
        // id.
        return programCache.getOrPut(programKey) { openGLProgram.getProgram(useLut) }
    }

    /**
     * Renders a texture to the current bound framebuffer, optionally through a LUT.
     */
    fun renderTexture(textureModel: TextureModel, lutTexture: Int) {
        // Uses the full-screen quad buffers built in setup.
        drawTexture(
            textureModel.textureId,
            lutTexture,
            vertexBuffer4FBO,
            textureBuffer4FBO,
            textureModel.width,
            textureModel.height,
        )
    }

    /**
     * Creates a rotation matrix for 2D rotation.
     * This method generates a 4x4 rotation matrix for rotating geometry about the Z-axis
     * based on the provided angle (in degrees).
     *
     * @param angle The rotation angle in degrees.
     * @return A FloatArray containing the 4x4 rotation matrix.
     */
    fun createRotationMatrix(angle: Float): FloatArray {
        // If uploaded column-major, as glUniformMatrix4fv does with transpose false, the first
        // four entries form the first column; for angle 90, cos is about 0 and sin is 1, so (1, 0)
        // maps to (0, -1).
        val rads = Math.toRadians(angle.toDouble())

        val cos = cos(rads).toFloat()
        val sin = sin(rads).toFloat()

        return floatArrayOf(
            cos,
            -sin,
            0.0f,
            0.0f,
            sin,
            cos,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            1.0f,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            1.0f,
        )
    }

    fun drawTexture(
        texture: Int,
        lutTexture: Int,
        vertexBuffer: FloatBuffer,
        textureBuffer: FloatBuffer,
        width: Int,
        height: Int,
    ) {
        // Texture name 0 means no texture in GL, so a zero LUT id selects the plain program and
        // any other id selects the LUT program.
        val mProgram = getProgram(lutTexture != 0)

        glUseProgram(mProgram)
        checkGLError("glUseProgram")

        // 纹理（特殊）
        glActiveTexture(GL_TEXTURE0)
        checkGLError("glActiveTexture")

        // The base image goes on unit 0, which is why the sampler Texture0 is set to 0 below.
        glBindTexture(GL_TEXTURE_2D, texture)
        checkGLError("glBindTexture")

        // If the program has no such uniform, the location is -1 and GL silently ignores the
        // glUniform1i call.
        val u_textureLoc = glGetUniformLocation(mProgram, "Texture0")
        glUniform1i(u_textureLoc, 0)
        checkGLError("glUniform1i")

        // LUT 纹理（如果提供）
        if (lutTexture != 0) {
            // This leaves unit 1 active after the draw, so a later glBindTexture without
            // glActiveTexture binds to unit 1.
            glActiveTexture(GL_TEXTURE1)
            checkGLError("glActiveTexture lut")
            glBindTexture(GL_TEXTURE_2D, lutTexture)
            checkGLError("glBindTexture lut")
            val u_lutLoc = glGetUniformLocation(mProgram, "lutTexture")
            glUniform1i(u_lutLoc, 1)
            checkGLError("glUniform1i lut")
        }

        // 矩阵（单位矩阵）
        val uTransformLoc = glGetUniformLocation(mProgram, "matrix")
        checkGLError("glGetUniformLocation(matrix)")
        // Uploading the identity on every draw resets the matrix uniform, so the quad always
        // covers the viewport unchanged.
        glUniformMatrix4fv(
            uTransformLoc,
            1,
            false,
            floatArrayOf(
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f,
            ),
            0,
        )

        checkGLError("glUniformMatrix4fv")

        // Slots 0 and 1 must match the position and texture-coordinate attribute locations of both
        // program variants.
        glEnableVertexAttribArray(0)
        checkGLError("glEnableVertexAttribArray(positionSlot)")

        glEnableVertexAttribArray(1)
        checkGLError("glEnableVertexAttribArray(textureSlot)")

        // With a Buffer argument, glVertexAttribPointer reads from the buffer's current position,
        // so it is rewound first; the stride of 8 bytes is two floats. Client-side arrays like
        // this need no buffer bound to GL_ARRAY_BUFFER and the default vertex array bound.
        vertexBuffer.position(0)
        glVertexAttribPointer(
            0,
            2,
            GL_FLOAT,
            false,
            2 * 4,
            vertexBuffer,
        )
        checkGLError("glVertexAttribPointer(positionSlot)")

        textureBuffer.position(0)
        glVertexAttribPointer(
            1,
            2,
            GL_FLOAT,
            false,
            2 * 4,
            textureBuffer,
        )
        checkGLError("glVertexAttribPointer(textureSlot)")

        // Four vertices as a strip form two triangles that cover the whole viewport.
        glDrawArrays(
            GL_TRIANGLE_STRIP,
            0, 4
        )
        checkGLError("glDrawArrays")

        // Disabling the slots stops later draws from reading these client pointers through
        // attributes they do not set up.
        glDisableVertexAttribArray(0)
        glDisableVertexAttribArray(1)
    }

    /**
     * glGetError returns one error flag per call, so other pending errors surface under a later
     * tag; the numeric code is printed, for example 1282 for GL_INVALID_OPERATION.
     */
    fun checkGLError(
        tag: String,
    ): Unit {
        val error = glGetError()
        if (error != GL_NO_ERROR) {
            println("OpenGL error [$tag]: $error")
        }
    }

    private fun runPerformTestShader(
        params: IntArray,
    ): Unit {
        // params follows setupPerformTest's layout: [fbo, texture, vao]. The texture at index 1 is
        // only used for deletion.
        val fboId = params[0]
        val vaoId = params[2]

        glUseProgram(openGLProgram.performTestProgram)
        glBindFramebuffer(GL_FRAMEBUFFER, fboId)
        glBindVertexArray(vaoId)

        glClear(GL_COLOR_BUFFER_BIT)

        // Six vertices make two triangles. glFinish blocks until the GPU is done, so the caller's
        // timing includes the GPU work.
        glDrawArrays(GL_TRIANGLES, 0, 6)
        glFinish()

        glBindVertexArray(0)
        glBindTexture(GL_TEXTURE_2D, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, 0)

        // The offsets 2, 1 and 0 pick the VAO, texture and FBO out of params.
        glDeleteVertexArrays(1, params, 2)
        glDeleteTextures(1, params, 1)
        glDeleteFramebuffers(1, params, 0)
    }

    private fun setupPerformTest(): IntArray {
        // Two triangles listed vertex by vertex, with no index buffer.
        val perf_quadVertices = floatArrayOf(
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            -1f, 1f,
            1f, -1f,
            1f, 1f
        )

        // 48 bytes hold the 12 floats at 4 bytes each.
        val perf_vboBuffer: FloatBuffer =
            ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(perf_quadVertices)
        perf_vboBuffer.position(0)
        val result = IntArray(3)

        val vaoId = IntArray(1)
        glGenVertexArrays(1, vaoId, 0)
        val aVao = vaoId[0]

        // Create VBO
        val vboId = IntArray(1)
        glGenBuffers(1, vboId, 0)
        val aVbo = vboId[0]

        // Bind VAO
        glBindVertexArray(aVao)

        // Upload vertex data to VBO
        glBindBuffer(GL_ARRAY_BUFFER, aVbo)
        // capacity() * 4 converts the 12 floats back to 48 bytes.
        glBufferData(
            GL_ARRAY_BUFFER,
            perf_vboBuffer.capacity() * 4,
            perf_vboBuffer,
            GL_STATIC_DRAW
        )

        // Define vertex attribute 0: 2 floats per vertex
        glEnableVertexAttribArray(0)
        // Offset 0 makes the attribute read from the bound VBO, and the bound VAO records this
        // setup.
        glVertexAttribPointer(
            0,
            2,
            GL_FLOAT,
            false,
            2 * 4,
            0
        )

        // Unbind VBO and VAO
        glBindBuffer(GL_ARRAY_BUFFER, 0)
        glBindVertexArray(0)
        // The VAO still references the VBO, so GL keeps its data alive until the VAO is deleted.
        glDeleteBuffers(1, vboId, 0)

        val fbos = IntArray(1)
        glGenFramebuffers(1, fbos, 0)
        val aFbo = fbos[0]
        result[0] = aFbo

        val textures = IntArray(1)
        glGenTextures(1, textures, 0)
        val aTexture = textures[0]
        result[1] = aTexture
        result[2] = aVao

        glBindTexture(GL_TEXTURE_2D, aTexture)
        // 1920 * 1080 * 4 bytes is about 8.3 MB of uninitialized RGBA8 storage, used as the FBO's
        // color target.
        glTexImage2D(
            GL_TEXTURE_2D,
            0,
            GL_RGBA,
            1920,            // 宽度
            1080,            // 高度
            0,
            GL_RGBA,
            GL_UNSIGNED_BYTE,
            null
        )
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        // The FBO is left bound on return; runPerformTestShader binds it again before drawing.
        glBindFramebuffer(GL_FRAMEBUFFER, aFbo)
        glFramebufferTexture2D(
            GL_FRAMEBUFFER,
            GL_COLOR_ATTACHMENT0,
            GL_TEXTURE_2D,
            aTexture,
            0
        )
        return result
    }


    fun runPerformTest(): Long {
        // currentTimeMillis is wall-clock time with millisecond resolution; this span covers
        // object creation, the draw, glFinish and deletion.
        val gpuStartTime = System.currentTimeMillis()
        val result = setupPerformTest()
        runPerformTestShader(result)
        val gpuEndTime = System.currentTimeMillis()
        val gpuElapsedTime = gpuEndTime - gpuStartTime

        val cpuStartTime = System.currentTimeMillis()
        for (i in 1..99999) {
        }
        val cpuEndTime = System.currentTimeMillis()
        val cpuElapsedTime = cpuEndTime - cpuStartTime

        Log.d("BENCHMARK", "CPU elapsedTime : $cpuElapsedTime")
        Log.d("BENCHMARK", "GPU elapsedTime : $gpuElapsedTime")

        // The sum in milliseconds of both measured spans.
        return cpuElapsedTime + gpuElapsedTime
    }

    /**
     * Tests whether the GPU/driver supports sampling and rendering GL_FLOAT textures with RGBA32F format.
     *
     * @return true if the center sample of a linearly filtered RGBA32F texture reads back as about 0.5
     * in the red, green and blue channels; false if the framebuffer is incomplete or the value is off.
     */
    fun testSupportUVMapFloat(): Boolean {
        val fbo = IntArray(1)
        val file_writerTexID = IntArray(1)
        val quad_vao = IntArray(1)
        val quad_vbo = IntArray(1)
        // Create float input texture
        val inputFloats = floatArrayOf(
            1f, 0f, 0f, 1f,   // pixel 0: red
            0f, 1f, 0f, 1f,   // pixel 1: green
            0f, 0f, 1f, 1f,   // pixel 2: blue
            1f, 1f, 1f, 1f    // pixel 3: white
        )
        // use rgba32f
        val buffer: FloatBuffer =
            ByteBuffer.allocateDirect(inputFloats.size * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(inputFloats)
        buffer.position(0)

        glGenTextures(1, file_writerTexID, 0)
        glBindTexture(GL_TEXTURE_2D, file_writerTexID[0])
        // Linear filtering of RGBA32F in GLES 3.0 needs the OES_texture_float_linear extension;
        // without it the texture is incomplete and sampling returns (0, 0, 0, 1), which fails the
        // check below.
        glTexImage2D(
            GL_TEXTURE_2D,
            0,
            GL_RGBA32F,
            2,
            2,
            0,
            GL_RGBA,
            GL_FLOAT,
            buffer
        )
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)

        // Create float output texture
        val uvMapOutTex = IntArray(1)
        glGenTextures(1, uvMapOutTex, 0)
        glBindTexture(GL_TEXTURE_2D, uvMapOutTex[0])
        // Rendering into an RGBA32F attachment needs EXT_color_buffer_float; without it the
        // framebuffer is reported incomplete.
        glTexImage2D(
            GL_TEXTURE_2D,
            0,
            GL_RGBA32F,
            1,
            1,
            0,
            GL_RGBA,
            GL_FLOAT,
            null
        )
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST)

        // FBO
        glGenFramebuffers(1, fbo, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, fbo[0])
        glFramebufferTexture2D(
            GL_FRAMEBUFFER,
            GL_COLOR_ATTACHMENT0,
            GL_TEXTURE_2D,
            uvMapOutTex[0],
            0
        )
        // On failure, every object created so far is deleted before returning false; the shader
        // and quad are not built yet.
        val fboStatus = glCheckFramebufferStatus(GL_FRAMEBUFFER)
        if (fboStatus != GLES30.GL_FRAMEBUFFER_COMPLETE) {
            Log.e("UVTest", "Framebuffer incomplete")
            glBindFramebuffer(GL_FRAMEBUFFER, 0)
            glDeleteFramebuffers(1, fbo, 0)
            glDeleteTextures(1, file_writerTexID, 0)
            glDeleteTextures(1, uvMapOutTex, 0)
            return false;
        }

        // Simple shader: sample input texture center and write to output
        val vertSrc = """
        #version 300 es
        layout(location = 0) in vec2 aPos;
        void main() {
            gl_Position = vec4(aPos, 0.0, 1.0);
        }
    """.trimIndent()

        val fragSrc = """
        #version 300 es
        precision highp float;
        uniform sampler2D uTex;
        out vec4 fragColor;
        void main() {
            fragColor = texture(uTex, vec2(0.5, 0.5));
        }
    """.trimIndent()

        val program: Int =
            openGLProgram.compileShaders(vertSrc, fragSrc)
        glUseProgram(program)

        // Create fullscreen quad VAO/VBO
        val quadVerts = floatArrayOf(
            -1f, -1f, 1f, -1f,
            -1f, 1f, 1f, 1f
        )
        // 8 floats at 4 bytes each is 16 bytes for the strip's four corners.
        val vboBuf = ByteBuffer.allocateDirect(quadVerts.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(quadVerts)
        vboBuf.position(0)

        GLES30.glGenVertexArrays(1, quad_vao, 0)
        glBindVertexArray(quad_vao[0])
        glGenBuffers(1, quad_vbo, 0)
        glBindBuffer(GL_ARRAY_BUFFER, quad_vbo[0])
        glBufferData(
            GL_ARRAY_BUFFER,
            vboBuf.capacity() * 4,
            vboBuf,
            GL_STATIC_DRAW
        )

        glEnableVertexAttribArray(0)
        glVertexAttribPointer(
            0,
            2,
            GL_FLOAT,
            false,
            2 * 4,
            0
        )

        // Bind input texture
        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, file_writerTexID[0])
        val u_texLoc = glGetUniformLocation(program, "uTex")
        glUniform1i(u_texLoc, 0)

        // Render
        glClearColor(0f, 0f, 0f, 1f)
        glClear(GL_COLOR_BUFFER_BIT)
        // The viewport is not set here, so the current viewport must include pixel (0, 0) for the
        // 1x1 target to be written.
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
        glFinish()

        // Read back result
        val resultBuf: FloatBuffer = FloatBuffer.allocate(4)
        // GL_RGBA with GL_FLOAT is the read format GLES 3.0 allows for a float color attachment.
        GLES30.glReadPixels(0, 0, 1, 1, GL_RGBA, GL_FLOAT, resultBuf)
        resultBuf.position(0)
        val r = resultBuf.get()
        val g = resultBuf.get()
        val b = resultBuf.get()
        val a = resultBuf.get()
        Log.i("UVTest", "Readback float RGBA = ($r, $g, $b, $a)")

        // Cleanup
        glDeleteFramebuffers(1, fbo, 0)
        glDeleteTextures(1, file_writerTexID, 0)
        glDeleteTextures(1, uvMapOutTex, 0)
        glDeleteBuffers(1, quad_vbo, 0)
        GLES30.glDeleteVertexArrays(1, quad_vao, 0)
        glDeleteProgram(program)

        // Linear filtering at the center of the 2x2 texture should give about 0.5 per channel
        return (r.toDouble() in 0.4..0.6 && g.toDouble() in 0.4..0.6 && b.toDouble() in 0.4..0.6)
    }
}
