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
		return n;
	}

	/**
	 * The data of the node's kind.
	 */
	private void readNodeData(DataInputStream in, SceneNode n, SceneManager q) throws IOException
	{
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
