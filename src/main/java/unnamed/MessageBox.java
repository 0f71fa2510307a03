/*
 * Shows a dialog of wrapped text inside a tiled border, with an optional title image and a row of
 * selectable options flanked by animated arrows. setText lays out the text area, shrinking the
 * dialog for short text or enabling scrolling for long text. handleKey starts a scroll animation
 * or changes the selected option, then forwards every key to M.app.handleInput. paintContent
 * advances that animation one step per call and draws the content. All instances share one
 * off-screen buffer, reference-counted through instances and released on the last dispose.
 * loadImages must run before option images are built or a border is drawn, since both use the
 * static skin images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.M;

public class MessageBox extends Widget {
	/**
	 * Scroll animation state: 0 idle, 1 scrolling up, 2 scrolling down. It is static, so all
	 * instances share it.
	 */
	private static int scrollState;

	private TextBlock text;

	private Image titleImage;

	public String[] options;

	public int selected;

	private Image[] optionImages;

	/**
	 * Visible height of the text, later also used as the clip height when drawing text.
	 */
	private int textAreaHeight;

	private int maxHeight;

	private int textTop;

	/**
	 * Vertical text scroll, either 0 (top) or negative, down to textAreaHeight minus the text
	 * height.
	 */
	private int scrollOffset;

	/**
	 * Scroll steps left in the running animation, 12 px each.
	 */
	private int animFrames;

	private boolean scrollable;

	private BitmapFont font;

	public boolean dirty;

	/**
	 * Number of holders of the shared buffer; releaseBuffer frees it when this falls to zero.
	 */
	private static int instances = 0;

	public static Image buffer;

	private static Graphics bufferGraphics;

	/**
	 * Index into M.arrowOffsets; paintContent bounces it between the first and last entry to
	 * wobble the arrows.
	 */
	private int arrowIndex;

	private int arrowStep;

	private int arrowY;

	private int leftArrowX;

	private int rightArrowX;

	public MessageBox(int width, int height, BitmapFont font) {
		this.width = width;
		this.offsetX = ((App.screenWidth - width) >> 1);
		this.maxHeight = height;
		this.height = height;
		this.font = font;
		dirty = true;

		// The shared buffer only grows: it is recreated when either dimension is too small,
		// keeping the larger value of each.
		if (buffer == null) {
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();
		}
		else if (buffer.getHeight() < height || buffer.getWidth() < width) {
			if (buffer.getHeight() > height)
				height = buffer.getHeight();
			if (buffer.getWidth() > width)
				width = buffer.getWidth();

			buffer = null;
			System.gc();
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();
		}

		// Counts this box as a buffer holder; dispose undoes it.
		instances++;
	}

	public MessageBox(int width, int height, String text, String[] options,
			Image titleImage, BitmapFont fontNormal, BitmapFont fontOption) {
		this.width = width;
		this.offsetX = ((App.screenWidth - width) >> 1);
		this.maxHeight = height;
		this.height = height;
		this.titleImage = titleImage;
		this.font = fontNormal;

		// Generate option images
		if (options != null) {
			this.options = options;
			optionImages = new Image[options.length];

			for (int i = 0; i < options.length; i++) {
				// Adds 26 px of padding to the label width, then rounds up to even, e.g. text 41
				// px gives 67, then 68.
				int w = fontOption.stringWidth(options[i]) + 20 + 6;

				if ((w & 1) == 1)
					w++;
				int h = labelCenter.getHeight();

				Image img = optionImages[i] = Image.createImage(w, h);
				Graphics g = img.getGraphics();

				g.drawImage(labelLeft, 0, 0, 0);
				g.drawImage(labelRight, w - labelRight.getWidth(), 0, 0);

				// Ceiling division so the centre tiles cover the whole width, e.g. 68 px with 10
				// px tiles needs 7.
				int fillCount = w / labelCenter.getWidth();
				if (w % labelCenter.getWidth() > 0)
					fillCount++;

				// Tiles are laid from x 0, but this clip keeps them between the two caps. The text
				// below is drawn under the same clip.
				g.setClip(
						labelLeft.getWidth(),
						0,
						w - (labelLeft.getWidth() + labelRight.getWidth()), h);
				for (int j = 0; j < fillCount; j++)
					g.drawImage(labelCenter, j * labelCenter.getWidth(), 0, 0);

				fontOption.drawString(g, options[i], 14, (h - fontOption.charHeight) >> 1);
			}

		}

		// Set text and calculate dimensions
		if (text != null) {
			setText(text);
		}

		// Generate buffer
		ensureBuffer(width, height);

	}

	/**
	 * Example: buffer 200x100 and request 180x150 becomes a new 200x150 buffer. Dropping the old
	 * reference and calling System.gc first lets the old image be collected before the new one is
	 * allocated. Each call also counts one more holder.
	 */
	private void ensureBuffer(int width, int height) {
		dirty = true;
		if (buffer == null) {
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();
		}
		else if (buffer.getHeight() < height || buffer.getWidth() < width) {
			if (buffer.getHeight() > height)
				height = buffer.getHeight();
			if (buffer.getWidth() > width)
				width = buffer.getWidth();

			buffer = null;
			System.gc();
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();
		}

		instances++;

	}

	private static void releaseBuffer() {
		instances--;
		if (instances == 0) {
			bufferGraphics = null;
			buffer = null;
		}
	}

	public synchronized final void setText(String text) {
		int oldHeight = height;
		int oldWidth = width;

		// Wraps 3 px in from each side of the dialog.
		this.text = new TextBlock(text, width - 6, font);
		this.text.offsetX = 3;
		scrollOffset = 0;

		// Example: maxHeight 200, no title and no options gives 188.
		textAreaHeight = maxHeight - 4 - 8; // (dialog height) - (spacing)
		// - (text mask padding)

		if (titleImage != null) {
			textAreaHeight -= titleImage.getHeight() + 2; // Dialog height -
			// (spacing + title image's height + spacing between title and text)
			this.text.offsetY = 4 + titleImage.getHeight() + 4; // Title image
			// spacing +
			// title image's
			// height +
			// spacing
			// between
			// title and
			// text
		}
		else
			this.text.offsetY = 6; // Dialog spacing - text mask spacing

		/*
		 * If there is at least one option image shrink text area by its height
		 */
		if (optionImages != null && optionImages.length > 0)
			textAreaHeight -= 4 + optionImages[0].getHeight();

		/*
		 * If text area is larger than text, resize dialog height by their
		 * difference and mark scrolling as unavailable
		 */
		scrollable = false;
		// Short text shrinks the dialog by the unused space, e.g. 100 px of text in 188 gives
		// height 112. When text and area are equal, height is left as it was and no scrolling is
		// set.
		if (this.text.height < textAreaHeight) {
			height = maxHeight - (textAreaHeight - this.text.height);
			textAreaHeight = this.text.height;
		}
		/*
		 * If there is text that wouldn't fit in the text area make it use the
		 * full text area height and mark scrolling as available
		 */
		else if (this.text.height > textAreaHeight) {
			height = maxHeight;
			scrollable = true;

			// Reset the text's width and dimensions so that scrollbar wouldn't
			// cover it
			this.text.setWidthAndText(width - 6 - 3, text);
		}

		offsetY = ((App.screenHeight - this.height) >> 1); // center dialog

		textTop = this.text.offsetY;

		if (optionImages != null && optionImages.length > 1) {
			// Starts at the middle offset, e.g. index 2 of 5.
			arrowIndex = M.arrowOffsets.length - 1;
			arrowIndex >>= 1;

			arrowStep = 1;
			// Vertical centre of the option row below the text area.
			arrowY = textTop + textAreaHeight + 4
					+ (optionImages[selected].getHeight() >> 1);
			updateArrows();
		}

		// Releasing before ensuring keeps the holder count unchanged while growing the buffer.
		if (oldHeight != height && oldWidth != width) {
			releaseBuffer();
			ensureBuffer(width, height);
		}
	}

	/**
	 * Treats options as at least 100 px wide and puts each arrow 3 px outside that span. The right
	 * half uses optionWidth minus half, so odd widths still sum exactly: 101 splits as 50 and 51.
	 * Example: width 176 and option 120 give 25 and 151.
	 */
	private void updateArrows() {
		if (optionImages != null && optionImages.length > 0) {
			int optionWidth = 100;
			optionWidth = Math.max(optionImages[selected].getWidth(), optionWidth);
			leftArrowX = (width >> 1) - (optionWidth >> 1) - 3;
			rightArrowX = (width >> 1) + (optionWidth - (optionWidth >> 1)) + 3;
		}
	}

	public synchronized boolean handleKey(int key) {
		switch (key) {
		case -5: // fire
			break;
		case -1: // up
			// Scrolls up only when not already at the top.
			if (scrollable && scrollOffset < 0) {
				scrollState = 1;
				animFrames = 5;
				App.animating = true;
			}
			break;
		case -2: // down
			// Scrolls down only while above the lowest offset.
			if (scrollable && scrollOffset > -text.height + textAreaHeight) {
				scrollState = 2;
				animFrames = 5;
				App.animating = true;
			}
			break;
		case -3: // left
			if (optionImages != null && optionImages.length > 1) {
				// Left and right wrap around the option list.
				selected--;
				if (selected < 0)
					selected = optionImages.length - 1;

				updateArrows();
			}
			break;
		case -4: // right
			if (optionImages != null && optionImages.length > 1) {
				selected++;
				if (selected > optionImages.length - 1)
					selected = 0;

				updateArrows();
			}
			break;
		}
		
		// Fire sends the selected index with the high bit set (0x80000000 plus index), so it is
		// told apart from raw key codes.
		if (key != -5)
			M.app.handleInput(key);
		else
			M.app.handleInput(0x80000000 + selected);
		
		// Always returns false, whatever the key.
		return false;
	}

	public final static int borderHeight() {
		return borderTop.getHeight() + borderBottom.getHeight();
	}

	public final static int borderWidth() {
		return borderLeft.getWidth() + borderRight.getWidth();
	}

	private static Image borderTop = null;

	private static Image borderBottom = null;

	private static Image borderLeft = null;

	private static Image borderRight = null;

	public static Image borderFill = null;

	private static Image cornerBottomLeft = null;

	private static Image cornerBottomRight = null;

	private static Image cornerTopLeft = null;

	private static Image cornerTopRight = null;

	private static Image labelRight = null;

	private static Image labelLeft = null;

	private static Image labelCenter = null;

	/**
	 * Corners are placed as 5 px squares and edge tiles step by 10 px, so wFill and hFill round
	 * the interior up. Width 57 gives 5 tiles for 47 px, with the excess clipped. The caller's
	 * clip and translation are restored at the end.
	 */
	public final static void drawBorder(Graphics g, int x, int y, int width, int height) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipHeight = g.getClipHeight();
		int clipWidth = g.getClipWidth();

		// Sizes below the border pieces are raised to fit them.
		if (width < borderWidth())
			width = borderWidth();
		if (height < borderHeight())
			height = borderHeight();

		g.translate(x, y);

		int wFill = (width - 10) / 10;
		if ((width - 10) % 10 > 0)
			wFill++;
		int hFill = (height - 10) / 10;
		if ((height - 10) % 10 > 0)
			hFill++;

		g.drawImage(cornerTopLeft, 0, 0, 0);
		g.drawImage(cornerBottomLeft, 0, height - 5, 0);
		g.drawImage(cornerTopRight, width - 5, 0, 0);
		g.drawImage(cornerBottomRight, width - 5, height - 5, 0);

		g.setClip(5, 0, width - 10, 5);
		for (int i = 0; i < wFill; i++)
			g.drawImage(borderTop, 5 + i * 10, 0, 0);

		g.setClip(5, height - 5, width - 10, height);
		for (int i = 0; i < wFill; i++)
			g.drawImage(borderBottom, 5 + i * 10, height - 5, 0);

		g.setClip(0, 5, 5, height - 10);
		for (int i = 0; i < hFill; i++)
			g.drawImage(borderLeft, 0, 5 + i * 10, 0);

		g.setClip(width - 5, 5, 5, height - 10);
		for (int i = 0; i < hFill; i++)
			g.drawImage(borderRight, width - 5, 5 + i * 10, 0);

		g.setClip(5, 5, width - 10, height - 10);
		for (int i = 0; i < wFill; i++)
			for (int j = 0; j < hFill; j++)
				g.drawImage(borderFill, 5 + i * 10, 5 + j * 10, 0);

		g.translate(-x, -y);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void markDirty() {
		dirty = true;
	}

	/**
	 * Draws only the border and clears the flag; content is drawn separately by paintContent.
	 */
	public synchronized final void paintIfDirty(Graphics g) {
		if (!dirty)
			return;

		drawBorder(g, offsetX, offsetY, width, height);

		dirty = false;
	}

	/**
	 * Copies the part of image under the dialog into the shared buffer at 0,0, trimmed to the
	 * image edge. Example: image width 176, offsetX 10, width 170 copies 166 px.
	 */
	public synchronized final void drawImageRegion(Image image) {
		int regionWidth = width;
		int regionHeight = height;

		if (regionWidth + offsetX > image.getWidth())
			regionWidth = image.getWidth() - offsetX;
		if (regionHeight + offsetY > image.getHeight())
			regionHeight = image.getHeight() - offsetY;

		bufferGraphics.drawRegion(image, offsetX, offsetY, regionWidth, regionHeight, 0, 0, 0,
				Graphics.TOP | Graphics.LEFT);
	}

	public final void paintBuffer() {
		paintContent(bufferGraphics);
	}

	/**
	 * Draws in dialog-relative coordinates. Each call moves a running scroll by 12 px, so a key
	 * press scrolls at most 60 px. The animation stops early at either limit and then clears
	 * App.animating.
	 */
	public synchronized void paintContent(Graphics g) {
		// Handle scrolling animation
		switch (scrollState) {
		case 1:
			scrollOffset += 12;
			animFrames--;

			if (scrollOffset >= 0) {
				scrollOffset = 0;
				animFrames = 0;
			}

			if (animFrames == 0) {
				scrollState = 0;
				App.animating = false;
			}
			break;
		case 2:
			scrollOffset -= 12;
			animFrames--;

			if (scrollOffset <= -text.height + textAreaHeight) {
				scrollOffset = -text.height + textAreaHeight;
				animFrames = 0;
			}

			if (animFrames == 0) {
				scrollState = 0;
				App.animating = false;
			}
			break;
		}

		// Clamp the scroll offset to the text
		int finalOffset = scrollOffset > 0 ? 0
				: (scrollOffset <= -text.height + textAreaHeight ? -text.height
						+ textAreaHeight : scrollOffset);

		text.offsetY = textTop + finalOffset;

		// Draw title
		if (titleImage != null)
			g.drawImage(titleImage, width >> 1, 3, Graphics.TOP
					| Graphics.HCENTER);

		if (optionImages != null && optionImages.length > 0) {
			g.drawImage(optionImages[selected], width >> 1, 5
					+ textAreaHeight
					+ (titleImage == null ? 0 : titleImage.getHeight() + 2) + 4,
					Graphics.TOP | Graphics.HCENTER);

			if (optionImages.length > 1) {
				// Left arrow right-aligned at leftArrowX. The right arrow uses transform 2 (Sprite
				// TRANS_MIRROR) to mirror the same frame, and both move outward by the current
				// offset.
				g.drawRegion(M.arrowImage, 0, 0, M.arrowWidth,
						M.arrowHeight, 0, leftArrowX - M.arrowOffsets[arrowIndex],
						arrowY, Graphics.VCENTER | Graphics.RIGHT);

				g.drawRegion(M.arrowImage, 0, 0, M.arrowWidth,
						M.arrowHeight, 2, rightArrowX + M.arrowOffsets[arrowIndex],
						arrowY, Graphics.VCENTER | Graphics.LEFT);
			}
		}

		// Draw scrollbar
		if (scrollable)
			M.drawScrollBar(g, width - 3, textTop, textAreaHeight,
					text.height - textAreaHeight, -finalOffset);

		// Clips to the text area so scrolled text does not overdraw the title or the options.
		g.setClip(3, textTop, width - 6, textAreaHeight);
		text.drawWithOffset(g);

		if (optionImages != null && optionImages.length > 1) {
			// Reverses at either end of arrowOffsets, e.g. with 5 entries: 2, 3, 4, 3, 2, 1, 0, 1…
			if (arrowIndex <= 0 || arrowIndex >= M.arrowOffsets.length - 1)
				arrowStep = -arrowStep;

			arrowIndex += arrowStep;
		}

		// Resets the clip to the whole dialog for later drawing.
		g.setClip(0, 0, width, height);
	}

	public synchronized void dispose() {
		titleImage = null;

		if (optionImages != null) {
			for (int i = 0; i < optionImages.length; i++)
				optionImages[i] = null;
		}

		text = null;

		// Gives up this box's hold on the shared buffer.
		releaseBuffer();
	}

	/**
	 * Loads only the images still null, so repeated calls are cheap.
	 */
	public static synchronized void loadImages() {
		if (borderTop == null)
			borderTop = M.loadImage("MB_U");

		if (borderBottom == null)
			borderBottom = M.loadImage("MB_D");

		if (borderFill == null)
			borderFill = M.loadImage("MB_C");

		if (borderLeft == null)
			borderLeft = M.loadImage("MB_L");

		if (borderRight == null)
			borderRight = M.loadImage("MB_R");

		if (cornerBottomLeft == null)
			cornerBottomLeft = M.loadImage("MB_LD");

		if (cornerTopLeft == null)
			cornerTopLeft = M.loadImage("MB_LU");

		if (cornerBottomRight == null)
			cornerBottomRight = M.loadImage("MB_RD");

		if (cornerTopRight == null)
			cornerTopRight = M.loadImage("MB_RU");

		if (labelRight == null)
			labelRight = M.loadImage("MBB_R");

		if (labelCenter == null)
			labelCenter = M.loadImage("MBB_C");

		if (labelLeft == null)
			labelLeft = M.loadImage("MBB_L");
	}

	public static synchronized void unloadImages() {
		borderTop = null;
		borderBottom = null;
		borderFill = null;
		borderLeft = null;
		borderRight = null;
		cornerBottomLeft = null;
		cornerTopLeft = null;
		cornerBottomRight = null;
		cornerTopRight = null;
		labelLeft = null;
		labelRight = null;
		labelCenter = null;
	}
}
