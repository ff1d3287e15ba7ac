import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void firstStartRunsLogoLanguageSoundQuestionIntroAndMenu() {
        Phone.start();
        Phone.waitFor(29, 15000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(50, 15000);
        assertEquals(1, GameCanvas.language);
    }
}
