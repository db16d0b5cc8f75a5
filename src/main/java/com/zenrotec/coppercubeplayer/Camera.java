/*
 * A scene node holding view and projection matrices. The fov and aspect setters rebuild the
 * projection, and process rebuilds the view from world position, target and up. render hands both
 * matrices to the renderer after settling a zero aspect, and key events are forwarded to each
 * attached component.
 */
package com.zenrotec.coppercubeplayer;

public class Camera extends SceneNode
{
   public Vector3 up;
   public Vector3 target;
   public Matrix4 view;
   public float aspect;
   public boolean frozen;
   public Matrix4 projection;
   public float farPlane;
   public float fov;
   public float nearPlane;
   public boolean autoUpdate;
   public BoundingBox bounds;

   public Camera()
   {
      this.autoUpdate = true;
      this.frozen = false;
      this.up = new Vector3(0.0f, 1.0f, 0.0f);
      this.target = new Vector3(0.0f, 0.0f, 10.0f);
      this.projection = new Matrix4();
      this.view = new Matrix4();
      this.nearPlane = 0.1f;
      this.farPlane = 3000.0f;
      // fov is in radians, as updateProjection passes half of it to Math.tan; aspect 4/3 is width
      // over height.
      this.fov = 1.2566371f;
      this.aspect = 1.3333334f;
      this.updateProjection();
   }

   @Override
   public String getTypeName()
   {
      return "camera";
   }

   @Override
   public SceneNode createClone(SceneNode owner, int flags, int passNo)
   {
      Camera newCamera = new Camera();
      cloneInto(newCamera, owner, flags, passNo);

      if (this.target != null)
         newCamera.target = this.target.copy();

      if (this.up != null)
         newCamera.up = this.up.copy();

      // The constructor already built a default projection; the copied matrix replaces it without
      // recomputing from fov.
      if (this.projection != null)
         newCamera.projection = this.projection.copy();

      if (this.view != null)
         newCamera.view = this.view.copy();

      newCamera.fov = this.fov;
      newCamera.aspect = this.aspect;
      newCamera.nearPlane = this.nearPlane;
      newCamera.farPlane = this.farPlane;

      if (this.bounds != null)
         newCamera.bounds = this.bounds.copy();

      return newCamera;
   }

   public final void forwardKeyDown(char keyCode)
   {
      // Each component is cast to InputHandler, so any other type throws ClassCastException.
      for (int i = 0; i < this.components.size(); ++i)
         ((InputHandler)components.get(i)).onKeyPressed(keyCode);
   }

   public final void lookAt(Vector3 newTarget)
   {
      this.target = newTarget.copy();
      // With autoUpdate off, only the target is stored and rotation stays as it was.
      if (!autoUpdate)
         return;

      // Refreshing the world transform first makes the direction start from the current position.
      this.updateWorldTransform();
      Vector3 pos = this.worldTransform.getTranslation();
      Vector3 dir = newTarget.minus(pos);
      this.rotation = dir.toAngles();
   }

   public final void setAspect(float newAspect)
   {
      if (MathUtils.isEqual(aspect, newAspect))
         return;

      this.aspect = newAspect;
      updateProjection();
   }

   public final void setAspectFromSize(int width, int height)
   {
      // Acts only while aspect is about zero and both sizes are non-zero, which keeps a set aspect
      // and avoids dividing by zero.
      if ((width != 0) && (height != 0) && MathUtils.isEqual(aspect, 0.0f))
         this.setAspect((float)width / (float)height);
   }

   @Override
   public final void render(Renderer renderer)
   {
      if (this.aspect == 0.0f)
      {
         this.setAspectFromSize(renderer.getWidth(), renderer.getHeight());
         // A zero width or height leaves aspect at zero, hence the 0.75 fallback.
         if (this.aspect == 0.0f)
            this.setAspect(0.75f);
      }

      renderer.applyProjection(this.projection);
      renderer.applyView(this.view);
   }

   @Override
   public final void updateNode(SceneManager sceneManager)
   {
      sceneManager.addToPass(this, 2);
      super.updateNode(sceneManager);
   }

   @Override
   public final boolean process(SceneManager scene, int systemTime)
   {
      boolean visible = super.process(scene, systemTime);

      Vector3 position = this.worldTransform.getTranslation();
      Vector3 viewTarget = this.target.copy();

      // A target at the camera position gives no look direction, so the copy is nudged one unit on
      // x; the stored target is untouched.
      if (position.approxEquals(viewTarget))
         viewTarget.x += 1.0f;

      if (!frozen)
         this.view.setLookAt(position, viewTarget, this.up);

      return visible;
   }

   public final void forwardKeyUp(char keyCode)
   {
      for (int i = 0; i < this.components.size(); ++i)
         ((InputHandler)components.get(i)).onKeyReleased(keyCode);
   }

   // perspective projection matrix from fov, aspect and clip planes
   public final void updateProjection()
   {
      Matrix4 m = this.projection;
      float fovY = this.fov;
      float ratio = this.aspect;
      float zNear = this.nearPlane;
      float zFar = this.farPlane;
      float h = 1.0f / (float)Math.tan(fovY / 2.0);

      m.m00 = h / ratio;
      m.m01 = 0.0f;
      m.m02 = 0.0f;
      m.m03 = 0.0f;
      m.m10 = 0.0f;
      m.m11 = h;
      m.m12 = 0.0f;
      m.m13 = 0.0f;
      m.m20 = 0.0f;
      m.m21 = 0.0f;
      // m22 and m32 make z·m22 + m32 zero at zNear and equal to zFar at zFar. With m23 = 1 passing
      // z into w, depth after the divide runs from 0 to 1. With the defaults, m22 ≈ 1.0000333 and
      // m32 ≈ -0.1000033.
      m.m22 = zFar / (zFar - zNear);
      m.m23 = 1.0f;
      m.m30 = 0.0f;
      m.m31 = 0.0f;
      m.m32 = -zNear * zFar / (zFar - zNear);
      m.m33 = 0.0f;
      m.identity = false;
   }

   public final void setFov(float newFov)
   {
      if (MathUtils.isEqual(fov, newFov))
         return;

      this.fov = newFov;
      updateProjection();
   }
}
