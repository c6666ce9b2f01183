/*
 * Part of the server stand-in (see FarmServer): farm summaries, PR analysis, summary export, the score card, alerts and the records export.
 */
package farmserver;

class SummaryApi {
    static void register(FarmServer s) {
    }
}
