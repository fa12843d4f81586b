package com.mt.genx.labelprinter.label;

import com.mt.genx.util.Logger;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * The <Code>LabelBitmap</Code> abstracts the actual output device so that 
 * before printing final bitmap can be produced.
 */

public class LabelBitmap extends Component {

	// the label image
	private BufferedImage myImage = null;

	// the 2D graphics context
	private Graphics2D myGraphics = null;

	// the actual bitmap data
	private byte[] myBitmapData = null;

	// the bitmaps bytedata "rasterized"
	private Raster myRaster;

	// the bitmap data in bank buffer format
	private DataBufferByte myData;

	final int FONT_STYLE_PLAIN = 0;
	final int FONT_STYLE_BOLD = 1;
	final int FONT_STYLE_ITALIC = 2;
	final int FONT_STYLE_BOLDITALIC = 3;

	// constants for font color
	public final int FONT_COLOR_WHITE = 0x00;
	/**
	 * addText treats any value other than FONT_COLOR_WHITE as black, not only this one.
	 */
	public final int FONT_COLOR_BLACK = 0x01;
	public final int FONT_COLOR_DEFAULT = FONT_COLOR_BLACK;

	// basic line stroking
	static final BasicStroke stroke = new BasicStroke(1.5f);

	// stroking of different size and strength
	static final BasicStroke mediumStroke = new BasicStroke(4.0f);
	static final BasicStroke wideStroke = new BasicStroke(8.0f);

	// default label graphic image folder name
	static final String LABEL_IMAGE_DIR = "labelimages";

	// the standard BasicStroke patterns
	static final float dashedPattern[] = { 10.0f };

	// the actual stroke instances to be used
	static final BasicStroke dashed = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
			10.0f, dashedPattern, 0.0f);

	// the stroke Patterns for dotted lines
	static final float dottedPattern[] = { 2.0f };

	// the actual stroke objects for dotted lines
	static final BasicStroke dotted = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
			10.0f, dottedPattern, 0.0f);

	// the stroke Patterns for dotted dashed lines
	static final float dottedDashPattern[] = { 10.0f, 1.0f, 2.0f, 1.0f };

	// the actual stroke objects for dotted dashed lines
	static final BasicStroke dottedDash = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
			dottedDashPattern, 0.0f);

	private int cacheWidth = 0;
	private int cacheHeight = 0;

	JFrame imageFrame = null;

	JLabel imageLabel = null;
	JLabel leftImageLabel = null;

	/**
	 * One cache serves file names and caller-given names alike. Entries are never removed, and
	 * null images are never stored.
	 */
	Hashtable imageCache = new Hashtable();

	/**
	 * Each Point is a row range: x holds the top row and y the bottom row, not a coordinate pair.
	 */
	ArrayList myChanges = new ArrayList();

	/**
	 * A new TYPE_BYTE_BINARY image is all 0 bits, which its default palette shows as black.
	 * Drawing in white sets bits to 1, and clearRect fills black to reset them to 0.
	 */
	public LabelBitmap(int width, int height) {

		// create the image bitmap
		myImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);

		// create the graphics context
		myGraphics = myImage.createGraphics();

		// set the default color to white
		myGraphics.setColor(Color.white);
		// Every styled draw below restores this stroke, not any stroke a caller set through
		// getGraphics2D.
		myGraphics.setStroke(stroke);

	}

	/**
	 * Zero or negative sizes become 1, so -5 gives 1 and a call never gets an empty size.
	 */
	public static int checkDimension(int value) {

		// check the graphics dimensioning
		if (value > 0) {
			return value;
		} else {
			return 1;
		}

	}

	/**
	 * Clamps to the rows 0 to height-1; with a height of 200, 250 becomes 199.
	 */
	private int checkY(int top) {

		if (top < 0) {
			return 0;
		}

		if (top > myImage.getHeight() - 1) {
			return myImage.getHeight() - 1;
		}

		return top;

	}

	private int checkX(int left) {

		if (left < 0) {
			return 0;
		}

		if (left > myImage.getWidth() - 1) {
			return myImage.getWidth() - 1;
		}

		return left;

	}

	public BufferedImage getImage() {
		return myImage;
	}

	public Graphics2D getGraphics2D() {
		return myGraphics;
	}

	public void clearChanges() {
		myChanges = new ArrayList();
	}

	/**
	 * Folds the recorded ranges into bands. Each range merges into at most one existing band, and
	 * a merged band is not compared again with the others.
	 */
	public ArrayList getChanges() {

		// create an optimized changes vector
		ArrayList optChanges = new ArrayList();

		// enumerate the changes
		for (int i = 0; i < myChanges.size(); i++) {

			// get the range
			Point p = (Point) myChanges.get(i);

			// add the change
			addChange(optChanges, p.x, p.y - p.x);

		}

		return optChanges;

	}

	/**
	 * The top is clamped before the height is added. With top -5 and height 20 the range is 0 to
	 * 20; joined with an existing 10 to 40, 30 plus 20 gives 10 to 50.
	 */
	private void addChange(ArrayList changes, int top, int height) {

		top = checkY(top);
		int bottom = checkY(top + height);

		for (int i = 0; i < changes.size(); i++) {

			// get the range
			Point p = (Point) changes.get(i);

			// try to expand
			if (top >= p.x && top <= p.y || bottom >= p.x && bottom <= p.y || top < p.x && bottom > p.y) { // must expand

				// create a new range
				Point newPoint = new Point(((top < p.x) ? top : p.x), (bottom >= p.y ? bottom : p.y));

				// save the changes
				changes.remove(i);
				// The merged band moves to the end; the return right after keeps the removal from
				// disturbing the loop index.
				changes.add(newPoint);

				return;

			}

		}

		changes.add(new Point(top, bottom));

	}

	public void addChange(int top, int height) {
		addChange(myChanges, top, height);
	}

	/**
	 * Fetches a .GIF,.JPG or .PNG in the label image format folder.
	 * 
	 * @param filename
	 *            the name of the label image
	 * @return the Image object representing the label image
	 */

	public Image getJavaImage(String filename) {

		Image img = null;

		File labelFormatFile = new File(System.getProperty("user.dir") + System.getProperty("file.separator")
				+ LabelBitmap.LABEL_IMAGE_DIR + System.getProperty("file.separator") + filename);

		if (labelFormatFile.exists()) {

			try {

				// obtain default toolkit
				img = Toolkit.getDefaultToolkit().getImage(labelFormatFile.toURL());

			} catch (MalformedURLException mue) {
				mue.printStackTrace();
			}

			// MediaTracker needs a Component, which is why this class extends Component.
			// Toolkit.getImage loads asynchronously, so without this wait a later getHeight could
			// return -1.
			try {

				// create a media tracker
				MediaTracker tracker = new MediaTracker(this);

				// wait for the image to load
				tracker.addImage(img, 0);
				// Any exception here, interruption included, is ignored, so the image may be
				// returned only partly loaded.
				tracker.waitForID(0);

			} catch (Exception e) {
			}

		} else {
			// A missing file yields null. Since null is not cached, the disk is checked again on
			// every call.
			Logger.getInstance().log(30, 10, "Label Graphic Not Found: " + labelFormatFile.toString());

		}

		return img;

	}

	/*
	 * decodes BMP data held in memory
	 */
	private BufferedImage getBMPAsBufferedImage(byte[] bitmapData) throws Exception {

		return this.getImageFromJAI(new ByteArrayInputStream(bitmapData));
	}

	public BufferedImage getImageFromJAI(InputStream is) throws Exception {

		RenderedOp op = null;
		try {
			// wrap the input stream
			SeekableStream s = SeekableStream.wrapInputStream(is, false);
			// create ParameterBlock
			ParameterBlock pb = new ParameterBlock();
			pb.add(s);
			// create the "stream" image
			op = JAI.create("BMP", pb);
		} catch (Exception e) {
			// The original cause is dropped; callers only see this message.
			throw new Exception("BMP load did not work");
		}
		// This call sits outside the try, so whatever it throws propagates unwrapped.
		return op.getAsBufferedImage();

	}

	/**
	 * Decodes BMP image data and caches the result under the given name.
	 * 
	 * @param name
	 *            the cache key of the image
	 * @param imageData
	 *            the BMP image data
	 * @return the Image object, or null if the data could not be decoded
	 */

	public Image getImage(String name, byte[] imageData) {

		// check the cache
		if (imageCache.containsKey(name)) {
			// A cache hit skips decoding, so different data under a name already cached still
			// returns the first image.
			return (Image) imageCache.get(name);
		}

		BufferedImage bi = null;

		try {
			bi = getBMPAsBufferedImage(imageData);

			if (bi != null) {
				// A failed decode is not cached and is retried on the next call.
				imageCache.put(name, bi);
			}

			return bi;

		} catch (Exception e) {
			Logger.getInstance().log(30, 30, "Could not load Bitmap correctly");
			return null;
		}

	}

	/**
	 * Fetches a .GIF,.JPG or .PNG in the label image format folder.
	 * 
	 * @param filename
	 *            the name of the label image
	 * @return the Image object representing the label image
	 */

	public Image getImage(String filename) {

		// check the cache
		if (imageCache.containsKey(filename)) {
			return (Image) imageCache.get(filename);
		}

		Image image;

		// check if we're a BMP
		if (filename.toLowerCase().indexOf(".bmp") >= 0) {
			image = getBMPImage(filename);

			// not a .BMP so use default imaging utilities
		} else {
			image = getJavaImage(filename);
		}

		// save
		if (image != null) {
			imageCache.put(filename, image);
		}

		return image;

	}

	/**
	 * Add a graphic image to the label.
	 * 
	 * @param imagePath
	 *            the <code>String</code> representation of the image
	 * @param x
	 *            the left position of the graphic on the label
	 * @param y
	 *            the top position of the graphic on the label
	 */

	public void addGraphicImage(String imagePath, int x, int y) {

		// get the image
		Image image = getImage(imagePath);

		// draw the image to the bitmap
		if (image != null) {
			// A null observer works here because both loaders return an image that is already
			// complete.
			myGraphics.drawImage(image, x, y, null);
			// Change ranges record rows only; the x position and width are not tracked.
			addChange(y, image.getHeight(this));
		}
	}

	/**
	 * Method addGraphicImage.
	 * 
	 * @param image
	 *            the image to be added.
	 * @param x
	 *            the left position of the graphic on the label
	 * @param y
	 *            the top position of the graphic on the label
	 */

	public void addGraphicImage(Image image, int x, int y) {

		// draw the image to the bitmap
		if (image != null) {
			myGraphics.drawImage(image, x, y, null);
			addChange(y, image.getHeight(this));
		}

	}

	/**
	 * Method addInvertedGraphicImage.
	 * 
	 * @param imagePath
	 *            the image to be added.
	 * @param x
	 *            the left position of the graphic on the label
	 * @param y
	 *            the top position of the graphic on the label
	 */

	public void addInvertedGraphicImage(String imagePath, int x, int y) {

		// get the image
		Image image = getImage(imagePath);

		// add the inverted image
		_addInvertedGraphicImage(image, x, y);

	}

	/**
	 * Reads from the same labelimages folder as getJavaImage. A file that cannot be opened returns
	 * null, but decode errors from JAI are not caught here.
	 */
	public BufferedImage getBMPImage(String filename) {

		// create a file
		File src = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + LABEL_IMAGE_DIR
				+ System.getProperty("file.separator") + filename);

		// read the data
		byte imageData[] = new byte[(int) src.length()];

		FileInputStream stream = null;

		try {

			// create a file stream
			stream = new FileInputStream(src);

			// read all
			stream.read(imageData);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
			}
		}

		// wrap the data read from the file
		SeekableStream s = SeekableStream.wrapInputStream(new ByteArrayInputStream(imageData), false);

		// we need a parameter block
		ParameterBlock pb = new ParameterBlock();

		// add the stream
		pb.add(s);

		// create the "stream" image
		RenderedOp op = JAI.create("BMP", pb);

		// get the image
		return op.getAsBufferedImage();

	}

	/**
	 * addInvertedGraphicImage
	 * 
	 * @param name
	 *            java.lang.String
	 * @param imageData
	 *            byte[]
	 * @param x
	 *            int
	 * @param y
	 *            int
	 */

	public void addInvertedGraphicImage(String name, byte[] imageData, int x, int y) {

		// get the image
		Image image = null;

		try {
			// A decode failure leaves image null, and nothing is drawn. Nothing is cached here
			// either, unlike getImage with a name.
			image = getBMPAsBufferedImage(imageData);
		} catch (Exception ex) {
			Logger.getInstance().log(30, 30, "Could not load Bitmap correctly");
		}

		// add the inverted image
		_addInvertedGraphicImage(image, x, y);

	}

	/**
	 * _addInvertedGraphicImage
	 * 
	 * @param image
	 *            java.awt.Image
	 * @param x
	 *            int
	 * @param y
	 *            int
	 */

	private void _addInvertedGraphicImage(Image image, int x, int y) {

		// draw the image to the bitmap
		if (image != null) {

			// In XOR mode the image is combined with the pixels beneath instead of painting over
			// them, so drawing it twice at the same place restores the original.
			myGraphics.setXORMode(Color.white);
			myGraphics.drawImage(image, x, y, null);

			// reset colors
			myGraphics.setColor(Color.white);
			// Without paint mode every later draw would still XOR.
			myGraphics.setPaintMode();

			addChange(y, image.getHeight(this));

		}

	}

	/**
	 * Add the specified text to the label bitmap as an Attributed String.
	 * 
	 * @param text
	 *            the text to be added
	 * @param x
	 *            the left position to place the text
	 * @param y
	 *            the top position to place the text
	 * @param direction
	 *            the <code>TextNode</code> rotation direction
	 * @param fontColor
	 *            the font color to be used. Should be BLACK or WHITE
	 * @param textFont
	 *            the Java font to be used.
	 * @param containsUnderline
	 *            true if an Underline font is used.
	 */

	public void addText(AttributedString text, int x, int y, int direction, int fontColor, Font textFont,
			boolean containsUnderline) {

		// switch on the color
		if (fontColor == this.FONT_COLOR_WHITE) {

			// set the color
			myGraphics.setColor(Color.black);

		} else {
			// Black text is XOR-combined with the bitmap, white text clears the bits it covers, and
			// the mode is reset at the end. Text records no change range.
			myGraphics.setXORMode(Color.black);
		}

		// switch on the direction
		if (direction == TextNode.HORIZONTAL_DIRECTION) {
			myGraphics.transform(myGraphics.getTransform());
			myGraphics.drawString(text.getIterator(), x, y);
			myGraphics.setTransform(myGraphics.getTransform());
		} else {

			// rotate by 90 degrees counter-clockwise
			float angle = (float) -1.5707964;

			// construct the current transformation into the graphics
			AffineTransform old = myGraphics.getTransform();
			AffineTransform current = AffineTransform.getRotateInstance(angle, x, y);

			// transform with the 90 degree transform
			myGraphics.transform(current);
			myGraphics.drawString(text.getIterator(), x, y);

			// reset to the original transformation
			myGraphics.setTransform(old);

		}

		// reset the color to be ready for other work
		myGraphics.setColor(Color.white);
		myGraphics.setPaintMode();

	}

	/**
	 * Add the specified text to the label bitmap as a String.
	 * 
	 * @param text
	 *            the text to be added
	 * @param x
	 *            the left position to place the text
	 * @param y
	 *            the top position to place the text
	 * @param direction
	 *            the <code>TextNode</code> rotation direction
	 * @param fontColor
	 *            the font color to be used. Should be BLACK or WHITE
	 * @param textFont
	 *            the Java font to be used.
	 */

	public void addText(String text, int x, int y, int direction, int fontColor, Font textFont) {

		// switch on the color
		if (fontColor == this.FONT_COLOR_WHITE) {
			myGraphics.setColor(Color.black);
		} else {
			myGraphics.setXORMode(Color.black);
		}

		// switch on direction
		if (direction == TextNode.HORIZONTAL_DIRECTION) {
			// The font set here stays on the graphics context after this call returns.
			myGraphics.setFont(textFont);
		} else {
			AffineTransform at = new AffineTransform();
			// Uses radians
			at.rotate(-Math.PI / 2.0);
			// The rotation applies to the glyphs and their advances, so the text runs upward from
			// (x, y).
			Font rotFont = textFont.deriveFont(at);
			myGraphics.setFont(rotFont);
		}

		// add the text
		myGraphics.drawString(text, x, y);

		// reset the color to be ready for other work
		myGraphics.setColor(Color.white);
		myGraphics.setPaintMode();

	}

	/**
	 * Add a graphics line to the label.
	 * 
	 * @param x1
	 *            the x coordinate of the start point
	 * @param y1
	 *            the y coordinate of the start point
	 * @param x2
	 *            the x coordinate of the end point
	 * @param y2
	 *            the y coordinate of the end point
	 */

	public void addGraphicLine(int x1, int y1, int x2, int y2) {
		// Lines and shapes, like text, record no change range; only images and clearRect do.
		myGraphics.drawLine(x1, y1, x2, y2);
	}

	public void addGraphicDashedLine(int x1, int y1, int x2, int y2) {
		myGraphics.setStroke(dashed);
		myGraphics.drawLine(x1, y1, x2, y2);
		myGraphics.setStroke(stroke);
	}

	public void addGraphicDottedLine(int x1, int y1, int x2, int y2) {
		myGraphics.setStroke(dotted);
		myGraphics.drawLine(x1, y1, x2, y2);
		myGraphics.setStroke(stroke);
	}

	public void addGraphicDottedDashedLine(int x1, int y1, int x2, int y2) {
		myGraphics.setStroke(dottedDash);
		myGraphics.drawLine(x1, y1, x2, y2);
		myGraphics.setStroke(stroke);
	}

	public void addGraphicOval(int x, int y, int width, int height) {
		myGraphics.drawOval(x, y, width, height);
	}

	public void addGraphicDashedOval(int x, int y, int width, int height) {
		myGraphics.setStroke(dashed);
		myGraphics.drawOval(x, y, width, height);
		myGraphics.setStroke(stroke);
	}

	public void addGraphicDottedOval(int x, int y, int width, int height) {
		myGraphics.setStroke(dotted);
		myGraphics.drawOval(x, y, width, height);
		myGraphics.setStroke(stroke);
	}

	public void addGraphicDottedDashedOval(int x, int y, int width, int height) {
		myGraphics.setStroke(dottedDash);
		myGraphics.drawOval(x, y, width, height);
		myGraphics.setStroke(stroke);
	}

	public void addGraphicFilledOval(int x, int y, int width, int height) {
		// The outline is drawn with the current stroke before the fill; the fill covers only the
		// interior.
		addGraphicOval(x, y, width, height);
		myGraphics.fillOval(x, y, width, height);
	}

	public void addGraphicRectangle(int x, int y, int width, int height) {
		// Width and height are passed unchecked here, unlike the styled variants, which raise them
		// to at least 1.
		myGraphics.drawRect(x, y, width, height);
	}

	public void clearRect(int x, int y, int width, int height) {
		// Filling black returns the bits to 0, undoing earlier white drawing. A width of 0 still
		// clears one column.
		myGraphics.setColor(Color.black);
		myGraphics.fillRect(x, y, checkDimension(width), checkDimension(height));
		addChange(y, checkDimension(height));
		myGraphics.setColor(Color.white);
	}

	public void addGraphicDashedRectangle(int x, int y, int width, int height) {
		myGraphics.setStroke(dashed);
		myGraphics.drawRect(x, y, checkDimension(width), checkDimension(height));
		myGraphics.setStroke(stroke);
	}

	public void addGraphicDottedRectangle(int x, int y, int width, int height) {
		myGraphics.setStroke(dotted);
		myGraphics.drawRect(x, y, checkDimension(width), checkDimension(height));
		myGraphics.setStroke(stroke);
	}

	public void addGraphicDottedDashedRectangle(int x, int y, int width, int height) {
		myGraphics.setStroke(dottedDash);
		myGraphics.drawRect(x, y, checkDimension(width), checkDimension(height));
		myGraphics.setStroke(stroke);
	}

	public void addGraphicFilledRectangle(int x, int y, int width, int height) {
		addGraphicRectangle(x, y, checkDimension(width), checkDimension(height));
		myGraphics.fillRect(x, y, checkDimension(width), checkDimension(height));
	}

	public void addGraphicRoundedRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		myGraphics.drawRoundRect(x, y, checkDimension(width), checkDimension(height), arcWidth, arcHeight);
	}

	public void addGraphicDashedRoundedRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		myGraphics.setStroke(dashed);
		myGraphics.drawRoundRect(x, y, checkDimension(width), checkDimension(height), arcWidth, arcHeight);
		myGraphics.setStroke(stroke);
	}

	public void addGraphicDottedRoundedRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		myGraphics.setStroke(dotted);
		myGraphics.drawRoundRect(x, y, checkDimension(width), checkDimension(height), arcWidth, arcHeight);
		myGraphics.setStroke(stroke);
	}

	public void addGraphicDottedDashedRoundedRectangle(int x, int y, int width, int height, int arcWidth,
			int arcHeight) {
		myGraphics.setStroke(dottedDash);
		myGraphics.drawRoundRect(x, y, checkDimension(width), checkDimension(height), arcWidth, arcHeight);
		myGraphics.setStroke(stroke);
	}

	public void addGraphicFilledRoundedRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		// Only a fill is drawn here, with no outline, unlike the filled box and filled oval.
		myGraphics.fillRoundRect(x, y, checkDimension(width), checkDimension(height), arcWidth, arcHeight);
	}

	/**
	 * Get the actual bitmap data in byte format.
	 * 
	 * @return the bitmap data as byte[]
	 */

	public byte[] getBitmap() {

		// create my raster
		myRaster = myImage.getData();

		// create the bank buffer
		myData = (DataBufferByte) myRaster.getDataBuffer();

		// get the actual data bank

		return myData.getData();

	}

	/**
	 * getBufferImage()
	 * 
	 * @return BufferedImage
	 */

	public BufferedImage getBufferImage(Image image) {

		// These are -1 while the image is still loading, and the BufferedImage constructor below
		// then throws IllegalArgumentException.
		int imageWidth = image.getWidth(this);
		int imageHeight = image.getHeight(this);

		BufferedImage buffImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);

		Graphics2D g2 = buffImage.createGraphics();
		g2.drawImage(image, 0, 0, this);

		return buffImage;

	}

}
