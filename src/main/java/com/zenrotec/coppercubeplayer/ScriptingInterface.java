/*
 * Connects Rhino JavaScript scripts to the scene player. One shared instance builds a Rhino global
 * scope holding itself as _ccbObj, then evaluates generated script that defines a global function
 * for each ccb method, forwarding its arguments to the Java method of that name. Scripts name
 * scene nodes by integer nodeId, resolved against the SceneContext given to setActiveScene, and
 * reach the engine and managers passed to the other setters. Script-side helpers unwrap jsretobj
 * results, keep the frame callbacks that runDrawCallbacks runs, and route HTTP results back by
 * request id. Each script run enters a Context in interpreted mode with a ClassShutter2 and exits
 * it afterwards.
 */
package com.zenrotec.coppercubeplayer;

import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptingInterface
{
	/**
	 * Shared instance handed out by getScriptingInterface; an instance built directly with the
	 * public constructor is not stored here.
	 */
	private static ScriptingInterface TheScriptingInterface = null;

	/**
	 * Scene that every script node reference is resolved against; while it is null, node lookups
	 * give null and most calls return -1, 0 or do nothing.
	 */
	private SceneContext CurrentlyActiveScene;
	private ScriptAnimator CurrentlyRunningExtensionScriptAnimator;
	/**
	 * Rhino global scope shared by every evaluated script, so functions defined by one evaluation
	 * stay visible to later ones.
	 */
	private Scriptable JsScope;
	private GameDisplayEngine TheDisplayEngine;
	/**
	 * Renderer for script drawing, non-null only while runDrawCallbacks is running the frame
	 * functions.
	 */
	private Renderer TheRenderer;
	private SoundManager TheSoundManager;
	/**
	 * Texture source for drawing, material textures, overlay images and ccbLoadTexture handles,
	 * whose handles are indexes into it.
	 */
	private ResourceManager TheTextureManager;
	/**
	 * Set before any setup step runs, so a second initIfNotYetDone call never repeats the bindings
	 * even if the first setup failed.
	 */
	private boolean IsInitialized = false;
	/**
	 * Last id handed out; ids start at 1 and only grow, so no two requests share an id.
	 */
	private int LastHTTPRequestID = 0;
	/**
	 * Starts at -1 so the first getUniqueCounterID call returns 0.
	 */
	private int nUniqueCounterID = -1;
	/**
	 * Action lists addressed by scripts through their index here; entries are only ever appended,
	 * so an index stays valid.
	 */
	private ArrayList StoredExtensionScriptActionHandlers = new ArrayList();
	/**
	 * Names of the methods exposed to scripts; it is read once to build the bindings and then set
	 * to null, so addFunction only works before that point.
	 */
	private ArrayList RegisteredFunctionNames = new ArrayList();
	/**
	 * Gate checked by the draw calls, true only inside runDrawCallbacks.
	 */
	private boolean IsInDrawCallback = false;
	/**
	 * Mirror of the script-side frame function array length, kept current by
	 * ccbInternalSetRegisteredFunctionCount so Java can skip the script call when it is zero.
	 */
	private int FrameEventFunctionsRegistered = 0;
	/**
	 * HttpRequestTask objects started and not yet finished or cancelled, searched by requestId.
	 */
	private ArrayList RunningRequests = new ArrayList();

	/**
	 * Node reported to scripts by ccbGetCurrentNode; other code sets it, and null gives -1.
	 */
	public SceneNode currentNode = null;

	public ScriptingInterface()
	{
		initIfNotYetDone();
	}	
	
	/**
	 * Queues a method name for the binding loop in registerScriptingFunctions.
	 */
	private void addFunction(String s)
	{		
		RegisteredFunctionNames.add(s);
	}

	/**
	 * A node's JS reference is its nodeId; -1 stands for no node and is what scripts receive on
	 * every failed lookup.
	 */
	private int getJSRefFromSceneNode(SceneNode node)
	{
		if (node != null)
			return node.nodeId;

		return -1;
	}

	/**
	 * Resolves a JS reference by searching the active scene's render queue, so a node of another
	 * scene, or an id already removed, yields null.
	 */
	private SceneNode getSceneNodeFromJSRef(int jsRef)
	{
		if (CurrentlyActiveScene == null)
			return null;

		return CurrentlyActiveScene.renderQueue.findNodeById(jsRef);
	}

	/**
	 * Fills ret for an overlay property; percent values are stored as fractions and scaled up, so
	 * a relativeX of 0.25 reads as 25. An unknown name leaves ret as it was.
	 */
	private void getSceneNodePropertyFromOverlay(Overlay2D overlay, String PropertyName, jsretobj ret)
	{
		if (PropertyName.equals("Position Mode"))
		{
			ret.setRetBool(overlay.useAbsoluteBounds);
		}
		else
		if (PropertyName.equals("Pos X (percent)"))
		{
			ret.setRetFloat(overlay.relativeX *100);
		}
		else
		if (PropertyName.equals("Pos Y (percent)"))
		{
			ret.setRetFloat(overlay.relativeY *100);
		}
		else
		if (PropertyName.equals("Width (pixels)"))
		{
			ret.setRetFloat(overlay.absoluteWidth);
		}
		else
		if (PropertyName.equals("Height (pixels)"))
		{
			ret.setRetFloat(overlay.absoluteHeight);
		}
		else
		if (PropertyName.equals("Pos X (pixels)"))
		{
			ret.setRetFloat(overlay.absoluteX);
		}
		else
		if (PropertyName.equals("Pos Y (pixels)"))
		{
			ret.setRetFloat(overlay.absoluteY);
		}
		else
		if (PropertyName.equals("Width (percent)"))
		{
			ret.setRetFloat(overlay.relativeWidth *100);
		}
		else
		if (PropertyName.equals("Height (percent)"))
		{
			ret.setRetFloat(overlay.relativeHeight *100);
		}
		else
		if (PropertyName.equals("Alpha"))
		{
			// Alpha is the top byte of backgroundColor: 0x80FF0000 reads as 128.
			ret.setRetFloat((overlay.backgroundColor & 0xff000000) >>> 24);
		}
		else
		if (PropertyName.equals("Image"))
		{
			ret.setRetString(overlay.texture != null ? overlay.texture.name : null);
		}
		else
		if (PropertyName.equals("Background Color"))
		{
			ret.setRetFloat(overlay.backgroundColor);
		}
		else
		if (PropertyName.equals("Draw Text"))
		{
			ret.setRetBool(overlay.hasText);
		}
		else
		if (PropertyName.equals("TextColor"))
		{
			ret.setRetFloat(overlay.textColor);
		}
		else
		if (PropertyName.equals("Text"))
		{
			ret.setRetString(overlay.text);
		}
	}

	/**
	 * Creates the shared instance on first use; the constructor builds the script scope and
	 * bindings at that moment.
	 */
	public static ScriptingInterface getScriptingInterface()
	{
		if (TheScriptingInterface == null)
		{
			TheScriptingInterface = new ScriptingInterface();
		}

		return TheScriptingInterface;
	}

	/**
	 * Returns null until getScriptingInterface has created the instance, so callers can check for
	 * scripting without creating it.
	 */
	public static ScriptingInterface getScriptingInterfaceReadOnly()
	{		
		return TheScriptingInterface;
	}

	/**
	 * Reads x, y and z from a script object into a Vector3. A value that is not a NativeObject, or
	 * has no x key, gives null; a missing or non-numeric y or z keeps the Vector3's initial value,
	 * so {x:1, z:3} sets x to 1 and z to 3 and leaves y alone.
	 */
	private Vector3 getVectorFromJSObject(Object jsobj)
	{
		Vector3 ret = null;
		NativeObject obj = null;

		if (jsobj instanceof NativeObject)
		{
			obj = (NativeObject)jsobj;
		}

		if (obj != null)
		{
			if (obj.containsKey("x"))
			{
				ret = new Vector3();

				Object x = obj.get("x");
				if (x != null && x instanceof Number)
				{	
					ret.x = (float)((Number)x).doubleValue();
				}

				if (obj.containsKey("y"))
				{
					Object y = obj.get("y");
					if (y != null && y instanceof Number)
					{		
						ret.y = (float)((Number)y).doubleValue();
					}
				}

				if (obj.containsKey("z"))
				{
					Object z = obj.get("z");
					if (z != null && z instanceof Number)
					{
						ret.z = (float)((Number)z).doubleValue();
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Runs setup once: scope first, then function bindings, then the vector3d class, since both
	 * later steps evaluate script in JsScope. The result says whether a scope exists.
	 */
	private boolean initIfNotYetDone()
	{
		if (IsInitialized)
		{
			return JsScope != null;
		}

		IsInitialized = true;

		initRhinoEngine();

		registerScriptingFunctions();
		registerVectorClass();

		return JsScope != null;
	}

	/**
	 * Builds and evaluates script in four steps: one forwarding function per registered name,
	 * property and position wrappers, frame event helpers, and HTTP callback helpers. A failing
	 * step is swallowed by executeCode, so later steps still run.
	 */
	private void registerScriptingFunctions()
	{

		try
		{
		   addFunction("ccbCloneSceneNode");
		   addFunction("ccbGetActiveCamera");
		   addFunction("ccbGetChildSceneNode");	  
		   addFunction("ccbGetRootSceneNode");
		   addFunction("ccbGetSceneNodeChildCount");
		   addFunction("ccbGetSceneNodePropertyImpl");
		   addFunction("ccbGetSceneNodeFromName");
		   addFunction("ccbGetSceneNodeFromId");
		   addFunction("ccbGetSceneNodeMaterialCount");
		   addFunction("ccbGetSceneNodeMaterialProperty");
		   addFunction("ccbRemoveSceneNode");
		   addFunction("ccbSetSceneNodeParent");
		   addFunction("ccbSetActiveCamera");
		   addFunction("ccbSetSceneNodeMaterialProperty");
		   addFunction("ccbSetSceneNodeProperty");
		   addFunction("ccbSetSceneNodePositionWithoutCollision");
		   addFunction("ccbRegisterOnFrameEvent");
		   addFunction("ccbDrawColoredRectangle");
		   addFunction("ccbDrawTextureRectangle");
		   addFunction("ccbDrawTextureRectangleWithAlpha");
		   addFunction("ccbGet3DPosFrom2DPosImpl");
		   addFunction("ccbGet2DPosFrom3DPos");
		   addFunction("ccbGetCollisionPointOfWorldWithLineImpl");
		   addFunction("ccbDoesLineCollideWithBoundingBoxOfSceneNode");
		   addFunction("ccbEndProgram");
		   addFunction("ccbLoadTexture");
		   addFunction("ccbGetMousePosX");
		   addFunction("ccbGetMousePosY");
		   addFunction("ccbGetScreenWidth");
		   addFunction("ccbGetScreenHeight");
		   addFunction("ccbSetCloseOnEscapePressed");
		   addFunction("ccbSetCursorVisible");
		   addFunction("ccbSwitchToScene");
		   addFunction("ccbPlaySound");
		   addFunction("ccbStopSound");
		   addFunction("ccbGetCopperCubeVariable");
		   addFunction("ccbSetCopperCubeVariable");
		   addFunction("ccbReadFileContent");
		   addFunction("ccbWriteFileContent");
		   addFunction("ccbGetPlatform");
		   addFunction("ccbInvokeAction");
		   addFunction("ccbCleanMemory");
		   addFunction("ccbDoHTTPRequestImpl");	
		   addFunction("ccbCancelHTTPRequest");
		   addFunction("ccbSetPhysicsVelocity");
		   addFunction("ccbUpdatePhysicsGeometry");
		   addFunction("ccbSetShaderConstant");
		   addFunction("ccbCreateMaterial");
		   addFunction("ccbAICommand");
		   addFunction("ccbGetCurrentNode");
		   addFunction("print");
		   addFunction("system");
		   addFunction("ccbRegisterBehaviorEventReceiver");
		   addFunction("ccbInternalSetRegisteredFunctionCount");
			
		    String helperfunctionCode = "";

			helperfunctionCode += "try { ";

			// Each binding's parameter count and whether it returns a value come from the first
			// declared method with that name; a name with no such method gets an empty parameter
			// list and no return.
			Method[] meths = ScriptingInterface.class.getDeclaredMethods();

			for (int i=0; i<RegisteredFunctionNames.size(); ++i)		  			
			{
				String funcname = (String)RegisteredFunctionNames.get(i);			
									
				// For ccbGetScreenWidth this produces ccbGetScreenWidth = function() { return
				// _ccbObj.ccbGetScreenWidth(); }; and for a void method with two parameters
				// function(arg0, arg1) with no return.
				helperfunctionCode += funcname;
				helperfunctionCode += " = function(";
				
				boolean returnsResult = false;
				int argcount = 0;
				
				// find out number of arguments
				
				for (Method m : meths)
				if (m.getName().equals(funcname))
				{
					returnsResult = !m.getReturnType().equals(void.class);
					argcount = m.getParameterTypes().length;
					break;
				}

				String arglist = "";
				
				for (int k=0; k<argcount; ++k)
				{
					arglist += "arg";
					arglist += k;
					if (k < argcount-1)
						arglist += ", ";
				}

				helperfunctionCode += arglist;
				helperfunctionCode += ") {";

				if (returnsResult) helperfunctionCode += " return";
				
				helperfunctionCode += " _ccbObj.";
				helperfunctionCode += funcname;
				helperfunctionCode += "(";
				helperfunctionCode += arglist;
				helperfunctionCode += "); };\n";
			}

			// One try around all bindings, so a script error stops the bindings after it without
			// reporting anything.
			helperfunctionCode += " } catch(e) { }";

		    executeCode(helperfunctionCode, "bindfunctions");

		    // all function bindings created.

			RegisteredFunctionNames = null;

			// The wrappers call vector3d, which registerVectorClass defines afterwards; that works
			// because the name is looked up only when a wrapper runs.
			helperfunctionCode = ""

		    // now setup object function wrapper. basically this wraps the java properties object return value (jsretobj)
		    // into a simple javascript value by calling ccbGetSceneNodePropertyImpl and reading the type info out
		    // of the result value, and returning primitives and vectors directly.

			// ccbGetSceneNodeProperty:

				+ "try { ccbGetSceneNodeProperty = function(node, propname) \n"
				+ "{\t\t\t\t\t\t\t\t\t\t\t\n"
				+ "\tvar ret = ccbGetSceneNodePropertyImpl(node, propname); \n"
				+ "\tif (ret != null)  \n"
				+ "\t{  \n"
				+ "      if (ret.retType == 0) return ret.retObj; \n"
				+ "      if (ret.retType == 1) return ret.retFloat; \n"
				+ "      if (ret.retType == 2) return new vector3d(ret.retVect.x, ret.retVect.y, ret.retVect.z); \n"
				+ "      if (ret.retType == 3) return ret.retString; \n"
				+ "\t}  \n"
				+ "   return null;  \n"
				+ "}; } catch(e) { print('Error in wrapper' + e); } \n"

			// ccbGetCollisionPointOfWorldWithLine:

				+ "try { ccbGetCollisionPointOfWorldWithLine = function(a, b, c, d, e, f) \n"
				+ "{\t\t\t\t\t\t\t\t\t\t\t\n"
				+ "\tvar ret = ccbGetCollisionPointOfWorldWithLineImpl(a, b, c, d, e, f); \n"
				+ "\tif (ret != null)  \n"
				+ "\t{  return new vector3d(ret.retVect.x, ret.retVect.y, ret.retVect.z); \n"
				+ "\t}  \n"
				+ "   return null;  \n"
				+ "}; } catch(e) { print('Error in wrapper' + e); } \n"

			// ccbGet3DPosFrom2DPos:

				+ "try { ccbGet3DPosFrom2DPos = function(a, b) \n"
				+ "{\t\t\t\t\t\t\t\t\t\t\t\n"
				+ "\tvar ret = ccbGet3DPosFrom2DPosImpl(a, b); \n"
				+ "\tif (ret != null)  \n"
				+ "\t{  return new vector3d(ret.retVect.x, ret.retVect.y, ret.retVect.z); \n"
				+ "\t}  \n"
				+ "   return null;  \n"
				+ "}; } catch(e) { print('Error in wrapper' + e); } \n";
				
		    // retType 0 to 3 select the object, float, vector or string field of the jsretobj, so
		    // scripts receive plain values and vector3d objects instead of the Java wrapper.
		    executeCode(helperfunctionCode, "wrappercode");

		    // back to the wrapper:
		    // add the frame event registration too

			helperfunctionCode = "";
			// Frame functions live in a script array; every push or splice reports the new length
			// to Java, which runDrawCallbacks and needsRedraw check before calling into script.
			helperfunctionCode += "var ccbRegisteredFunctionArray = new Array(); \n";
			helperfunctionCode += "function ccbRegisterOnFrameEvent(fobj) {\tccbRegisteredFunctionArray.push(fobj); ccbInternalSetRegisteredFunctionCount(ccbRegisteredFunctionArray.length); }  \n";
			// Unregistering a function that was never registered returns early and leaves the
			// count unchanged.
			helperfunctionCode += "function ccbUnregisterOnFrameEvent(fobj) {\tvar pos = ccbRegisteredFunctionArray.indexOf(fobj); if (pos == -1) return; ccbRegisteredFunctionArray.splice(pos, 1); ccbInternalSetRegisteredFunctionCount(ccbRegisteredFunctionArray.length); }  \n";
			helperfunctionCode += "function ccbInternalCallFrameEventFunctions() {\tfor (var i=0; i<ccbRegisteredFunctionArray.length; ++i) ccbRegisteredFunctionArray[i](); } \n";

		    executeCode(helperfunctionCode, "wrappercode2");

			helperfunctionCode = "";
			// A callback is stored only when one is given; on completion the first entry with a
			// matching id runs with the data and is removed, so each callback fires at most once.
			helperfunctionCode += "var ccbRegisteredHTTPCallbackArray = new Array(); \n";
			helperfunctionCode += "function ccbDoHTTPRequest(url, fobj) { var id = ccbDoHTTPRequestImpl(url); if (fobj != null) { var f=new Object(); f.id=id; f.func = fobj; ccbRegisteredHTTPCallbackArray.push(f); } return id; } \n";
			helperfunctionCode += "function ccbDoHTTPRequestFinishImpl(id, data) { for (var i=0; i<ccbRegisteredHTTPCallbackArray.length; ++i) if (ccbRegisteredHTTPCallbackArray[i].id == id) { ccbRegisteredHTTPCallbackArray[i].func(data); ccbRegisteredHTTPCallbackArray.splice(i, 1); break; } } \n";

		    executeCode(helperfunctionCode, "wrappercode3");
		}
		catch(Exception e)
		{			
		 	System.out.println("Error registering functions:" + e);
		}
	}

	/**
	 * Defines the vector3d type that the wrappers return. Passing null for _x gives (0, 0, 0);
	 * normalize scales in place and leaves a zero-length vector as it is, while add and substract
	 * return new vectors.
	 */
	private void registerVectorClass()
	{
		String vectorClassCode = "";

		vectorClassCode += " vector3d = function(_x, _y, _z)\t\t\t\n";
		vectorClassCode += "{\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t\tif(!(_x === null))\t\t\t\t\t\n";
		vectorClassCode += "\t\t{\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t\t\tthis.x = _x;\t\t\t\t\t\n";
		vectorClassCode += "\t\t\tthis.y = _y;\t\t\t\t\t\n";
		vectorClassCode += "\t\t\tthis.z = _z;\t\t\t\t\t\n";
		vectorClassCode += "\t\t}\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t\telse\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t\t{\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t\t\tthis.x = 0;\t\t\t\t\t\t\n";
		vectorClassCode += "\t\t\tthis.y = 0;\t\t\t\t\t\t\n";
		vectorClassCode += "\t\t\tthis.z = 0;\t\t\t\t\t\t\n";
		vectorClassCode += "\t\t}\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += " }\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += " vector3d.prototype.add = function(other)\t\n";
		vectorClassCode += " {\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "   return new vector3d( this.x+other.x, this.y+other.y, this.z+other.z);\t\n";
		vectorClassCode += " }\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += " vector3d.prototype.substract = function(other)\t\n";
		vectorClassCode += " {\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "   return new vector3d( this.x-other.x, this.y-other.y, this.z-other.z);\t\n";
		vectorClassCode += " }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += " vector3d.prototype.getLength = function()\t\t\t\t\t\n";
		vectorClassCode += " {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "   return Math.sqrt( this.x*this.x + this.y*this.y + this.z*this.z );\t\t\t\t\t\n";
		vectorClassCode += " }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += " vector3d.prototype.normalize = function()\t\t\t\t\t\n";
		vectorClassCode += " {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "   var l = this.getLength();\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\tif ( l != 0)\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t{\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t\tl = 1 / l;\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t\tthis.x *= l;\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t\tthis.y *= l;\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t\tthis.z *= l;\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += " }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\tvector3d.prototype.toString = function()\t\t\t\n";
		vectorClassCode += "\t{\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		vectorClassCode += "\t\treturn \"(\" + this.x + \", \" + this.y + \", \" + this.z + \")\";\t\n";
		vectorClassCode += "\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\n";

		try
		{
			executeCode(vectorClassCode, "vector3d");
		}
		catch(Exception e)
		{			
		 	System.out.println("Error registering vector class:" + e);
		}
	}

	/**
	 * Drops the first task with this id from RunningRequests; an unknown id changes nothing.
	 */
	private void removeRunningRequestWithId(int id)
	{
		for (int i=0; i<RunningRequests.size(); ++i)
		{
			HttpRequestTask r = (HttpRequestTask)RunningRequests.get(i);
			if (r.requestId == id)
			{
				RunningRequests.remove(i);
				break;
			}
		}
	}

	/**
	 * ClassShutter2 decides which Java classes scripts may reach. Every context this class enters
	 * gets one before any script runs; a context entered again, by a script started from a
	 * script, keeps the one it has.
	 */
	private void setContextClassShutter(Context context)
	{ 
		Context.ClassShutterSetter setter = context.getClassShutterSetter();
		// In Rhino the setter is null once a shutter is in place, which is how a re-entered
		// context keeps its existing one.
		if (setter != null)
			setter.setClassShutter(new ClassShutter2(this));
	}

	/**
	 * Selects an animation by clip name: a found clip gives the frame range from its x and y and,
	 * when z is non-zero, the frame step. Otherwise all or none, in any letter case, give range 0
	 * to getSize or 0 to 0, and any other name leaves the node unchanged.
	 */
	private void setSceneNodeAnimation(AnimatedMeshNode animNode, String animName)
	{
		SkeletalAnimator animSet = (SkeletalAnimator)animNode.mesh;
		if (animSet != null)
		{
			NamedVector info = animSet.findClip(animName);
			if (info != null)
			{
				animNode.setRange((int)info.x, (int)info.y);
				if (info.z != 0)
					animNode.frameStep = info.z;
			}
			else
			{
				// check for All or None
				if (animName != null)
				{
					String lowercaseAnimName = animName.toLowerCase();
					if (lowercaseAnimName.equals("all"))
						animNode.setRange(0, animSet.getSize());
					else
					if (lowercaseAnimName.equals("none"))
						animNode.setRange(0, 0);
				}
			}
		}
	}

	/**
	 * Applies one overlay property from a script value. numval and strval start as 0.0 and empty,
	 * so a value of the wrong type reads as zero or empty text rather than being skipped; boolval
	 * comes from a Boolean, otherwise from numval being non-zero.
	 */
	private void setSceneNodePropertyFromOverlay(Overlay2D overlay, String PropertyName, Object val, int intval)
    {
		Number numval = 0.0;
		if (val instanceof Number)
			numval = (Number)val;

		String strval = "";
		if (val instanceof String)
			strval = (String)val;

		boolean boolval = false;
		if (val instanceof Boolean)
			boolval = (Boolean)val;
		else
		if (numval != null)
			boolval = numval.intValue() != 0;

		if (PropertyName.equals("Position Mode"))
		{
			// Unlike the getter, which returns a boolean, the setter takes the text absolute
			// (pixels); any other value selects relative bounds.
			overlay.useAbsoluteBounds = strval != null && strval.equals("absolute (pixels)");
		}
		else
		if ((PropertyName.equals("Pos X (percent)")) && numval != null)
		{
			// Percent arguments are stored as fractions: 50 becomes 0.5.
			overlay.relativeX = numval.floatValue() / 100.0f;
		}
		else
		if ((PropertyName.equals("Pos Y (percent)")) && numval != null)
		{
			overlay.relativeY = numval.floatValue() / 100.0f;
		}
		else
		if ((PropertyName.equals("Width (pixels)")) && numval != null)
		{
			overlay.absoluteWidth = numval.intValue();
		}
		else
		if ((PropertyName.equals("Height (pixels)")) && numval != null)
		{
			overlay.absoluteHeight = numval.intValue();
		}
		else
		if ((PropertyName.equals("Pos X (pixels)")) && numval != null)
		{
			overlay.absoluteX = numval.intValue();
		}
		else
		if ((PropertyName.equals("Pos Y (pixels)")) && numval != null)
		{
			overlay.absoluteY = numval.intValue();
		}
		else
		if ((PropertyName.equals("Width (percent)")) && numval != null)
		{
			overlay.relativeWidth = numval.floatValue() / 100.0f;
		}
		else
		if ((PropertyName.equals("Height (percent)")) && numval != null)
		{
			overlay.relativeHeight = numval.floatValue() / 100.0f;
		}
		else
		if (PropertyName.equals("Alpha") && numval != null)
		{
			// Only the alpha byte changes: 128 on 0x00FF0000 gives 0x80FF0000; a value above 255
			// keeps its low byte, so 300 becomes 44.
			overlay.backgroundColor = (overlay.backgroundColor & 0x00ffffff) | (((numval.intValue() & 0xff) << 24));
		}
		else
		if (PropertyName.equals("Image"))
		{
			// An unknown image name sets the texture to whatever findTexture returns for it.
			overlay.texture = TheTextureManager.findTexture(strval);
		}
		else
		if ((PropertyName.equals("Background Color")) && numval != null)
		{
			// Colors take the packed intval that ccbSetSceneNodeProperty derived, not val itself.
			overlay.backgroundColor = intval;
		}
		else
		if ((PropertyName.equals("Draw Text")) && numval != null)
		{
			overlay.hasText = boolval;
		}
		else
		if ((PropertyName.equals("TextColor")) && numval != null)
		{
			overlay.textColor = intval;
		}
		else
		if ((PropertyName.equals("Text")) && strval != null)
		{
			overlay.text = strval;
		}
	}


	// Java to JS interface

	public void ccbAICommand(int nodeReference, String command, Object params)
	{
		EnemyAi enemy;
		Vector3 vec;

		SceneNode node = getSceneNodeFromJSRef(nodeReference);
		if (node != null)
		{
			enemy = (EnemyAi)node.getComponent(EnemyAi.class);
			if (enemy != null)
			{
				if (command.equals("cancel"))
				{
					enemy.startIdle(node);
				}
				else
				if (command.equals("moveto"))
				{
					vec = getVectorFromJSObject(params);
					if (vec != null)
					{
						enemy.startChase(node, vec, node.worldTransform.getTranslation(), Clock.getTime());
					}			   
				}
				else
				if (command.equals("attack"))
				{
					int targetNodeRef = -1;

					if (params instanceof Integer)
						targetNodeRef = (Integer)params;
					else if (params instanceof Double)
						targetNodeRef = ((Double)params).intValue();

					if (targetNodeRef != -1)
					{
						SceneNode targetNode = getSceneNodeFromJSRef(targetNodeRef);
						if (targetNode != null)
						{
							enemy.startAttack(node, targetNode, targetNode.worldTransform.getTranslation(), node.worldTransform.getTranslation(), Clock.getTime());
						}
					}
				}
			}
		}
	}

	/**
	 * Cancels a request and always calls the script finish handler with empty data, so its
	 * callback fires once with an empty string and is removed even when no running task had that
	 * id.
	 */
	public void ccbCancelHTTPRequest(int requestID)
	{
		// generate exit string for javascript side

		String Func = "ccbDoHTTPRequestFinishImpl(" + requestID;
		
		Func +=  ", \"\");";
		
		// cancel request

		for (int i=0; i<RunningRequests.size(); ++i)
		{
			HttpRequestTask r = (HttpRequestTask)RunningRequests.get(i);
			if (r.requestId == requestID)
			{
				try
				{
					// Any exception from cancelling is ignored so the task is still dropped from
					// the list and the callback still runs.
					r.cancel(true);
				}
				catch (Exception e)
				{
					// ignored
				}

				RunningRequests.remove(i);
				break;
			}
		}
	
		// do the callback to the javascript side

			executeCode(Func, "cancelHTTPRequest");
	}

	public void ccbCleanMemory() 
	{
		// Hands cleanup to the renderer's flush; nothing happens when the engine has no renderer.
		Renderer r = TheDisplayEngine.getRenderer();
		if (r != null) 
			r.flush();
	}

	/**
	 * Clones a node under the same parent and returns the clone's JS reference, or -1 when the
	 * node is unknown or no scene is active.
	 */
	public int ccbCloneSceneNode(int node_ref)
	{
		int ret = -1;
		
	    if (CurrentlyActiveScene != null)
	    {
	        //Pobierz wezel z referencji
	    	SceneNode sceneNode = getSceneNodeFromJSRef(node_ref);
	        
	        if (sceneNode != null)
	        {
	            //Skopiowanie
	            // The clone gets a fresh id from the render queue, and that id becomes its JS
	            // reference.
	            int newId = CurrentlyActiveScene.renderQueue.generateFreeId();
	            SceneNode clone = sceneNode.createClone(sceneNode.parent, sceneNode.nodeId, newId);

	            if (clone != null)
	            {
	                clone.nodeId = newId;
	                SceneManager.copyNodeState(sceneNode, clone);

	                //Dodanie do listy wezlow
	                sceneNode.parent.addChild(clone);

	                //Sklonuj mesh i dodaj nastepnie zmienione mesha
	                SceneNode2 baseMesh = sceneNode.nodeLink;

	                if (baseMesh != null)
	                {
	                    // The linked SceneNode2 produces a counterpart for the clone, which joins
	                    // the render queue's sceneGraph, the same group that
	                    // ccbGetCollisionPointOfWorldWithLineImpl searches.
	                    SceneNode2 clonedMesh = baseMesh.setMaterial(clone);

	                    if (clonedMesh != null)
	                    {
	                        clone.nodeLink = clonedMesh;

	                        if(CurrentlyActiveScene.renderQueue.sceneGraph != null)
	                            CurrentlyActiveScene.renderQueue.sceneGraph.addChild(clonedMesh);
	                    }
	                }
	            }
	            
	            // Yields -1 when createClone produced no clone.
	            ret = getJSRefFromSceneNode(clone);
	        }
	    }
	    
	    return ret;
	}  

	/**
	 * A material type from a vertex and a fragment shader; the script's callback function is
	 * called each time a material of that type draws, to set its constants. It runs, as every
	 * script does, in a context with the ClassShutter.
	 */
	public int ccbCreateMaterial(String vertexShader, String fragmentShader, int transparency, final Object shaderCallback)
	{
		// Each render2 call enters and exits its own Context, since the callback runs from the
		// renderer outside any script call.
		Renderable callback = new Renderable()
		{
			public void render2(Renderer renderer)
			{
				try
				{
					Context ctx = Context.enter();
					// Level -1 runs Rhino in interpreted mode, which needs no generated Java
					// bytecode; every entry point here sets it.
					ctx.setOptimizationLevel(-1);
					setContextClassShutter(ctx);
					if (shaderCallback instanceof Function)
						((Function)shaderCallback).call(ctx, JsScope, JsScope, new Object[0]);
				}
				catch (RuntimeException e)
				{
				}
				finally
				{
					Context.exit();
				}
			}
		};
		// The returned number is the material type id, which ccbSetSceneNodeMaterialProperty
		// accepts as a numeric Type.
		return TheDisplayEngine.getRenderer().addMaterialType(vertexShader, fragmentShader, callback);
	}

	/**
	 * Starts an HttpRequestTask that reports back through doCallbacksAfterRequestFinished, and
	 * returns at once with its id; the task stays in RunningRequests until it finishes or is
	 * cancelled.
	 */
	public int ccbDoHTTPRequestImpl(String url)
	{
		// spawn a new request and a request id

		LastHTTPRequestID++;
		int requestID = LastHTTPRequestID;
		HttpRequestTask task = new HttpRequestTask(requestID, this);
		RunningRequests.add(task);
		task.execute(url);

		// return the request id, it can be canceled with ccbCancelHTTPRequest

		return requestID;
	}

	/**
	 * Tests a segment from (l0x, l0y, l0z) to (l1x, l1y, l1z) against the node's world bounds; an
	 * unknown node or one without a world transform gives false.
	 */
	public boolean ccbDoesLineCollideWithBoundingBoxOfSceneNode(int node, double l0x, double l0y, double l0z, double l1x, double l1y, double l1z)
	{
		// get scene node

		SceneNode sceneNode = getSceneNodeFromJSRef(node);
		if (sceneNode == null)
			return false;

		if (sceneNode.worldTransform == null)
			return false;
					
		// build the line
		
		Vector3 l0 = new Vector3((float)l0x,(float)l0y,(float)l0z);
		Vector3 l1 = new Vector3((float)l1x,(float)l1y,(float)l1z);

		// collide bounding box with line

		return sceneNode.getWorldBounds().intersectsSegment(l0,l1);
	}

	/**
	 * Drawing works only inside runDrawCallbacks; at any other time the call does nothing. Corners
	 * become width and height, so (10,20)-(110,70) draws a 100 by 50 quad. The colour is taken as
	 * a long, since a script's 0xAARRGGBB with alpha from 0x80 up is beyond an int.
	 */
	public void ccbDrawColoredRectangle(long color, int x1, int y1, int x2, int y2)
	{
		if (!IsInDrawCallback)
			return;

		if(TheRenderer != null)
			TheRenderer.drawQuad(x1, y1, x2-x1, y2-y1, (int)color);
	}

	/**
	 * The texture handle is an index from ccbLoadTexture; an out-of-range handle draws nothing.
	 * The texture is loaded before drawing so the renderer has it ready.
	 */
	public void ccbDrawTextureRectangle(int tex, int x1, int y1, int x2, int y2)
	{
		if (!IsInDrawCallback)
			return;

		if(TheRenderer != null && tex >= 0 && tex < TheTextureManager.getCount())
		{
			Texture t = TheTextureManager.getTexture(tex);
			TheRenderer.loadTexture(t);
			TheRenderer.drawImageEx(x1, y1, x2-x1, y2-y1, t, false, null, 1.0f, 1.0f);
		}
	}

	/**
	 * Differs from ccbDrawTextureRectangle only in the true passed to drawImageEx.
	 */
	public void ccbDrawTextureRectangleWithAlpha(int tex, int x1, int y1, int x2, int y2)
	{
		if (!IsInDrawCallback)
			return;

		if(TheRenderer != null && tex >= 0 && tex < TheTextureManager.getCount())
		{
			Texture t = TheTextureManager.getTexture(tex);
			TheRenderer.loadTexture(t);
			TheRenderer.drawImageEx(x1, y1, x2-x1, y2-y1, t, true, null, 1.0f, 1.0f);
		}
	}

	/**
	 * Asks the engine to exit; the program does not stop within this call.
	 */
	public void ccbEndProgram() 
	{ 
		TheDisplayEngine.requestExit();
	}

	/**
	 * Returns the vector directly with z set to 0, without a script wrapper; null when the point
	 * does not project onto the screen.
	 */
	public jsretvector3d ccbGet2DPosFrom3DPos(float x,float y,float z) 
	{
		Renderer r = TheDisplayEngine.getRenderer();
		Vector2 v = r.projectToScreen(new Vector3(x,y,z));

		if (v == null)
			return null;

		return new jsretvector3d(v.x, v.y, 0.0);
	}

	/**
	 * Result is a jsretobj so the ccbGet3DPosFrom2DPos wrapper can turn it into a vector3d; null
	 * when unprojection fails.
	 */
	public Object ccbGet3DPosFrom2DPosImpl(double screenX, double screenY)
	{
		Renderer renderer = TheDisplayEngine.getRenderer();
		Vector3 projectedPos = PickUtil.unprojectToWorld(renderer, screenX, screenY);

		jsretobj obj = null;

		if (projectedPos != null)
		{
			obj = new jsretobj();
			obj.setRetVect( new jsretvector3d(projectedPos.x, projectedPos.y, projectedPos.z) );
		}

		return obj;
	}

	public int ccbGetActiveCamera()
	{
		if (CurrentlyActiveScene == null)
			return -1;

		return getJSRefFromSceneNode(CurrentlyActiveScene.renderQueue.getCamera());
	}

	/**
	 * Returns -1 for an unknown parent or an index outside 0 to childCount - 1.
	 */
	public int ccbGetChildSceneNode(int node_ref, int index) 
	{
		SceneNode Node = getSceneNodeFromJSRef(node_ref);
		if (Node == null)
			return -1;

		if (index < 0 || index >= Node.children.size())
			return -1;

		return getJSRefFromSceneNode((SceneNode)Node.children.get(index));
	}

	/**
	 * Finds the closest hit of the segment p1 to p2 with the scene's sceneGraph; null means no
	 * hit, no active scene or no graph, and the script wrapper passes that null on.
	 */
	public Object ccbGetCollisionPointOfWorldWithLineImpl(double x1,double y1,double z1,double x2,double y2,double z2)
	{		
		jsretobj obj;

        if (CurrentlyActiveScene == null)
			return null;

        TriangleSelectorGroup coll = CurrentlyActiveScene.renderQueue.sceneGraph;
		if (coll == null)
			return null;

		Vector3 p1=new Vector3((float)x1, (float)y1, (float)z1);
		Vector3 p2=new Vector3((float)x2, (float)y2, (float)z2);
		Vector3 intersection = PickUtil.findClosestHitPoint(coll, p1, p2);
		if (intersection != null)
		{
			obj = new jsretobj();
			obj.setRetVect( new jsretvector3d(intersection.x, intersection.y, intersection.z) );
			return obj;
		}
		else
		{
			return null;	
		}
	}

	/**
	 * Converts a scene variable to a script value, checking string, then int, then float; a
	 * variable of none of these types, or one not found, gives null. The setter passes true to
	 * getValue where this passes false.
	 */
	public Object ccbGetCopperCubeVariable(String variableName)
	{
		Object ret = null;

		// try to find variable

		DynamicValue dv = DynamicValue.getValue(variableName, false, CurrentlyActiveScene != null ? CurrentlyActiveScene.renderQueue : null);

		// get value

		if (dv != null)
		{
			if (dv.isString())
			{
				ret = dv.toText();
			}
			else
			if (dv.isInt())
			{
				ret = dv.toInt();
			}
			else
			if (dv.isFloat())
			{
				ret = dv.toFloat();
			}
		}

		return ret;
	}

	/**
	 * Reports whatever node other code last put in currentNode.
	 */
	public int ccbGetCurrentNode()
	{
		return getJSRefFromSceneNode(currentNode);
	}

	/**
	 * Touch position stands in for the mouse; 0 without an engine.
	 */
	public int ccbGetMousePosX() 
	{ 
		return TheDisplayEngine != null ? TheDisplayEngine.getLastTouchX() : 0;
	}

	public int ccbGetMousePosY() 
	{ 
		return TheDisplayEngine != null ? TheDisplayEngine.getLastTouchY() : 0;
	}

	public String ccbGetPlatform() 
	{
		return "android";
	}

	public int ccbGetRootSceneNode()
	{
		if (CurrentlyActiveScene == null)
			return -1;

		return getJSRefFromSceneNode(CurrentlyActiveScene.rootNode);
	}

    public int ccbGetSceneNodeChildCount(int n) 
    {
    	SceneNode sceneNode = getSceneNodeFromJSRef(n);
    	if (sceneNode == null)
    		return 0;
    	return sceneNode.children.size();
    }

    /**
     * A round trip that returns the id only when such a node exists in the active scene: an id of
     * a removed node gives -1.
     */
    public int ccbGetSceneNodeFromId(int n) 
    { 
        return getJSRefFromSceneNode( getSceneNodeFromJSRef(n) );
    }
    
	public int ccbGetSceneNodeFromName(String name)
	{
		if (CurrentlyActiveScene == null)
			return -1;

		return getJSRefFromSceneNode(CurrentlyActiveScene.renderQueue.findNode(name));
	}

	/**
	 * 0 for an unknown node, which makes every layer index out of range for the material calls.
	 */
	public int ccbGetSceneNodeMaterialCount(int n) 
	{
		SceneNode sceneNode = getSceneNodeFromJSRef(n);
		if (sceneNode == null)
			return 0;

		return sceneNode.getMaterialCount();
	}

	/**
	 * Reads one material layer property; Type maps codes to names, so codes without a name,
	 * including those from ccbCreateMaterial, give null. Texture1 and Texture2 give an empty
	 * string when unset, Lighting and Backfaceculling give booleans, and any other name gives
	 * null.
	 */
	public Object ccbGetSceneNodeMaterialProperty(int n, int layerIdx, String name)
	{		
		Object ret = null;			
		
		SceneNode sceneNode = getSceneNodeFromJSRef(n);
		if (sceneNode == null)
			return null;
		
		// getMaterialCount serves as the layer count for reading and writing material properties
		// alike.
		if (layerIdx < 0 || layerIdx >= sceneNode.getMaterialCount())
			return null;
			
		RenderState l = sceneNode.getMaterial(layerIdx);
		
		if (l != null)
		{
			if (name.equals("Type"))
			{
				switch (l.type)
				{
				case 0	: ret = "solid";			break;
				case 2	: ret = "lightmap";			break;
				case 3	: ret = "lightmap_add";		break;
				case 4	: ret = "lightmap_m2";		break;
				case 5	: ret = "lightmap_m4";		break;
				case 11	: ret = "reflection_2layer";break;
				case 12	: ret = "trans_add";	break;
				case 13	: ret = "trans_alphach";break;
				case 16	: ret = "trans_reflection_2layer";break;
				}
			}
			else
			if (name.equals("Texture1"))
			{
				ret = l.material == null ? "" : l.material.name;
			}
			else
			if (name.equals("Texture2"))
			{
				ret = l.backMaterial == null ? "" : l.backMaterial.name;
			}
			else
			if (name.equals("Lighting"))
			{
				ret = l.lit;
			}
			else
			if (name.equals("Backfaceculling"))
			{
				ret = l.backfaceCulling;
			}
		}
		
		return ret;
	}	

	/**
	 * Returns a jsretobj that the ccbGetSceneNodeProperty wrapper unwraps. The order of checks
	 * matters: the five common names work on every node, then an overlay sends every remaining
	 * name to getSceneNodePropertyFromOverlay, so an overlay's Name or Type is looked up only
	 * there. An unknown name gives null; a known name on the wrong node type gives the object with
	 * no value set.
	 */
	public Object ccbGetSceneNodePropertyImpl(int n, String PropertyName) 
	{
		jsretobj obj = null;

		SceneNode sceneNode = getSceneNodeFromJSRef(n);			
		if (sceneNode == null)
			return null;
		
		obj = new jsretobj();

		Camera camera = sceneNode instanceof Camera ? (Camera)sceneNode : null;
		AnimatedMeshNode animnode = sceneNode instanceof AnimatedMeshNode ? (AnimatedMeshNode)sceneNode : null;
		LightNode lightnode = sceneNode instanceof LightNode ? (LightNode)sceneNode : null;
		Overlay2D overlay = sceneNode instanceof Overlay2D ? (Overlay2D)sceneNode : null;
					
		// check common properties
		
		if (PropertyName.equals("Visible"))
		{
			obj.setRetBool( sceneNode.enabled );
		}
		else
		if (PropertyName.equals("Position"))
		{
			obj.setRetVect( new jsretvector3d(sceneNode.position.x, sceneNode.position.y, sceneNode.position.z) );
		}
		else
		if (PropertyName.equals("PositionAbs"))
		{
			// PositionAbs is the world translation, which includes the parents' transforms, unlike
			// Position.
			Vector3 wp = sceneNode.worldTransform.getTranslation();
			obj.setRetVect( new jsretvector3d(wp.x, wp.y, wp.z) );
		}
		else
		if (PropertyName.equals("Rotation"))
		{
			obj.setRetVect( new jsretvector3d(sceneNode.rotation.x, sceneNode.rotation.y, sceneNode.rotation.z) );
		}
		else
		if (PropertyName.equals("Scale"))
		{
			obj.setRetVect( new jsretvector3d(sceneNode.scale.x, sceneNode.scale.y, sceneNode.scale.z) );
		}			
		
		// check overlay properties
			
		else
		if (overlay != null)
		{
			getSceneNodePropertyFromOverlay(overlay, PropertyName, obj);
		}				
		
		// check camera properties
		
		else
		if (PropertyName.equals("Target"))
		{
			if (camera != null) 
				obj.setRetVect( new jsretvector3d(camera.target.x, camera.target.y, camera.target.z) );
		}
		else
		if (PropertyName.equals("UpVector"))
		{
			if (camera != null) 
				obj.setRetVect( new jsretvector3d(camera.up.x, camera.up.y, camera.up.z) );
		}
		else
		if (PropertyName.equals("FieldOfView_Degrees"))
		{
			// The camera keeps radians: a fov of 0.785398 reads as 45 degrees.
			if (camera != null) 
				obj.setRetFloat( camera.fov * 57.295776f );
		}
		else
		if (PropertyName.equals("AspectRatio"))
		{
			if (camera != null) 
				obj.setRetFloat( camera.aspect );
		}
		
		// check animation
		
		else
		if (PropertyName.equals("Animation"))
		{
			// The current animation name is not reported; scripts always read an empty string.
			obj.setRetString( "" );
		}
		else
		if (PropertyName.equals("Looping"))
		{
			if (animnode != null) 	
				obj.setRetBool( animnode.looping );
		}
		else
		if (PropertyName.equals("FramesPerSecond"))
		{
			// frameStep is frames per millisecond, so 0.03 reads as 30 frames per second, the
			// inverse of the setter's scaling.
			if (animnode != null) 	
				obj.setRetFloat( animnode.frameStep * 1000.0f );
		}
		else
		if (PropertyName.equals("AnimationBlending"))
		{
			if (animnode != null) 	
				obj.setRetBool( animnode.interpolate );
		}
		else
		if (PropertyName.equals("BlendTimeMs"))
		{
			if (animnode != null) 
				obj.setRetFloat( animnode.transitionTime );
		}
		
		// light
		else
		if (PropertyName.equals("Radius"))
		{
			if (lightnode != null) 
				obj.setRetFloat( lightnode.lightData.radius );
		}
		// other
		else
		if (PropertyName.equals("Name"))
		{
			obj.setRetString( sceneNode.nodeName );
		}
		else
		if (PropertyName.equals("Type"))
		{
			obj.setRetString( sceneNode.getTypeName() );
		}
		else
		{			
			obj = null;
		}

		return obj;
	}

	public int ccbGetScreenHeight() 
	{ 
		return TheDisplayEngine != null ? TheDisplayEngine.getHeight() : 0;		
	}

	public int ccbGetScreenWidth() 
	{
		return TheDisplayEngine != null ? TheDisplayEngine.getWidth() : 0;
	}

	/**
	 * Called from the script helpers after every register or unregister, so it always holds the
	 * array length.
	 */
	public void ccbInternalSetRegisteredFunctionCount(int cnt)
	{  
		FrameEventFunctionsRegistered = cnt;
	}

	/**
	 * Runs the action list stored under id on the node given by obj, falling back to the scene
	 * root when obj is not a number or names no node. Ids outside the list are ignored.
	 */
	public void ccbInvokeAction(int id, Object obj)
	{
		if (CurrentlyActiveScene == null)
			return;

		// get scene node provided in arg1

		SceneNode n = null;

		if (obj != null && obj instanceof Number)
			n = getSceneNodeFromJSRef(((Number)obj).intValue());

		if (n == null)
			n = CurrentlyActiveScene.rootNode;

		// invoke the actionlist with the specified id if it is in range

		if (id < 0 || id >= StoredExtensionScriptActionHandlers.size())
			return;

		ActionList a = (ActionList)StoredExtensionScriptActionHandlers.get(id);

		if (a != null)	
			a.execute(n);
	}

	/**
	 * The handle is the texture's index in the ResourceManager, -1 for a name it doesn't have.
	 */
	public int ccbLoadTexture(String textureName)
	{
		for (int i=0; i<TheTextureManager.getCount(); ++i)
			if (TheTextureManager.getTexture(i).name.equals(textureName))
				return i;

		return -1;
	}

	/**
	 * An unknown sound name or missing sound manager does nothing.
	 */
	public void ccbPlaySound(String soundName)
	{
		if (TheSoundManager != null)
		{
			Sound s = TheSoundManager.findSound(soundName);
			if (s != null)
				TheSoundManager.play(s, false);
		}
	}

	/**
	 * Text of a file under the app's files folder; null when it can't be read.
	 */
	public Object ccbReadFileContent(String filepath)
	{
		// The file is resolved relative to the app's files folder; a missing file throws from
		// FileInputStream and gives null. The whole file is read at once, sized by its length.
		try
		{
			File f = new File(CopperCubePlayerActivity.instance.getFilesDir(), filepath);
			byte[] b = new byte[(int)f.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			in.readFully(b);
			in.close();
			return new String(b, "UTF-8");
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Has effect only while setCurrentlyRunningExtensionScriptAnimator has set an animator, so it
	 * is meant to be called from that animator's script.
	 */
	public void ccbRegisterBehaviorEventReceiver(boolean receiveMouse, boolean receiveKeys)
	{
		if (CurrentlyRunningExtensionScriptAnimator != null)
		{
			CurrentlyRunningExtensionScriptAnimator.setEventHandlers(receiveMouse, receiveKeys);
		}
	}

	/**
	 * Hands the node to the render queue's scheduleRemoval rather than detaching it here.
	 */
	public void ccbRemoveSceneNode(int node_ref)
	{
		SceneNode NodeData = getSceneNodeFromJSRef(node_ref);

		if (NodeData == null)
			return;
		if (CurrentlyActiveScene != null)
			CurrentlyActiveScene.renderQueue.scheduleRemoval(NodeData, 0);
	}

	/**
	 * A reference that is not a camera leaves the active camera unchanged.
	 */
	public void ccbSetActiveCamera(int node_ref)
	{
		if (CurrentlyActiveScene == null)
			return;

		// find scene node object

		SceneNode sceneNode = getSceneNodeFromJSRef(node_ref);
		Camera camera = sceneNode instanceof Camera ? (Camera)sceneNode : null;

		// set

		if (camera != null)
		{
			CurrentlyActiveScene.renderQueue.setCamera(camera);
		}
	}

	public void ccbSetCloseOnEscapePressed() {}
	
	/**
	 * Writes a scene variable: a Double becomes a float, any other non-null value is stored as its
	 * text, so true becomes true and an Integer 5 becomes 5. A null value leaves it untouched but
	 * is still applied.
	 */
	public void ccbSetCopperCubeVariable(String variableName, Object value)
	{
		// try to find variable

		DynamicValue dv = DynamicValue.getValue(variableName, true, CurrentlyActiveScene != null ? CurrentlyActiveScene.renderQueue : null);
		
		// set value

		if (dv != null)
		{			
			if (value instanceof Double)
			{
				dv.setFloat((float)(double)(Double)value);
			}
			else
			if (value != null)
			{
				dv.setString(value.toString());
			}			
			
			DynamicValue.applyValue(dv, CurrentlyActiveScene != null ? CurrentlyActiveScene.renderQueue : null);
		}
	}

	public void ccbSetCursorVisible() 
	{
		/** NYI **/
	}

	public void ccbSetPhysicsVelocity(int node, double vx, double vy, double vz) 
	{
	}

	/**
	 * Sets one material layer property. The value is first reduced to intVal or strVal: Integers
	 * directly, other numbers truncated so 2.7 gives 2, strings as text, booleans as 1 or 0. A
	 * string value therefore leaves intVal at 0 and turns Lighting or Backfaceculling off.
	 */
	public void ccbSetSceneNodeMaterialProperty(int n, int MatIdx, String PropertyName, Object obj)
	{
		int intVal = 0;
		String strVal = "";

		// get scene node	

		SceneNode sceneNode = getSceneNodeFromJSRef(n);
		if (sceneNode == null)
			return;
		if (MatIdx < 0 || MatIdx >= sceneNode.getMaterialCount())
			return;

		RenderState l = sceneNode.getMaterial(MatIdx);
		if (l == null)
			return;

		// get parameter value
		
		if (obj == null)
			return;

		if (obj instanceof Integer)
		{
			intVal = (Integer)obj;
		}
		else
		if (obj instanceof Number)
		{
			intVal = (int)((Number)obj).doubleValue();
		}
		else
		if (obj instanceof String)
		{
			strVal = (String)obj;
		}
		else
		if (obj instanceof Boolean)
		{
			intVal = ((Boolean)obj).booleanValue() ? 1 : 0;
		}

		// set/create various material properties

		if (PropertyName.equals("Type"))
		{						
			// An unknown name leaves the type unchanged. A number is a type that ccbCreateMaterial
			// made.
			if (strVal.equals("solid"))
				l.type = 0;
			else
			if (strVal.equals("lightmap"))
				l.type = 2;
			else
			if (strVal.equals("lightmap_add"))
				l.type = 3;
			else
			if (strVal.equals("lightmap_m2"))
				l.type = 4;
			else
			if (strVal.equals("lightmap_m4"))
				l.type = 5;
			else
			if (strVal.equals("reflection_2layer"))
				l.type = 11;
			else
			if (strVal.equals("trans_add"))
				l.type = 12;
			else
			if (strVal.equals("trans_alphach"))
				l.type = 13;
			else
			if (strVal.equals("trans_reflection_2layer"))
				l.type = 16;
			else
			if (obj instanceof Number)
				l.type = intVal;
		}	
		else
		if (PropertyName.equals("Texture1"))
		{						
			// A texture name that findTexture does not know leaves the current texture in place.
			if (strVal != null && TheTextureManager != null)
			{
				Texture tex = TheTextureManager.findTexture(strVal);
				if (tex != null)
					l.material = tex;
			}	
		}	
		else
		if (PropertyName.equals("Texture2"))
		{						
			if (strVal != null && TheTextureManager != null)
			{
				Texture tex = TheTextureManager.findTexture(strVal);
				if (tex != null)
					l.backMaterial = tex;
			}	
		}
		else
		if (PropertyName.equals("Lighting"))
		{						
			l.lit = intVal != 0;
		}
		else
		if (PropertyName.equals("Backfaceculling"))
		{						
			l.backfaceCulling = intVal != 0;
		}
	}

	/**
	 * Moves a node under a new parent, taking it out of its old parent's children first; nothing
	 * happens unless both references resolve and a scene is active.
	 */
	public void ccbSetSceneNodeParent(int n, int parentNode)
	{
		SceneNode sceneNode = getSceneNodeFromJSRef(n);
		if (sceneNode == null)
			return;
		
		SceneNode sceneNodeParent = getSceneNodeFromJSRef(parentNode);
		if (sceneNodeParent == null)
			return;
		
		if (CurrentlyActiveScene != null)
		{
			if (sceneNode.parent != null)
				sceneNode.parent.removeChild(sceneNode);

			sceneNodeParent.addChild(sceneNode);
		}
	}

	/**
	 * Moves the node directly, then resets its PhysicsAnimator, if it has one, after the move.
	 */
	public void ccbSetSceneNodePositionWithoutCollision(int n, float x, float y, float z)
	{
		SceneNode sceneNode = getSceneNodeFromJSRef(n);
		
		if (sceneNode != null)
		{
			sceneNode.position.x = x;
			sceneNode.position.y = y;
			sceneNode.position.z = z;
			
			PhysicsAnimator physAnim = (PhysicsAnimator)sceneNode.getComponent(PhysicsAnimator.class);
			if (physAnim != null)
				physAnim.reset();
		}
	}

	/**
	 * Sets one node property from one script value or three. All properties share x, y, z and
	 * intVal, derived once up front; Position, Rotation and Scale work on any node, while an
	 * overlay takes every other name through setSceneNodePropertyFromOverlay.
	 */
	public void ccbSetSceneNodeProperty(int nodeRef, String propertyName, Object val1, Object val2, Object val3)
	{				
		// get scene node

		SceneNode sceneNode = getSceneNodeFromJSRef(nodeRef);
		if (sceneNode == null)
			return;
		if (val1 == null)
			return;

		// get parameters: position, rotation, target, ...
		// either (val1) is a vector3d, or (val1, val2, val3)
		
		Double x = 0.0, y = 0.0, z = 0.0;

		Vector3 vec = getVectorFromJSObject(val1);
		
		int intVal = 0;
		// A lone number val1 also serves as a packed color. Script numbers arrive as Double, and
		// 0xAARRGGBB with alpha from 0x80 up is beyond an int.
		if (val1 instanceof Number)
		{
			// 0xFF336699 arrives as 4281558681; converting through long keeps its low 32 bits, so
			// intVal holds the bits 0xFF336699.
			intVal = (int)((Number)val1).longValue();
		}
				
		if (vec != null)
		{
			x = (double)vec.x;
			y = (double)vec.y;
			z = (double)vec.z;
		}
		else
		if (val1 != null && val2 != null && val3 != null)
		{
			x = 0.0;
			y = 0.0;
			z = 0.0;

			if (val1 != null && val1 instanceof Number)
			{
				x = ((Number)val1).doubleValue();
			}

			if (val2 != null && val2 instanceof Number)
			{
				y = ((Number)val2).doubleValue();
			}

			if (val3 != null && val3 instanceof Number)
			{
				z = ((Number)val3).doubleValue();
			}

			// Three numbers also form an opaque color from the floor of each: (255.9, 128, 0)
			// packs 255, 128, 0 with alpha 255. A missing argument arrives as the string
			// "undefined", so a lone number keeps its packed color.
			if (val2 instanceof Number)
				intVal = ColorUtils.argb(255, (int)Math.floor(x), (int)Math.floor(y), (int)Math.floor(z));
		}
		else
		{
			// Anything that is neither a vector nor three values gives (0, 0, 0), which only
			// matters for the vector properties.
			x = 0.0;
			y = 0.0;
			z = 0.0;
		}

		// cast the node to its specific types

		Camera camera = sceneNode instanceof Camera ? (Camera)sceneNode : null;
		AnimatedMeshNode animnode = sceneNode instanceof AnimatedMeshNode ? (AnimatedMeshNode)sceneNode : null;
		LightNode lightnode = sceneNode instanceof LightNode ? (LightNode)sceneNode : null;
		Overlay2D overlay = sceneNode instanceof Overlay2D ? (Overlay2D)sceneNode : null;

		// check common properties

		if (propertyName.equals("Visible"))
		{
			if (val1 instanceof Boolean)
				sceneNode.enabled = (Boolean)val1;
			else
			if (val1 instanceof Number)
				sceneNode.enabled = (((Number)val1).intValue() != 0);
		}
		else
		if (propertyName.equals("Position"))
		{
			sceneNode.position.x = (float)(double)x;
			sceneNode.position.y = (float)(double)y;
			sceneNode.position.z = (float)(double)z;
		}
		else
		if (propertyName.equals("Rotation"))
		{
			sceneNode.rotation.x = (float)(double)x;
			sceneNode.rotation.y = (float)(double)y;
			sceneNode.rotation.z = (float)(double)z;
		}
		else
		if (propertyName.equals("Scale"))
		{
			sceneNode.scale.x = (float)(double)x;
			sceneNode.scale.y = (float)(double)y;
			sceneNode.scale.z = (float)(double)z;
		}			

		// check overlay properties

		else
		if (overlay != null)
		{
			setSceneNodePropertyFromOverlay(overlay, propertyName, val1, intVal);
		}

		// check camera properties

		else
		if (propertyName.equals("Target"))
		{
			if (camera != null) 
				camera.lookAt(new Vector3((float)(double)x, (float)(double)y, (float)(double)z));
		}
		else
		if (propertyName.equals("UpVector"))
		{
			if (camera != null) 
				camera.up = new Vector3((float)(double)x, (float)(double)y, (float)(double)z);
		}
		else
		if (propertyName.equals("FieldOfView_Degrees"))
		{
			if (camera != null)
			{
				// Degrees are converted to radians: 45 becomes 0.7854.
				if (val1 instanceof Number)
					camera.setFov( ((Number)val1).floatValue() * 0.017453292f);
			}
		}
		else
		if (propertyName.equals("AspectRatio"))
		{
			if (camera != null)
			{
				if (val1 instanceof Number)
					camera.setAspect( ((Number)val1).floatValue() );
			}
		}

		// check animation

		else
		if (propertyName.equals("Animation"))
		{
			if (animnode != null && val1 instanceof String)
				setSceneNodeAnimation(animnode, (String)val1);
		}
		else
		if (propertyName.equals("Looping"))
		{
			if (animnode != null && val1 instanceof Boolean)
				animnode.looping = (Boolean)val1;
			else
			if (animnode != null && val1 instanceof Number)
				animnode.looping = ((Number)val1).intValue() != 0;
		}
		else
		if (propertyName.equals("FramesPerSecond"))
		{
			// Frames per second become frames per millisecond: 30 becomes 0.03.
			if (animnode != null && val1 instanceof Number)
				animnode.frameStep = ((Number)val1).floatValue() * 0.001f;
		}
		else
		if (propertyName.equals("AnimationBlending"))
		{						
			if (animnode != null && val1 instanceof Boolean) 
				animnode.interpolate = (Boolean)val1;
			else
			if (animnode != null && val1 instanceof Number)
				animnode.interpolate = ((Number)val1).intValue() != 0;
		}
		else
		if (propertyName.equals("BlendTimeMs"))
		{						
			if (animnode != null) 
				animnode.transitionTime = ((Number)val1).intValue();
		}

		// light

		else
		if (propertyName.equals("Radius"))
		{						
			if (lightnode != null && val1 instanceof Number) 
				lightnode.lightData.radius = ((Number)val1).floatValue();
		}
		else
		if (propertyName.equals("Color"))
		{						
			if (lightnode != null) 
				lightnode.lightData.color = ColorUtils.toComponents(intVal);
		}
		else
		if (propertyName.equals("Direction"))
		{						
			if (lightnode != null) 
			{
				// The direction is normalized, so (0, -2, 0) is stored as (0, -1, 0).
				lightnode.lightData.direction = new Vector3((float)(double)x, (float)(double)y, (float)(double)z);
				lightnode.lightData.direction.normalize();
			}
		}

		// other

		else
		if(propertyName.equals("BackgroundColor") && sceneNode == CurrentlyActiveScene.rootNode)
		{
			// Applies only when the node is the active scene's root; the same name on any other
			// node changes nothing.
			CurrentlyActiveScene.backgroundColor = intVal;  
		}
		else
		if (propertyName.equals("AmbientLight"))
		{
			// Ambient light goes to the root node's owner as components of the packed color.
			if (CurrentlyActiveScene.rootNode != null && CurrentlyActiveScene.rootNode.owner != null)
				CurrentlyActiveScene.rootNode.owner.setAmbientColor(ColorUtils.toComponents(intVal));
		}
		else
		if (propertyName.equals("Name"))
		{
			if (val1 instanceof String)
				sceneNode.nodeName = (String)val1;
		}
	}

	/**
	 * Sets the uniform on the program that draws now, so it is called from a material's callback.
	 */
	public void ccbSetShaderConstant(int materialID, String paraName, double p1, double p2, double p3, double p4)
	{
		// The uniform is looked up by name on each call; a name the program lacks gives location
		// -1, which OpenGL ES ignores.
		Shader s = ((GlRenderer)TheDisplayEngine.getRenderer()).getShader();
		if (s != null)
			GLES20.glUniform4f(GLES20.glGetUniformLocation(s.programId, paraName),
					(float)p1, (float)p2, (float)p3, (float)p4);
	}

	public void ccbStopSound(String soundName)
	{
		if (TheSoundManager != null)
		{
			Sound s = TheSoundManager.findSound(soundName);
			if (s != null)
			{
				TheSoundManager.stopSound(s);
			}
		}
	}

	/**
	 * Returns whatever the engine reports for the switch, passing false as its second argument.
	 */
	public boolean ccbSwitchToScene(String name)
	{
		return TheDisplayEngine.switchToScene(name, false);
	}

	public void ccbUpdatePhysicsGeometry() 
	{
		/** NYI **/
	}

	/**
	 * Writes the text to a file under the app's files folder.
	 */
	public void ccbWriteFileContent(String filepath, Object content)
	{
		// FileOutputStream replaces any existing content; the text is written as UTF-8 and a
		// failure is only printed.
		try
		{
			FileOutputStream out = new FileOutputStream(
					new File(CopperCubePlayerActivity.instance.getFilesDir(), filepath));
			out.write(content.toString().getBytes("UTF-8"));
			out.close();
		}
		catch (IOException e)
		{
			System.out.println("Could not write " + filepath + ": " + e);
		}
	}


	// reserved functions

	public void doCallbacksAfterRequestFinished(int requestID, String response)
	{
		removeRunningRequestWithId(requestID);
		executeFunctionWithIntAndStringParam("ccbDoHTTPRequestFinishImpl", requestID, response);
	}

	/**
	 * Evaluates script text in the shared scope, naming it for error messages with line numbering
	 * from 1. Script errors reach Java as RuntimeExceptions and are swallowed here, so callers
	 * never learn of a failure; the finally still exits the Context after the early return.
	 */
	public void executeCode(String Text, String Name)
	{
	    try
	    {    	
	    	Context ctx = Context.enter();
	    	ctx.setOptimizationLevel(-1);
	    	setContextClassShutter(ctx);
	    	ctx.evaluateString(JsScope, Text, Name, 1, null);
	    }
	    catch (RuntimeException ex)
	    {
	    	return;
	    }
	    finally
	    {
	    	Context.exit();
	    }
	}

	/**
	 * Calls a global script function with an int and a string. A missing name yields Rhino's
	 * NOT_FOUND marker, whose cast to Function throws and is swallowed like every other error
	 * here.
	 */
	public void executeFunctionWithIntAndStringParam(String functionName, int arg0, String arg1)
	{
		Context ctx;

		try
		{
			ctx = Context.enter();
	    	ctx.setOptimizationLevel(-1);
	    	setContextClassShutter(ctx);

			Object fobj = JsScope.get(functionName, JsScope);

			if (fobj != null)
			{
				Function f = (Function) fobj;
				if (f != null)
				{
					f.call(ctx, JsScope, JsScope, new Object[] { arg0, arg1 });
				}
			}		
		}
		catch(Exception e)
		{			
		}
		finally
		{
			Context.exit();
		}
	}

	/**
	 * Each call returns the next integer, starting at 0.
	 */
	public int getUniqueCounterID() 
	{ 
		nUniqueCounterID++; 
		return nUniqueCounterID; 
	}

	/**
	 * Creates the global scope once and stores this object in it as _ccbObj, the name every
	 * generated binding calls through; a second call returns early.
	 */
	public void initRhinoEngine()
	{
    	if(JsScope != null)
    		return;
    	
		Context ctx = Context.enter();

		ctx.setOptimizationLevel(-1);

		try
		{
	    	// global variables that scripting interface can access goes here
			
			JsScope = ctx.initStandardObjects();
						
			ScriptableObject.putProperty(JsScope, "_ccbObj", Context.javaToJS(this, JsScope));
			
			setContextClassShutter(ctx);
		}
	    catch(Exception e)
	    {
	 	   System.out.println("Error preparing javaScript:" + e);
	    }
	    finally
	    {
			Context.exit();
	    }
	}

	/**
	 * True while any script frame function is registered.
	 */
	public boolean needsRedraw()
	{
		return FrameEventFunctionsRegistered != 0;
	}

	public void print(String string)
	{	
		System.out.println(string);
	}

	/**
	 * Returns the index a script uses with ccbInvokeAction. The same list object, compared by
	 * identity, always gets its first index: registering A, then B, then A again gives 0, 1 and 0.
	 */
	public int registerExtensionScriptActionHandler(ActionList actions)
	{
		// search for this action-list registered before.

		int idx;

		for (idx=0; idx<StoredExtensionScriptActionHandlers.size(); ++idx)
		{
			if (StoredExtensionScriptActionHandlers.get(idx) == actions)
				return idx;
		}


		// if not found, add at end

		StoredExtensionScriptActionHandlers.add(actions);
		return StoredExtensionScriptActionHandlers.size()-1;
	}

	/**
	 * The draw calls work only while IsInDrawCallback is set, and TheRenderer is set only around
	 * the script call, so drawing from any other script time does nothing. The script is not
	 * entered when no frame function is registered.
	 */
	public void runDrawCallbacks(Renderer r)
	{
		IsInDrawCallback = true;

		if (FrameEventFunctionsRegistered != 0)
		{
			TheRenderer = r;
			executeCode("ccbInternalCallFrameEventFunctions();", "drawCallback");
			TheRenderer = null;
		}

		IsInDrawCallback = false;
	}
	
	/**
	 * Node references resolve against this scene from now on; nodes of the previous scene become
	 * unreachable to scripts.
	 */
	public void setActiveScene(SceneContext sceneContext)
	{
		CurrentlyActiveScene = sceneContext;
	}

	public void setCurrentlyRunningExtensionScriptAnimator(ScriptAnimator a) 
	{ 
		CurrentlyRunningExtensionScriptAnimator = a; 
	}

	public void setDisplayEngine(GameDisplayEngine TheEngine)
	{
		TheDisplayEngine = TheEngine;
	}

	public void setSoundManager(SoundManager TheSoundMgr)
	{
		TheSoundManager = TheSoundMgr;
	}

	public void setTextureManager(ResourceManager TheTextureMgr)
	{
		TheTextureManager = TheTextureMgr;
	}

	public void system(String parameter)
	{
		/** NYI **/
	}
}
