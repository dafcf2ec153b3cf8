package livescore.widget.rugby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class ScoreBoardTest extends AppTest {

    @Test
    public void firstStartShowsTheNoTeamsMessageAndTheSelectTeamsButton() {
        ScoreBoard board = launch();
        await(() -> screen(board).contains("No teams selected"));
        assertEquals(View.VISIBLE, board.findViewById(R.id.button_addteams).getVisibility());
        assertTrue(screen(board).contains("Select teams"));
    }
}
