/*
 * Bundles seven FloatBuffer fields and one ShortBuffer field, all package-visible, with no logic
 * of its own.
 */
package com.zenrotec.coppercubeplayer;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class MeshBuffers
{
    FloatBuffer		vertexBuffer;
    FloatBuffer		normalBuffer;
    FloatBuffer		colorBuffer;
    FloatBuffer		texCoordBuffer;
    FloatBuffer		texCoord2Buffer;
    ShortBuffer		indexBuffer;
    FloatBuffer		tangentBuffer;
    FloatBuffer		boneBuffer;
};
