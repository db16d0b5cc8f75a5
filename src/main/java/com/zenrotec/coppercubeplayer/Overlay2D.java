/*
 * Screen-space overlay node. Each frame it places a rectangle from absolute pixels or from
 * fractions of the renderer size, fills it with a background or a hover highlight colour, draws an
 * image into it, and draws text from a texture built with an Android Canvas. The text texture is
 * cached and rebuilt only when the text, font spec or available width changes, and it is released
 * when no text is shown. updateNode queues enabled overlays in render pass 4, and copyOverlayInto
 * is the shared clone step that subclasses extend.
 */
package com.zenrotec.coppercubeplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

public class Overlay2D extends SceneNode {
	public int textMode;
	public boolean useAbsoluteBounds;
	public int absoluteX;
	public int absoluteY;
	public int absoluteWidth;
	public int absoluteHeight;
	public float relativeX;
	public float relativeY;
	public float relativeWidth;
	public float relativeHeight;
	public Texture texture;
	public Texture pressedTexture;
	public boolean hasBackground;
	public int backgroundColor;
	public boolean hasText;
	public String text;
	public String fontSpec;
	public int textColor;
	public boolean trackPointer;
	public boolean hoverTextEnabled;
	public int hoverTextColor;
	public boolean hasHighlight;
	public int highlightColor;
	public boolean keepAspect;
	public boolean usePressedImage;
	public BoundingBox settings;
	protected Texture textTexture = null;
	protected Texture pressedTextTexture = null;
	/**
	 * Text, font spec and width that the cached textTexture was built for; a mismatch with the
	 * current values triggers a rebuild.
	 */
	protected String renderedText = "";
	protected String renderedFontSpec = "";
	protected int renderedWidth = -1;
	/**
	 * Source of the last touch position used for hover; without it render never shows hover.
	 */
	protected FrameSequence context;

	public Overlay2D(FrameSequence context) {
		settings = new BoundingBox();
		settings.reset();
		text = "";
		this.context = context;
	}

	public boolean isInputElement() {
		return false;
	}

	/**
	 * Relative bounds scale the renderer size, e.g. an 800 wide renderer with relativeX 0.25 gives
	 * left 200; with no renderer, even from the owner, an empty IntRect comes back.
	 */
	public final IntRect computeBounds(Renderer device) {
		IntRect result = new IntRect();
		if(useAbsoluteBounds) {
			result.left = absoluteX;
			result.top = absoluteY;
			result.width = absoluteWidth;
			result.height = absoluteHeight;
		}
		else {
			if(device == null) {
				device = owner.getRenderer();
			}
			if(device == null) {
				return result;
			}
			else {
				int width = device.getWidth();
				int height = device.getHeight();
				result.left = (int)(width * this.relativeX);
				result.top = (int)(height * this.relativeY);
				result.width = (int)((float)width * this.relativeWidth);
				result.height = (int)(height * this.relativeHeight);

			}
		}
		return result;
	}

	@Override
	public SceneNode createClone(SceneNode owner, int startFrame, int endFrame) {
		return copyOverlayInto(new Overlay2D(context), owner, startFrame, endFrame);
	}

	/**
	 * Makes newNode a clone of this overlay under owner, with its data; the clones of subclasses
	 * copy their own fields after it.
	 */
	protected final Overlay2D copyOverlayInto(Overlay2D newNode, SceneNode owner, int startFrame, int endFrame) {
		cloneInto(newNode, owner, startFrame, endFrame);
		// settings and the textures are shared by reference, but the cached text textures are not
		// copied, so the clone builds its own on its first render.
		newNode.settings = this.settings;
		newNode.useAbsoluteBounds = this.useAbsoluteBounds;
		newNode.absoluteX = this.absoluteX;
		newNode.absoluteY = this.absoluteY;
		newNode.absoluteWidth = this.absoluteWidth;
		newNode.absoluteHeight = this.absoluteHeight;
		newNode.relativeX = this.relativeX;
		newNode.relativeY = this.relativeY;
		newNode.relativeWidth = this.relativeWidth;
		newNode.relativeHeight = this.relativeHeight;
		newNode.hasBackground = this.hasBackground;
		newNode.backgroundColor = this.backgroundColor;
		newNode.texture = this.texture;
		newNode.pressedTexture = this.pressedTexture;
		newNode.keepAspect = this.keepAspect;
		newNode.hasText = this.hasText;
		newNode.textMode = this.textMode;
		newNode.text = this.text;
		newNode.fontSpec = this.fontSpec;
		newNode.textColor = this.textColor;
		newNode.trackPointer = this.trackPointer;
		newNode.hoverTextEnabled = this.hoverTextEnabled;
		newNode.hoverTextColor = this.hoverTextColor;
		newNode.hasHighlight = this.hasHighlight;
		newNode.highlightColor = this.highlightColor;
		newNode.usePressedImage = this.usePressedImage;
		return newNode;
	}

	@Override
	public String getTypeName() {
		return "2doverlay";
	}

	/**
	 * Parses the ';'-separated fields after an optional leading '#fnt_': field 0 is the size,
	 * field 2 the face, and fields 3 and 4 set italic and bold when they contain those words;
	 * other fields are ignored. Size and flags come back through the one-element arrays and the
	 * face is the result, e.g. '#fnt_14;0;serif;italic;bold' gives size 14 times Settings.scale,
	 * serif, italic and bold.
	 */
	private static String parseFontSpec(String fontSpec, int[] size, boolean[] italic, boolean[] bold) {
		String face = "Arial";
		int fontSize = 12;
		String descriptor = fontSpec;
		if(descriptor.indexOf("#fnt_") == 0) {
			descriptor = descriptor.substring(5);
		}
		String[] parts = descriptor.split(";", 10);
		boolean italicFlag = false;
		boolean boldFlag = false;
		for(int i = 0; i < parts.length; i++) {
			String value = parts[i];
			String lower = value.toLowerCase();
			if(i == 0) {
				int parsed = 0;
				try {
					// A non-numeric size field, an empty spec included, yields size 0.
					parsed = Integer.parseInt(lower);
				}
				catch(Exception e) {
					parsed = 0;
				}
				fontSize = parsed;
			}
			else if(i == 2) {
				face = value;
			}
			else if(i == 3) {
				int idx = lower.indexOf("italic");
				italicFlag = (idx != -1);
			}
			else if(i == 4) {
				int idx = lower.indexOf("bold");
				boldFlag = (idx != -1);
			}
		}
		fontSize = (int)(fontSize * Settings.scale);
		size[0] = fontSize;
		italic[0] = italicFlag;
		bold[0] = boldFlag;
		return face;
	}

	/**
	 * Greedy word wrap for the box width minus 6 px. Characters build a word until a space, line
	 * break, NUL or the last character, and the word then joins the current line with the spaces
	 * before it unless the width overflows. E.g. at maxWidth 100 with 60 px used, a 30 px word
	 * plus 5 px of spaces joins the line, while a 40 px word starts a new one.
	 */
	private static void wrapText(ArrayList lines, int width, String text, Paint paint) {
		String line = "";
		String token = "";
		int lastScan = text.length();
		int maxWidth = width - 6;
		String fullText = text;
		int lineWidth = 0;
		String prefix = "";
		for(int i = 0; i < lastScan; i++) {
			boolean crlf;
			char c;
			c = fullText.charAt(i);
			if(c == '\r') {
				char next = (i + 1 < lastScan) ? fullText.charAt(i + 1) : ' ';
				if(next == '\n') {
					// drop the '\r' so that the '\n' is skipped by the next step
					fullText = fullText.substring(0, i).concat(fullText.substring(i + 1));
					lastScan--;
				}
				c = ' ';
				crlf = true;
			}
			else if(c == '\n') {
				crlf = true;
				c = ' ';
			}
			else {
				crlf = false;
			}
			// The last character always takes this branch: it ends the current word and is kept in
			// prefix, which the final add appends.
			if(c != ' ' && c != (char)0 && i != lastScan - 1) {
				token = new StringBuilder(token).append(c).toString();
			}
			else {
				if(token.length() != 0) {
					int seperatorWidth = (int)paint.measureText(prefix);
					int tokenWidth = (int)paint.measureText(token);
					// A word wider than the limit still goes on an empty line, and on a wrap the
					// spaces between the two lines are dropped.
					if(line.length() != 0 && lineWidth + tokenWidth + seperatorWidth > maxWidth) {
						lines.add(line);
						lineWidth = tokenWidth;
					}
					else {
						token = line.concat(prefix).concat(token);
						lineWidth += tokenWidth + seperatorWidth;
					}
					line = token;
					prefix = "";
					token = "";
				}
				prefix = new StringBuilder(prefix).append(c).toString();
				// A break flushes the line with its trailing separator and resets the width count.
				if(crlf) {
					lines.add(line.concat(prefix).concat(token));
					line = "";
					token = "";
					prefix = "";
					lineWidth = 0;
				}
			}
		}
		lines.add(line.concat(prefix).concat(token));
	}

	/**
	 * Both fields usually hold the same texture, because the builder in render sets them equal.
	 */
	private void releaseTextures(Renderer device) {
		device.unloadImage(textTexture);
		device.unloadImage(pressedTextTexture);
		textTexture = null;
		pressedTextTexture = null;
	}

	@Override
	public void render(Renderer renderer) {
		IntRect bounds = computeBounds(renderer);
		boolean hover = false;
		// Hover tests the context's last touch against the bounds, edges included, and only when
		// trackPointer is set.
		if(context != null && trackPointer) {
			int pointerX = context.getLastTouchX();
			int pointerY = context.getLastTouchY();
			int x = bounds.left;
			int y = bounds.top;
			int w = bounds.width;
			int h = bounds.height;
			if(x <= pointerX && y <= pointerY && x + w >= pointerX && y + h >= pointerY) {
				hover = true;
			}
		}
		if(hover && hasHighlight) {
			renderer.drawQuad(bounds.left, bounds.top, bounds.width, bounds.height, highlightColor);
		}
		else if(hasBackground) {
			renderer.drawQuad(bounds.left, bounds.top, bounds.width, bounds.height, backgroundColor);
		}
		Texture image = texture;
		if(hover && pressedTexture != null && usePressedImage) {
			image = pressedTexture;
		}
		if(image != null) {
			renderer.loadTexture(image);
			int width = image.getWidth();
			int height = image.getHeight();
			if(!keepAspect) {
				renderer.drawImageEx(bounds.left, bounds.top, bounds.width, bounds.height, image, true, null, 1.0f, 1.0f);
			}
			else if(width != 0 && height != 0 && bounds.height != 0 && bounds.width != 0) {
				float scale = 0.0f;
				int dw = bounds.width;
				// A 100x50 image in a 200x300 area gives 200x100; the bounds shrink to it, which
				// also narrows the width available to the text.
				int dh = (int)((float)height / (float)width * (float)dw);
				if(dh > bounds.height) {
					scale = (float)bounds.height / (float)dh;
					dw = (int)((float)dw * scale);
					dh = (int)((float)dh * scale);
				}
				bounds.width = dw;
				bounds.height = dh;
				renderer.drawImageEx(bounds.left, bounds.top, bounds.width, bounds.height, image, true, null, 1.0f, 1.0f);
			}
		}
		boolean renderText = (hasText && fontSpec != null);
		if(renderText) {
			if(text.equals("")) {
				renderText = false;
			}
		}
		if(!renderText) {
			// Without text, the cached textures are released every frame.
			releaseTextures(renderer);
		}
		else {
			boolean createImage = false;
			// The text width follows the bounds after the aspect fit, so a change of image or
			// screen size rebuilds the texture.
			int maxTextWidth = bounds.width;
			if(textTexture != null) {
				boolean hasSameString = renderedText.equals(text);
				boolean hasSameFont = renderedFontSpec.equals(fontSpec);
				boolean hasSameSize = renderedWidth == maxTextWidth;
				if(hasSameString && hasSameFont && hasSameSize) {
					createImage = false;
				}
				else {
					createImage = true;
				}
			}
			else {
				createImage = true;
			}
			if(createImage) {
				releaseTextures(renderer);
				int size = 10;
				boolean bold = false;
				boolean italic = false;
				int[] fontSize = {10};
				boolean[] isItalic = {false};
				boolean[] isBold = {false};
				String typeFace = parseFontSpec(fontSpec, fontSize, isItalic, isBold);
				size = fontSize[0];
				italic = isItalic[0];
				bold = isBold[0];
				Paint paint = new Paint();
				int style = 0;
				if(bold && italic) {
					style = Typeface.BOLD_ITALIC;
				}
				else if(bold) {
					style = Typeface.BOLD;
				}
				else if(italic) {
					style = Typeface.ITALIC;
				}
				paint.setTypeface(Typeface.create(typeFace, style));
				paint.setTextSize((float) size);
				paint.setAntiAlias(true);
				// Lines are 1.3 times the font size apart, and the baseline sits one font size
				// below each line's top; e.g. size 20 gives 26 px lines, so three wrapped lines
				// need a 78 px texture.
				float lineHeight = (float)size * 1.3f;
				float baseLine = (float)size;
				Bitmap tempImage = null;
				// Mode 2 wraps to the bounds width and makes the texture that wide; other modes
				// size it to a single measured line.
				if(textMode == 2) {
					ArrayList lines = new ArrayList();
					wrapText(lines, maxTextWidth, text, paint);
					int count = lines.size();
					float fTextureHeight = lineHeight * (float)count;
					int textureHeight = (int)fTextureHeight;
					if(textureHeight <= 0 || maxTextWidth <= 0) {
						// After the release above, textTexture stays null, so no text is drawn and
						// the next frame tries again.
						return;
					}
					int textureWidth = maxTextWidth;
					tempImage = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_4444);
					Canvas canvas = new Canvas(tempImage);
					// Text is drawn white; the colour passed to drawImage tints it.
					paint.setARGB(255, 255, 255, 255);
					float wy = 0.0f;
					for(int li = 0; li < lines.size(); li++) {
						String textLine = (String)lines.get(li);
						canvas.drawText(textLine, 0.0f, wy + baseLine, paint);
						wy += lineHeight;
					}
				}
				else {
					float textWidth = paint.measureText(text);
					int textureHeight = (int)Math.ceil(lineHeight);
					int textureWidth = (int)Math.ceil(textWidth);
					if(textWidth < 1.0f || baseLine < 1.0f) {
						return;
					}
					tempImage = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_4444);
					Canvas canvas = new Canvas(tempImage);
					paint.setARGB(255, 255, 255, 255);
					canvas.drawText(text, 0.0f, baseLine, paint);
				}
				if(tempImage != null) {
					textTexture = renderer.loadImage(tempImage);
					// Hover uses the same texture; only the colour changes to hoverTextColor.
					pressedTextTexture = textTexture;
					renderedText = text;
					renderedFontSpec = fontSpec;
					renderedWidth = maxTextWidth;
					tempImage.recycle();
				}
			}
			Texture renderTexture = textTexture;
			int currentColor = textColor;
			if(hover) {
				renderTexture = pressedTextTexture;
				if(renderTexture == null) {
					renderTexture = textTexture;
				}
				currentColor = hoverTextColor;
			}
			if(renderTexture != null) {
				int textureWidth = renderTexture.width;
				int textureHeight = renderTexture.height;
				// Mode 1 centres the texture in the bounds, e.g. a 120 px texture in 200 px gets
				// 40 px on each side; other modes draw from the top-left at the texture's own
				// size.
				if(textMode == 1) {
					float cx = bounds.left;
					float cy = bounds.top;
					float cw = bounds.width;
					float ch = bounds.height;
					float rx = (cw - (float)textureWidth * 1.0f) / 2.0f;
					float ry = (ch - (float)textureHeight * 1.0f) / 2.0f;
					renderer.drawImage(cx + rx, cy + ry, textureWidth, textureHeight, renderTexture, currentColor);
				}
				else {
					renderer.drawImage(bounds.left, bounds.top, textureWidth, textureHeight, renderTexture, currentColor);
				}
			}
		}
	}

	@Override
	public final void updateNode(SceneManager manager) {
		if(enabled) {
			// Disabled overlays are neither queued for drawing nor passed on to the base update.
			manager.addToPass(this, 4);
			super.updateNode(manager);
		}
	}

	@Override
	public final BoundingBox createBoundingBox() {
		// Returns the settings box itself, which clones share.
		return settings;
	}

	public final void setText(String newText) {
		text = newText;
		hasText = text != null && text != "";
	}
}
