package com.dralatec.sync;

import org.json.JSONObject;

/**
 * The interface which should be implemented when declaring a state conflict-resolver.
 */
public interface IStateConflictResolver {

    /**
     * Your custom state conflict-resolving function, where you can choose between ResolveWithRemote,
     * ResolveWithLocal, or do some logic of you own for resolving conflicts.
     *
     * @param remoteState The state that was parsed from the remote server.
     * @param localState The state that was collected locally.
     * @param diffState The state that describes the differences between `remoteState` and `localState`.
     * @param callback Called with the final state merged of `remoteState`, `localState`, and `diffState`.
     */
    public void resolveConflict(JSONObject remoteState, JSONObject localState, JSONObject diffState, IStateConflictResolverCallback callback);

    /**
     * Receives a resolver's decision. The two built-in resolvers below call it synchronously,
     * inside resolveConflict, always with null data.
     */
    public interface IStateConflictResolverCallback {

        /**
         * This callback should be called when the state conflict resolver executes his logic.
         * It's used asynchronously, meaning that you can run this operation without stopping
         * the game execution.
         *
         * @param strategy The state resolver's strategy
         * @param data custom data that can be used to merge states
         */
        public void onResolve(ConflictResolveStrategy strategy, JSONObject data);
    }


    /**
     * REMOTE and LOCAL each pick one whole side as the final state; only CUSTOM has a use for the
     * data argument of onResolve.
     */
    public enum ConflictResolveStrategy {
        REMOTE, LOCAL, CUSTOM
    }

    /**
     * This state conflict-resolver implementation lets the remote-state be the final state.
     */
    public static IStateConflictResolver ResolveWithRemote = new IStateConflictResolver() {
        @Override
        public void resolveConflict(JSONObject remoteState, JSONObject localState,
                                    JSONObject diffState,
                                    IStateConflictResolverCallback callback) {
            // No data is passed because the remote state is taken whole; REMOTE handlers must not
            // expect a payload.
            callback.onResolve (ConflictResolveStrategy.REMOTE, null);
        }
    };

    /**
     * This state conflict-resolver implementation lets the local-state be the final state.
     */
    public static IStateConflictResolver ResolveWithLocal = new IStateConflictResolver() {
        @Override
        public void resolveConflict(JSONObject remoteState, JSONObject localState,
                                    JSONObject diffState,
                                    IStateConflictResolverCallback callback) {
            // No data is passed because the local state is kept whole; LOCAL handlers must not
            // expect a payload.
            callback.onResolve (ConflictResolveStrategy.LOCAL, null);
        }
    };
}
