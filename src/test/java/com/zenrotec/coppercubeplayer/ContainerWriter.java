package com.zenrotec.coppercubeplayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Writes scene containers in the layout that Initializer reads (README.md), for the tests and the
 * shipped sample: java ... ContainerWriter src/main/assets/def.ccb
 */
final class ContainerWriter
{
	boolean windowed = false;
	boolean vsync = true;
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

	/** A PNG image of w by h pixels. */
	static byte[] png(int w, int h) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", b);
		return b.toByteArray();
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

	/** The shipped sample: two scenes. */
	static ContainerWriter sample()
	{
		ContainerWriter w = new ContainerWriter();
		w.title = "Sample";
		Scene first = w.scene("Start");
		first.background = 0xFF203040;
		first.node(0, "Group", 1);
		Scene second = w.scene("Second");
		second.background = 0xFF402020;
		return w;
	}

	public static void main(String[] args) throws IOException
	{
		sample().writeTo(new File(args[0]));
	}
}
