/* Stand-in for the host platform's TX: opens transaction scopes on the in-memory store. */
package kd.bos.db.tx;

import kd.bos.mem.MemStore;

public class TX {

    private TX() {
    }

    /** A new scope, independent of the enclosing ones: it commits or rolls back only its own writes. */
    public static TXHandle requiresNew() {
        return new TXHandle(MemStore.begin());
    }
}
