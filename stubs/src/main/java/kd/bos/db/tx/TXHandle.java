/* Stand-in for the host platform's TXHandle: one transaction scope; close commits, or undoes the scope's writes
 * when marked for rollback. */
package kd.bos.db.tx;

import kd.bos.mem.MemStore;

public class TXHandle implements AutoCloseable {

    private final MemStore.Scope scope;

    TXHandle(MemStore.Scope scope) {
        this.scope = scope;
    }

    public void markRollback() {
        scope.markRollback();
    }

    @Override
    public void close() {
        scope.close();
    }
}
