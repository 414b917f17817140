package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator in-process, without a window: what org.microemu.app.Headless does minus starting a
 * MIDlet. After {@link #init()} MIDP Image, Graphics, Font and RecordStore (in memory) work.
 */
public final class Emulator
{
	/**
	 * Guarded by the class lock through synchronized init, so concurrent callers set the device up
	 * only once.
	 */
	private static boolean ready;

	/** Sets up the default device once per JVM; later calls do nothing. */
	static synchronized void init()
	{
		if (ready)
			return;
		// without it AWT starts a non-daemon thread and the forked JVM never ends
		System.setProperty("java.awt.headless", "true");
		List args = new ArrayList();
		args.add("--rms");
		args.add("memory");
		// "--rms memory" keeps every RecordStore in memory, so no test leaves records behind on
		// disk.
		common().initParams(args,
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		ready = true;
	}

	/** The emulator over a no-UI display, J2SE input and fonts, as org.microemu.app.Headless builds it. */
	public static Common common()
	{
		final DisplayComponent component = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		// The display needs the context and the context hands out the display, so it sits in a
		// one-element array filled once the context exists.
		final DeviceDisplay[] display = new DeviceDisplay[1];
		EmulatorContext context = new EmulatorContext()
		{
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display[0]; }
			public FontManager getDeviceFontManager() { return fonts; }
			// A name without a leading "/" resolves relative to this class's package.
			public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		// Until this line getDeviceDisplay returns null, so nothing may ask the context for its
		// display before here.
		display[0] = new J2SEDeviceDisplay(context);
		return new Common(context);
	}

	/** A rendering Canvas2 (initialized) over an off-screen image of the given size. */
	static Canvas2 canvas(int width, int height)
	{
		// Image.createImage only works once the emulator is set up.
		init();
		final Image image = Image.createImage(width, height);
		Canvas2 canvas = new Canvas2(null, new Surface()
		{
			// Nothing to flush: all drawing stays in the off-screen image.
			public void flushArea(int x, int y, int w, int h) { }
			public int getWidth() { return image.getWidth(); }
			public int getHeight() { return image.getHeight(); }
			public Graphics getGraphics() { return image.getGraphics(); }
		}, 0);
		canvas.initialize();
		return canvas;
	}
}
