import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    // Start: loading, splash, the sound question; Yes turns sound on, No turns it off; then the menu.
    @Test
    public void soundQuestionLeadsToTheMainMenu() throws Exception {
        GameDriver.start("start", true);
        // Waits up to 30 seconds for state 2 before answering.
        GameDriver.waitState(2, 30000);
        GameDriver.answerSound(true);
        assertTrue((Boolean) GameDriver.get("SoundManager", "enabled"));
        // After the answer the menu opens with NEW_GAME as the current option.
        assertEquals(GameDriver.NEW_GAME, GameDriver.option());

        GameDriver.start("start", false);
        GameDriver.answerSound(false);
        assertFalse((Boolean) GameDriver.get("SoundManager", "enabled"));
    }
}
