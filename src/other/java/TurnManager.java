/**
 * Wraps a ScreenStack whose top is the current screen. skipUntil always pops at least once, then
 * keeps popping until the stack is empty or the top has the given screenId.
 */
public final class TurnManager {

    public ScreenStack state;

    public TurnManager() {
        state = new ScreenStack();
    }

    private void skipUntil(int depth) {
        do {
            state.pop();
        }
        while (getCurrent() != null && getCurrent().screenId != depth);
    }

    public final void reset() {
        skipUntil(0);
    }

    public final int getCount() {
        return state.size;
    }

    public final Screen getCurrent() {
        return state.top;
    }

    public final void push(Screen entry) {
        state.push(entry);
    }

    public final void step() {
        state.pop();
    }
}
