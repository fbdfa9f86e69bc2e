// Stand-in for the store server (tests and the start only): one group of endpoints.
package stub;

interface Area {
    /** Answers the call and returns true, or returns false when the path is not this area's. */
    boolean handle(Call call) throws Exception;
}
