/*
 * The constructor shows the canvas and starts its Runnable on a new thread; startApp and pauseApp
 * both set gameState slots 30 and 20 and clear the held keys.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class rock2 extends MIDlet
{
	private RockCanvas canvas;

	public rock2()
	{
		canvas = new RockCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	public void startApp()
	{
		canvas.gameState[30] = 1;
		canvas.gameState[20] = 0;
		canvas.heldKeys = 0;
	}

	public void pauseApp()
	{
		canvas.gameState[30] = 1;
		canvas.gameState[20] = 0;
		canvas.heldKeys = 0;
	}

	public void destroyApp(boolean unconditional)
	{
	}
}
