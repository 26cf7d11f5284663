/*
 * Turns keys into a tilt angle in degrees: LEFT or RIGHT sets a 3-degree step that each run() call
 * adds, clamped to -90..90, and DOWN recentres it to 0.
 */
import javax.microedition.lcdui.Canvas;

/**
 *
 * Обработчик управления с помощью клавиш
 */
public class KeyInput extends Input
{
    private int cAngle = 0, dAngle = 0;
    
    public int getAngle() {return cAngle;}
    
    public void keyPressed(int keyCode)
    {
        switch(keyCode)
        {
            case Canvas.LEFT:
                dAngle = -3;
                break;
            case Canvas.RIGHT:
                dAngle = 3;
                break;
            case Canvas.DOWN:
                cAngle = 0;
        }
        run();
    }
    
    /**
     * Any release stops turning, whichever key it is.
     */
    public void keyReleased(int keyCode){dAngle = 0;}
    
    public void run() {
        cAngle += dAngle;
        if(cAngle > 90) cAngle = 90;
        if(cAngle < -90) cAngle = -90;
    }
    
    public void reset() {
        cAngle = 0;
    }
}
