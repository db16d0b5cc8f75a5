package com.zenrotec.coppercubeplayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Writes scene containers in the layout that Initializer reads (README.md), for the tests and the
 * shipped sample: java ... ContainerWriter src/main/assets/def.ccb
 */
final class ContainerWriter
{
	/** Node kinds (Initializer.readNode). */
	static final int PLAIN = 0, CAMERA = 1, LIGHT = 2, MESH = 3, SKY = 4, WATER = 5, TERRAIN = 6,
			BILLBOARD = 7, ANIMATED = 8, JOINT = 9, OVERLAY = 10, MOBILE_INPUT = 11, PARTICLES = 12,
			PATH = 13, SOUND = 14, SPRITE = 15;

	boolean windowed = false;
	boolean vsync = true;
	boolean profiling = false;
	String loadingText = "Loading $PROGRESS$";
	String title = "";
	int startScene = 0;
	int renderMode = 2;

	final ArrayList<String> textureNames = new ArrayList<>();
	final ArrayList<byte[]> textureBytes = new ArrayList<>();
	final ArrayList<String> soundNames = new ArrayList<>();
	final ArrayList<byte[]> soundBytes = new ArrayList<>();
	final ArrayList<String> scripts = new ArrayList<>();
	final ArrayList<Scene> scenes = new ArrayList<>();

	/** One scene: its scene-level data, then its top-level nodes. */
	static final class Scene
	{
		int kind = 0;
		float[] corners = new float[6];
		String name;
		int background = 0xFF000000;
		int ambient = 0xFF000000;
		boolean fog = false;
		float fogDensity = 0.01f;
		int fogColor = 0;
		float gravity = 1.0f;
		final ArrayList<Node> nodes = new ArrayList<>();

		Node node(int kind, String name, int id)
		{
			Node n = new Node(kind, name, id);
			nodes.add(n);
			return n;
		}

		byte[] toBytes() throws IOException
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.writeInt(kind);
			if (kind == 2)
				for (float f : corners) out.writeFloat(f);
			out.writeUTF(name);
			out.writeInt(background);
			out.writeInt(ambient);
			out.writeBoolean(fog);
			out.writeFloat(fogDensity);
			out.writeInt(fogColor);
			out.writeFloat(gravity);
			Node.writeAll(out, nodes);
			return b.toByteArray();
		}
	}

	/**
	 * One node: its kind (Initializer.readNode), the common data, the kind's own data (data),
	 * its components (components, counted in componentCount) and its children.
	 */
	static final class Node
	{
		final int kind;
		final String name;
		final int id;
		boolean enabled = true;
		float[] position = {0, 0, 0};
		float[] rotation = {0, 0, 0};
		float[] scale = {1, 1, 1};
		int typeTag = 0;
		final ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(dataBytes);
		int componentCount = 0;
		final ByteArrayOutputStream componentBytes = new ByteArrayOutputStream();
		final DataOutputStream components = new DataOutputStream(componentBytes);
		final ArrayList<Node> children = new ArrayList<>();

		Node(int kind, String name, int id)
		{
			this.kind = kind;
			this.name = name;
			this.id = id;
		}

		Node child(int kind, String name, int id)
		{
			Node n = new Node(kind, name, id);
			children.add(n);
			return n;
		}

		static void writeAll(DataOutputStream out, ArrayList<Node> list) throws IOException
		{
			out.writeInt(list.size());
			for (Node n : list) n.write(out);
		}

		void write(DataOutputStream out) throws IOException
		{
			out.writeInt(kind);
			out.writeUTF(name);
			out.writeInt(id);
			out.writeBoolean(enabled);
			for (float f : position) out.writeFloat(f);
			for (float f : rotation) out.writeFloat(f);
			for (float f : scale) out.writeFloat(f);
			out.writeInt(typeTag);
			out.write(dataBytes.toByteArray());
			out.writeInt(componentCount);
			out.write(componentBytes.toByteArray());
			writeAll(out, children);
		}

		/** Camera data: looks at target, up is y, near 0.1, far 3000, aspect from the screen. */
		Node camera(float[] target, float fov, boolean start) throws IOException
		{
			floats(data, target);
			floats(data, 0, 1, 0, fov, 0.1f, 3000, 0);
			data.writeBoolean(start);
			return this;
		}

		/** Light data: a unit box, the main light, shining down. */
		Node light(int color, float radius) throws IOException
		{
			floats(data, -1, -1, -1, 1, 1, 1);
			data.writeBoolean(true);
			data.writeInt(color);
			floats(data, 0, -1, 0, radius);
			return this;
		}

		/** Mesh node data (also sky, water): bounds, collision, a mesh of one buffer. */
		Node mesh(boolean collision, int type, String texture, float[] positions, int[] indices)
				throws IOException
		{
			floats(data, bounds(positions));
			data.writeBoolean(collision);
			ContainerWriter.mesh(data, type, texture, positions, indices);
			return this;
		}

		/** Water data after the mesh node's: colours, waves, texture size level 1. */
		Node water(int color, int underwater, float[] movement, float length, float height)
				throws IOException
		{
			data.writeInt(color);
			data.writeInt(underwater);
			data.writeBoolean(true);
			floats(data, movement[0], movement[1], length, height);
			data.writeInt(1);
			data.writeBoolean(false);
			return this;
		}

		/**
		 * Animated mesh data: the skinned mesh named mesh (one buffer of the positions, weighted
		 * to the joint "root", which rises by height from frame 0 to frames, with the joint "tip"
		 * one unit above it, and the clip "rise"), played from 0 to frames looping, step frames
		 * per ms, no blending, its material, then (joint attachment id, joint index) pairs.
		 */
		Node animated(String mesh, float[] positions, int[] indices, int frames, float height,
				float step, String texture, int... links) throws IOException
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.writeFloat(step);
			out.writeInt(1);
			buffer(out, 0, texture, positions, indices);
			out.writeInt(2);
			out.writeUTF("root");
			floats(out, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
			for (int i : new int[] {1, 1, 0, 2}) out.writeInt(i);
			floats(out, 0, 0, 0, 0, frames, 0, height, 0);
			out.writeInt(2);
			floats(out, 0, 0, 0, 0, 1, frames, 0, 0, 0, 1);
			out.writeInt(0);
			out.writeInt(positions.length / 3);
			for (int i = 0; i < positions.length / 3; i++)
			{
				out.writeInt(0);
				out.writeInt(i);
				out.writeFloat(1);
			}
			out.writeUTF("tip");
			floats(out, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1);
			for (int i = 0; i < 6; i++) out.writeInt(0);
			out.writeInt(1);
			out.writeUTF("rise");
			floats(out, 0, frames, step);
			data.writeUTF(mesh);
			data.writeInt(b.size());
			data.write(b.toByteArray());
			data.writeInt(0);
			data.writeInt(frames);
			data.writeBoolean(true);
			data.writeFloat(step);
			data.writeBoolean(false);
			data.writeInt(0);
			material(data, 0, texture, "");
			data.writeInt(links.length / 2);
			for (int i : links) data.writeInt(i);
			return this;
		}

		/** Bounds alone: terrain and joint attachment data. */
		Node box(float... box) throws IOException
		{
			floats(data, box);
			return this;
		}

		/** Billboard data: a unit box, size, centred, its material. */
		Node billboard(float width, float height, int type, String texture) throws IOException
		{
			floats(data, -1, -1, -1, 1, 1, 1, width, height);
			data.writeBoolean(false);
			material(data, type, texture, "");
			return this;
		}

		/** Particle system data: emits up from a point, white, 1 to 2 units big, its material. */
		Node particles(float speed, int rate, int max, int lifetime, int type, String texture)
				throws IOException
		{
			floats(data, 0, speed, 0, 0, 0, 0);
			for (int i : new int[] {rate, rate, max, 10, lifetime, lifetime}) data.writeInt(i);
			data.writeInt(0xFFFFFFFF);
			data.writeInt(0xFFFFFFFF);
			floats(data, 1, 1, 2, 2);
			data.writeBoolean(false);
			data.writeInt(0);
			data.writeInt(0);
			data.writeBoolean(false);
			data.writeInt(0);
			floats(data, 0, 0, 0);
			data.writeBoolean(false);
			floats(data, 0, 0);
			material(data, type, texture, "");
			return this;
		}

		/** Path data: the points' bounds, tension, closed or not, the points (x y z each). */
		Node path(float tension, boolean looping, float... points) throws IOException
		{
			floats(data, bounds(points));
			data.writeFloat(tension);
			data.writeBoolean(looping);
			data.writeInt(points.length / 3);
			floats(data, points);
			return this;
		}

		/** Sprite data: a unit box, the frame size, its image. */
		Node sprite(int frameWidth, int frameHeight, String image) throws IOException
		{
			floats(data, -1, -1, -1, 1, 1, 1);
			data.writeInt(frameWidth);
			data.writeInt(frameHeight);
			data.writeUTF(image);
			return this;
		}

		/** Overlay data: pixel bounds, a background, an image and a line of text, no hover. */
		Node overlay(int[] rect, int background, String image, String text) throws IOException
		{
			data.writeBoolean(true);
			for (int i : rect) data.writeInt(i);
			floats(data, 0, 0, 0, 0);
			data.writeBoolean(true);
			data.writeInt(background);
			data.writeBoolean(false);
			data.writeInt(0);
			data.writeBoolean(false);
			data.writeUTF(image);
			data.writeUTF("");
			data.writeBoolean(false);
			data.writeBoolean(false);
			data.writeBoolean(!text.isEmpty());
			data.writeUTF(text);
			data.writeUTF("#fnt_12;0;Arial;;");
			data.writeInt(0);
			data.writeInt(0xFFFFFFFF);
			data.writeInt(0xFFFFFFFF);
			return this;
		}

		/** Mobile input data after the overlay's: joystick (0) or button (1), its key, knob image. */
		Node input(int mode, int key, String knob) throws IOException
		{
			data.writeInt(mode);
			data.writeInt(key);
			data.writeUTF(knob);
			return this;
		}

		/** Sound element data: a unit box, distances 10 to 100, delays in ms. */
		Node sound(String sound, float volume, int playMode, int minDelay, int maxDelay)
				throws IOException
		{
			floats(data, -1, -1, -1, 1, 1, 1);
			data.writeUTF(sound);
			floats(data, volume, 10, 100);
			data.writeInt(playMode);
			data.writeInt(minDelay);
			data.writeInt(maxDelay);
			data.writeBoolean(false);
			return this;
		}
	}

	static void floats(DataOutputStream out, float... f) throws IOException
	{
		for (float x : f) out.writeFloat(x);
	}

	/** The box around the positions (x y z each): min, then max. */
	static float[] bounds(float[] p)
	{
		float[] b = {p[0], p[1], p[2], p[0], p[1], p[2]};
		for (int i = 0; i < p.length; i++)
		{
			b[i % 3] = Math.min(b[i % 3], p[i]);
			b[3 + i % 3] = Math.max(b[3 + i % 3], p[i]);
		}
		return b;
	}

	/** A material: type, texture 1 and 2, Lighting off, Backfaceculling on. */
	static void material(DataOutputStream out, int type, String texture1, String texture2)
			throws IOException
	{
		out.writeInt(type);
		out.writeUTF(texture1);
		out.writeUTF(texture2);
		out.writeBoolean(false);
		out.writeBoolean(true);
	}

	/**
	 * A mesh buffer: its material, a vertex per position (normal up, white, texture coordinates x
	 * and z), the triangle indices.
	 */
	static void buffer(DataOutputStream out, int type, String texture, float[] positions, int[] indices)
			throws IOException
	{
		material(out, type, texture, "");
		out.writeInt(positions.length / 3);
		for (int i = 0; i < positions.length; i += 3)
		{
			floats(out, positions[i], positions[i + 1], positions[i + 2], 0, 1, 0);
			out.writeInt(0xFFFFFFFF);
			floats(out, positions[i], positions[i + 2], 0, 0);
		}
		out.writeInt(indices.length);
		for (int i : indices) out.writeShort(i);
	}

	/** A mesh of one buffer, with the positions' bounds. */
	static void mesh(DataOutputStream out, int type, String texture, float[] positions, int[] indices)
			throws IOException
	{
		floats(out, bounds(positions));
		out.writeInt(1);
		buffer(out, type, texture, positions, indices);
	}

	Scene scene(String name)
	{
		Scene s = new Scene();
		s.name = name;
		scenes.add(s);
		return s;
	}

	void texture(String name, byte[] image)
	{
		textureNames.add(name);
		textureBytes.add(image);
	}

	void sound(String name, byte[] bytes)
	{
		soundNames.add(name);
		soundBytes.add(bytes);
	}

	static void writeText(DataOutputStream out, String text) throws IOException
	{
		byte[] b = text.getBytes("UTF-8");
		out.writeInt(b.length);
		out.write(b);
	}

	private byte[] header(int[] offsets) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeBoolean(windowed);
		out.writeBoolean(vsync);
		out.writeBoolean(profiling);
		out.writeUTF(loadingText);
		out.writeUTF(title);
		out.writeInt(startScene);
		out.writeInt(renderMode);
		int o = 0;
		out.writeInt(textureNames.size());
		for (int i = 0; i < textureNames.size(); i++)
		{
			out.writeUTF(textureNames.get(i));
			out.writeInt(offsets[o++]);
			out.writeInt(textureBytes.get(i).length);
		}
		out.writeInt(soundNames.size());
		for (int i = 0; i < soundNames.size(); i++)
		{
			out.writeUTF(soundNames.get(i));
			out.writeInt(offsets[o++]);
			out.writeInt(soundBytes.get(i).length);
		}
		out.writeInt(scripts.size());
		for (String s : scripts) writeText(out, s);
		out.writeInt(scenes.size());
		for (int i = 0; i < scenes.size(); i++) out.writeInt(offsets[o++]);
		return b.toByteArray();
	}

	byte[] toBytes() throws IOException
	{
		ArrayList<byte[]> blobs = new ArrayList<>(textureBytes);
		blobs.addAll(soundBytes);
		for (Scene s : scenes) blobs.add(s.toBytes());
		int[] offsets = new int[blobs.size()];
		int pos = header(offsets).length;
		for (int i = 0; i < blobs.size(); i++)
		{
			offsets[i] = pos;
			pos += blobs.get(i).length;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(header(offsets));
		for (byte[] blob : blobs) b.write(blob);
		return b.toByteArray();
	}

	void writeTo(File f) throws IOException
	{
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(toBytes());
		out.close();
	}

	/** Component kinds (README, "Components and actions"). */
	static final int ROTATE = 0, ORBIT = 1, MOVE = 2, SPLINE = 3, TEXTURES = 4, FIRST_PERSON = 5,
			MOUSE_LOOK = 6, FOLLOW = 7, KEYBOARD = 8, PHYSICS = 9, ENEMY = 10, PICK = 11,
			SENSOR = 12, KEY = 13, PROXIMITY = 14, TIMER = 15, ONCE = 16, SCRIPT = 17;

	/** Action kinds. */
	static final int QUIT = 0, CLONE = 1, IF = 2, JS = 3, TEXTURE = 4, SCALE = 5, URL = 6,
			STOP_ALL = 7, PERSIST = 8, SHOOT = 9, PLAY = 10, SCRIPT_ACTION = 11, SELECT = 12,
			RELOAD = 13, LOOK_AT = 14, ANIMATION = 15, REMOVE = 16, POSITION = 17, TEXT = 18,
			SET_VAR = 19, STOP = 20, ROTATION = 21, RESTART = 22, SWITCH = 23, VISIBILITY = 24;

	/**
	 * Writes the values as the layout has them: Integer int, Float float, Boolean bool, String
	 * utf, byte[] text, float[] floats (v), Object[] its values. An action list is written
	 * inline: its count, then each action's kind and data.
	 */
	static void put(DataOutputStream out, Object... values) throws IOException
	{
		for (Object v : values)
		{
			if (v instanceof Integer) out.writeInt((Integer) v);
			else if (v instanceof Float) out.writeFloat((Float) v);
			else if (v instanceof Boolean) out.writeBoolean((Boolean) v);
			else if (v instanceof String) out.writeUTF((String) v);
			else if (v instanceof byte[]) writeText(out, new String((byte[]) v, "UTF-8"));
			else if (v instanceof Object[]) put(out, (Object[]) v);
			else for (float f : (float[]) v) out.writeFloat(f);
		}
	}

	static float[] v(float... f)
	{
		return f;
	}

	/** Adds a component to node n: its kind, then its data (put). */
	static void component(Node n, int kind, Object... data) throws IOException
	{
		n.componentCount++;
		put(n.components, kind);
		put(n.components, data);
	}

	/** A square image of one colour, as PNG. */
	static byte[] png(int argb, int size) throws IOException
	{
		return png(argb, size, size);
	}

	/** An image of one colour, width by height, as PNG. */
	static byte[] png(int argb, int width, int height) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] pixels = new int[width * height];
		Arrays.fill(pixels, argb);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(image, "png", b);
		return b.toByteArray();
	}

	/** A WAV file of 0.1 s of a 440 Hz tone, 8000 Hz, 8 bit, mono. */
	static byte[] wav()
	{
		int n = 800;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16);
		b.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000);
		b.putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		for (int i = 0; i < n; i++)
			b.put((byte) (128 + 100 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
		return b.array();
	}

	/** The shipped sample: two scenes, the first with a node of several kinds. */
	static ContainerWriter sample() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		w.title = "Sample";
		w.texture("stone.png", png(0xFF8090A0, 8));
		w.sound("beep.wav", wav());
		Scene first = w.scene("Start");
		first.background = 0xFF203040;
		Node group = first.node(PLAIN, "Group", 1);
		Node camera = first.node(CAMERA, "Camera", 2).camera(new float[] {0, 0, 0}, 1.2566371f, true);
		camera.position = new float[] {0, 4, -10};
		first.node(LIGHT, "Sun", 3).light(0xFFFFFFF0, 100);
		group.child(MESH, "Floor", 4).mesh(true, 0, "stone.png",
				new float[] {-10, 0, -10, 10, 0, -10, 10, 0, 10, -10, 0, 10}, new int[] {0, 1, 2, 0, 2, 3});
		group.child(BILLBOARD, "Marker", 5).billboard(2, 2, 13, "stone.png").position = new float[] {0, 1, 0};
		first.node(OVERLAY, "Title", 6).overlay(new int[] {10, 10, 200, 40}, 0x80000000, "", "Sample");
		first.node(SOUND, "Beep", 7).sound("beep.wav", 1, 1, 2000, 4000);
		Scene second = w.scene("Second");
		second.background = 0xFF402020;
		return w;
	}

	public static void main(String[] args) throws IOException
	{
		sample().writeTo(new File(args[0]));
	}
}
