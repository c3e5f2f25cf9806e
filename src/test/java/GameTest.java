import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game from the main menu by keys, as a user would: the quick game (three players, the human
 * first, two computer players), the human's turn (reinforcements, an attack with dice, the move
 * after a conquest, fortify, the end of the turn), the computer players' turns, and a game left
 * at exit continued after a restart (record stores in files, as in MenuTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** The game screen's kind. */
    static final int GAME = 97;
    /** The game state's phases (short 4): placing reinforcements, attacking. */
    static final int REINFORCE = 12, ATTACK = 21, ATTACK_DICE = 23, CONQUERED = 25, FORTIFY = 36,
            TURN_END = 44, CELEBRATION = 31;
    /** The primary soft key: it sends the game screen's value 1 command (5, confirm). */
    static final int SOFT = -6;
    static final int COLUMNS = 7;

    @BeforeClass
    public static void noStoresYet() {
        MenuTest.noStoresYet();
    }

    /** The game state (kind 101): root.cards.slots[6]. */
    static Object hero() throws Exception {
        return RiskTest.slot(RiskTest.field(MenuTest.root(), "cards"), 6);
    }

    static short[] shorts() throws Exception {
        return (short[]) RiskTest.slot(hero(), 0);
    }

    static int[] ints() throws Exception {
        return (int[]) RiskTest.slot(hero(), 1);
    }

    static int phase() throws Exception {
        return shorts()[4];
    }

    static int player() throws Exception {
        return (byte) shorts()[2];
    }

    /** Each cell's owner (-1 for no cell) and armies. */
    static int[] owners() throws Exception {
        return (int[]) RiskTest.slot(hero(), 31);
    }

    static int[] armies() throws Exception {
        return (int[]) RiskTest.slot(hero(), 33);
    }

    /** The cell under the cursor (int 22). */
    static int cursor() throws Exception {
        return ints()[22];
    }

    /** A player is a computer player when its state (slots[20]) is not 0. */
    static boolean computer(int player) throws Exception {
        Object[] players = (Object[]) RiskTest.slot(hero(), 20);
        return ((Number) RiskTest.field(players[player], "state")).intValue() != 0;
    }

    static String state() throws Exception {
        return "phase " + phase() + " player " + player() + " cursor " + cursor() + " chosen "
                + ints()[2] + " owners "
                + Arrays.toString(Arrays.copyOf(owners(), 13)) + " armies "
                + Arrays.toString(Arrays.copyOf(armies(), 13));
    }

    static void awaitHumanPhase(final int phase) throws Exception {
        for (int i = 0; i < 3000 && !(player() == 0 && phase() == phase); i++) Thread.sleep(20);
        assertEquals(state(), phase, phase());
        assertEquals(0, player());
    }

    /** Moves the cursor to a cell by the direction keys, one cell a key. */
    static void moveTo(int cell) throws Exception {
        for (int i = 0; i < 20 && cursor() != cell; i++) {
            int at = cursor();
            int dc = cell % COLUMNS - at % COLUMNS, dr = cell / COLUMNS - at / COLUMNS;
            int key = dc > 0 ? RIGHT : dc < 0 ? LEFT : dr > 0 ? DOWN : UP;
            MenuTest.key(key);
            for (int j = 0; j < 10 && cursor() == at; j++) Thread.sleep(100);
            if (cursor() == at) hold(key);
        }
        assertEquals(state(), cell, cursor());
    }

    static void hold(int code) throws Exception {
        Object canvas = RiskTest.helper("canvas");
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
        Thread.sleep(800);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
        Thread.sleep(500);
    }

    static boolean adjacent(int a, int b) {
        return Math.abs(a - b) == COLUMNS || (Math.abs(a - b) == 1 && a / COLUMNS == b / COLUMNS);
    }

    /** An own cell next to an enemy cell, the one with the most armies. */
    static int[] front() throws Exception {
        int[] owners = owners(), armies = armies();
        int[] best = null;
        for (int a = 0; a < owners.length; a++) {
            for (int d = 0; d < owners.length; d++) {
                if (owners[a] == 0 && owners[d] > 0 && adjacent(a, d) 
                        && (best == null || armies[a] > armies[best[0]])) {
                    best = new int[] { a, d };
                }
            }
        }
        return best;
    }

    static void startQuickGame() throws Exception {
        MenuTest.start();
        MenuTest.awaitScreen(MenuTest.CHOOSER);
        RiskTest.await("the focus on the first language", () -> MenuTest.focus() == -129);
        MenuTest.key(FIRE);
        MenuTest.answerSoundQuestionAndAwaitMenu();
        RiskTest.await("the focus on new game", () -> MenuTest.focus() == -109);
        for (int i = 0; i < 5 && MenuTest.focus() != -31; i++) MenuTest.key(DOWN);
        assertEquals(-31, MenuTest.focus());
        MenuTest.key(FIRE);
        MenuTest.awaitScreen(GAME);
    }

    @Test
    public void a_aQuickGameDealsTheBoardAndTheHumanAttacks() throws Exception {
        startQuickGame();
        awaitHumanPhase(REINFORCE);
        assertEquals(3, shorts()[7]);
        assertTrue(!computer(0) && computer(1) && computer(2));
        int[] owners = owners();
        for (int k = 0; k < 13; k++) assertTrue(state(), owners[k] >= 0 && owners[k] < 3);
        System.out.println("dealt: " + state());
        // Reinforcements, all on an own cell next to an enemy.
        int[] front = front();
        moveTo(front[0]);
        int before = armies()[front[0]];
        for (int i = 0; i < 20 && phase() == REINFORCE; i++) MenuTest.key(FIRE);
        assertEquals(state(), ATTACK, phase());
        assertTrue(state(), armies()[front[0]] > before);
        System.out.println("reinforced: " + state());
        // Attack: fire on the attacker, move to the enemy cell, fire.
        MenuTest.key(FIRE);
        System.out.println("attacker: " + state());
        moveTo(front[1]);
        System.out.println("target: " + state());
        MenuTest.key(FIRE);
        awaitHumanPhase(ATTACK_DICE);
        // Each fire in the attack rolls the dice: the sorted dice of both sides are kept, and
        // the two armies lose what the pairs decide.
        int attacker = front[0], defender = front[1];
        int armiesBefore = armies()[attacker] + armies()[defender];
        MenuTest.key(FIRE);
        RiskTest.await("the dice", () -> ((int[]) RiskTest.slot(hero(), 21))[0] != -1);
        int[] dice = (int[]) RiskTest.slot(hero(), 21), against = (int[]) RiskTest.slot(hero(), 25);
        System.out.println("dice " + Arrays.toString(dice) + Arrays.toString(against) + ": " + state());
        int pairs = Math.min(against[1] == -1 ? 1 : 2, dice[1] == -1 ? 1 : 2);
        assertEquals(state(), armiesBefore - pairs, armies()[attacker] + armies()[defender]);
        // Fire until the cell is conquered (then the move after it, fire) or the attacker has
        // one army left.
        boolean conquered = false;
        for (int i = 0; i < 60 && phase() != ATTACK; i++) {
            if (phase() == CONQUERED) {
                conquered = true;
                assertEquals(state(), 0, owners()[defender]);
            }
            MenuTest.key(FIRE);
        }
        System.out.println("attacked (conquered " + conquered + "): " + state());
        assertEquals(state(), ATTACK, phase());
        assertTrue(state(), conquered || armies()[attacker] == 1);
        // No attacker chosen: the primary soft key ends the attacks, then the fortification.
        for (int i = 0; i < 4 && ints()[2] != -1; i++) {
            moveTo(ints()[2]);
            MenuTest.key(FIRE);
        }
        MenuTest.key(SOFT);
        assertEquals(state(), FORTIFY, phase());
        // Fortify: fire on an own cell with armies to spare, the direction key to an own cell
        // next to it, fire; the count chosen is moved by fire.
        int[] move = fortify();
        System.out.println("fortify " + Arrays.toString(move) + ": " + state());
        if (move != null) {
            int from = armies()[move[0]], to = armies()[move[1]];
            moveTo(move[0]);
            MenuTest.key(FIRE);
            moveTo(move[1]);
            MenuTest.key(FIRE);
            MenuTest.key(FIRE);
            assertTrue(state(), armies()[move[0]] < from);
            assertEquals(state(), from + to, armies()[move[0]] + armies()[move[1]]);
        } else {
            MenuTest.key(SOFT);
        }
        // One move a turn: the fortification ends with it, or with the soft key.
        assertEquals(state(), TURN_END, phase());
        MenuTest.key(FIRE);
        RiskTest.await("the next player's turn", () -> player() == 1);
        System.out.println("next: " + state() + " cards " + Arrays.toString(cards()));
        // A turn with a conquest ends with a card drawn.
        if (conquered) assertEquals(state(), 1, cards()[0]);
    }

    /** Two adjacent own cells, the first with more than one army. */
    static int[] fortify() throws Exception {
        int[] owners = owners(), armies = armies();
        for (int a = 0; a < 13; a++) {
            for (int b = 0; b < 13; b++) {
                if (owners[a] == 0 && owners[b] == 0 && armies[a] > 1 && adjacent(a, b)) {
                    return new int[] { a, b };
                }
            }
        }
        return null;
    }

    /** Each player's cards (the game state's slots[22]). */
    static int[] cards() throws Exception {
        return (int[]) RiskTest.slot(hero(), 22);
    }

    @Test
    public void b_theComputerPlayersTakeTheirTurnsByThemselves() throws Exception {
        int[] owners = owners().clone(), armies = armies().clone();
        System.out.println("cards " + Arrays.toString(cards()));
        // Only the soft key: both computer players reinforce, attack and end their turns, then
        // the turn is the human's again. After a computer's conquest that takes a continent or
        // ends a player (phases 30, 31) the primary soft key shows "next" and goes on.
        for (int i = 0; i < 1200 && !(player() == 0 && phase() == REINFORCE); i++) {
            if (player() != 0 && (phase() == CELEBRATION || phase() == 30)) {
                System.out.println("next: " + state());
                MenuTest.key(SOFT);
            }
            Thread.sleep(100);
        }
        System.out.println("back: " + state() + " cards " + Arrays.toString(cards()));
        assertTrue(state(), !Arrays.equals(owners, owners()) || !Arrays.equals(armies, armies()));
        assertEquals(state(), 0, player());
        assertEquals(state(), REINFORCE, phase());
    }

    /** The setup screen's kind. */
    static final int SETUP = 102;

    /** The number of players (the game state's short 7, set from the setup's row). */
    static int players() throws Exception {
        return (byte) shorts()[7];
    }

    /** The phase of the deal by hand. */
    static final int DEAL = 4;

    /** The question dialogs' kind (start the game?, continue?). */
    static final int QUESTION = 76;

    @Test
    public void c_aNewGameFromTheSetupIsContinuedAfterARestart() throws Exception {
        MenuTest.exit();
        MenuTest.start();
        MenuTest.answerSoundQuestionAndAwaitMenu();
        RiskTest.await("the focus on new game", () -> MenuTest.focus() == -109);
        MenuTest.key(FIRE);
        // No game saved (a quick game is not saved): the setup screen with its five rows, each
        // on the game state's current setting; fire on a row asks whether to start.
        MenuTest.awaitScreen(SETUP);
        Object rows = RiskTest.slot(MenuTest.screenState(), 9);
        assertEquals(5, ((Object[]) RiskTest.field(rows, "children")).length);
        MenuTest.key(FIRE);
        MenuTest.awaitScreen(QUESTION);
        RiskTest.await("the focus on yes", () -> MenuTest.focus() == -30);
        MenuTest.key(FIRE);
        MenuTest.awaitScreen(GAME);
        // The game waits for the player's confirmations (phases 46, 3) before the deal.
        RiskTest.await("the game's start", () -> phase() == 46);
        int players = players();
        boolean computers = false;
        for (int p = 0; p < players; p++) computers |= computer(p);
        assertTrue(state(), players >= 3 && computers);
        // The confirmations, then the deal by hand: fire claims the cell under the cursor, and
        // each computer player claims one in turn.
        MenuTest.key(SOFT);
        MenuTest.key(SOFT);
        RiskTest.await("the deal", () -> phase() == DEAL);
        int cell = cursor();
        MenuTest.key(FIRE);
        RiskTest.await("the claims", () -> phase() == DEAL && player() == 0 && owners()[cell] == 0);
        int claimed = 0;
        for (int k = 0; k < 13; k++) if (owners()[k] >= 0) claimed++;
        assertEquals(state(), players, claimed);
        assertEquals(state(), 1, armies()[cell]);
        int[] owners = owners().clone();
        int phase = phase();
        // Exit during the game: the game is saved; after a restart new game offers to continue
        // it, and continue brings the same board back.
        MenuTest.exit();
        MenuTest.start();
        MenuTest.answerSoundQuestionAndAwaitMenu();
        RiskTest.await("the focus on new game", () -> MenuTest.focus() == -109);
        MenuTest.key(FIRE);
        MenuTest.awaitScreen(QUESTION);
        RiskTest.await("the focus on continue", () -> MenuTest.focus() == -97);
        MenuTest.key(FIRE);
        MenuTest.awaitScreen(GAME);
        RiskTest.await("the game continued", () -> phase() == phase);
        assertTrue(state(), Arrays.equals(owners, owners()));
        assertEquals(players, players());
        MenuTest.exit();
    }

    /** The phases after a conquest that ends a player, and at the game's end. */
    static final int PLAYER_ENDED = 30, GAME_OVER = 40;
    /** The phase that offers a card set at the start of a turn. */
    static final int CARD_SET = 8;

    /** Fire on an own cell, the direction keys to an enemy cell, fire until it is conquered. */
    static void conquer(int from, int cell) throws Exception {
        moveTo(from);
        MenuTest.key(FIRE);
        moveTo(cell);
        MenuTest.key(FIRE);
        awaitHumanPhase(ATTACK_DICE);
        for (int i = 0; i < 60 && owners()[cell] != 0; i++) MenuTest.key(FIRE);
        MenuTest.key(FIRE);
    }

    @Test
    public void d_aHeldContinentAndACardSetAddArmiesAndWhoHoldsEveryCellWins() throws Exception {
        MenuTest.start();
        MenuTest.answerSoundQuestionAndAwaitMenu();
        RiskTest.await("the focus on new game", () -> MenuTest.focus() == -109);
        for (int i = 0; i < 5 && MenuTest.focus() != -31; i++) MenuTest.key(DOWN);
        MenuTest.key(FIRE);
        MenuTest.awaitScreen(GAME);
        awaitHumanPhase(REINFORCE);
        // The board set so: player 2 is out, player 1 holds one cell next to the human's and
        // one of continent 1 (cells 9-12) away from it; the human holds the rest, continent 0 (cells 0-8)
        // once the first is taken.
        int[] front = front(), owners = owners(), armies = armies();
        int last = 12;
        while (last == front[0] || last == front[1] || adjacent(last, front[1])) last--;
        for (int k = 0; k < 13; k++) {
            owners[k] = k == front[1] || k == last ? 1 : 0;
            armies[k] = owners[k] == 1 ? 1 : 20;
        }
        int[] counts = (int[]) RiskTest.slot(hero(), 30);
        counts[0] = 11;
        counts[1] = 2;
        counts[2] = 0;
        Object[] players = (Object[]) RiskTest.slot(hero(), 20);
        players[2].getClass().getField("step").set(players[2], (short) 0);
        moveTo(front[0]);
        for (int i = 0; i < 20 && phase() == REINFORCE; i++) MenuTest.key(FIRE);
        conquer(front[0], front[1]);
        for (int i = 0; i < 5 && phase() != ATTACK; i++) MenuTest.key(FIRE);
        MenuTest.key(SOFT);
        MenuTest.key(SOFT);
        MenuTest.key(FIRE);
        // The human's hand (the card drawn for the conquest) set to three of a kind.
        RiskTest.await("player 1's turn", () -> player() == 1);
        int[] hand = ((int[][]) RiskTest.slot(hero(), 36))[0];
        Arrays.fill(hand, 0);
        Arrays.fill(hand, 0, 3, 1);
        cards()[0] = 3;
        for (int i = 0; i < 600 && !(player() == 0 && phase() == CARD_SET); i++) {
            if (player() != 0 && (phase() == CELEBRATION || phase() == PLAYER_ENDED)) MenuTest.key(SOFT);
            Thread.sleep(100);
        }
        // The next turn's reinforcements: 12 cells / 3, and continent 0's bonus of 5 (map
        // size 0); the set is offered, and traded for 4 more (the first trade).
        System.out.println("continent held: " + state());
        for (int k = 0; k < 13; k++) assertEquals(state(), k == last ? 1 : 0, owners()[k]);
        assertEquals(state(), CARD_SET, phase());
        assertEquals(state(), 4 + 5, ((int[]) RiskTest.slot(hero(), 28))[0]);
        for (int i = 0; i < 5 && phase() != REINFORCE; i++) MenuTest.key(FIRE);
        assertEquals(state(), REINFORCE, phase());
        assertEquals(state(), 0, cards()[0]);
        assertEquals(state(), 4 + 5 + 4, ((int[]) RiskTest.slot(hero(), 28))[0]);
        int from = -1;
        for (int k = 0; k < 13; k++) if (adjacent(k, last) && (from < 0 || armies()[k] > armies()[from])) from = k;
        moveTo(from);
        for (int i = 0; i < 20 && phase() == REINFORCE; i++) MenuTest.key(FIRE);
        conquer(from, last);
        System.out.println("last cell: " + state());
        // The conquest ends player 1 (int 21); the confirm finds no other player left: the game
        // is over, and its confirm goes back to the main menu.
        assertEquals(state(), PLAYER_ENDED, phase());
        assertEquals(1, ints()[21]);
        MenuTest.key(SOFT);
        assertEquals(state(), GAME_OVER, phase());
        for (int k = 0; k < 13; k++) assertEquals(state(), 0, owners()[k]);
        MenuTest.key(SOFT);
        MenuTest.awaitScreen(MenuTest.MAIN_MENU);
        MenuTest.exit();
    }

    /** The two-player setup's kind. */
    static final int TWO_PLAYERS = 96;

    /** The players' colours (the game state's slots[26], after the count). */
    static int colour(int player) throws Exception {
        return ((int[]) RiskTest.slot(hero(), 26))[player];
    }

    @Test
    public void e_theTwoPlayerSetupStartsAGameOfTwoHumanPlayers() throws Exception {
        MenuTest.start();
        MenuTest.answerSoundQuestionAndAwaitMenu();
        MenuTest.open(14, TWO_PLAYERS);
        // Each player's colour moved on by one (away from the row's end; the other player's
        // colour is skipped), then the largest map.
        for (int player = 0; player < 2; player++) {
            int before = colour(player);
            MenuTest.key(before > 0 ? LEFT : RIGHT);
            assertTrue(colour(player) != before && colour(0) != colour(1));
            MenuTest.key(DOWN);
        }
        MenuTest.key(RIGHT);
        MenuTest.key(RIGHT);
        assertEquals(2, ints()[15]);
        int[] colours = { colour(0), colour(1) };
        // The left soft key asks whether to start; yes starts the game.
        MenuTest.key(SOFT);
        MenuTest.awaitScreen(QUESTION);
        RiskTest.await("the focus on yes", () -> MenuTest.focus() == -30);
        MenuTest.key(FIRE);
        MenuTest.awaitScreen(GAME);
        RiskTest.await("the game's start", () -> phase() == 46);
        assertEquals(2, players());
        assertTrue(!computer(0) && !computer(1));
        assertEquals(colours[0], colour(0));
        assertEquals(colours[1], colour(1));
        assertEquals(2, ints()[15]);
        MenuTest.exit();
    }

    /** The main menu's commands. */
    static List<Integer> menu() throws Exception {
        List<Integer> commands = new ArrayList<Integer>();
        Object list = RiskTest.slot(MenuTest.screenState(), 9);
        for (Object item : (Object[]) RiskTest.field(list, "children")) {
            if (item != null) commands.add(((Number) RiskTest.field(item, "score")).intValue());
        }
        return commands;
    }

    @Test
    public void f_withASavedGameTheSetupsDefaultsAskAndTheResetClearsIt() throws Exception {
        MenuTest.start();
        MenuTest.answerSoundQuestionAndAwaitMenu();
        // The two-player game was saved at exit: continue (6) is offered.
        assertTrue(menu().toString(), menu().contains(6));
        // A new game with the setup's larger defaults asks first; no goes back.
        MenuTest.open(8, QUESTION);
        RiskTest.await("the focus on yes", () -> MenuTest.focus() == 24);
        MenuTest.key(DOWN);
        MenuTest.key(FIRE);
        MenuTest.awaitScreen(MenuTest.MAIN_MENU);
        assertTrue(menu().contains(6));
        // The main menu's reset question: no keeps the saved game, yes clears it.
        for (boolean yes : new boolean[] { false, true }) {
            MenuTest.open(-27, QUESTION);
            RiskTest.await("the focus on yes", () -> MenuTest.focus() == -98);
            if (!yes) MenuTest.key(DOWN);
            MenuTest.key(FIRE);
            MenuTest.awaitScreen(MenuTest.MAIN_MENU);
            assertEquals(menu().toString(), !yes, menu().contains(6));
        }
        // With no game saved, new game opens the setup at once, and 8 opens it with its larger
        // defaults (five players, the largest map, cards 1).
        MenuTest.open(-109, SETUP);
        MenuTest.key(MenuTest.BACK);
        MenuTest.awaitScreen(MenuTest.MAIN_MENU);
        MenuTest.open(8, SETUP);
        assertEquals(5, players());
        assertEquals(2, ints()[15]);
        assertEquals(1, ints()[9]);
        MenuTest.exit();
    }
}
