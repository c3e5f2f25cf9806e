/*
 * Holds two static helpers. queueRiskEvent packs four shorts into one long and appends it to the
 * risk object's queue while holding that queue's lock, and it first changes player and sound state
 * for types 5 and 6. detectLanguage lowercases a profile text, strips separators and maps it to a
 * numeric code, falling back to 1.
 */
import javax.microedition.rms.RecordStore;

public final class Actions {

    public static void queueRiskEvent(short expiredCount,
                                      short remainingAmount, short nextDeadline, short eventType, risk risk) {
        // Once risk is busy or done, every event except type 6 is dropped. Case 5 sets busy, so
        // after it only type 6 still gets through.
        if ((risk.busy || risk.done)
                && expiredCount != 6)
            return;
        switch (expiredCount) {
            case 5:
                risk.busy = true;
                risk.flagged = isRootActive(getSharedBuffer());
                if (getSharedBuffer().step != 0) {
                    Node sharedBuffer = getSharedBuffer();
                    Engine.acquireLock();
                    for (int i = 0; i < 1; i++) {
                        stopPlayer(((Handler[]) sharedBuffer.slots[1])[i].node);
                    }
                    releaseLock();
                }
                else {
                    Engine.setSoundEnabled(true,
                            getSharedBuffer());
                }
                Engine.rewindPlayer(Engine.getCachedState());
                // The count is reset under the same lock used for appending, so the type 5 event
                // queued below lands in slot 0 of a cleared queue.
                synchronized (risk.queue) {
                    risk.count = 0;
                }
                break;
            case 6:
                if (getSharedBuffer().step != 0) {
                    Node sharedBuffer = getSharedBuffer();
                    Engine.acquireLock();
                    for (int i = 0; i < 1; i++) {
                        Node player = ((Handler[]) sharedBuffer.slots[1])[i].node;
                        Engine.acquireLock();
                        short maxLimit = player.maxLimit;
                        releaseLock();
                        // Only players whose maxLimit is nonzero are played again.
                        if (maxLimit != 0) {
                            playMediaClip(((Handler[]) sharedBuffer.slots[1])[i].node);
                        }
                    }
                    releaseLock();
                }
                Engine.setSoundEnabled(false, getSharedBuffer());
                break;
        }
        // the four values are packed into one long and queued while there is room
        boolean cnt = true;
        synchronized (risk.queue) {
            // Capacity depends on type: type 1 stops at 5 entries, types 5 and 6 at 8, and the
            // rest at 6. An event that finds its limit reached is silently dropped, so the queue
            // array must hold at least 8 entries.
            switch (expiredCount) {
                case 1:
                    if (risk.count >= 5)
                        cnt = false;
                    break;
                case 5:
                case 6:
                    if (risk.count >= 8)
                        cnt = false;
                    break;
                default:
                    if (risk.count >= 6)
                        cnt = false;
                    break;
            }
            // Each value sits in its own 16-bit field, with expiredCount on top. For example 5, 2,
            // 3, 4 packs to 0x0005000200030004, and a negative short such as -1 fills only its own
            // field with 0xFFFF.
            if (cnt)
                risk.queue[risk.count++] = ((long) expiredCount) << 48
                        & 0xFFFF000000000000L | ((long) remainingAmount) << 32
                        & 0x0000FFFF00000000L | ((long) nextDeadline) << 16
                        & 0x00000000FFFF0000L | (eventType & 0x000000000000FFFF);
        }
    }

    public static short detectLanguage(Text profile) {

        // Profiles shorter than two characters get the default code 1.
        if (lengthOfZeroTerminated(profile.shortData) < 2)
            return 1;

        Engine.toLowerCase(profile);

        // removes the first space, underscore and hyphen
        byte[] del = new byte[3];
        del[0] = 32;
        del[1] = 95;
        del[2] = 45;

        for (int i = 0; i < del.length; i++) {
            // Only the first occurrence of each separator is removed, so pt_BR or pt-br becomes
            // ptbr.
            short rem = del[i];
            int len = lengthOfZeroTerminated(profile.shortData);
            int pos = -1;
            for (int j = 0; j < len; j++) {
                if (profile.shortData[j] == rem) {
                    pos = j;
                    break;
                }
            }
            if (pos != -1)
                Engine.shiftString(pos, 1, profile);
        }
        // Whole-profile matches run before the cut to two characters, so ptbr returns 4125 instead
        // of the 29 that pt gives.
        if (Engine.sameString(stringToChars("menu"), profile))
            return 2;

        if (Engine.sameString(stringToChars("ptbr"), profile))
            return 4125;
        if (Engine.sameString(stringToChars("ptpt"), profile))
            return 8221;

        // After this step only the leading pair is compared, so enus becomes en, matches nothing
        // and returns 1.
        copyInto(subRange(0, 2, profile), profile);

        if (Engine.sameString(stringToChars("cs"), profile))
            return 7;
        if (Engine.sameString(stringToChars("pl"), profile))
            return 28;
        if (Engine.sameString(stringToChars("pt"), profile))
            return 29;
        if (Engine.sameString(stringToChars("ru"), profile))
            return 31;
        if (Engine.sameString(stringToChars("tr"), profile))
            return 38;
        return 1;
    }
}
