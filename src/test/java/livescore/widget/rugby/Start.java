/*
 * Asserts nothing of its own; the board's text is printed for a person to read.
 */
package livescore.widget.rugby;

import org.junit.Test;

/**
 * Starts the app as Android starts it, under Robolectric: the Application, the launcher activity
 * ScoreBoard and the ScoreService that it binds; then prints what the screen shows.
 */
public class Start extends AppTest {

    @Test
    public void start() {
        ScoreBoard board = launch();
        // Waits for the table view and a multi-line screen before printing.
        await(() -> board.findViewById(R.id.table) != null && screen(board).contains("\n"));
        System.out.println(screen(board));
    }
}
