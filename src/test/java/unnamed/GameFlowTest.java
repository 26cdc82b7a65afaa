package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Log a new player in through the stand-in server, enter the first room, walk through the door. */
public class GameFlowTest {

    @Test
    public void newPlayerEntersFirstRoomAndWalksThroughTheDoor() throws Exception {
        GameRun.login();
        assertEquals(16, MainCanvas.currentRoomId);
        assertNotNull(MainCanvas.getObjectById(5));
        assertNotNull(Display2.userName);
        assertTrue(Display2.userName.length() > 0);

        MainCanvas.instance.keyPressed(GameRun.DOWN);
        boolean moved = GameRun.waitFor(() -> MainCanvas.currentRoomId == 17 && Display2.loaded && MainCanvas.currentScreen == null, 30000);
        MainCanvas.instance.keyReleased(GameRun.DOWN);
        assertTrue("reached room 17, now in " + MainCanvas.currentRoomId, moved);
        assertTrue(GameRun.serverSaid("55"));
    }
}
