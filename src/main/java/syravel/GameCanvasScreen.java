/*
 * Full-screen MIDP canvas that hosts the game. The UI thread records key events into a
 * MessageBuffer and visibility changes into flags under stateLock, while the loop in onPacket
 * steps the root Widget, feeds it input and paints it. showNotify starts a Worker once, and
 * hideNotify and showNotify otherwise only toggle visibility. Other threads hand in work through
 * setPendingTask, Main.pollDisplayRequest and requestExit, and the loop thread takes up each of
 * these in a fixed order on every pass. When the loop ends, the root widget is dropped and the
 * midlet is told through onGameEnded.
 */
package syravel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Canvas2;
import unnamed.MessageBuffer;
import unnamed.PacketListener;
import unnamed.Surface;
import unnamed.Widget;
import unnamed.Worker;

final class GameCanvasScreen extends GameCanvas implements Surface, PacketListener 
{
	private final Main midlet;
	private final MessageBuffer inputHandler;
	
	/**
	 * Guards visible, repaintPending and pendingTask, which UI-thread callbacks write and the loop
	 * reads.
	 */
	private final Object stateLock;
	private boolean visible;
	private boolean repaintPending;
	
	private volatile boolean started;
	private volatile boolean exitRequested;
	
	private Widget game;
	private volatile Widget pendingTask;

	static boolean isStarted(GameCanvasScreen screen)
	{
		return screen.started;
	}

	/**
	 * Widens the protected GameCanvas getGraphics to public.
	 */
	public Graphics getGraphics() 
	{
		return super.getGraphics();
	}

	public void setPendingTask(Widget task)
	{
		synchronized (stateLock)
		{
			pendingTask = task;
		}
	}	

	GameCanvasScreen(Main midlet) 
	{
		// Passing false keeps key events flowing to keyPressed and keyReleased, which the input
		// buffer depends on.
		super(false);
		this.midlet = midlet;
		stateLock = new Object();
		inputHandler = new MessageBuffer(this);
	}

	static Widget storePendingTask(GameCanvasScreen screen, Widget task) 
	{
		screen.setPendingTask(task);
		return task;
	}

	public void requestExit() 
	{
		exitRequested = true;
	}

	protected void hideNotify() 
	{
		updateVisible(false);
	}

	protected void showNotify() 
	{
		// Only the first show starts a Worker; later shows just mark the canvas visible again.
		if (!started) 
		{
			started = true;
			new Worker(this, false).start();
		}
		updateVisible(true);
	}

	protected void keyReleased(int keyCode)
    {
		inputHandler.writeKeyReleased(keyCode, getGameAction(keyCode));
	}

	protected void keyPressed(int keyCode)
	{
		inputHandler.writeKeyPressed(keyCode, getGameAction(keyCode));
	}

	public void flushArea(int x, int y, int width, int height) 
	{
		// Flushes from the origin to the area's far corner, so x=10 with width=20 pushes columns 0
		// through 29.
		flushGraphics(0, 0, x + width, y + height);
	}

	private void updateVisible(boolean value) 
	{
		synchronized (stateLock)
		{
			// A repeated call with the same value leaves repaintPending untouched, so only a real
			// change forces a full repaint on the next pass.
			if (visible != value) 
			{
				visible = value;
				repaintPending = true;
			}
		}
	}
	
	public void onPacket(MessageBuffer config) {
		
		try {
			for(int attempt = 0; attempt < 4; ++attempt) {
				this.setFullScreenMode(true);
				this.flushGraphics();
			}

			Canvas2 canvas = new Canvas2(Main.getResourceContext(this.midlet), this, Main.getDisplay(this.midlet).numAlphaLevels());
			canvas.initialize();
			this.game = new Widget(this.midlet, canvas, Main.getTexts(this.midlet));
			this.midlet.startSession(canvas);
		} catch (Throwable e) {
			// If setup fails, the method returns before the loop and onGameEnded is not called.
			Canvas2.log((byte) 3, 1379353674, e);
			return;
		}

		long lastTick = System.currentTimeMillis();

		// steps the game at most every 50 ms until it finishes or an exit is requested
		while(!this.game.isDestroyed()) {
			int elapsed = (int)(System.currentTimeMillis() - lastTick);
			// A clock that moved backwards is treated as no time passed, and the measurement
			// restarts from now.
			if(elapsed < 0) {
				elapsed = 0;
				lastTick = System.currentTimeMillis();
			}

			if(elapsed >= 50) {
				lastTick += elapsed;

				try {
					// Long stalls are capped: 120 ms elapsed steps by 120, while 2000 ms steps by
					// only 750.
					this.game.updateTime(Math.min(elapsed, 750));
				} catch (Throwable e) {
					Canvas2.log((byte) 2, 1347897160, e);
				}
			} else {
				Canvas2.sleep(50 - elapsed);
			}

			if(this.game.isDestroyed()) {
				break;
			}

			try {
				this.inputHandler.dispatchKeys(this.game);
			} catch (Throwable e) {
				Canvas2.log((byte) 2, 1346720857, e);
			}

			if(this.game.isDestroyed()) {
				break;
			}

			// A task handed over from another thread is pushed here, on the loop thread, and the
			// clock is reset so the push is not followed by one long step. It is taken under the
			// lock, so a task handed over meanwhile waits for the next pass.
			Widget task;
			synchronized(this.stateLock) {
				task = this.pendingTask;
				this.pendingTask = null;
			}
			if(task != null) {
				this.game.appendChild(task);
				task.setFocused(true);
				lastTick = System.currentTimeMillis();
			}

			// null means no request; false clears the displayed screen and true brings the midlet
			// back to the front.
			Boolean displayRequest = Main.pollDisplayRequest(this.midlet);
			if(displayRequest != null) {
				if(!displayRequest.booleanValue()) {
					Main.getDisplay(this.midlet).setCurrent(null);
				} else {
					Main.bringToFront(this.midlet);
				}
			}

			boolean needsRepaint = false;
			boolean isVisible = false;
			synchronized(this.stateLock) {
				isVisible = this.visible;
				if(this.repaintPending) {
					this.repaintPending = false;
					needsRepaint = true;
				}
			}

			if(needsRepaint) {
				this.game.invalidatePaint();
			}

			if(isVisible) {
				try {
					this.game.paintFrame();
				} catch (Throwable e) {
					Canvas2.log((byte) 2, 1379153714, e);
				}
			}

			// The exit flag is checked only after painting, so a requested exit still gets one
			// full pass before destroy.
			if(this.exitRequested) {
				try {
					this.game.destroy();
				} catch (Throwable e) {
					Canvas2.log((byte) 2, 1398030657, e);
				}
				break;
			}
		}

		// Reached after the game destroys itself or after an exit; a setup failure has already
		// returned.
		this.game = null;
		this.midlet.onGameEnded();
	}
}
