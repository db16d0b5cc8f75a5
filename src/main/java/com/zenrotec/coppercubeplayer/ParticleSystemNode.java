/*
 * Emits, animates and draws camera-facing particle quads. process is driven with the scene time in
 * milliseconds. It spawns particles at a randomized rate up to maxParticles, applies optional
 * fade, attraction and growth, moves the particles, drops expired ones and rebuilds the local
 * bounding box. Each particle is a RayHit whose fields are reused as particle state. updateNode
 * queues the node only while particles exist, and render rebuilds the mesh buffer from the
 * particle list on each draw.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class ParticleSystemNode extends SceneNode {
   public Vector3 direction;
   public int maxParticles;
   public int minEmitRate;
   public int maxEmitRate;
   public Vector3 emitBox;
   public int spread;
   public int minLifetime;
   public int maxLifetime;
   public int minColor;
   public int maxColor;
   public float minWidth;
   public float minHeight;
   public float maxWidth;
   public float maxHeight;
   public boolean fadeOut;
   public int fadeOutTime;
   public int fadeOutColor;
   public boolean attract;
   public int attractTime;
   public Vector3 attractor;
   public boolean growing;
   public float growthWidth;
   public float growthHeight;
   /**
    * Time of the previous process call. A value of 0 means no call has happened yet, so the first
    * call only records the time.
    */
   private int lastTime = 0;
   /**
    * Milliseconds gathered since the last emission; reset to 0 whenever a batch is due.
    */
   private int emitAccumulator;
   private MeshBuffer meshBuffer = new MeshBuffer();
   /**
    * Particle records, newest first. In each RayHit, hitPoint is the world position and hitNormal
    * the per-millisecond velocity. rayOrigin is the initial velocity, triangleIndex the birth time
    * and subMeshIndex the death time. flags is the initial color and materialIndex the current
    * color. distance and depth are the base size, and barycentricU and barycentricV the current
    * size.
    */
   public ArrayList particles;

   public ParticleSystemNode() {
      this.meshBuffer.bounds = new BoundingBox();
      this.particles = new ArrayList();
   }

   @Override
   public final RenderState getMaterial(int index) {
      // The particle material is returned for every index.
      return this.meshBuffer.material;
   }

   @Override
   public final SceneNode createClone(SceneNode parent, int idFlags, int options) {
      // The clone starts with no particles and its own mesh buffer; only the settings, the bounds
      // and a copied material carry over.
      ParticleSystemNode myCopy = new ParticleSystemNode();
      this.cloneInto(myCopy, parent, idFlags, options);
      if(this.meshBuffer.bounds != null) {
         myCopy.meshBuffer.bounds = this.meshBuffer.bounds.copy();
      }

      myCopy.direction = this.direction.copy();
      myCopy.spread = this.spread;
      myCopy.emitBox = this.emitBox.copy();
      myCopy.minEmitRate = this.minEmitRate;
      myCopy.maxEmitRate = this.maxEmitRate;
      myCopy.minLifetime = this.minLifetime;
      myCopy.maxLifetime = this.maxLifetime;
      myCopy.maxParticles = this.maxParticles;
      myCopy.minColor = this.minColor;
      myCopy.maxColor = this.maxColor;
      myCopy.minWidth = this.minWidth;
      myCopy.minHeight = this.minHeight;
      myCopy.maxWidth = this.maxWidth;
      myCopy.maxHeight = this.maxHeight;
      myCopy.fadeOut = this.fadeOut;
      myCopy.fadeOutTime = this.fadeOutTime;
      myCopy.fadeOutColor = this.fadeOutColor;
      myCopy.attract = this.attract;
      myCopy.attractTime = this.attractTime;
      // The copy gets the same Vector3 instance as the source, unlike direction and emitBox.
      myCopy.attractor = this.attractor;
      myCopy.growing = this.growing;
      myCopy.growthWidth = this.growthWidth;
      myCopy.growthHeight = this.growthHeight;
      myCopy.meshBuffer.material = this.meshBuffer.material.copy();
      return myCopy;
   }

   @Override
   public final String getTypeName() {
      return "particlesystem";
   }

   @Override
   public final void render(Renderer renderer) {
      // Nothing is drawn without an active camera.
      Camera camera = this.owner.getCamera();
      if(camera != null) {
         // Four vertices and six indices per particle: 10 particles need 40 vertices and 60
         // indices.
         int vc = this.particles.size() * 4;
         int ic = this.particles.size() * 6;
         // The arrays only grow. When particles die, stale entries remain, but the draw call below
         // uses only the current index count.
         if(vc > this.meshBuffer.getVertexCount()) {
            this.meshBuffer.vertices = new Vertex[vc];

            // Each quad gets fixed texture corners: (0,0), (0,1), (1,1) and (1,0).
            for(int i = 0; i < vc; i += 4) {
               Vertex v1 = Vertex.create();
               v1.texCoord.set(0.0F, 0.0F);
               this.meshBuffer.vertices[i + 0] = v1;
               Vertex v2 = Vertex.create();
               v2.texCoord.set(0.0F, 1.0F);
               this.meshBuffer.vertices[i + 1] = v2;
               Vertex v3 = Vertex.create();
               v3.texCoord.set(1.0F, 1.0F);
               this.meshBuffer.vertices[i + 2] = v3;
               Vertex v4 = Vertex.create();
               v4.texCoord.set(1.0F, 0.0F);
               this.meshBuffer.vertices[i + 3] = v4;
            }
         }

         if(this.meshBuffer.indices == null || ic > this.meshBuffer.indices.length) {
            this.meshBuffer.indices = new int[ic];
            int index = 0;

            // Two triangles per quad, (0,2,1) and (0,3,2), offset by four vertices for each
            // particle.
            for(int i = 0; i < ic; i += 6) {
               this.meshBuffer.indices[i] = index + 0;
               this.meshBuffer.indices[i + 1] = index + 2;
               this.meshBuffer.indices[i + 2] = index + 1;
               this.meshBuffer.indices[i + 3] = index + 0;
               this.meshBuffer.indices[i + 4] = index + 3;
               this.meshBuffer.indices[i + 5] = index + 2;
               index += 4;
            }
         }

         Matrix4 view = renderer.getViewMatrix();
         // One normal, made from the negated m02, m12 and m22 entries of the view matrix, is
         // shared by every vertex.
         Vector3 normal = new Vector3(-view.m02, -view.m12, -view.m22);
         int vertexIndex = 0;

         for(int i = 0; i < this.particles.size(); ++i) {
            RayHit p = (RayHit)this.particles.get(i);
            // For example, 0xFF808080 is drawn as 0xFF202020 after the darkening below.
            int c = p.materialIndex;
            // keeps the alpha, darkens the color channels to a quarter
            int faded = ColorUtils.argb((c & 0xFF000000) >>> 24, (int)((double)((c & 0xFF0000) >> 16) / 4.0D), (int)((double)((c & 0xFF00) >> 8) / 4.0D), (int)((double)(c & 0xFF) / 4.0D));
            float w = 0.5F * p.barycentricU;
            // Side vectors come from view entries m00, m10, m20 and m01, m11, m21, scaled by half
            // the current width and by the negated half height.
            Vector3 r = new Vector3(w * view.m00, w * view.m10, w * view.m20);
            float h = -0.5F * p.barycentricV;
            Vector3 u = new Vector3(h * view.m01, h * view.m11, h * view.m21);
            Vertex v1 = this.meshBuffer.vertices[vertexIndex + 0];
            // Corners go in the order +r+u, +r-u, -r-u, -r+u, matching the texture coordinates set
            // when the vertices were created.
            v1.position = p.hitPoint.plus(r).plus(u);
            v1.color = faded;
            v1.normal = normal;
            Vertex v2 = this.meshBuffer.vertices[vertexIndex + 1];
            v2.position = p.hitPoint.plus(r).minus(u);
            v2.color = faded;
            v2.normal = normal;
            Vertex v3 = this.meshBuffer.vertices[vertexIndex + 2];
            v3.position = p.hitPoint.minus(r).minus(u);
            v3.color = faded;
            v3.normal = normal;
            Vertex v4 = this.meshBuffer.vertices[vertexIndex + 3];
            v4.position = p.hitPoint.minus(r).plus(u);
            v4.color = faded;
            v4.normal = normal;
            vertexIndex += 4;
         }

         // Particle positions already hold world coordinates, set during process.
         renderer.applyModel(new Matrix4(true));
         this.meshBuffer.markDirty(false, true);
         renderer.setMaterial(this.meshBuffer.material);
         // Six indices per particle.
         renderer.drawBuffer(this.meshBuffer, this.particles.size() * 2 * 3);
      }
   }

   @Override
   public final void updateNode(SceneManager sceneManager) {
      if(this.enabled) {
         if(this.particles.size() != 0) {
            // Pass 5 for a transparent material, otherwise pass 0. With no particles the node is
            // not queued, but super.updateNode still runs.
            sceneManager.addToPass(this, this.meshBuffer.material.isTransparent()?5:0);
         }

         super.updateNode(sceneManager);
      }

   }

   @Override
   public final boolean process(SceneManager scene, int time) {
      boolean modified = false;
      if(this.enabled) {
         if(this.lastTime == 0) {
            this.lastTime = time;
         } else {
            int elapsedMS = time - this.lastTime;
            this.lastTime = time;
            if(!this.enabled) {
               modified = false;
            } else {
               // The rate is drawn fresh on each call, between minEmitRate and maxEmitRate
               // particles per second.
               float emitRate = (float)this.minEmitRate;
               float emitRateDiff = (float)(this.maxEmitRate - this.minEmitRate);
               if(emitRateDiff != 0.0F) {
                  emitRate += (float)(Math.random() * (double)emitRateDiff);
               }

               // A rate of 10 per second gives 100 ms per particle. A rate of 0 gives an infinite
               // interval, so nothing is emitted.
               float millisecondsPerParticle = 1000.0F / emitRate;
               int currentCount = this.particles.size();
               this.emitAccumulator += elapsedMS;
               boolean emitted = false;
               if(this.emitAccumulator > millisecondsPerParticle) {
                  // Rounded batch size: 250 ms at 100 ms per particle gives (int)(2.5 + 0.5) = 3.
                  // The reset discards any leftover time.
                  int num = (int)((float)this.emitAccumulator / millisecondsPerParticle + 0.5F);
                  this.emitAccumulator = 0;
                  // Clamps the batch to the free capacity: with 48 present, a maximum of 50 and 3
                  // due, it emits 2. A full system gives 0 or less and skips emission.
                  if(currentCount + num > this.maxParticles) {
                     num -= currentCount + num - this.maxParticles;
                  }

                  if(num > 0) {
                     // The direction is rotated into world space once per batch, and the world x
                     // scale sizes every particle in it.
                     Vector3 dir = this.direction.copy();
                     this.worldTransform.rotateVector(dir);
                     float particleSizeFactor = this.worldTransform.getScale().x;
                     // A zero emit box spawns every particle at the node origin. Otherwise each
                     // nonzero axis gets a uniform offset within plus or minus half the box size.
                     boolean onlyCentralized = this.emitBox.isZero();

                     for(int i = currentCount; i < currentCount + num; ++i) {
                        RayHit p = new RayHit();
                        p.hitPoint = new Vector3(0.0F, 0.0F, 0.0F);
                        Vector3 r;
                        if(!onlyCentralized) {
                           if(this.emitBox.x != 0.0D) {
                              p.hitPoint.x = (float)Math.random() * this.emitBox.x - this.emitBox.x * 0.5F;
                           }

                           if(this.emitBox.y != 0.0D) {
                              p.hitPoint.y = (float)Math.random() * this.emitBox.y - this.emitBox.y * 0.5F;
                           }

                           if(this.emitBox.z != 0.0D) {
                              p.hitPoint.z = (float)Math.random() * this.emitBox.z - this.emitBox.z * 0.5F;
                           }
                        }

                        p.triangleIndex = time;
                        p.hitNormal = dir.copy();
                        // Spread is in degrees. Random angles within plus or minus spread are
                        // converted to radians and rotate the direction about the z axis, then the
                        // x axis. A third, unconverted value in the same range goes to rotateY.
                        if(this.spread != 0.0F) {
                           r = dir.copy();
                           float spreadX = ((float)(Math.random() * (double)this.spread * 2.0D) - (float)this.spread) * 0.017453292F;
                           float cosx = (float)Math.cos((double)spreadX);
                           float sinx = (float)Math.sin((double)spreadX);
                           r.set(r.x * cosx - r.y * sinx, sinx * r.x + cosx * r.y, r.z);
                           float spreadZ = ((float)(Math.random() * (double)this.spread * 2.0D) - (float)this.spread) * 0.017453292F;
                           cosx = (float)Math.cos((double)spreadZ);
                           sinx = (float)Math.sin((double)spreadZ);
                           r.set(r.x, r.y * cosx - r.z * sinx, sinx * r.y + cosx * r.z);
                           float yaw = (float)((float)(Math.random() * (double)this.spread * 2.0D) - (float)this.spread);
                           r.rotateY(yaw);
                           p.hitNormal = r;
                        }

                        // Death time is birth time plus minLifetime plus a random share of the
                        // lifetime range.
                        if(this.maxLifetime - this.minLifetime == 0) {
                           p.subMeshIndex = time + this.minLifetime;
                        } else {
                           p.subMeshIndex = (int)((double)(time + this.minLifetime) + Math.random() * (double)(this.maxLifetime - this.minLifetime));
                        }

                        // Random color between minColor and maxColor, also kept in flags as the
                        // start color for fading.
                        p.materialIndex = ColorUtils.lerp(this.minColor, this.maxColor, (float)(Math.random() * 100.0D) / 100.0F);
                        p.flags = p.materialIndex;
                        p.rayOrigin = p.hitNormal.copy();
                        float mixer;
                        // When sizes differ, one mixer weights min by mixer and max by 1 - mixer
                        // for both width and height. For example, mixer 0.25 with widths 1 and 3
                        // gives 0.25 + 2.25 = 2.5.
                        if(this.minWidth == this.maxWidth && this.minHeight == this.maxHeight) {
                           p.distance = this.minWidth;
                           p.depth = this.minHeight;
                        } else {
                           mixer = (float)(Math.random() * 100.0D) / 100.0F;
                           p.distance = this.minWidth * mixer + this.maxWidth * (1.0F - mixer);
                           p.depth = this.minHeight * mixer + this.maxHeight * (1.0F - mixer);
                        }

                        p.distance *= particleSizeFactor;
                        p.depth *= particleSizeFactor;
                        p.barycentricU = p.distance;
                        p.barycentricV = p.depth;
                        // Moves the local emit-box offset to a world position. Insertion at index
                        // 0 puts new particles at the front of the list.
                        this.worldTransform.transformPointInPlace(p.hitPoint);
                        this.particles.add(0, p);
                     }

                     emitted = true;
                  }
               }

               if(this.fadeOut || this.attract || this.growing) {
                  float percentage;
                  // Only particles within fadeOutTime of death are recolored, as a blend of their
                  // initial color and fadeOutColor by remaining / fadeOutTime. For example, 250 ms
                  // left of 500 gives 0.5.
                  if(this.fadeOut) {
                     for(int i = 0; i < this.particles.size(); ++i) {
                        RayHit p = (RayHit)this.particles.get(i);
                        int remaining = p.subMeshIndex - time;
                        if(remaining < this.fadeOutTime) {
                           percentage = (float)remaining / (float)this.fadeOutTime;
                           int color = ColorUtils.lerp(p.flags, this.fadeOutColor, percentage);
                           p.materialIndex = color;
                        }
                     }

                     modified = true;
                  }

                  if(this.attract) {
                     // The attractor offset is scaled per axis by the world scale.
                     Vector3 attractorGlobal = this.attractor.componentMul(this.worldTransform.getScale());

                     for(int i = 0; i < this.particles.size(); ++i) {
                        RayHit p = (RayHit)this.particles.get(i);
                        // The age fraction is clamped and inverted: a particle 250 ms old with
                        // attractTime 1000 gets 1 - 0.25 = 0.75 as the blend factor between its
                        // initial velocity and the attractor.
                        float dist = (float)(time - p.triangleIndex) / (float)this.attractTime;
                        dist = 1.0F - MathUtils.clamp(dist, 0.0F, 1.0F);
                        p.hitNormal = p.rayOrigin.lerp(attractorGlobal, dist);
                     }

                     modified = true;
                  }

                  if(this.growing) {
                     float globalScale = this.worldTransform.getScale().x;

                     for(int i = 0; i < this.particles.size(); ++i) {
                        RayHit p = (RayHit)this.particles.get(i);
                        // Size grows linearly with the share of lifetime used: halfway through,
                        // with growthWidth 2 at scale 1, the width is the base plus 1.
                        float duration = (float)(p.subMeshIndex - p.triangleIndex);
                        float elapsed = (float)(time - p.triangleIndex);
                        percentage = elapsed / duration;
                        p.barycentricU = p.distance + this.growthWidth * percentage * globalScale;
                        p.barycentricV = p.depth + this.growthHeight * percentage * globalScale;
                     }

                     modified = true;
                  }
               }

               // The bounds restart at the node's world position, so the box contains that point
               // even with no particles.
               this.meshBuffer.bounds.resetTo(this.worldTransform.getTranslation());
               float frameTime = (float)elapsedMS;
               // Any living particle counts as a change, because every one moves below.
               modified = this.particles.size() != 0 || modified || emitted;

               // moves the living particles and drops the expired ones
               int i = 0;
               // The index advances only when nothing was removed, so a removal does not skip the
               // next element. Expiry is strict: a particle still lives at exactly its death time.
               while(i < this.particles.size()) {
                  RayHit p = (RayHit)this.particles.get(i);
                  if(time > p.subMeshIndex) {
                     this.particles.remove(i);
                  } else {
                     // Velocity is per millisecond, scaled by the elapsed time.
                     p.hitPoint.addInPlace(p.hitNormal.scaled(frameTime));
                     this.meshBuffer.bounds.includePoint(p.hitPoint);
                     ++i;
                  }
               }

               // Pads the box by half of maxWidth on every side, then maps it into local space
               // through the inverse world transform.
               double halfSize = (double)this.maxWidth * 0.5D;
               Vector3 corner = this.meshBuffer.bounds.max;
               corner.x = (float)((double)corner.x + halfSize);
               corner = this.meshBuffer.bounds.max;
               corner.y = (float)((double)corner.y + halfSize);
               corner = this.meshBuffer.bounds.max;
               corner.z = (float)((double)corner.z + halfSize);
               corner = this.meshBuffer.bounds.min;
               corner.x = (float)((double)corner.x - halfSize);
               corner = this.meshBuffer.bounds.min;
               corner.y = (float)((double)corner.y - halfSize);
               corner = this.meshBuffer.bounds.min;
               corner.z = (float)((double)corner.z - halfSize);
               Matrix4 mat = new Matrix4(false);
               this.worldTransform.invertInto(mat);
               mat.transformBox(this.meshBuffer.bounds);
            }
         }
      }

      // True when either the base processing or this node reports a change.
      return super.process(scene, time) || modified;
   }

   @Override
   public final BoundingBox createBoundingBox() {
      // Returns the box that process maintains, not a copy.
      return this.meshBuffer.bounds;
   }

   @Override
   public final int getMaterialCount() {
      return 1;
   }
}
