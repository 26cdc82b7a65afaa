package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Log a new player in through the stand-in server, enter the first room, meet its rocks, walk through the door. */
public class GameFlowTest {

    @Test
    public void newPlayerEntersFirstRoomAndWalksThroughTheDoor() throws Exception {
        GameRun.login();
        assertEquals(16, MainCanvas.currentRoomId);
        assertNotNull(MainCanvas.getObjectById(5));
        assertNotNull(Display2.userName);
        assertTrue(Display2.userName.length() > 0);

        // the rocks at columns 16-17, rows 1-4 (tiles with frame bit 0x80) stop the player
        assertTrue(GameRun.walkTo(160, 64, () -> MainCanvas.player.getTileY() == 3, 10000));
        GameRun.hold(GameRun.RIGHT, 2500);
        assertTrue("stopped at " + MainCanvas.player.getTileX(), MainCanvas.player.getTileX() > 12 && MainCanvas.player.getTileX() < 16);
        assertTrue(GameRun.walkTo(168, 64, () -> MainCanvas.player.getTileX() == 10, 10000));

        MainCanvas.instance.keyPressed(GameRun.DOWN);
        boolean moved = GameRun.waitFor(() -> MainCanvas.currentRoomId == 17 && Display2.loaded && MainCanvas.currentScreen == null, 30000);
        MainCanvas.instance.keyReleased(GameRun.DOWN);
        assertTrue("reached room 17, now in " + MainCanvas.currentRoomId, moved);
        assertTrue(GameRun.serverSaid("55"));
    }
}
