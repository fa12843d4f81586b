/*
 * Prints one label from the command line. It loads the printer class named by the first argument
 * through reflection and gives it the port from the second. It brings the printer online, sets a
 * 600 x 400 stock and prints a label of quantity 2 holding a text, a UPC barcode and a box. A
 * listener logs every printer event and counts down a latch on each label-printed event, so main
 * waits up to ten seconds for two of them before going offline. The nested classes are mutable
 * holders for the library's label, field and stock interfaces, and the tests change their public
 * fields after construction.
 */
package example;

import com.mt.genx.labelprinter.LabelPrinter;
import com.mt.genx.labelprinter.Stock;
import com.mt.genx.labelprinter.label.BarcodeNode;
import com.mt.genx.labelprinter.label.FieldNode;
import com.mt.genx.labelprinter.label.GraphicsNode;
import com.mt.genx.labelprinter.label.ImageNode;
import com.mt.genx.labelprinter.label.PrintableLabel;
import com.mt.genx.labelprinter.label.TextNode;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's example: prints a label with a text, a barcode and a box, twice.
 * Like any caller it supplies its own label, fields and stock, the small classes below.
 *
 * <pre>java example.LabelExample UnicornPrinter /tmp/printer/COM7</pre>
 */
public class LabelExample
{
    public static void main(String[] args) throws Exception
    {
        // With the wrong argument count the program exits with status 2, before any class is
        // loaded.
        if (args.length != 2)
        {
            System.err.println("usage: LabelExample UnicornPrinter|UCTPrinter|UCTPrinterPW|Native317LabelPrinter port");
            System.exit(2);
        }
        // The named class must live in com.mt.genx.labelprinter and have a public constructor that
        // takes the port name as a String. A missing class or constructor throws out of main, and
        // a class that is not a LabelPrinter fails the cast.
        LabelPrinter printer = (LabelPrinter) Class.forName("com.mt.genx.labelprinter." + args[0])
            .getConstructor(String.class).newInstance(args[1]);
        // The count of 2 matches the label's quantity. If fewer events arrive, await returns false
        // after ten seconds, that result is ignored, and the program goes on.
        CountDownLatch printed = new CountDownLatch(2);
        printer.addPropertyChangeListener(e -> {
            System.out.println("event " + e.getPropertyName() + ": " + e.getOldValue() + " -> " + e.getNewValue());
            // Only label-printed events count down; every other event is just printed.
            if (LabelPrinter.PROPERTY_LABEL_PRINTED.equals(e.getPropertyName()))
                printed.countDown();
        });
        // The printer goes online before the stock is set and the label is printed, the same order
        // the tests use.
        printer.setOnline();
        printer.setStock(new LabelStock(600, 400));
        Barcode barcode = new Barcode(BarcodeNode.TYPE_UPC, "01234567890", 40, 120);
        // The height is set after construction because no constructor takes one, and Field starts
        // every height at 1.
        barcode.height = 100;
        Label label = new Label("example", 2,
            new Text("Fresh bread", 40, 40, "SansSerif", 24),
            barcode,
            new Graphic(GraphicsNode.G_BOX, 20, 20, 520, 300));
        printer.print(label);
        printed.await(10, TimeUnit.SECONDS);   // some printers report their labels after print returns
        printer.setOffline();
        // This reports the quantity that was asked for, not the number of printed events counted.
        System.out.println("printed " + label.getQuantity() + " labels on " + args[1]);
        // The explicit exit ends the JVM even if threads started by the printer are still running.
        System.exit(0);
    }

    /** A label: its name identifies the layout. */
    public static class Label implements PrintableLabel
    {
        public String name;
        public int quantity;
        public List fields;

        public Label(String name, int quantity, FieldNode... fields)
        {
            this.name = name;
            this.quantity = quantity;
            // The varargs are copied into an ArrayList so the list can grow later; the list from
            // Arrays.asList has a fixed size.
            this.fields = new ArrayList(Arrays.asList(fields));
        }

        public List getFields() { return fields; }
        public String getName() { return name; }
        public boolean isOkToPrint() { return true; }
        public int getQuantity() { return quantity; }
        /**
         * Equality and hash use the name alone, so two labels with one name but different fields
         * or quantities are equal. A null name throws here.
         */
        public boolean equals(Object o) { return o instanceof Label && ((Label) o).name.equals(name); }
        public int hashCode() { return name.hashCode(); }
    }

    /** A field: equal to another of the same kind, place, size and data. */
    public static class Field implements FieldNode
    {
        /**
         * Only height gets a default (1); left, top and width come from the constructor.
         */
        public int left, top, width, height = 1;
        public byte[] data;
        public boolean visible = true;

        Field(String data, int left, int top, int width)
        {
            // getBytes uses the platform's default charset, and Picture decodes with the same
            // charset.
            this.data = data.getBytes();
            this.left = left;
            this.top = top;
            this.width = width;
        }

        public int getTopPosition() { return top; }
        public int getLeftPosition() { return left; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public byte[] getData() { return data; }
        public boolean isVisible() { return visible; }
        public boolean equals(Object o)
        {
            // The classes must match exactly, so a Text and a Barcode with the same data are never
            // equal. visible is not compared.
            return o != null && o.getClass() == getClass() && ((Field) o).left == left && ((Field) o).top == top
                && ((Field) o).width == width && ((Field) o).height == height && Arrays.equals(((Field) o).data, data);
        }
        /**
         * The hash uses left, top and data, a subset of what equals compares, so equal fields hash
         * alike.
         */
        public int hashCode() { return Objects.hash(left, top, Arrays.hashCode(data)); }
    }

    /** A text field: width in mm, height in lines. */
    public static class Text extends Field implements TextNode
    {
        public String fontName;
        public int fontSize, font = 0, style = Font.PLAIN, direction = HORIZONTAL_DIRECTION;
        public int justification = LEFT_TEXT;
        public boolean printerFont = false, allergenTags = false;

        public Text(String data, int left, int top, String fontName, int fontSize)
        {
            // Every text starts 400 wide; callers change width afterwards.
            super(data, left, top, 400);
            this.fontName = fontName;
            this.fontSize = fontSize;
        }

        public int getFont() { return font; }
        public int getDirection() { return direction; }
        public int getHorizontalJustification() { return justification; }
        public int getVerticalJustification() { return 0; }
        public String getFontName() { return fontName; }
        public int getFontSize() { return fontSize; }
        public int getFontStyle() { return style; }
        public int getFontColor() { return 0; }
        /**
         * The metrics are ignored and the stored width is returned.
         */
        public int getWidthMM(FontMetrics metrics) { return width; }
        public boolean canContainAllergenTags() { return allergenTags; }
        public boolean canUsePrinterFonts() { return printerFont; }
    }

    /** A barcode field of one of the BarcodeNode types. */
    public static class Barcode extends Text implements BarcodeNode
    {
        public int type;

        public Barcode(int type, String data, int left, int top)
        {
            // A barcode is a Text with a fixed SansSerif size-10 font, so text settings such as
            // direction apply to it too.
            super(data, left, top, "SansSerif", 10);
            this.type = type;
        }

        public int getType() { return type; }
    }

    /** A line or box of one of the GraphicsNode kinds. */
    public static class Graphic extends Field implements GraphicsNode
    {
        public int type;

        public Graphic(int type, int left, int top, int width, int height)
        {
            // A graphic has no data. Its height is set after super because the Field constructor
            // leaves it at 1.
            super("", left, top, width);
            this.type = type;
            this.height = height;
        }

        public int getType() { return type; }
    }

    /** An image from the labelimages folder. */
    public static class Picture extends Field implements ImageNode
    {
        public Picture(String fileName, int left, int top)
        {
            // The file name is kept as the field's data with width 0, and both name getters decode
            // it back.
            super(fileName, left, top, 0);
        }

        public String getName() { return new String(data); }
        public String getLFGraphicName() { return new String(data); }
    }

    /** Gap stock unless made continuous; sizes in dots. */
    public static class LabelStock implements Stock
    {
        /**
         * Gap 24 and size id 1 are the defaults; width and length always come from the
         * constructor.
         */
        public int width, length, gap = 24, imageOffset = 0, peelOff = 0, sizeId = 1;
        public boolean stripped = false, continuous = false;

        public LabelStock(int width, int length)
        {
            this.width = width;
            this.length = length;
        }

        public int getGapLength() { return gap; }
        public int getLabelLength() { return length; }
        public int getImageOffset() { return imageOffset; }
        public int getPeelOffLength() { return peelOff; }
        public int getLabelWidth() { return width; }
        public boolean isStripped() { return stripped; }
        public int getSizeId() { return sizeId; }
        public boolean isContinuous() { return continuous; }
        public void setLabelLength(int labelLength) { length = labelLength; }
    }
}
