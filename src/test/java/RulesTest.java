import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules under the jobs: the keys' angle and the walls' push. */
public class RulesTest {
    @Test
    public void keyAngleStaysWithinNinetyAndResets() {
        KeyInput input = new KeyInput();
        input.keyPressed(Canvas.RIGHT);
        // Forty ticks are more than enough to reach the cap, so 90 is the limit.
        for (int i = 0; i < 40; i++) input.run();
        assertEquals(90, input.getAngle());
        input.keyReleased(Canvas.RIGHT);
        // Releasing the key keeps the angle. Only DOWN or reset bring it back to 0.
        input.run();
        assertEquals(90, input.getAngle());
        input.keyPressed(Canvas.DOWN);
        assertEquals(0, input.getAngle());
        input.keyPressed(Canvas.LEFT);
        for (int i = 0; i < 40; i++) input.run();
        assertEquals(-90, input.getAngle());
        input.reset();
        assertEquals(0, input.getAngle());
    }

    @Test
    public void wallPushesTheBallOutOrIsLeftOut() {
        Wall floor = new Wall(new Random(), new int[] {0, 50, 100, 20});
        // A ball sunk 2 units into the floor: up by 12 to rest on it, or 60 to the right side.
        assertArrayEquals(new float[] {60, -12}, floor.draw(null, 50, 52, 1), 0);
        Wall block = new Wall(new Random(), new int[] {0, 0, 100, 100});
        // A ball 5 units into the left side: 5 to the left beats 60 up.
        assertArrayEquals(new float[] {-5, -60}, block.draw(null, -5, 50, 1), 0);
        // A ball clear of the wall gets the shared Wall.empty, which is checked by identity.
        assertSame(Wall.empty, block.draw(null, 200, 50, 1));
    }
}
