/*
 * Runs a statement by passing its result cursor to processResult.
 */
package WelneTo;

class ExecuteStatement extends BaseStatement {
    @Override
    protected void execute(DbCursor result) throws Exception {
        processResult(result);
    }
}
