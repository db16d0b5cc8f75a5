package com.zenrotec.coppercubeplayer;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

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

	private byte[] data;
	private int sceneCount;
	private int[] sceneOffsets;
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
		CopperCubePlayerActivity player = (activity instanceof CopperCubePlayerActivity) ?
				(CopperCubePlayerActivity) activity : null;
		try
		{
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
			readHeader(activity, false);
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
		return new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
	}

	private void readHeader(Activity activity, boolean registerResources) throws IOException
	{
		InputStream is = activity.getAssets().open(Settings.defaultFile);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0; ) bytes.write(buf, 0, n);
		is.close();
		data = bytes.toByteArray();

		DataInputStream in = at(0);
		Settings.windowed = in.readBoolean();
		Settings.vsync = in.readBoolean();
		Settings.startScene = in.readUTF();
		Settings.dataPath = in.readUTF();
		list = new TrackList();
		list.index = in.readInt();
		list.weight = in.readInt();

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
				Sound s = sounds.addSound(name);
				s.offset = offset;
				s.size = size;
				sounds.loadSound(s);
			}
		}
		count = in.readInt();
		for (int i = 0; i < count; i++)
		{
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
		SceneContext scene;
		int kind = in.readInt();
		if (kind == 1)
			scene = new TextureLayer();
		else if (kind == 2)
		{
			MinMaxVertex m = new MinMaxVertex();
			m.minCorner = readVector(in);
			m.maxCorner = readVector(in);
			scene = m;
		}
		else
			scene = new SceneContext();
		scene.name = in.readUTF();
		scene.priority = in.readInt();
		SceneManager q = scene.renderQueue;
		q.setRenderState(ColorUtils.toComponents(in.readInt()));
		q.fogEnabled = in.readBoolean();
		q.fogStart = in.readFloat();
		q.fogMode = in.readInt();
		q.scale = in.readFloat();
		readChildren(in, scene.rootNode, q);
		return scene;
	}

	/**
	 * A count, then that many nodes, each with its own children.
	 */
	private void readChildren(DataInputStream in, SceneNode parent, SceneManager q) throws IOException
	{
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
		n.owner = q;
		n.nodeName = in.readUTF();
		n.nodeId = in.readInt();
		n.enabled = in.readBoolean();
		n.position = readVector(in);
		n.rotation = readVector(in);
		n.scale = readVector(in);
		n.sortIndex = in.readInt();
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
			c.updateProjection();
		}
		else if (n instanceof LightNode)
		{
			LightNode l = (LightNode) n;
			l.transform = readBox(in);
			l.lightData.enabled = in.readBoolean();
			l.lightData.mode = ColorUtils.toComponents(in.readInt());
			l.lightData.scale = readVector(in);
			l.lightData.time = in.readFloat();
		}
		else if (n instanceof MeshNode)
		{
			MeshNode m = (MeshNode) n;
			m.transform = readBox(in);
			m.lit = in.readBoolean();
			m.meshBuffers = readMesh(in);
			if (n instanceof WaterSceneNode)
			{
				WaterSceneNode w = (WaterSceneNode) n;
				w.waterColor = in.readInt();
				w.drawLayer = in.readInt();
				w.animateWaves = in.readBoolean();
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
			readMaterial(in, b.getProperty(0));
		}
		else if (n instanceof AnimatedMeshNode)
		{
			AnimatedMeshNode a = (AnimatedMeshNode) n;
			SkeletalAnimator mesh = readSkinnedMesh(in);
			a.setMesh(mesh);
			a.setRange(in.readInt(), in.readInt());
			a.looping = in.readBoolean();
			a.frameStep = in.readFloat();
			a.interpolate = in.readBoolean();
			a.transitionTime = in.readInt();
			for (int i = 0; i < mesh.meshes.length; i++)
			{
				RenderState r = new RenderState();
				readMaterial(in, r);
				a.materials.add(r);
			}
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				MaterialBinding b = new MaterialBinding();
				b.textureId = in.readInt();
				b.maskId = in.readInt();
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
			s.settings = readBox(in);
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
		return resources.addTexture(in.readUTF());
	}

	/**
	 * A material: its type, texture 1 and 2, and the flags that scripts call Lighting and
	 * Backfaceculling.
	 */
	private void readMaterial(DataInputStream in, RenderState r) throws IOException
	{
		r.type = in.readInt();
		r.material = readTexture(in);
		r.backMaterial = readTexture(in);
		r.wireframe = in.readBoolean();
		r.fog = in.readBoolean();
	}

	/**
	 * A mesh buffer: its material, vertices and triangle indices; its bounds come from the
	 * vertices.
	 */
	private MeshBuffer readBuffer(DataInputStream in) throws IOException
	{
		MeshBuffer b = new MeshBuffer();
		readMaterial(in, b.material);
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
		for (int i = 0; i < b.indices.length; i++)
			b.indices[i] = in.readUnsignedShort();
		b.owner = new BoundingBox();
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
		for (int i = 0; i < count; i++)
			s.nodes.add(new AnimationNode());
		for (int i = 0; i < count; i++)
			readJoint(in, s, (AnimationNode) s.nodes.get(i));
		count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			NamedVector clip = new NamedVector();
			clip.name = in.readUTF();
			clip.x = in.readFloat();
			clip.y = in.readFloat();
			clip.z = in.readFloat();
			s.clips.add(clip);
		}
		s.finalize();
		meshes.addMesh(s);
		return s;
	}

	/**
	 * A joint: name, rest transform, children and mesh buffers by index, its keys, its weights.
	 */
	private void readJoint(DataInputStream in, SkeletalAnimator s, AnimationNode j) throws IOException
	{
		j.name = in.readUTF();
		for (int i = 0; i < 16; i++)
			j.restTransform.setElement(i, in.readFloat());
		int count = in.readInt();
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
		if (count > 0)
			j.weights = new VertexWeight[count];
		for (int i = 0; i < count; i++)
		{
			VertexWeight w = new VertexWeight();
			w.boneIndex = in.readInt();
			w.vertexIndex = in.readInt();
			w.weight = in.readFloat();
			j.weights[i] = w;
		}
	}

	private void readOverlay(DataInputStream in, Overlay2D o) throws IOException
	{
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
		o.alpha = in.readInt();
		o.pressedAlpha = in.readInt();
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
		p.position2 = readVector(in);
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
		readMaterial(in, p.getProperty(0));
	}

	/**
	 * A component: its kind, then its data.
	 */
	private InputHandler readComponent(DataInputStream in, SceneNode n, SceneManager q) throws IOException
	{
		int kind = in.readInt();
		return null;
	}
}
