/*
 * Loads the scene container asset into memory and builds scenes, settings and resources from it.
 * readHeader reads the whole asset into data, fills Settings and a new TrackList, can register
 * textures and sounds and run the container's scripts, and records where each scene starts.
 * readScene then opens a stream at a scene's offset and walks it depth first through readChildren,
 * readNode, readNodeData, readComponent and readActions. Each value is read in a fixed order with
 * no tags, so that order must match the container byte for byte. readHeader has to run before
 * readScene, because readScene reads data and sceneOffsets. Skinned meshes are shared between
 * nodes through the MeshCache.
 */
package com.zenrotec.coppercubeplayer;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the scene container Settings.defaultFile from the assets. Its layout is in README.md:
 * a header with the settings, the resource tables and the offset of each scene, then the scenes
 * and the resources' bytes.
 */
public final class Initializer
{
	private ResourceManager resources;
	private SoundManager sounds;
	private GameDisplayEngine engine;
	private MeshCache meshes;

	/**
	 * The whole container. readHeader replaces it and at reads from it, so each scene is read from
	 * memory without opening the asset again.
	 */
	private byte[] data;
	private int sceneCount;
	/**
	 * Byte position in data where each scene's record starts, indexed by scene number.
	 */
	private int[] sceneOffsets;
	/**
	 * Made again by each readHeader, so load returns a list holding only the scenes that call
	 * read.
	 */
	private TrackList list;

	public Initializer(ResourceManager _resources, SoundManager _sounds,
			GameDisplayEngine _engine, MeshCache _meshes)
	{
		resources = _resources;
		sounds = _sounds;
		engine = _engine;
		meshes = _meshes;
	}

	/**
	 * Fills Settings from the container's header; no scene is read.
	 */
	public final void initialize(Activity activity)
	{
		try
		{
			// False: only the settings are needed here, so no texture or sound is registered and
			// no container script runs.
			readHeader(activity, false);
		}
		catch (IOException e)
		{
			System.out.println("Could not read " + Settings.defaultFile + ": " + e);
		}
	}

	/**
	 * Registers the textures, sounds and scripts, then reads every scene. Null when the container
	 * can't be read.
	 */
	public final TrackList load(Activity activity)
	{
		// Progress is shown only when the activity is the player; any other activity loads without
		// messages.
		CopperCubePlayerActivity player = (activity instanceof CopperCubePlayerActivity) ?
				(CopperCubePlayerActivity) activity : null;
		try
		{
			// True: the textures and sounds are registered and the container's scripts run before
			// any scene is read, so the scenes can refer to them.
			readHeader(activity, true);
			for (int i = 0; i < sceneCount; i++)
			{
				if (player != null)
					player.setLoadingMessage("" + ((i + 1) * 100 / sceneCount) + "%");
				list.entries.add(readScene(i));
			}
			if (player != null) player.dismissLoadingDialog();
			return list;
		}
		catch (OutOfMemoryError e)
		{
			// Drops the container's bytes so that their memory can be reclaimed. The method then
			// falls through and returns null.
			data = null;
			if (player != null) player.showLoadingDialog();
		}
		catch (IOException e)
		{
			System.out.println("Could not load " + Settings.defaultFile + ": " + e);
		}
		return null;
	}

	/**
	 * Reads scene index alone; null when it isn't there.
	 */
	public final SceneContext loadAt(Activity activity, int index)
	{
		try
		{
			// Reads the asset and header again, but registers nothing. The scene's own texture and
			// sound references still go through resources.addTexture and sounds.addSound as they
			// are read.
			readHeader(activity, false);
			// An index outside 0 to sceneCount - 1 gives null rather than an array index failure.
			if ((index < 0) || (index >= sceneCount)) return null;
			return readScene(index);
		}
		catch (IOException e)
		{
			System.out.println("Could not load scene " + index + ": " + e);
		}
		return null;
	}

	private DataInputStream at(int offset)
	{
		// The stream covers data from offset to the end. Reading past the end throws an
		// EOFException, which the callers catch as an IOException.
		return new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
	}

	private void readHeader(Activity activity, boolean registerResources) throws IOException
	{
		InputStream is = activity.getAssets().open(Settings.defaultFile);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Copies the asset in 8 KB blocks until read reports no more bytes, so the container can
		// have any size.
		for (int n; (n = is.read(buf)) > 0; ) bytes.write(buf, 0, n);
		is.close();
		data = bytes.toByteArray();

		DataInputStream in = at(0);
		// Header order: three flags, the loading text, the title, the start index and the render
		// mode, then the texture, sound and script tables and the scene offsets.
		Settings.windowed = in.readBoolean();
		Settings.vsync = in.readBoolean();
		Settings.profiling = in.readBoolean();
		Settings.loadingText = in.readUTF();
		Settings.title = in.readUTF();
		list = new TrackList();
		list.startIndex = in.readInt();
		list.renderMode = in.readInt();

		// Each texture entry is a name plus the offset and size of its image bytes within the same
		// asset. GlRenderer.load later skips to that offset and decodes that many bytes.
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			String name = in.readUTF();
			int offset = in.readInt();
			int size = in.readInt();
			if (registerResources && (resources != null))
			{
				Texture t = resources.addTexture(name);
				t.offset = offset;
				t.size = size;
			}
		}
		count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			String name = in.readUTF();
			int offset = in.readInt();
			int size = in.readInt();
			if (registerResources && (sounds != null))
			{
				// Unlike textures, which load when first drawn, each sound is loaded as soon as it
				// is registered.
				Sound s = sounds.addSound(name);
				s.offset = offset;
				s.size = size;
				sounds.loadSound(s);
			}
		}
		count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			// The text is always read, even when it is not run, so that the stream stays at the
			// start of the next entry.
			String code = readText(in);
			if (registerResources)
				ScriptingInterface.getScriptingInterface().executeCode(code, "container" + i);
		}
		sceneCount = in.readInt();
		sceneOffsets = new int[sceneCount];
		for (int i = 0; i < sceneCount; i++)
			sceneOffsets[i] = in.readInt();
	}

	/**
	 * UTF-8 text of any length: its byte count, then the bytes.
	 */
	private static String readText(DataInputStream in) throws IOException
	{
		// A 4-byte length comes first, so the text is not held to the 65535-byte limit of
		// readUTF's 2-byte length.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	private static Vector3 readVector(DataInputStream in) throws IOException
	{
		return new Vector3(in.readFloat(), in.readFloat(), in.readFloat());
	}

	private SceneContext readScene(int index) throws IOException
	{
		DataInputStream in = at(sceneOffsets[index]);
		// Components read the clock when they are made; it is ticked so that they start now.
		Clock.markTick();
		SceneContext scene;
		// Scene kind 1 makes a TextureLayer and kind 2 a MinMaxVertex followed by a camera
		// position and target. Any other kind makes a plain SceneContext with no extra data.
		int kind = in.readInt();
		if (kind == 1)
			scene = new TextureLayer();
		else if (kind == 2)
		{
			MinMaxVertex m = new MinMaxVertex();
			m.cameraPosition = readVector(in);
			m.cameraTarget = readVector(in);
			scene = m;
		}
		else
			scene = new SceneContext();
		scene.name = in.readUTF();
		scene.backgroundColor = in.readInt();
		// The ambient colour, fog and gravity are kept on the scene's render queue, and every node
		// read below gets that queue as its owner.
		SceneManager q = scene.renderQueue;
		q.setAmbientColor(ColorUtils.toComponents(in.readInt()));
		q.fogEnabled = in.readBoolean();
		q.fogDensity = in.readFloat();
		q.fogColor = in.readInt();
		q.gravity = in.readFloat();
		// The scene's top-level nodes become children of its root node.
		readChildren(in, scene.rootNode, q);
		// Searches by name (SceneManager.findNode) start at the root.
		scene.rootNode.nodeName = "";
		// Runs after the whole tree is built, so each node's world transform is known before the
		// first frame.
		place(scene.rootNode);
		return scene;
	}

	/**
	 * A count, then that many nodes, each with its own children.
	 */
	private void readChildren(DataInputStream in, SceneNode parent, SceneManager q) throws IOException
	{
		// Nodes are stored depth first: each node's whole subtree comes before its next sibling.
		int count = in.readInt();
		for (int i = 0; i < count; i++)
			parent.addChild(readNode(in, q));
	}

	/**
	 * A node: its kind, the common data, the kind's own data, its components, its children.
	 */
	private SceneNode readNode(DataInputStream in, SceneManager q) throws IOException
	{
		int kind = in.readInt();
		SceneNode n;
		// The kind picks the node class. Unlisted kinds make a plain SceneNode, which readNodeData
		// matches to none of its branches, so such a node has only the common data.
		switch (kind)
		{
			case 1:
				n = new CameraNode();
				break;
			case 2:
				n = new LightNode();
				break;
			case 3:
				n = new MeshNode();
				break;
			case 4:
				n = new SkyNode();
				break;
			case 5:
				n = new WaterSceneNode();
				break;
			case 6:
				n = new TerrainNode();
				break;
			case 7:
				n = new BillboardNode();
				break;
			case 8:
				n = new AnimatedMeshNode();
				break;
			case 9:
				n = new MaterialNode();
				break;
			case 10:
				n = new Overlay2D(engine);
				break;
			case 11:
				n = new MobileInputOverlay(engine, q);
				break;
			case 12:
				n = new ParticleSystemNode();
				break;
			case 13:
				n = new PathNode();
				break;
			case 14:
				n = new SoundElement(sounds);
				break;
			case 15:
				n = new SpriteNode(engine, engine);
				break;
			default:
				n = new SceneNode();
		}
		// The common data, read for every kind, comes before the kind's own data.
		n.owner = q;
		n.nodeName = in.readUTF();
		n.nodeId = in.readInt();
		n.enabled = in.readBoolean();
		n.position = readVector(in);
		n.rotation = readVector(in);
		n.scale = readVector(in);
		n.sortIndex = in.readInt();
		// Order in the stream: kind data, components, then children. onAdded runs only after all
		// three are attached, but before the caller adds this node to its parent.
		readNodeData(in, n, q);
		int count = in.readInt();
		for (int i = 0; i < count; i++)
			n.addComponent(readComponent(in, n, q));
		readChildren(in, n, q);
		n.onAdded();
		return n;
	}

	/**
	 * The data of the node's kind.
	 */
	private void readNodeData(DataInputStream in, SceneNode n, SceneManager q) throws IOException
	{
		// The branches are tested in order, and the first class that matches decides which fields
		// are read.
		if (n instanceof CameraNode)
		{
			CameraNode c = (CameraNode) n;
			c.target = readVector(in);
			c.up = readVector(in);
			c.fov = in.readFloat();
			c.nearPlane = in.readFloat();
			c.farPlane = in.readFloat();
			c.aspect = in.readFloat();
			c.fixedUp = in.readBoolean();
			// Runs after every camera field has been read, because the projection depends on fov,
			// the planes and aspect together.
			c.updateProjection();
		}
		else if (n instanceof LightNode)
		{
			LightNode l = (LightNode) n;
			l.transform = readBox(in);
			l.lightData.enabled = in.readBoolean();
			l.lightData.color = ColorUtils.toComponents(in.readInt());
			l.lightData.direction = readVector(in);
			l.lightData.radius = in.readFloat();
		}
		else if (n instanceof MeshNode)
		{
			MeshNode m = (MeshNode) n;
			m.transform = readBox(in);
			m.lit = in.readBoolean();
			m.meshBuffers = readMesh(in);
			// The water fields follow the mesh data and are read only for a node that has already
			// matched MeshNode.
			if (n instanceof WaterSceneNode)
			{
				WaterSceneNode w = (WaterSceneNode) n;
				w.waterColor = in.readInt();
				w.underwaterColor = in.readInt();
				w.underwaterOverlay = in.readBoolean();
				w.waveMovement = new Vector2(in.readFloat(), in.readFloat());
				w.waveLength = in.readFloat();
				w.waveHeight = in.readFloat();
				w.textureSizeLevel = in.readInt();
				w.showPreview = in.readBoolean();
			}
		}
		else if (n instanceof TerrainNode)
			((TerrainNode) n).mesh = readBox(in);
		else if (n instanceof BillboardNode)
		{
			BillboardNode b = (BillboardNode) n;
			b.transform = readBox(in);
			b.width = in.readFloat();
			b.height = in.readFloat();
			b.bottomAligned = in.readBoolean();
			// A billboard has one material, kept in slot 0.
			readMaterial(in, b.getMaterial(0));
		}
		else if (n instanceof AnimatedMeshNode)
		{
			AnimatedMeshNode a = (AnimatedMeshNode) n;
			// This may be a mesh that the cache already holds and that other nodes share.
			SkeletalAnimator mesh = readSkinnedMesh(in);
			a.setMesh(mesh);
			a.setRange(in.readInt(), in.readInt());
			a.looping = in.readBoolean();
			a.frameStep = in.readFloat();
			a.interpolate = in.readBoolean();
			a.transitionTime = in.readInt();
			// One material per mesh of the skinned mesh. The count is not stored but taken from
			// the mesh, so a cached mesh must have as many meshes as the container records here.
			for (int i = 0; i < mesh.meshes.length; i++)
			{
				RenderState r = new RenderState();
				readMaterial(in, r);
				a.materials.add(r);
			}
			// Each link pairs a node id with a joint index.
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				MaterialBinding b = new MaterialBinding();
				b.nodeId = in.readInt();
				b.jointIndex = in.readInt();
				a.meshLinks.add(b);
			}
		}
		else if (n instanceof MaterialNode)
			((MaterialNode) n).transform = readBox(in);
		else if (n instanceof Overlay2D)
			readOverlay(in, (Overlay2D) n);
		else if (n instanceof ParticleSystemNode)
			readParticles(in, (ParticleSystemNode) n);
		else if (n instanceof PathNode)
		{
			PathNode p = (PathNode) n;
			p.mesh = readBox(in);
			p.tension = in.readFloat();
			p.looping = in.readBoolean();
			int count = in.readInt();
			for (int i = 0; i < count; i++)
				p.points.add(readVector(in));
		}
		else if (n instanceof SoundElement)
		{
			SoundElement s = (SoundElement) n;
			s.boundingBox = readBox(in);
			// The sound is looked up or registered by name through the SoundManager.
			s.sound = sounds.addSound(in.readUTF());
			s.volume = in.readFloat();
			s.minDistance = in.readFloat();
			s.maxDistance = in.readFloat();
			s.playMode = in.readInt();
			s.minDelay = in.readInt();
			s.maxDelay = in.readInt();
			s.disabled = in.readBoolean();
		}
		else if (n instanceof SpriteNode)
		{
			SpriteNode s = (SpriteNode) n;
			s.transform = readBox(in);
			s.frameWidth = in.readInt();
			s.frameHeight = in.readInt();
			s.settings = new ResourceEntry();
			// Only a texture is read for a sprite's settings. The frame size is in frameWidth and
			// frameHeight.
			s.settings.owner = readTexture(in);
		}
	}

	private static BoundingBox readBox(DataInputStream in) throws IOException
	{
		BoundingBox b = new BoundingBox();
		b.min = readVector(in);
		b.max = readVector(in);
		return b;
	}

	/**
	 * A texture by name, through the ResourceManager; "" for none.
	 */
	private Texture readTexture(DataInputStream in) throws IOException
	{
		// Every texture reference in a scene is stored as a name and resolved through the
		// ResourceManager.
		return resources.addTexture(in.readUTF());
	}

	/**
	 * A material: its type, texture 1 and 2, and the flags that scripts call Lighting and
	 * Backfaceculling.
	 */
	private void readMaterial(DataInputStream in, RenderState r) throws IOException
	{
		// The type is the RenderState type that GlRenderer.setMaterial uses to choose blending and
		// shading.
		r.type = in.readInt();
		r.material = readTexture(in);
		r.backMaterial = readTexture(in);
		r.lit = in.readBoolean();
		r.backfaceCulling = in.readBoolean();
	}

	/**
	 * A mesh buffer: its material, vertices and triangle indices; its bounds come from the
	 * vertices.
	 */
	private MeshBuffer readBuffer(DataInputStream in) throws IOException
	{
		MeshBuffer b = new MeshBuffer();
		readMaterial(in, b.material);
		// Each vertex is a position, a normal, an ARGB colour int and two texture coordinate
		// pairs, in that order.
		b.vertices = new Vertex[in.readInt()];
		for (int i = 0; i < b.vertices.length; i++)
		{
			Vertex v = new Vertex();
			v.position = readVector(in);
			v.normal = readVector(in);
			v.color = in.readInt();
			v.texCoord = new Vector2(in.readFloat(), in.readFloat());
			v.texCoord2 = new Vector2(in.readFloat(), in.readFloat());
			b.vertices[i] = v;
		}
		b.indices = new int[in.readInt()];
		// Indices are stored as unsigned 16-bit values, 0 to 65535, which matches the
		// GL_UNSIGNED_SHORT indices GlRenderer draws with.
		for (int i = 0; i < b.indices.length; i++)
			b.indices[i] = in.readUnsignedShort();
		b.bounds = new BoundingBox();
		b.updateVertices();
		return b;
	}

	/**
	 * A mesh: its bounds, then its buffers.
	 */
	private Mesh readMesh(DataInputStream in) throws IOException
	{
		Mesh m = new Mesh();
		m.bounds = readBox(in);
		int count = in.readInt();
		for (int i = 0; i < count; i++)
			m.buffers.add(readBuffer(in));
		return m;
	}

	/**
	 * A skinned mesh: its name and its record's byte size, then the record, which is read only
	 * when the MeshCache doesn't hold the name yet.
	 */
	private SkeletalAnimator readSkinnedMesh(DataInputStream in) throws IOException
	{
		String name = in.readUTF();
		// The byte count of the record that follows. A cached mesh skips exactly that many bytes,
		// so the size must cover everything from timeOffset to the last clip.
		int size = in.readInt();
		SkeletalAnimator s = (SkeletalAnimator) meshes.findMesh(name);
		if (s != null)
		{
			in.skipBytes(size);
			return s;
		}
		s = new SkeletalAnimator();
		s.name = name;
		s.timeOffset = in.readFloat();
		int count = in.readInt();
		for (int i = 0; i < count; i++)
			s.addMesh(readBuffer(in));
		count = in.readInt();
		// Every joint is made before any is read, so a joint can list as its child a joint whose
		// index comes later.
		for (int i = 0; i < count; i++)
			s.nodes.add(new AnimationNode());
		for (int i = 0; i < count; i++)
			readJoint(in, s, (AnimationNode) s.nodes.get(i));
		count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			// Each clip is a name followed by three floats.
			NamedVector clip = new NamedVector();
			clip.name = in.readUTF();
			clip.x = in.readFloat();
			clip.y = in.readFloat();
			clip.z = in.readFloat();
			s.clips.add(clip);
		}
		s.finalize();
		// Later nodes naming the same mesh get this instance from the cache and skip their copy of
		// the record.
		meshes.addMesh(s);
		return s;
	}

	/**
	 * A joint: name, rest transform, children and mesh buffers by index, its keys, its weights.
	 */
	private void readJoint(DataInputStream in, SkeletalAnimator s, AnimationNode j) throws IOException
	{
		j.name = in.readUTF();
		// The rest transform is 16 floats, set by element index 0 to 15.
		for (int i = 0; i < 16; i++)
			j.restTransform.setElement(i, in.readFloat());
		int count = in.readInt();
		// Children are indices into s.nodes, which readSkinnedMesh has already filled.
		for (int i = 0; i < count; i++)
			j.children.add(s.nodes.get(in.readInt()));
		count = in.readInt();
		for (int i = 0; i < count; i++)
			j.meshIndices.add(in.readInt());
		count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			PositionKey k = new PositionKey();
			k.time = in.readFloat();
			k.value = readVector(in);
			j.positionKeys.add(k);
		}
		count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			RotationKey k = new RotationKey();
			k.time = in.readFloat();
			k.rotation = new Quaternion();
			k.rotation.x = in.readFloat();
			k.rotation.y = in.readFloat();
			k.rotation.z = in.readFloat();
			k.rotation.w = in.readFloat();
			j.rotationKeys.add(k);
		}
		count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			ScaleKey k = new ScaleKey();
			k.time = in.readFloat();
			k.scale = readVector(in);
			j.scaleKeys.add(k);
		}
		count = in.readInt();
		// The weights array is made only when there is at least one weight, so a joint with none
		// keeps whatever weights it had.
		if (count > 0)
			j.weights = new VertexWeight[count];
		for (int i = 0; i < count; i++)
		{
			VertexWeight w = new VertexWeight();
			w.bufferIndex = in.readInt();
			w.vertexIndex = in.readInt();
			w.weight = in.readFloat();
			j.weights[i] = w;
		}
	}

	private void readOverlay(DataInputStream in, Overlay2D o) throws IOException
	{
		// The bounds, background, highlight, images and text settings follow in this fixed order.
		o.useAbsoluteBounds = in.readBoolean();
		o.absoluteX = in.readInt();
		o.absoluteY = in.readInt();
		o.absoluteWidth = in.readInt();
		o.absoluteHeight = in.readInt();
		o.relativeX = in.readFloat();
		o.relativeY = in.readFloat();
		o.relativeWidth = in.readFloat();
		o.relativeHeight = in.readFloat();
		o.hasBackground = in.readBoolean();
		o.backgroundColor = in.readInt();
		o.hasHighlight = in.readBoolean();
		o.highlightColor = in.readInt();
		o.trackPointer = in.readBoolean();
		o.texture = readTexture(in);
		o.pressedTexture = readTexture(in);
		o.usePressedImage = in.readBoolean();
		o.keepAspect = in.readBoolean();
		o.hasText = in.readBoolean();
		o.text = in.readUTF();
		o.fontSpec = in.readUTF();
		o.textMode = in.readInt();
		o.textColor = in.readInt();
		o.hoverTextColor = in.readInt();
		// A mobile input overlay's own data follows the common overlay data.
		if (o instanceof MobileInputOverlay)
		{
			MobileInputOverlay m = (MobileInputOverlay) o;
			m.mode = in.readInt();
			m.buttonIndex = in.readInt();
			m.cursorTexture = readTexture(in);
		}
	}

	private void readParticles(DataInputStream in, ParticleSystemNode p) throws IOException
	{
		// The material comes last and goes into slot 0.
		p.direction = readVector(in);
		p.emitBox = readVector(in);
		p.minEmitRate = in.readInt();
		p.maxEmitRate = in.readInt();
		p.maxParticles = in.readInt();
		p.spread = in.readInt();
		p.minLifetime = in.readInt();
		p.maxLifetime = in.readInt();
		p.minColor = in.readInt();
		p.maxColor = in.readInt();
		p.minWidth = in.readFloat();
		p.minHeight = in.readFloat();
		p.maxWidth = in.readFloat();
		p.maxHeight = in.readFloat();
		p.fadeOut = in.readBoolean();
		p.fadeOutTime = in.readInt();
		p.fadeOutColor = in.readInt();
		p.attract = in.readBoolean();
		p.attractTime = in.readInt();
		p.attractor = readVector(in);
		p.growing = in.readBoolean();
		p.growthWidth = in.readFloat();
		p.growthHeight = in.readFloat();
		readMaterial(in, p.getMaterial(0));
	}

	/**
	 * A component: its kind, then its data.
	 */
	private InputHandler readComponent(DataInputStream in, SceneNode n, SceneManager q) throws IOException
	{
		// The kind picks the component class and the fields read after it. An unlisted kind reads
		// no data and gives null.
		int kind = in.readInt();
		switch (kind)
		{
			case 0:
			{
				RotateAnimator c = new RotateAnimator();
				c.startRotation = readVector(in);
				return c;
			}
			case 1:
			{
				// The circle lies across the axis in offsetVector; axisX and axisY span it.
				OrbitAnimator c = new OrbitAnimator();
				c.pivot = readVector(in);
				c.radius = in.readFloat();
				c.speed = in.readFloat();
				c.offsetVector = readVector(in);
				Vector3 axis = c.offsetVector.copy();
				axis.normalize();
				// The helper vector is picked well away from the axis so that the cross product is
				// never near zero. An offset of (0, 0, 5) has |x| = 0 below 0.9 and takes (1, 0,
				// 0), while an offset along x, such as (2, 0, 0), takes (0, 1, 0).
				c.axisY = axis.cross((Math.abs(axis.x) < 0.9f) ?
						new Vector3(1, 0, 0) : new Vector3(0, 1, 0));
				c.axisY.normalize();
				c.axisX = c.axisY.cross(axis);
				return c;
			}
			case 2:
			{
				PositionAnimator c = new PositionAnimator();
				c.startPosition = readVector(in);
				c.endPosition = readVector(in);
				c.cycleLength = in.readInt();
				c.loop = in.readBoolean();
				c.moveCameraTarget = in.readBoolean();
				c.removeNodeAtEnd = in.readBoolean();
				c.removeAtEnd = in.readBoolean();
				c.eventDelay = in.readInt();
				c.eventHandler = readActions(in, q);
				// Runs after the start, end and cycle length have been read, since the step is
				// worked out from them.
				c.calculateStep();
				return c;
			}
			case 3:
			{
				SplineAnimator c = new SplineAnimator(q);
				c.targetName = in.readUTF();
				c.durationMs = in.readInt();
				c.delay = in.readInt();
				c.loop = in.readBoolean();
				c.alignToPath = in.readBoolean();
				c.rotationOffset = readVector(in);
				c.loopMode = in.readInt();
				c.cameraName = in.readUTF();
				c.eventHandler = readActions(in, q);
				return c;
			}
			case 4:
			{
				TextureCycler c = new TextureCycler();
				c.textures = new ArrayList();
				for (int i = in.readInt(); i > 0; i--)
					c.textures.add(readTexture(in));
				c.frameInterval = in.readInt();
				c.loop = in.readBoolean();
				c.mode = in.readInt();
				c.slot = in.readInt();
				return c;
			}
			case 5:
			{
				// This kind, and kind 6, cast the node to Camera, so a node of any other class
				// fails with a ClassCastException.
				FirstPersonController c = new FirstPersonController((Camera) n, engine);
				c.moveSpeed = in.readFloat();
				c.jumpImpulse = in.readFloat();
				c.flying = in.readBoolean();
				c.smoothFrames = in.readInt();
				c.yawSensitivity = in.readFloat();
				c.maxYaw = in.readFloat();
				return c;
			}
			case 6:
			{
				MouseLookController c = new MouseLookController((Camera) n, engine);
				c.lookSensitivity = in.readFloat();
				c.stopDistance = in.readFloat();
				c.lockHeight = in.readBoolean();
				c.smoothing = in.readBoolean();
				c.damping = in.readFloat();
				c.autoZoom = in.readBoolean();
				c.minFov = in.readFloat();
				c.maxFov = in.readFloat();
				c.zoomSpeed = in.readFloat();
				return c;
			}
			case 7:
			{
				FollowTargetController c = new FollowTargetController();
				c.targetId = in.readInt();
				c.followSpeed = in.readFloat();
				c.heightOffset = in.readFloat();
				c.rotationOffset = readVector(in);
				c.mode = in.readInt();
				c.avoidWalls = in.readBoolean();
				return c;
			}
			case 8:
			{
				KeyboardMover c = new KeyboardMover(q);
				c.walkSpeed = in.readFloat();
				c.runSpeed = in.readFloat();
				c.turnSpeed = in.readFloat();
				c.jumpForce = in.readFloat();
				c.useCooldown = in.readBoolean();
				c.momentum = in.readBoolean();
				c.accelerate = in.readFloat();
				c.decelerate = in.readFloat();
				c.viewOffset = readVector(in);
				c.idleAnimation = in.readUTF();
				c.walkAnimation = in.readUTF();
				c.jumpAnimation = in.readUTF();
				c.runAnimation = in.readUTF();
				c.requireOwner = in.readBoolean();
				return c;
			}
			case 9:
			{
				PhysicsAnimator c = new PhysicsAnimator();
				c.radius = readVector(in);
				c.anchorOffset = readVector(in);
				c.useGravity = in.readBoolean();
				c.clampRotation = in.readBoolean();
				c.customStepTime = in.readBoolean();
				c.stepTime = in.readFloat();
				return c;
			}
			case 10:
			{
				EnemyAi c = new EnemyAi(q);
				c.mode = in.readInt();
				c.moveSpeed = in.readFloat();
				c.turnSpeed = in.readInt();
				c.flatMovement = in.readBoolean();
				c.searchRadius = in.readFloat();
				c.searchTag = in.readUTF();
				c.targetTag = in.readUTF();
				c.wanderRange = in.readInt();
				c.idleDelay = in.readInt();
				c.targetId = in.readInt();
				c.health = in.readInt();
				c.offset = readVector(in);
				c.idleAnimation = in.readUTF();
				c.walkAnimation = in.readUTF();
				c.attackAnimation = in.readUTF();
				c.deathAnimation = in.readUTF();
				c.attackHandler = readActions(in, q);
				c.spotHandler = readActions(in, q);
				c.hitHandler = readActions(in, q);
				c.deathHandler = readActions(in, q);
				return c;
			}
			case 11:
			{
				PickBehavior c = new PickBehavior(q, engine);
				c.useBoundingBox = in.readBoolean();
				c.precise = in.readBoolean();
				c.onHit = readActions(in, q);
				return c;
			}
			case 12:
			{
				SensorTrigger c = new SensorTrigger(q, engine);
				c.useBoundingBox = in.readBoolean();
				c.precise = in.readBoolean();
				c.enterAction = readActions(in, q);
				c.exitAction = readActions(in, q);
				return c;
			}
			case 13:
			{
				KeyTrigger c = new KeyTrigger(q);
				c.keyCode = in.readInt();
				c.keyState = in.readInt();
				c.action = readActions(in, q);
				return c;
			}
			case 14:
			{
				ProximityTrigger c = new ProximityTrigger(q);
				c.targetMode = in.readInt();
				c.objectIndex = in.readInt();
				c.testType = in.readInt();
				c.distance = in.readFloat();
				c.bounds = readVector(in);
				c.mode = in.readInt();
				c.action = readActions(in, q);
				return c;
			}
			case 15:
			{
				TimerTrigger c = new TimerTrigger(q);
				c.interval = in.readInt();
				c.action = readActions(in, q);
				return c;
			}
			case 16:
			{
				OneShotTrigger c = new OneShotTrigger(q);
				c.action = readActions(in, q);
				return c;
			}
			case 17:
			{
				ScriptAnimator c = new ScriptAnimator(q);
				c.scriptClass = in.readUTF();
				readProperties(in, c.behaviors, q);
				return c;
			}
			default:
				return null;
		}
	}

	/**
	 * Works out the world transforms of n's subtree, which the components of the first frame
	 * read before the frame works them out.
	 */
	private static void place(SceneNode n)
	{
		// A parent is updated before its children, so each child is placed after its parent's
		// transform is set.
		n.updateWorldTransform();
		for (int i = 0; i < n.children.size(); i++)
			place((SceneNode) n.children.get(i));
	}

	/**
	 * An action list: a count, then each action's kind and data.
	 */
	private ActionList readActions(DataInputStream in, SceneManager q) throws IOException
	{
		ActionList list = new ActionList(q);
		// An empty list still gets an ActionList, so a handler field is never null after this.
		for (int i = in.readInt(); i > 0; i--)
			list.addAction(readAction(in, q));
		return list;
	}

	/**
	 * An action: its kind, then its data. Node references are ids, -1 for none.
	 */
	private Behavior readAction(DataInputStream in, SceneManager q) throws IOException
	{
		// Nested action lists, such as the clone, condition and end actions, call readActions
		// again, so an action can hold actions to any depth.
		int kind = in.readInt();
		switch (kind)
		{
			case 0:
				// This kind, and kind 7, have no data after the kind.
				return new ActivateAction(engine);
			case 1:
			{
				CloneNodeAction a = new CloneNodeAction();
				a.nodeId = in.readInt();
				a.useTargetNode = in.readBoolean();
				a.onCloneActions = readActions(in, q);
				return a;
			}
			case 2:
			{
				ConditionalAction a = new ConditionalAction();
				a.variableName = in.readUTF();
				a.compareOperator = in.readInt();
				a.compareToVariable = in.readInt();
				a.compareValue = in.readUTF();
				a.trueActions = readActions(in, q);
				a.falseActions = readActions(in, q);
				return a;
			}
			case 3:
			{
				JavaScriptAction a = new JavaScriptAction();
				// Script code uses readText, so it is not held to readUTF's 65535-byte limit.
				a.code = readText(in);
				return a;
			}
			case 4:
			{
				MaterialOverride a = new MaterialOverride();
				a.sourceIndex = in.readInt();
				a.targetIsSelf = in.readBoolean();
				a.mode = in.readInt();
				a.slotIndex = in.readInt();
				a.material = readTexture(in);
				return a;
			}
			case 5:
			{
				ModifyNodeAction a = new ModifyNodeAction();
				a.targetIndex = in.readInt();
				a.useSelf = in.readBoolean();
				a.mode = in.readInt();
				a.value = readVector(in);
				return a;
			}
			case 6:
			{
				OpenUrlAction a = new OpenUrlAction();
				a.url = in.readUTF();
				return a;
			}
			case 7:
				return new PauseAction(sounds);
			case 8:
			{
				PersistVariableAction a = new PersistVariableAction();
				a.load = in.readBoolean();
				a.variableName = in.readUTF();
				return a;
			}
			case 9:
			{
				PlaceObjectAction a = new PlaceObjectAction();
				a.mode = in.readInt();
				a.damage = in.readInt();
				a.projectileIndex = in.readInt();
				a.speed = in.readFloat();
				a.distance = in.readFloat();
				a.anchorIndex = in.readInt();
				a.aimWithCamera = in.readBoolean();
				a.rotationOffset = readVector(in);
				a.offset = readVector(in);
				a.endActions = readActions(in, q);
				return a;
			}
			case 10:
			{
				PlaySoundAction a = new PlaySoundAction(sounds);
				a.sound = sounds.addSound(in.readUTF());
				a.looping = in.readBoolean();
				a.volume = in.readFloat();
				return a;
			}
			case 11:
			{
				ScriptAction2 a = new ScriptAction2();
				a.scriptName = in.readUTF();
				readProperties(in, a.parameters, q);
				return a;
			}
			case 12:
			{
				SelectAction a = new SelectAction();
				a.targetIndex = in.readInt();
				return a;
			}
			case 13:
			{
				SendMessageAction a = new SendMessageAction();
				a.sceneName = in.readUTF();
				return a;
			}
			case 14:
			{
				SetAnimatorAction a = new SetAnimatorAction();
				a.sourceIndex = in.readInt();
				a.useSelf = in.readBoolean();
				a.mode = in.readInt();
				a.value = readVector(in);
				a.fallbackIndex = in.readInt();
				a.useFallback = in.readBoolean();
				a.animate = in.readBoolean();
				a.duration = in.readInt();
				return a;
			}
			case 15:
			{
				SetBoundsAction a = new SetBoundsAction();
				a.targetIndex = in.readInt();
				a.useSelf = in.readBoolean();
				a.sectionName = in.readUTF();
				a.looping = in.readBoolean();
				return a;
			}
			case 16:
			{
				SetMaterialAction a = new SetMaterialAction();
				a.nodeId = in.readInt();
				a.useTargetNode = in.readBoolean();
				a.removalDelay = in.readInt();
				return a;
			}
			case 17:
			{
				SetPositionAction a = new SetPositionAction();
				a.targetIndex = in.readInt();
				a.useSelf = in.readBoolean();
				a.mode = in.readInt();
				a.offset = readVector(in);
				a.offsetMax = readVector(in);
				a.sourceIndex = in.readInt();
				a.useEndpoint = in.readBoolean();
				a.animate = in.readBoolean();
				a.duration = in.readInt();
				return a;
			}
			case 18:
			{
				SetTextWithVarsAction a = new SetTextWithVarsAction();
				a.targetIndex = in.readInt();
				a.useSelf = in.readBoolean();
				a.template = in.readUTF();
				return a;
			}
			case 19:
			{
				SetVariableAction a = new SetVariableAction();
				a.variableName = in.readUTF();
				a.operation = in.readInt();
				a.sourceMode = in.readInt();
				a.value = in.readUTF();
				return a;
			}
			case 20:
			{
				StopSoundAction a = new StopSoundAction(sounds);
				a.sound = sounds.addSound(in.readUTF());
				return a;
			}
			case 21:
			{
				TransformModifier a = new TransformModifier();
				a.targetIndex = in.readInt();
				a.absolute = in.readBoolean();
				a.mode = in.readInt();
				a.offset = readVector(in);
				a.blend = in.readBoolean();
				a.blendTime = in.readInt();
				return a;
			}
			case 22:
			{
				TriggerAllAction a = new TriggerAllAction();
				a.targetIndex = in.readInt();
				a.useSelf = in.readBoolean();
				return a;
			}
			case 23:
			{
				TriggerBehavior a = new TriggerBehavior();
				a.sceneName = in.readUTF();
				return a;
			}
			case 24:
			{
				VisibilityAction a = new VisibilityAction();
				a.targetIndex = in.readInt();
				a.useSelf = in.readBoolean();
				a.mode = in.readInt();
				return a;
			}
			default:
				return null;
		}
	}

	/**
	 * Script properties: a count, then each one's name, type and the value of that type.
	 */
	private void readProperties(DataInputStream in, ArrayList list, SceneManager q) throws IOException
	{
		// The type picks what follows: 1 a float, 2 a string, 3 a boolean kept in intValue as 1 or
		// 0, 6 a vector, 7 a texture name and 9 an action list. Any other type is a 4-byte int.
		for (int i = in.readInt(); i > 0; i--)
		{
			ScriptAction p = new ScriptAction();
			p.name = in.readUTF();
			p.type = in.readInt();
			switch (p.type)
			{
				case 1:
					p.numberValue = in.readFloat();
					break;
				case 2:
					p.stringValue = in.readUTF();
					break;
				case 3:
					p.intValue = in.readBoolean() ? 1 : 0;
					break;
				case 6:
					p.vectorValue = readVector(in);
					break;
				case 7:
					p.texture = readTexture(in);
					break;
				case 9:
					p.extensionHandler = readActions(in, q);
					break;
				default:
					p.intValue = in.readInt();
			}
			list.add(p);
		}
	}
}
