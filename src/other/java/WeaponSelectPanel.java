/**
 * Menu screen for choosing a weapon, where mapCode turns menu codes into weapon numbers. onOpen
 * selects the entry for the current weapon, and highlighting shows that entry's name and info
 * texts. Accepting a code saves the chosen weapon. handleKey and acceptCode act only when the
 * parent class has not handled the input.
 */
public final class WeaponSelectPanel extends MenuScreen {

    @Override
    public final boolean handleKey(Frame param1, int param2, int param3) {
        boolean hasHandledEvent = super.handleKey(param1, param2, param3);
        if (!hasHandledEvent && param2 == -128 && param1 instanceof MenuItem && param3 == 1) {
            showEntry(mapCode(((MenuItem) param1).code));
            hasHandledEvent = true;
        }
        return hasHandledEvent;
    }

    public WeaponSelectPanel(int param1, int param2) {
        super(param1, param2);
    }

    private static int mapCode(int event) {
        // Codes not listed here, including the others from -128 to -111, all map to 1.
        switch (event) {
            case -116:
                return 9;
            case -114:
                return 7;
            case -115:
                return 6;
            default:
                return 1;
            case -111:
                return 5;
        }
    }

    @Override
    public final void onOpen() {
        super.onOpen();
        Menus.setSelection(entries, 0);
        // findIndex returns 0 when no entry matches, so the first entry is selected by default.
        selectedIndex = findIndex(WeaponSettings.getCurrent());
        if (screenId == 15) {
            infoLabel.setTextId(-93);
        } else {
            infoLabel.setTextId(-92);
        }
    }

    private int findIndex(int param1) {
        int count = WeaponList.size();
        // Compares each entry's mapped code with the weapon number, over WeaponList.size()
        // entries.
        for (int i = 0; i < count; ++i) {
            if (param1 == mapCode(entries.getEntry(i).code)) {
                return i;
            }
        }
        return 0;
    }

    private void showEntry(int param1) {
        // Each entry owns three consecutive texts after the first four
        int state = 4 + 3 * findIndex(param1);
        // With findIndex returning 2, the name comes from text 10 and the info from text 11, or
        // from text 12 when screenId is 7.
        Counter counter = Counter.fromResource(texts.get(state));
        nameLabel.setText(counter);
        int i = state + 1;
        if (screenId == 7) {
            i = state + 2;
        }
        counter = Counter.fromResource(texts.get(i));
        infoLabel.setText(counter);
    }

    @Override
    public final boolean acceptCode(int param1) {
        boolean hasAccepted = super.acceptCode(param1);
        // Only codes from -128 to -111 select a weapon; after saving it, code -103 is passed on to
        // the parent.
        if (!hasAccepted && param1 <= -111 && param1 >= -128) {
            short slotId = (short) mapCode(param1);
            WeaponSettings.setCurrent(slotId);
            WeaponSettings.saveCurrent(slotId);
            hasAccepted = super.acceptCode(-103);
        }
        return hasAccepted;
    }
}
